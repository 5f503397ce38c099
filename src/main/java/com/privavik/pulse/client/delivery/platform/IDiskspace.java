package com.privavik.pulse.client.delivery.platform;

import java.io.File;

/**
 * The space of the file system holding a file, in bytes; -1 when unknown.
 */
public interface IDiskspace {

	File getFile();

	long getFreeSpace();

	long getTotalSpace();

	long getUsableSpace();
}
