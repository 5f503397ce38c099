/*
 * Keeps application-bundle shortcuts in /Applications, or in an overridden location, matched to a
 * blueprint's definitions, and tracks which bundles belong to which ID in the inherited map that
 * persist() saves. syncShortcuts sends each definition through syncShortcut and createApplication,
 * which write the icon, Info.plist and launch script only where changedFile reports a difference,
 * then deletes tracked bundles no definition produced. The other methods delete, name, back up,
 * restore, or rename and re-icon existing bundles in place. Those that read the map, except
 * updateShortcutsMatchingEXE, call refreshIfNeeded first.
 */
package com.privavik.pulse.client.delivery.platform.shortcut;

import com.privavik.pulse.client.common.fileutil.ChecksumUtil;
import com.privavik.pulse.client.delivery.platform.PlatformServices;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class ShortcutServices extends AbstractShortcutServices {
	
	/**
	 * Built lazily by getDefault; building it runs the inherited load() once.
	 */
	private static ShortcutServices instance;
	
	/**
	 * Return an instance for the platform.
	 * @return The default implementation for the delivery platform.
	 */
	public static IShortcutServices getDefault() {
		if( instance == null ) {
			instance = new ShortcutServices();
		}
		return instance;
	}
	
	/**
	 * Singleton.
	 */
	private ShortcutServices() {
		super.load();
	}
	
	@Override
	public String getBinaryPropertySuffix() {
		return "osx";
	}

	@Override
	public void syncShortcuts( String blueprintID, List<ShortcutDefinition> shortcutDefinitions ) {
		// A null blueprint ID or definition list returns at once, with nothing deleted or
		// persisted.
		if( blueprintID == null ) {
			return;
		}

		if( shortcutDefinitions == null ) {
			return;
		}

		refreshIfNeeded();
		
		boolean externallyVisibleActionDone = false;

		WellKnownShortcuts blueprintShortcuts = this.getWellKnownShortcuts( blueprintID );
		// Starts as a copy of every tracked launch shortcut, and each bundle a definition produces
		// is removed below, so what remains is stale; tracked {A.app, B.app} with definitions
		// yielding only A.app leaves B.app to delete.
		Set<File> removeNonProcessedLaunchShortcuts = new HashSet<File>();
		removeNonProcessedLaunchShortcuts.addAll( blueprintShortcuts.getLaunchShortcuts() );
		
		ShortcutSyncResult result;
		for( ShortcutDefinition def : shortcutDefinitions ) {
			result = this.syncShortcut( def );
			
			removeNonProcessedLaunchShortcuts.remove( result.link );

			// Any CREATED or CHANGED result forces persist() at the end; a run where all results
			// are UP_TO_DATE and nothing is stale writes no state.
			if( !ShortcutSyncResultAction.UP_TO_DATE.equals( result.action ) ) {
				externallyVisibleActionDone = true;
			}

		}
		
		if( !removeNonProcessedLaunchShortcuts.isEmpty() ) {
			externallyVisibleActionDone = true;
		
			// Stale bundles are removed recursively, then the same set is handed to
			// deleteEmptyParentDirs.
			for( File shortcut : removeNonProcessedLaunchShortcuts ) {
				PlatformServices.getInstance().deleteAll( shortcut, new NullProgressMonitor() );
			}
			
			deleteEmptyParentDirs( removeNonProcessedLaunchShortcuts );
		}
		
		if( externallyVisibleActionDone ) {
			persist();
		}
	}
	
	/**
	 * Sync the definition, creating or updating the shortcut in the process.
	 * @param def The definition.
	 * @return the result
	 */
	private ShortcutSyncResult syncShortcut( ShortcutDefinition def ) {
		File installDir = def.getInstallDir();
		
		File realExecutable = new File( installDir, def.getRelativeExecutablePath() );

		byte[] iconFileBytes = def.getIconBytes();
		// Defaults used when no branded icon file exists: the definition's icon bytes under this
		// file name.
		String iconFilename = "eclipse-macosx.icns";
		
		String arguments = "";
		if( def.getArguments() != null ) {
		    arguments = def.getArguments();
		}
		
		// An existing branded icon file replaces both the bytes and the file name; a read failure
		// propagates out of syncShortcuts before persist() runs.
		if( def.getBrandedIconFile() != null && def.getBrandedIconFile().exists() ) {
			try {
				iconFileBytes = new byte[ (int)def.getBrandedIconFile().length() ];
				DataInputStream in = new DataInputStream( new FileInputStream( def.getBrandedIconFile() ) );
				try {
					in.readFully( iconFileBytes );
					iconFilename = def.getBrandedIconFile().getName();
				} finally {
					in.close();
				}
			}catch( IOException e ) {
				throw new RuntimeException( "Unable to read icon file", e );
			}
		}

		ShortcutSyncResult result = createApplication( 
				def.getGroup(), def.getName(), 
				realExecutable, 
				arguments,
				iconFilename, iconFileBytes,
				def.getOverriddenShortcutLocation() 
				);
		
		// The bundle is recorded under the definition's package ID, which is the ID later deletion
		// and lookups use for it.
		getWellKnownShortcuts( def.getPackageID() ).addLaunchShortcut( result.link );
		
		return result;
	}

	/**
	 * Create an application.
	 * @param group The folder group or null if none.
	 * @param name The application name. 
	 * @param executable The executable to run.
	 * @param arguments the executable arguments, or null if none
	 * @param iconFilename The icon filename with extension.
	 * @param iconFileBytes The binary of the icon.
	 * @param overriddenLocation The overridden shortcut location, or null if default is to be used. 
	 * @return The application link.
	 */
	private ShortcutSyncResult createApplication( 
			String group, String name, File executable, String arguments, String iconFilename, byte[] iconFileBytes,
			File overriddenLocation ) {
		
		File appBundle;
		// Bundle path is the overridden location if given, else /Applications/<name>.app, or
		// /Applications/<group>/<name>.app when a group is set; group "Tools" and name "Pulse"
		// give /Applications/Tools/Pulse.app.
		if( overriddenLocation != null ) {
			appBundle = overriddenLocation;
		}else {
			if( group == null ) {
				appBundle = new File( "/Applications/" + name + ".app" );
			}else {
				appBundle = new File( "/Applications/" + group + "/" + name + ".app" );
			}
		}
		
		boolean created = false;
		boolean changed = false;
		// A missing launch script marks the bundle as new, so the result is CREATED even though
		// every file is then written.
		File executableFile = new File( appBundle, "/Contents/MacOS/redirect-to-install" );
		if( !executableFile.exists() ) {
			created = true;
		}
		executableFile.getParentFile().mkdirs();
		

		// icon
		boolean iconUpdated = false;
		// The icon goes to Contents/Resources; when it is rewritten, iconUpdated also forces
		// Info.plist to be rewritten.
		File iconFile = new File( executableFile.getParentFile().getParentFile(), "Resources/" + iconFilename );
		if( changedFile( iconFile, iconFileBytes ) ) {
			setupIcon( iconFile, iconFileBytes );
			changed = true;
			iconUpdated = true;
		}		
		
		// generate info.plist
		StringWriter infoPlistContents = new StringWriter();
		PrintWriter writer = new PrintWriter( infoPlistContents );
		try {
			writer.println( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
			writer.println( "<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" );
			writer.println( "<plist version=\"1.0\">" );
			writer.println( "<dict>" );
			// if executable file path is within app bundle, relativize it
			if (executable.getAbsolutePath().startsWith( appBundle.getAbsolutePath() )) {
				// An executable inside the bundle gets ".." plus the part of its path after
				// Contents: bundle /Applications/Pulse.app and executable
				// /Applications/Pulse.app/Contents/MacOS/pulse give ../MacOS/pulse; any other
				// executable is started through the redirect-to-install script.
				writer.println( "<key>CFBundleExecutable</key><string>.." +
						executable.getAbsolutePath().substring(new File(appBundle,"Contents").getAbsolutePath().length())
						+ "</string>" );
				
			}
			else {
				// old behavior
				writer.println( "<key>CFBundleExecutable</key><string>redirect-to-install</string>" );			
			}
			writer.println( "<key>CFBundleIconFile</key><string>" + iconFilename + "</string>" );
			writer.println( "</dict>" );
			writer.println( "</plist>" );
		} finally {
			writer.close();
		}		
		
		File infoPlistFile = new File( 
				executableFile.getParentFile().getParentFile(), "Info.plist" );
		// getBytes uses the platform default charset, and the same bytes are both compared and
		// written.
		byte[] infoPlistBytes = infoPlistContents.toString().getBytes();
		
		// Info.plist is rewritten when its generated bytes differ or the icon was just rewritten.
		if( changedFile( infoPlistFile, infoPlistBytes ) != false || iconUpdated ) {
			FileOutputStream infoFOS;
			try {
				infoFOS = new FileOutputStream( infoPlistFile );
				try {
					infoFOS.write( infoPlistBytes );			
				} finally {
					infoFOS.close();
				}
			}catch( Throwable ex ) {
				throw new RuntimeException( ex );
			}
		
			changed = true;
		}
		
		try {
			// generate the script
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter( sw );
			try {
				pw.println( "#!/bin/sh" ); 
				// The script changes to the directory four levels above the executable, so
				// /opt/x/Pulse.app/Contents/MacOS/pulse gives /opt/x; with fewer ancestors
				// getParentFile returns null and the catch below turns the failure into a
				// RuntimeException.
				pw.println( "cd \"" + executable
						.getParentFile()	// MacOS
						.getParentFile()	// Contents
						.getParentFile()	// installation
						.getParentFile()	// parent of installation
						.getAbsolutePath() + "\"" );
				// Arguments follow the quoted executable unquoted, and the trailing & starts it in
				// the background; arguments "-clean" give the quoted pulse path, then -clean &.
				String launchScript = "\"" + executable.getAbsolutePath() + "\" " + arguments + " &";
				pw.println( launchScript ); 
				pw.println( "exit" );
			} finally {
				pw.close();
			}

			// The script is rewritten and made executable with chmod 755 only when its text
			// differs; waitFor lets chmod finish before the result is returned.
			if( changedFile( executableFile, sw.toString().getBytes() ) ) {
				FileWriter fw = new FileWriter( executableFile );
				try {
					fw.write( sw.toString() );
				} finally {
					fw.close();
				}
				
				ProcessBuilder pb = new ProcessBuilder();
				pb.command( "/bin/chmod", "755", executableFile.getAbsolutePath() );
				Process p = pb.start();
				p.waitFor();
				
				changed = true;
			}
		}catch( Throwable ex ) {
			throw new RuntimeException( ex );
		}
		
		File result;
		// Same path rule as the bundle location above, with an overridden location taking
		// precedence.
		if( group == null ) {
			result = new File( "/Applications/" + name + ".app" );
		}else {
			result = new File( "/Applications/" + group + "/" + name + ".app" );
		}
		
		if( overriddenLocation != null ) {
			result = overriddenLocation;
		}
		
		final ShortcutSyncResultAction action;
		// CREATED outranks CHANGED; UP_TO_DATE means nothing was created or written.
		if( created ) {
			action = ShortcutSyncResultAction.CREATED;
		}else if( changed ) {
			action = ShortcutSyncResultAction.CHANGED;
		}else {
			action = ShortcutSyncResultAction.UP_TO_DATE;
		}
		
		return new ShortcutSyncResult( result, action );
	}

	@Override
	public void deleteShortcuts( String blueprintID ) {
		if( blueprintID == null ) {
			return;
		}
		
		refreshIfNeeded();
		
		// The entry is removed from the map first; files are deleted and state persisted only when
		// the blueprint had an entry.
		WellKnownShortcuts shortcuts = blueprintToShortcuts.remove( blueprintID );
		if( shortcuts != null ) {
			deleteEmptyParentDirs( shortcuts.deleteAllFiles() );
			persist();
		}
	}

	@Override
	public String getShortcutName( String blueprintID ) {
		if( blueprintID == null || blueprintID.length() == 0 ) {
			return null;
		}
		
		refreshIfNeeded();
		
		WellKnownShortcuts shortcuts = blueprintToShortcuts.get( blueprintID );
		if( shortcuts == null ) {
			return null;
		}
		
		// Returns the name of the first tracked bundle that still exists, minus its four-character
		// .app suffix, so Pulse.app gives Pulse; null when none exists.
		for( File shortcut : shortcuts.getLaunchShortcuts() ) {
			if( !shortcut.exists() ) {
				continue;
			}
			String name = shortcut.getName();
			return name.substring( 0, name.length() - ".app".length() );
		}
		
		return null;
	}

	@Override
	public IUndoShortcutsDefinition getUndoShortcutsDefinition( String blueprintID, IProgressMonitor monitor ) throws CoreException {
		refreshIfNeeded();

		final WellKnownShortcuts shortcuts = this.getWellKnownShortcuts( blueprintID );

		FileBasedUndoShortcutsDefinition undoDefinition = new FileBasedUndoShortcutsDefinition( this ) {
			@Override
			protected File getIconForShortcut( File shortcut ) {
				// shortcuts carry no separate icon file
				return null;
			}

			@Override
			protected File backupFile( File toBackup ) throws IOException {
				// createTempFile reserves a unique name but creates an empty file, which is
				// deleted so copyAll gets a path with nothing at it.
				File result = File.createTempFile( "pulse-shortcut", "backup" );
				result.delete();
				
				copy( toBackup, result );
				
				return result;
			}

			@Override
			protected void copy( File from, File to ) throws IOException {
				// A failed IStatus becomes an IOException: its own exception when it already is
				// one, otherwise a new one with that exception as cause.
				IStatus status = PlatformServices.getInstance().copyAll( from, to, null, new NullProgressMonitor() );
				if( !status.isOK() ) {
					if( status.getException() instanceof IOException ) {
						throw (IOException)status.getException();
					}else {
						IOException ie = new IOException( "Unable to copy directory" );
						ie.initCause( status.getException() );
						throw ie;
					}
				}
			}

			@Override
			protected boolean deleteShortcut( File shortcut )  {
				PlatformServices.getInstance().deleteAll( shortcut, new NullProgressMonitor() );
				// After the bundle is deleted, its parent folder, such as a group folder, is
				// removed if left empty; the result reports whether the bundle is gone.
				File shortcutFolder = shortcut.getParentFile();
				if( shortcutFolder.isDirectory() ) {
					/*
					 * delete folder if its last shortcut has been deleted
					 */
					if( shortcutFolder.listFiles().length == 0 ) {
						shortcutFolder.delete();
					}
				}
				return !shortcut.exists();
			}
		};

		undoDefinition.setBlueprintId( blueprintID );
		try {
			// Any backup failure is reported as a CoreException with ERROR status naming the
			// blueprint.
			undoDefinition.backupShortcuts( shortcuts, monitor );
		}catch( Exception e ) {
			throw new CoreException( new Status( IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Can not backup well known shortcuts for blueprint " + blueprintID ) );
		}

		return undoDefinition;
	}

	@Override
	public void restoreShortcutDefinitions( IUndoShortcutsDefinition definition, IProgressMonitor monitor ) throws CoreException {
		// Only the file-based definitions built by getUndoShortcutsDefinition can be restored; any
		// other implementation is rejected before the map is refreshed.
		if( !(definition instanceof FileBasedUndoShortcutsDefinition) ) {
			throw new CoreException( new Status( IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Can not restore shortcuts" ) );
		}

		refreshIfNeeded();
		
		FileBasedUndoShortcutsDefinition fileBasedDef = (FileBasedUndoShortcutsDefinition)definition;

		try {
			fileBasedDef.restoreBackupShortcuts( monitor );
		} catch (Exception e) {
			throw new CoreException( new Status( IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Can not restore shortcuts", e ) );
		}
	}

	private File setupIcon( File iconFile, byte[] iconBytes ) {
		// A write failure is thrown, as the other writes of a bundle are, so no shortcut is
		// reported changed with a missing icon.
		if( iconFile.exists() ) {
			// An existing icon with the same bytes is left untouched and returned as is.
			if( !changedFile( iconFile, iconBytes ) ) {
				return iconFile;
			}
		}

		iconFile.getParentFile().mkdirs();
		try {
			
			FileOutputStream os = new FileOutputStream( iconFile );
			try {
				os.write( iconBytes );
			} finally {
				os.close();
			}
			
			return iconFile;
		}catch( IOException e ) {
			throw new RuntimeException( "Unable to write icon file", e );
		}
	}

	@Override
	public boolean hasCoexistentProfile( String appLaunchPath ) {
		// True only for a path ending in .app/Contents/Profile, such as
		// /Applications/Pulse.app/Contents/Profile.
		return appLaunchPath.endsWith( ".app/Contents/Profile" );
	}

	@Override
	public void updateShortcutsMatchingEXE( String blueprintID, File shortcutExe, String oldShortcutName, String newVisibleName, String newIconName, byte[] newIconBytes, String iconExpectedInChecksumLauncherName ) {
		WellKnownShortcuts wk = getWellKnownShortcuts( blueprintID );
		// Each tracked bundle is updated on its own; a file or lsregister failure in one is logged
		// inside updateShortcutIfNeeded, so the rest are still tried.
		if( !wk.hasLaunchShortcuts() ) {
			return;
		}
		
		for( File file : wk.getLaunchShortcuts() ) {
			updateShortcutIfNeeded( file, shortcutExe, oldShortcutName, newVisibleName, newIconBytes );
		}
	}

	private void updateShortcutIfNeeded( File dir, File shortcutExe, String oldShortcutName, String newVisibleName, byte[] newIconBytes ) {
		File iconFile = null;
		try {
			if( newIconBytes != null ) {
				// The new icon is named by the checksum of its bytes plus .icns, so different icon
				// bytes get different file names; with no new bytes no icon work is done.
				iconFile = new File( dir, "Contents/Resources/" + ChecksumUtil.calculateChecksum( new ByteArrayInputStream( newIconBytes ) ) + ".icns" );
			}
		} catch (Exception e) {
			throw new IllegalStateException( "Unexpected error processing icon checksum", e );
		}
		
		try {
			// this goes to Info.plist
			
			boolean updatedVisibleName = false;
			File plist = new File( dir, "Contents/Info.plist" );
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter( sw );
			BufferedReader reader;
			
			// A plist line ending in the old name followed by the closing string tag gets the new
			// name in its place, so with old name Old and new name New the line ends in New
			// instead.
			String accessor = oldShortcutName + "</string>";
			
			reader = new BufferedReader( new FileReader( plist ) );
			try {
				String line;
				while( (line = reader.readLine()) != null ) {
					if( line.endsWith( accessor ) ) {
						// update the visible name
						updatedVisibleName = true;
						line = line.substring( 0, line.length() - accessor.length() ) + newVisibleName + "</string>";
					}
					// When a new icon is given, the CFBundleIconFile line is replaced whole with
					// the checksum file name, after any rename on that line.
					if( iconFile != null && line.startsWith( "<key>CFBundleIconFile</key><string>" ) ) {
						line = "<key>CFBundleIconFile</key><string>" + iconFile.getName() + "</string>";
					}
					pw.println( line );
				}
			} finally {
				reader.close();
				pw.flush();
			}

			// this goes to redirect-to-install 
			File redirectToInstall = new File( dir, "Contents/MacOS/redirect-to-install" );
			boolean updatedLaunchingScript = false;

			if( redirectToInstall.exists() ) {
				StringWriter scriptWriter = new StringWriter();
				PrintWriter scriptPrinter = new PrintWriter( scriptWriter );
				
				reader = new BufferedReader( new FileReader( redirectToInstall ) );
				
				try {
					String line;
					while( (line = reader.readLine()) != null ) {
						
						// Only lines opening with a quote and holding a second one are launch
						// lines; a quoted path ending in the old name is renamed, keeping the
						// closing quote and all after it, so quoted /opt/x/Old then -a & becomes
						// quoted /opt/x/New then -a &.
						int firstIndex = line.indexOf( '"' );
						int secondIndex = line.indexOf( '"', firstIndex + 1 );
						if( firstIndex == 0 && secondIndex != -1 ) {
							String filename = line.substring( firstIndex + 1, secondIndex );
							if( filename.endsWith( oldShortcutName ) ) {
								// rename
								line = "\"" + filename.substring( 0, filename.length() - oldShortcutName.length() ) + newVisibleName + line.substring( secondIndex ); 
								updatedLaunchingScript = true;
							}
						}
						scriptPrinter.println( line );
					}
				} finally {
					reader.close();
					scriptPrinter.flush();
				}
				
				if( updatedLaunchingScript != false ) {
					FileWriter writer = new FileWriter( redirectToInstall );
					try {
						writer.write( scriptWriter.toString() );
					} finally {
						writer.close();
					}
				}
			}
			
			// Nothing is written unless the script or a plist name line changed; a new icon alone,
			// with no name match, leaves the bundle as it was.
			if( updatedLaunchingScript != false || updatedVisibleName != false ) {
				if( iconFile != null ) {
					setupIcon( iconFile, newIconBytes );
				}
				
				// The plist is rewritten for a rename or whenever a new icon name was substituted
				// into it.
				if( updatedVisibleName != false || iconFile != null ) {			
					FileWriter writer = new FileWriter( plist );
					try {
						writer.write( sw.toString() );
					} finally {
						writer.close();
					}
				}
				
				File LS = new File( "/System/Library/Frameworks/CoreServices.framework/Frameworks/LaunchServices.framework/Versions/Current/Support/lsregister" );
				
				// When the lsregister tool is present, the bundle's parent directory is registered
				// again with Launch Services; its absence is not an error.
				if( LS.exists() ) {
					ProcessBuilder pb = new ProcessBuilder( new String[] {
							LS.getAbsolutePath(),
							"-f",
							"-r",
							dir.getParentFile().getAbsolutePath(),
					} );
					pb.redirectErrorStream( true );
					Process process = pb.start();
					// Stdin is closed, and stdout, with stderr merged in, is read to its end so
					// the child cannot block on a full pipe before waitFor.
					process.getOutputStream().close();
					InputStream is;
					is = process.getInputStream();
					
					// drain the output until the process finishes
					while( true ) {
						if( is.read() < 0 ) {
							break;
						}
					}
					is.close();
					process.waitFor();
				}
				
			}
		} catch( Exception e ) {
			// Failures in file updates or lsregister are logged, not thrown, so the caller's loop
			// goes on to the next bundle.
			Platform.getLog( Platform.getBundle( "com.privavik.pulse.client.delivery.platform" ) )
				.log( new Status( IStatus.ERROR, "com.privavik.pulse.client.delivery.platform", "Unable to update shortcut for installation", e ) );
		}
	}

}
