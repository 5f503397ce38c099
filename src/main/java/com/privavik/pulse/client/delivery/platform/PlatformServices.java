/*
 * Supplies platform operations. Free disk space comes from running df and parsing its table. A
 * login item is added or removed through native OSXAutoStart calls, after the NativeAutoStart
 * library is loaded from this plugin's bundle. One eagerly created instance is shared through
 * getInstance.
 */
package com.privavik.pulse.client.delivery.platform;

import com.privavik.pulse.client.common.autostart.OSXAutoStart;
import com.privavik.pulse.client.common.fileutil.LibraryLoader;
import com.privavik.pulse.client.delivery.platform.autostart.IAutoStartPlatformServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.core.runtime.Platform;

public class PlatformServices extends AbstractPlatformServices implements IPlatformServices, IAutoStartPlatformServices {

	/**
	 * Built when the class initializes; the private constructor keeps this the only instance.
	 */
	protected static final PlatformServices instance = new PlatformServices();
	
	public final static IPlatformServices getInstance() {
		return instance;
	}
	
	private PlatformServices() {
	}
	
	/**
	 * Determines the free space of the file system holding the file by
	 * parsing the output of the df command.
	 */
	protected IDiskspace calculateDiskFreeNatively( File file ) throws IOException {
		/*
Filesystem  1024-blocks       Used Available Capacity Mounted on
/dev/sda1       39059648   27739612  10320036    73% /
		 */
		
		ProcessBuilder pb = new ProcessBuilder();
		// The -k flag makes df report 1024-byte blocks, which is why the parsed value is
		// multiplied by 1024 below; stderr is merged so an error message is read as an ordinary
		// line.
		pb.command( new String[]{ "/bin/df", "-k", file.getAbsolutePath() });
		pb.redirectErrorStream( true );
		Process p = pb.start();
		try {
			BufferedReader reader = new BufferedReader(
				new InputStreamReader( p.getInputStream() ) );
			
			String line;
			String[] parts;
			int columnIndex = -1;
			while( (line = reader.readLine()) != null ) {
				// The first line with a token starting with "avail" (in any case) fixes the column
				// index, and each later line is read at that index; with the sample above the
				// header gives index 3 and the next line gives 10320036.
				parts = line.split( "[\\s]+", -1 );
				if( columnIndex < 0 ) {
					for( int i = 0; i < parts.length; i++ ) {
						if( parts[ i ].trim().toLowerCase().startsWith( "avail" ) ) {
							columnIndex = i;
							break;
						}
					}
				} else {
					if( parts.length > columnIndex ) {
						// Commas are stripped before parsing, so 10320036 blocks become 1024 ×
						// 10320036 = 10567716864 bytes.
						final long spaceAvailable = (long)( 1024 * Double.parseDouble( parts[ columnIndex ].replaceAll( ",", "" ) ) );
						return new AbstractPlatformServices.BaseDiskspace( file, spaceAvailable, -1, spaceAvailable );
					}
				}
			}
		} finally {
			// The df process is destroyed whether a value was returned or parsing threw.
			p.destroy();
		}
		// Reached when no header column matched or no data line had enough columns.
		throw new IllegalStateException( "Failed to encounter the expected output (a line defining available) while parsing the output of the df command" );
	}

	@Override
	public void loadLibraries() {
		// no libraries currently needed here
	}

	@Override
	public void addLoginItem( final String applicationName, final String applicationPath ) throws Exception {
		LibraryLoader loader = new LibraryLoader( Platform.getBundle( "com.privavik.pulse.client.delivery.platform" ) ) {
			@Override
			protected void systemLoadLibrary( String libraryName ) throws UnsatisfiedLinkError {
				System.loadLibrary( libraryName );
			}
			
			@Override
			protected void systemLoad( String libraryName ) throws UnsatisfiedLinkError {
				System.load( libraryName );
			}

		};
		// The library must be loaded before the native call, or the JVM throws
		// UnsatisfiedLinkError when enableAutoStart runs.
		loader.loadLibrary( "NativeAutoStart" );

		new OSXAutoStart().enableAutoStart( applicationName, applicationPath );
	}

	@Override
	public void removeLoginItem( final String applicationName, final String applicationPath ) throws Exception {
		LibraryLoader loader = new LibraryLoader( Platform.getBundle( "com.privavik.pulse.client.delivery.platform" ) ) {
			@Override
			protected void systemLoadLibrary( String libraryName ) throws UnsatisfiedLinkError {
				System.loadLibrary( libraryName );
			}
			
			@Override
			protected void systemLoad( String libraryName ) throws UnsatisfiedLinkError {
				System.load( libraryName );
			}

		};
		// Same loading steps as addLoginItem; only the native call differs.
		loader.loadLibrary( "NativeAutoStart" );

		new OSXAutoStart().disableAutoStart( applicationName, applicationPath );
	}
}
