package com.privavik.pulse.client.delivery.platform.shortcut;

/**
 * What a blueprint's shortcuts were, handed out by
 * {@link IShortcutServices#getUndoShortcutsDefinition} and taken back by
 * {@link IShortcutServices#restoreShortcutDefinitions}.
 */
public interface IUndoShortcutsDefinition {
}
