package com.privavik.pulse.client.common.shortcut;

import java.io.File;

/**
 * What one shortcut must be: what ShortcutServices.syncShortcut makes the link hold.
 */
class CreateShortcutRequest {
	File command;
	String arguments;
	String description;
	String group;
	File iconFile;
	int iconIndex;
	String name;
	ShortcutLocation type;
	File workingDir;
}
