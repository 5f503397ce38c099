/*
 * Supplies the file work the platform services share: copying a file or a tree and deleting a
 * tree, while each platform supplies its own disk space call. copyAll recurses through itself and
 * copies files with copyFile; deleteAll recurses through itself, children first.
 */
package com.privavik.pulse.client.delivery.platform;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class AbstractPlatformServices implements IPlatformServices {

	/**
	 * Holds figures measured once; later changes on the disk don't show in them.
	 */
	public static class BaseDiskspace implements IDiskspace {

		private final File file;
		private final long freeSpace;
		private final long totalSpace;
		private final long usableSpace;

		public BaseDiskspace( File file, long freeSpace, long totalSpace, long usableSpace ) {
			this.file = file;
			this.freeSpace = freeSpace;
			this.totalSpace = totalSpace;
			this.usableSpace = usableSpace;
		}

		public File getFile() {
			return file;
		}

		public long getFreeSpace() {
			return freeSpace;
		}

		public long getTotalSpace() {
			return totalSpace;
		}

		public long getUsableSpace() {
			return usableSpace;
		}
	}

	protected abstract IDiskspace calculateDiskFreeNatively( File file ) throws IOException;

	public IDiskspace calculateDiskFree( File file ) throws IOException {
		return calculateDiskFreeNatively( file );
	}

	public void copyFile( File from, File to, IProgressMonitor monitor ) throws IOException, InterruptedException {
		// Cancellation is checked only before each file starts, so a cancel during copyAll turns
		// into an ERROR status at the next file; a null monitor can't cancel.
		if( monitor != null && monitor.isCanceled() ) {
			throw new InterruptedException( "Copy of " + from + " cancelled" );
		}
		to.getAbsoluteFile().getParentFile().mkdirs();
		// An existing target is overwritten, and timestamps and other attributes are kept.
		Files.copy( from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES );
	}

	public IStatus copyAll( File from, File to, FileFilter filter, IProgressMonitor monitor ) {
		try {
			if( from.isDirectory() ) {
				to.mkdirs();
				// listFiles returns null on an I/O error; the exception that follows is caught
				// below and turned into an ERROR status.
				for( File child : from.listFiles( filter ) ) {
					IStatus status = copyAll( child, new File( to, child.getName() ), filter, monitor );
					// The first failure stops the walk, and files already copied stay.
					if( !status.isOK() ) {
						return status;
					}
				}
			} else {
				copyFile( from, to, monitor );
			}
			return Status.OK_STATUS;
		} catch( Exception e ) {
			return new Status( IStatus.ERROR, "com.privavik.pulse.client.delivery.platform", "Unable to copy " + from + " to " + to, e );
		}
	}

	public void deleteAll( File file, IProgressMonitor monitor ) {
		// a link to a folder is deleted, not the folder it points at
		File[] children = Files.isSymbolicLink( file.toPath() ) ? null : file.listFiles();
		// A plain file gives null children, so only the delete below runs; a folder has to be
		// emptied first, or its delete fails.
		if( children != null ) {
			for( File child : children ) {
				deleteAll( child, monitor );
			}
		}
		file.delete();
	}
}
