package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse.client.common.fileutil.WellKnownShortcutsMapping;

import java.io.File;
import java.util.Set;

public abstract class AbstractShortcutServices extends WellKnownShortcutsMapping<AbstractShortcutServices.WellKnownShortcuts> implements IShortcutServices {

	private static final String UNINSTALL = "uninstall";

	/**
	 * A blueprint's launch shortcuts and uninstall shortcuts.
	 */
	public static class WellKnownShortcuts extends WellKnownShortcutsMapping.WellKnownShortcuts {

		public void addUninstallShortcut( File link ) {
			files( UNINSTALL ).add( link );
		}

		public Set<File> getUninstallShortcuts() {
			return files( UNINSTALL );
		}

		/**
		 * @return the files deleted
		 */
		public Set<File> deleteUninstallShortcuts() {
			return deleteFiles( files( UNINSTALL ) );
		}
	}

	public abstract static class FileBasedUndoShortcutsDefinition extends WellKnownShortcutsMapping.FileBasedUndoShortcutsDefinition implements IUndoShortcutsDefinition {

		public FileBasedUndoShortcutsDefinition( AbstractShortcutServices services ) {
			super( services );
		}
	}

	protected AbstractShortcutServices() {
		super( ".pulse-shortcuts-windows", WellKnownShortcuts::new );
	}

	/**
	 * @return whether the values differ, null and "" being the same
	 */
	protected boolean changedValue( String current, String wanted ) {
		return !(current == null ? "" : current).equals( wanted == null ? "" : wanted );
	}

	protected boolean changedFile( String currentLocation, File wanted ) {
		return changedValue( currentLocation, wanted == null ? null : wanted.getAbsolutePath() );
	}

	protected String getUninstallName( String name ) {
		return "Uninstall " + name;
	}

	protected String getUninstallDescription( String name ) {
		return "Uninstall " + name;
	}

	/**
	 * @return the uninstall switch followed by the profile id, which Win32Shortcut reads back as
	 *         the last token
	 */
	protected String getUninstallArguments( String profileId ) {
		return "-uninstallPulse " + profileId;
	}

	/**
	 * Moves a blueprint's shortcuts to its new id.
	 */
	protected void updateIDOfBlueprint( String newId, String oldId ) {
		refreshIfNeeded();
		WellKnownShortcuts shortcuts = blueprintToShortcuts.remove( oldId );
		if( shortcuts != null ) {
			blueprintToShortcuts.put( newId, shortcuts );
			persist();
		}
	}
}
