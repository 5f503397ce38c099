package com.privavik.pulse.client.common.fileutil;

import com.privavik.pulse.client.delivery.platform.PlatformServices;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The shortcut files each blueprint owns ("well-known" shortcuts), and the undo of a blueprint's
 * shortcuts: the base that the Windows and the macOS shortcut services share. The mapping lives
 * in a plain file of its own in the user's home folder, one line "kind TAB blueprint id TAB
 * path" per shortcut, so that it outlasts the process.
 */
public abstract class WellKnownShortcutsMapping<W extends WellKnownShortcutsMapping.WellKnownShortcuts> {

	protected static final String LAUNCH = "launch";

	/**
	 * The shortcut files of one blueprint, by kind.
	 */
	public static class WellKnownShortcuts {

		private final Map<String, Set<File>> kinds = new LinkedHashMap<String, Set<File>>();

		protected Set<File> files( String kind ) {
			return kinds.computeIfAbsent( kind, k -> new LinkedHashSet<File>() );
		}

		public void addLaunchShortcut( File link ) {
			files( LAUNCH ).add( link );
		}

		public Set<File> getLaunchShortcuts() {
			return files( LAUNCH );
		}

		/**
		 * Deletes the files, folders (such as bundles) and all, and stops tracking them.
		 * @return the files deleted
		 */
		protected Set<File> deleteFiles( Set<File> files ) {
			Set<File> deleted = new LinkedHashSet<File>();
			for( File file : files ) {
				PlatformServices.getInstance().deleteAll( file, new NullProgressMonitor() );
				if( !file.exists() ) {
					deleted.add( file );
				}
			}
			files.removeAll( deleted );
			return deleted;
		}

		/**
		 * @return the files deleted, of every kind
		 */
		public Set<File> deleteAllFiles() {
			Set<File> deleted = new LinkedHashSet<File>();
			for( Set<File> files : kinds.values() ) {
				deleted.addAll( deleteFiles( files ) );
			}
			return deleted;
		}
	}

	/**
	 * Sets a copy of a blueprint's shortcuts aside, and brings them and the blueprint's mapping
	 * back on restore.
	 */
	public abstract static class FileBasedUndoShortcutsDefinition {

		private final WellKnownShortcutsMapping<?> services;
		private String blueprintId;
		private final Map<String, Set<File>> backedUpKinds = new LinkedHashMap<String, Set<File>>();
		/** original file to its copy */
		private final Map<File, File> backups = new LinkedHashMap<File, File>();

		protected FileBasedUndoShortcutsDefinition( WellKnownShortcutsMapping<?> services ) {
			this.services = services;
		}

		public void setBlueprintId( String blueprintId ) {
			this.blueprintId = blueprintId;
		}

		public void backupShortcuts( WellKnownShortcuts shortcuts, IProgressMonitor monitor ) throws IOException {
			for( Map.Entry<String, Set<File>> kind : shortcuts.kinds.entrySet() ) {
				backedUpKinds.put( kind.getKey(), new LinkedHashSet<File>( kind.getValue() ) );
				for( File shortcut : kind.getValue() ) {
					if( shortcut.exists() ) {
						backups.put( shortcut, backupFile( shortcut ) );
						File icon = getIconForShortcut( shortcut );
						if( icon != null && icon.exists() && !backups.containsKey( icon ) ) {
							backups.put( icon, backupFile( icon ) );
						}
					}
				}
			}
		}

		public void restoreBackupShortcuts( IProgressMonitor monitor ) throws IOException {
			WellKnownShortcuts current = services.blueprintToShortcuts.get( blueprintId );
			if( current != null ) {
				for( Set<File> files : current.kinds.values() ) {
					for( File shortcut : files ) {
						deleteShortcut( shortcut );
					}
				}
			}
			for( Map.Entry<File, File> backup : backups.entrySet() ) {
				copy( backup.getValue(), backup.getKey() );
			}
			services.restore( blueprintId, backedUpKinds );
		}

		protected File backupFile( File toBackup ) throws IOException {
			File result = File.createTempFile( "pulse-shortcut", "backup" );
			copy( toBackup, result );
			return result;
		}

		protected void copy( File from, File to ) throws IOException {
			to.getAbsoluteFile().getParentFile().mkdirs();
			Files.copy( from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING );
		}

		protected boolean deleteShortcut( File shortcut ) {
			return shortcut.delete();
		}

		/**
		 * @return the icon file the shortcut shows, to be backed up with it, or null
		 */
		protected abstract File getIconForShortcut( File shortcut );
	}

	protected final Map<String, W> blueprintToShortcuts = new HashMap<String, W>();

	private final String fileName;
	private final Supplier<W> factory;
	/** when the file was last read or written by this instance */
	private long fileStamp;

	protected WellKnownShortcutsMapping( String fileName, Supplier<W> factory ) {
		this.fileName = fileName;
		this.factory = factory;
	}

	private File getFile() {
		return new File( System.getProperty( "user.home" ), fileName );
	}

	/**
	 * @return the blueprint's shortcuts, an empty entry added when it has none yet
	 */
	protected W getWellKnownShortcuts( String blueprintId ) {
		return blueprintToShortcuts.computeIfAbsent( blueprintId, id -> factory.get() );
	}

	protected void load() {
		blueprintToShortcuts.clear();
		File file = getFile();
		fileStamp = file.lastModified();
		if( !file.isFile() ) {
			return;
		}
		try {
			for( String line : Files.readAllLines( file.toPath(), StandardCharsets.UTF_8 ) ) {
				String[] parts = line.split( "\t", 3 );
				if( parts.length == 3 ) {
					getWellKnownShortcuts( parts[ 1 ] ).files( parts[ 0 ] ).add( new File( parts[ 2 ] ) );
				}
			}
		} catch( IOException e ) {
			Logger.getLogger( getClass().getName() ).log( Level.WARNING, "Unable to read the shortcuts of " + file, e );
		}
	}

	protected void persist() {
		StringBuilder text = new StringBuilder();
		for( Map.Entry<String, W> blueprint : blueprintToShortcuts.entrySet() ) {
			WellKnownShortcuts shortcuts = blueprint.getValue();
			for( Map.Entry<String, Set<File>> kind : shortcuts.kinds.entrySet() ) {
				// a shortcut that is gone, such as one a sync deleted, is no longer the blueprint's
				kind.getValue().removeIf( file -> !file.exists() );
				for( File file : kind.getValue() ) {
					text.append( kind.getKey() ).append( '\t' ).append( blueprint.getKey() ).append( '\t' ).append( file.getPath() ).append( '\n' );
				}
			}
		}
		File file = getFile();
		try {
			Files.write( file.toPath(), text.toString().getBytes( StandardCharsets.UTF_8 ) );
			fileStamp = file.lastModified();
		} catch( IOException e ) {
			Logger.getLogger( getClass().getName() ).log( Level.WARNING, "Unable to write the shortcuts to " + file, e );
		}
	}

	/**
	 * Reads the file again when it changed since this instance last read or wrote it.
	 */
	protected void refreshIfNeeded() {
		if( getFile().lastModified() != fileStamp ) {
			load();
		}
	}

	/**
	 * Removes each file's parent folder (its group folder) when it is left empty.
	 */
	protected void deleteEmptyParentDirs( Set<File> files ) {
		for( File file : files ) {
			File parent = file.getParentFile();
			String[] children = parent == null ? null : parent.list();
			if( children != null && children.length == 0 ) {
				parent.delete();
			}
		}
	}

	private void restore( String blueprintId, Map<String, Set<File>> kinds ) {
		W shortcuts = factory.get();
		for( Map.Entry<String, Set<File>> kind : kinds.entrySet() ) {
			shortcuts.files( kind.getKey() ).addAll( kind.getValue() );
		}
		blueprintToShortcuts.put( blueprintId, shortcuts );
		persist();
	}
}
