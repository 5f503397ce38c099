package com.privavik.pulse.client.delivery.platform.internal;

/**
 * Specifies the possible types for a Shortcut.
 * @see {@link LinuxShortcut}
 * 
 *
 */
public enum ShortcutApplicationType {

	/**
	 * Constant names are written verbatim into the Type= line, so renaming changes generated
	 * files.
	 */
	Application, Folder

}
