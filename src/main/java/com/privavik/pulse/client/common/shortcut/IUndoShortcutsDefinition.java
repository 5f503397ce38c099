package com.privavik.pulse.client.common.shortcut;

/**
 * What a blueprint's shortcuts were, handed out by
 * {@link IShortcutServices#getUndoShortcutsDefinition} and taken back by
 * {@link IShortcutServices#restoreShortcutDefinitions}.
 */
public interface IUndoShortcutsDefinition {
}
