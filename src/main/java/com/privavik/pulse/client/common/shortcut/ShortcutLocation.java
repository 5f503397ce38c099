package com.privavik.pulse.client.common.shortcut;

/**
 * Where a shortcut goes.
 */
public enum ShortcutLocation {
	DESKTOP, PROGRAM_MENU
}
