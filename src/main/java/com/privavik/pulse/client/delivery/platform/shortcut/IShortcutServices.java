package com.privavik.pulse.client.delivery.platform.shortcut;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The launch shortcuts of blueprints on the desktop platform.
 */
public interface IShortcutServices {

	String getBinaryPropertySuffix();

	/**
	 * Creates or updates the blueprint's shortcuts and deletes those it no longer has.
	 */
	void syncShortcuts( String blueprintID, List<ShortcutDefinition> shortcutDefinitions );

	void deleteShortcuts( String blueprintID );

	String getShortcutName( String blueprintID );

	IUndoShortcutsDefinition getUndoShortcutsDefinition( String blueprintID, IProgressMonitor monitor ) throws CoreException;

	void restoreShortcutDefinitions( IUndoShortcutsDefinition definition, IProgressMonitor monitor ) throws CoreException;

	boolean hasCoexistentProfile( String appLaunchPath );

	void updateShortcutsMatchingEXE( String blueprintID, File shortcutExe, String oldShortcutName, String newVisibleName, String newIconName, byte[] newIconBytes, String iconExpectedInChecksumLauncherName );
}
