package com.privavik.pulse.client.delivery.platform;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IPlatformServices {

	void loadLibraries();

	/**
	 * @throws InterruptedException when the monitor is cancelled
	 */
	void copyFile( File from, File to, IProgressMonitor monitor ) throws IOException, InterruptedException;

	/**
	 * Copies a file or a whole folder; a null filter copies all. A failure is an ERROR status
	 * carrying the exception.
	 */
	IStatus copyAll( File from, File to, FileFilter filter, IProgressMonitor monitor );

	/**
	 * Deletes a file or a folder tree.
	 */
	void deleteAll( File file, IProgressMonitor monitor );

	IDiskspace calculateDiskFree( File file ) throws IOException;
}
