package com.privavik.pulse.client.common.shortcut.internal;

/**
 * Represents a Linux's xdg-compatible shortcut entry type.
 */
public enum ShortcutApplicationType {
	
	/**
	 * persist writes the constant name verbatim as the Type= value.
	 */
	Application, // An Application to run
	Folder // A folder to open
	
}
