/*
 * Extracts a 7z archive from a byte offset within a file into a target directory, using a native
 * routine that is loaded once, on first use. extract7z calls the JNI path, which loads the library
 * under a class-wide lock, passes absolute paths and the monitor to extract0, and turns the result
 * into an Eclipse status.
 */
package com.privavik.pulse2.common.util;

import com.privavik.pulse.client.common.fileutil.LibraryLoader;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class FileUtils {
    /**
     * Read and set only inside the synchronized loader, so concurrent first calls load the library
     * once. It is set only after loading returns, so a failed load is tried again on the next
     * call.
     */
    private static boolean sevenZipLibrariesLoaded = false;

    public static IStatus extract7z( File archive, long      seek
                                   , long      size
                                   , File targetDir
                                   , IProgressMonitor monitor ) {
        IStatus status = extract7zViaJNI(archive,seek,targetDir,monitor);
        // A non-OK status is returned as it is, and success becomes the shared OK status.
        if( !status.isOK() ) {
            return status;
        }
        return Status.OK_STATUS;
    }

    private synchronized static void loadSevenZipLibraries() {
        if( sevenZipLibrariesLoaded ) {
            return;
        }

        LibraryLoader loader = new LibraryLoader
            ( Platform.getBundle( "com.privavik.pulse.client.common.shortcut" ) ) {
                @Override
                 protected void systemLoadLibrary( String name )
                    throws UnsatisfiedLinkError {
                   System.loadLibrary( name );
                 }

                 @Override
                 protected void systemLoad( String path )
                   throws UnsatisfiedLinkError {
                   System.load( path );
                 }
               };
       loader.loadLibrary( "7ZSfxJNI" );
       sevenZipLibrariesLoaded = true;
    }

    private static native int extract0(String archive, long seek, String target, Object monitor);

    private static IStatus extract7zViaJNI( File archive, long seek, File targetDir, IProgressMonitor monitor ) {
        try {
            loadSevenZipLibraries();
            int retVal = extract0( archive.getAbsolutePath(), seek, targetDir.getAbsolutePath(), monitor);
            if( retVal == 0 ) {
                return Status.OK_STATUS;
            } else {
                // A nonzero code goes into the message, so a return of 2 reads "JNI-based extract
                // failed with error [2]".
                return new Status( IStatus.ERROR, "com.privavik.pulse2.common", "JNI-based extract failed with error ["+retVal+"]" );
            }
        } catch( Throwable ex ) {
            // Catching Throwable also catches an UnsatisfiedLinkError from loading or calling the
            // native code and reports it as an ERROR status with the cause attached.
            return new Status( IStatus.ERROR, "com.privavik.pulse2.common", "JNI-based extract unable to complete", ex );
        }
    }

}
