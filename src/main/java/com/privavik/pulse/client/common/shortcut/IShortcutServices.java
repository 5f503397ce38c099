package com.privavik.pulse.client.common.shortcut;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * The Add/Remove Programs entry and the shortcuts of blueprints on Windows.
 */
public interface IShortcutServices {

	IStatus registerAddRemove( AddRemoveDefinition definition );

	IStatus unregisterAddRemove( String registryKey );

	AddRemoveDefinition getAddRemoveDefinition( String registryKey );

	String getBinaryPropertySuffix();

	void createLauncherShortcut( ShortcutDefinition definition );

	void createLauncherUninstallShortcut( ShortcutDefinition definition );

	/**
	 * Creates or updates the blueprint's launch and uninstall shortcuts and deletes those it no
	 * longer has.
	 */
	void syncShortcuts( String blueprintId, List<ShortcutDefinition> launchShortcuts, ShortcutDefinition uninstallShortcut );

	String getShortcutName( String blueprintId );

	void deleteShortcuts( String blueprintId );

	IUndoShortcutsDefinition getUndoShortcutsDefinition( String blueprintId, IProgressMonitor monitor ) throws CoreException;

	void restoreShortcutDefinitions( IUndoShortcutsDefinition undoDefinition, IProgressMonitor monitor ) throws CoreException;

	File getUninstallerTarget( String blueprintId );

	void removeUninstallerShortcut( String blueprintId );
}
