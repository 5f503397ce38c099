/*
 * Manages Windows shortcut (.lnk) files and Add/Remove Programs uninstall entries for installed
 * blueprints. The singleton constructor loads the native shortcut and registry libraries, loads
 * the recorded shortcuts with the inherited load(), and subscribes to blueprint events so that
 * removed or uninstalled blueprints lose their shortcuts and ID changes are passed on. A
 * ShortcutDefinition becomes a CreateShortcutRequest, syncShortcut writes only the fields that
 * differ, and the resulting link file is recorded in the inherited per-blueprint
 * WellKnownShortcuts map, which persist() saves. Registry methods work under the current user's
 * Uninstall key and report failures as WARNING statuses instead of throwing.
 */
package com.privavik.pulse.client.common.shortcut;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import com.privavik.pulse.client.common.fileutil.LibraryLoader;
import com.privavik.pulse.client.common.shortcut.internal.Win32Shortcut;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.IClientBlueprintListener;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.common.util.OSServices;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jimmc.jshortcut.JShellLink;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class ShortcutServices extends
		AbstractShortcutServices
{
	/**
	 * File name that setupIcon writes under the install folder's configuration directory when the
	 * icon is for an uninstaller shortcut; PULSE_ICON below is used for launcher icons.
	 */
	private static final String UNINSTALL_ICON = "uninstall-pulse.ico";

	private static final String PULSE_ICON = "pulse.ico";

	/**
	 * Parent key that registerAddRemove creates when it is missing. UNINSTALL_KEY_PREFIX ends with
	 * a backslash so a key suffix can be appended directly, so "App" gives ...\Uninstall\App.
	 */
	private static final String UNINSTALL_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
	private static final String UNINSTALL_KEY_PREFIX = "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\";

	/**
	 * Lazily created single instance, returned by getDefault.
	 */
	private static IShortcutServices inst;

	/**
	 * The first call runs the constructor, which loads the native libraries and registers the
	 * blueprint listener. Every later call returns the same object.
	 */
	public static IShortcutServices getDefault()
	{
		if( inst == null )
			inst = new ShortcutServices();
		return inst;
	}

	/**
	 * Held in a field so that the constructor registers the one listener instance it creates.
	 */
	private IClientBlueprintListener blueprintListener;

	/**
	 * Order matters here. Both native libraries must be loaded, and RegistryKey initialized,
	 * before load() or any JShellLink or RegistryKey call in this class.
	 */
	private ShortcutServices()
	{
		// load the native libraries for shortcut and registry access
		LibraryLoader loader = new LibraryLoader( Platform
				.getBundle( "com.privavik.pulse.client.common.shortcut" ) ) {

			// The loader's hooks delegate straight to System. loadLibrary takes a bare library
			// name, and load takes an absolute file path.
			@Override
			protected void systemLoadLibrary( String libName )
					throws UnsatisfiedLinkError
			{
				System.loadLibrary( libName );
			}

			@Override
			protected void systemLoad( String libName ) throws UnsatisfiedLinkError
			{
				System.load( libName );
			}

		};
		// jshortcut backs JShellLink and jregistrykey backs RegistryKey. RegistryKey.initialize is
		// told which of the two libraries it uses.
		loader.loadLibrary( "jshortcut" );
		loader.loadLibrary( "jregistrykey" );
		RegistryKey.initialize( "jregistrykey" );

		// get "well-known" shortcuts
		load();

		// Removing a blueprint, or changing it to not installed, deletes all of its shortcuts.
		// Adding one does nothing. An ID update passes the new ID first and the current primary ID
		// second.
		blueprintListener = new IClientBlueprintListener() {

			public void clientBlueprintRemoved( ClientBlueprint blueprint )
			{
				deleteShortcuts( blueprint.getPrimaryID() );
			}

			public void clientBlueprintChanged( ClientBlueprint blueprint )
			{
				if( !blueprint.isInstalled() )
					deleteShortcuts( blueprint.getPrimaryID() );
			}

			public void clientBlueprintAdded( ClientBlueprint blueprint )
			{
			}

			public void clientBlueprintIDUpdated( ClientBlueprint blueprint,
			                                      String newId )
			{
				updateIDOfBlueprint( newId, blueprint.getPrimaryID() );
			}
		};

		ClientBlueprintServices.addClientBlueprintListener( blueprintListener );
	}

	/**
	 * Writes one Add/Remove Programs entry. A null definition throws, and an empty or null key
	 * suffix returns a WARNING without touching the registry. If the entry's key does not exist
	 * and there is no uninstall path, it returns OK without creating anything. Otherwise each
	 * non-null string becomes a value, each version number is written only when it is 0 or more,
	 * and NoModify and NoRepair are always set to 1.
	 */
	public IStatus registerAddRemove( AddRemoveDefinition definition )
	{
		// sanity
		if( definition == null )
			throw new IllegalStateException( "definition cannot be null" );

		String registryKey = definition.getKeySuffix();
		if( ( registryKey == null ) || ( registryKey.length() == 0 ) )
			return new Status( IStatus.WARNING,
			                   "com.privavik.pulse.client.common.shortcut",
			                   "Registry key not supplied; skipping registering uninstaller" );

		// register in windows registry
		RegistryKey key;
		// keyName and currentValue follow progress so that the error status names the key and
		// value being written when the failure happened. currentValue stays "unknown" if the
		// failure occurs while the keys are being created.
		String keyName = "unknown";

		String currentValue = "unknown";

		try
		{
			// make sure the parent uninstall key exists
			keyName = UNINSTALL_KEY;

			key = new RegistryKey( RootKey.HKEY_CURRENT_USER, UNINSTALL_KEY );
			if( !key.exists() )
				key.create();

			keyName = UNINSTALL_KEY_PREFIX + registryKey;

			key = new RegistryKey( RootKey.HKEY_CURRENT_USER,
			                       UNINSTALL_KEY_PREFIX
			                               + registryKey );

			// An existing key is updated even when the uninstall path is null. The null check only
			// prevents creating a new key.
			if( !key.exists() )
			{
				// without an uninstaller path the key is not created
				String uninstallPath = definition.getUninstallPath();
				if( uninstallPath == null )
					return Status.OK_STATUS;

				key.create();
			}

			RegistryValue value = null;

			String displayName = definition.getDisplayName();
			if( displayName != null )
			{
				currentValue = "DisplayName";
				value = new RegistryValue( "DisplayName", ValueType.REG_SZ,
				                           displayName );

				key.setValue( value );
			}

			String displayIcon = definition.getDisplayIcon();
			if( displayIcon != null )
			{
				currentValue = "DisplayIcon";
				value = new RegistryValue( "DisplayIcon", ValueType.REG_SZ,
				                           displayIcon );

				key.setValue( value );
			}

			// UninstallString, InstallLocation and HelpLink are stored as REG_EXPAND_SZ, so
			// readers expand environment variable references such as %ProgramFiles%. The other
			// strings are stored as plain REG_SZ.
			String uninstallString = definition.getUninstallPath();
			if( uninstallString != null )
			{
				currentValue = "UninstallString";
				value = new RegistryValue( "UninstallString",
				                           ValueType.REG_EXPAND_SZ,
				                           uninstallString );

				key.setValue( value );
			}

			String installLocation = definition.getInstallPath();
			if( installLocation != null )
			{
				currentValue = "InstallLocation";
				value = new RegistryValue( "InstallLocation",
				                           ValueType.REG_EXPAND_SZ,
				                           installLocation );

				key.setValue( value );
			}

			String publisher = definition.getPublisher();
			if( publisher != null )
			{
				currentValue = "Publisher";
				value = new RegistryValue( "Publisher", ValueType.REG_SZ,
				                           publisher );

				key.setValue( value );
			}

			String displayVersion = definition.getDisplayVersion();
			if( displayVersion != null )
			{
				currentValue = "DisplayVersion";
				value = new RegistryValue( "DisplayVersion", ValueType.REG_SZ,
				                           displayVersion );

				key.setValue( value );
			}

			String helpLink = definition.getHelpLink();
			if( helpLink != null )
			{
				currentValue = "HelpLink";
				value = new RegistryValue( "HelpLink", ValueType.REG_EXPAND_SZ,
				                           helpLink );
				key.setValue( value );
			}

			String helpTelephone = definition.getHelpTelephone();
			if( helpTelephone != null )
			{
				currentValue = "HelpTelephone";
				value = new RegistryValue( "HelpTelephone",
				                           ValueType.REG_SZ, helpTelephone );
				key.setValue( value );
			}

			String readme = definition.getReadmeLocation();
			if( readme != null )
			{
				currentValue = "Readme";
				value = new RegistryValue( "Readme", ValueType.REG_SZ, readme );
				key.setValue( value );
			}

			String comments = definition.getComments();
			if( comments != null )
			{
				currentValue = "Comments";
				value = new RegistryValue( "Comments", ValueType.REG_SZ,
				                           comments );
				key.setValue( value );
			}

			String urlInfoAbout = definition.getUrlInfoAbout();
			if( urlInfoAbout != null )
			{
				currentValue = "URLInfoAbout";
				value = new RegistryValue( "URLInfoAbout", ValueType.REG_SZ,
				                           urlInfoAbout );
				key.setValue( value );
			}

			// A negative version means the value is not set. For example, major 2 and minor -1
			// write only VersionMajor = 2.
			int versionMajor = definition.getVersionMajor();
			if( versionMajor >= 0 )
			{
				currentValue = "VersionMajor";
				value = new RegistryValue( "VersionMajor", ValueType.REG_DWORD,
				                           versionMajor );
				key.setValue( value );
			}

			int versionMinor = definition.getVersionMinor();
			if( versionMinor >= 0 )
			{
				currentValue = "VersionMinor";
				value = new RegistryValue( "VersionMinor", ValueType.REG_DWORD,
				                           versionMinor );
				key.setValue( value );
			}

			// Written every time, so the entry offers only removal, with no modify or repair.
			currentValue = "NoModify";
			value = new RegistryValue( "NoModify", ValueType.REG_DWORD, 1 );
			key.setValue( value );

			currentValue = "NoRepair";
			value = new RegistryValue( "NoRepair", ValueType.REG_DWORD, 1 );
			key.setValue( value );
		}
		catch( Exception e )
		{
			// Values written before the failure stay in the registry. The caller gets a WARNING
			// status rather than an exception.
			return wrapRegistryStatus( e,
			                           "An error occured writing to the windows registry: rootKey "
			                                   + RootKey.HKEY_CURRENT_USER
			                                   + ", key "
			                                   + keyName
			                                   + ", valueID "
			                                   + currentValue,
			                           "An error occurred while creating Add/Remove definition in the windows registry" );
		}
		return Status.OK_STATUS;
	}

	/**
	 * Deletes the entry's key when it exists. A key that is already missing counts as success, and
	 * an empty suffix gives a WARNING.
	 */
	public IStatus unregisterAddRemove( String registryKey )
	{
		if( ( registryKey == null ) || ( registryKey.length() == 0 ) )
			return new Status( IStatus.WARNING,
			                   "com.privavik.pulse.client.common.shortcut",
			                   "Registry key not supplied; cannot unregister uninstaller" );
		try
		{
			// remove from windows registry
			RegistryKey key;

			key = new RegistryKey( RootKey.HKEY_CURRENT_USER, UNINSTALL_KEY_PREFIX
			                               + registryKey );

			if( key.exists() )
				key.delete();
		}
		catch( Exception e )
		{
			return wrapRegistryStatus( e,
			                           "An error occured deleting from the windows registry: rootKey "
			                                   + RootKey.HKEY_CURRENT_USER
			                                   + ", key "
			                                   + UNINSTALL_KEY_PREFIX
			                                   + registryKey,
			                           "An error occured deleting from the windows registry" );
		}
		return Status.OK_STATUS;
	}

	/**
	 * Rebuilds a definition from the registry entry, or returns null for an empty suffix or a
	 * missing key. Only values that are present are copied, so absent ones keep the defaults of a
	 * new AddRemoveDefinition.
	 */
	public AddRemoveDefinition getAddRemoveDefinition( String registryKey )
	{
		if( ( registryKey == null ) || ( registryKey.length() == 0 ) )
			return null;

		// registry key
		RegistryKey key;
		key = new RegistryKey( RootKey.HKEY_CURRENT_USER, UNINSTALL_KEY_PREFIX
		                               + registryKey );

		if( !key.exists() )
			return null;

		AddRemoveDefinition definition = new AddRemoveDefinition();
		definition.setKeySuffix( registryKey );

		RegistryValue value = null;

		// display name
		if( key.hasValue( "DisplayName" ) )
		{
			value = key.getValue( "DisplayName" );
			definition.setDisplayName( value.getStringValue() );
		}

		// display icon
		if( key.hasValue( "DisplayIcon" ) )
		{
			value = key.getValue( "DisplayIcon" );
			definition.setDisplayIcon( value.getStringValue() );
		}

		// uninstall path
		if( key.hasValue( "UninstallString" ) )
		{
			value = key.getValue( "UninstallString" );
			definition.setUninstallPath( value.getStringValue() );
		}

		// install location
		if( key.hasValue( "InstallLocation" ) )
		{
			value = key.getValue( "InstallLocation" );
			definition.setInstallPath( value.getStringValue() );
		}

		// publisher
		if( key.hasValue( "Publisher" ) )
		{
			value = key.getValue( "Publisher" );
			definition.setPublisher( value.getStringValue() );
		}

		// display version
		if( key.hasValue( "DisplayVersion" ) )
		{
			value = key.getValue( "DisplayVersion" );
			definition.setDisplayVersion( value.getStringValue() );
		}

		// help link
		if( key.hasValue( "HelpLink" ) )
		{
			value = key.getValue( "HelpLink" );
			definition.setHelpLink( value.getStringValue() );
		}

		// help telephone
		if( key.hasValue( "HelpTelephone" ) )
		{
			value = key.getValue( "HelpTelephone" );
			definition.setHelpTelephone( value.getStringValue() );
		}

		// readme location
		if( key.hasValue( "Readme" ) )
		{
			value = key.getValue( "Readme" );
			definition.setReadmeLocation( value.getStringValue() );
		}

		// comments
		if( key.hasValue( "Comments" ) )
		{
			value = key.getValue( "Comments" );
			definition.setComments( value.getStringValue() );
		}

		// info about URL
		if( key.hasValue( "URLInfoAbout" ) )
		{
			value = key.getValue( "URLInfoAbout" );
			definition.setUrlInfoAbout( value.getStringValue() );
		}

		// version major
		if( key.hasValue( "VersionMajor" ) )
		{
			value = key.getValue( "VersionMajor" );
			// A value that does not parse leaves -1, the same number registerAddRemove treats as
			// not set.
			int versionMajor = -1;
			try
			{
				versionMajor = Integer.parseInt( value.getStringValue() );
			}
			catch( NumberFormatException e )
			{
				// ignore
			}
			definition.setVersionMajor( versionMajor );
		}

		// version minor
		if( key.hasValue( "VersionMinor" ) )
		{
			value = key.getValue( "VersionMinor" );
			int versionMinor = -1;
			try
			{
				versionMinor = Integer.parseInt( value.getStringValue() );
			}
			catch( NumberFormatException e )
			{
				// ignore
			}
			definition.setVersionMinor( versionMinor );
		}

		return definition;
	}

	@Override
	public String getBinaryPropertySuffix()
	{
		return "windows";
	}

	/**
	 * Makes the link on disk match the request. It resolves the target folder, loads the existing
	 * link or starts a new one, and compares path, arguments, description, icon and working
	 * directory one at a time. It saves only when the link is new or a field changed. A link whose
	 * five fields already match is reported UP_TO_DATE and not rewritten. Any Throwable, including
	 * a null command or working directory, surfaces as a RuntimeException.
	 */
	private ShortcutSyncResult syncShortcut( CreateShortcutRequest request )
	{
		try
		{
			// desktop decides below whether the group subfolder is used. Desktop links go directly
			// into the desktop folder, and the group is ignored.
			String dirType = getDirType( request.type );
			boolean desktop = ( ShortcutLocation.DESKTOP.equals( request.type ) ? true
			                                                                   : false );

			File homeDir = new File(JShellLink.getDirectory( dirType ));

			if (!desktop) {
				// The fixed per-user Start Menu path is used only for non-desktop links on Vista
				// or later, when the folder JShellLink reported is not an existing directory.
				if (!homeDir.isDirectory() && OSServices.isWindowsVistaOrLater()) {
					// fall back to the per-user Start Menu programs folder
					homeDir = new File(System.getProperty("user.home") + "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs");
				}
				// A null group falls back to a fixed default subfolder. The folder is created if
				// missing, so the link can be saved into it.
				if( request.group == null )
					homeDir = new File( homeDir, "Pulse" );
				else
					homeDir = new File( homeDir, request.group );

				if (!homeDir.exists()) {
					homeDir.mkdirs();
				}
			}

			boolean created = false;
			String folder = homeDir.getAbsolutePath();
			JShellLink link;
			// A null result means no readable link exists by that name, so a new one is created
			// and will always be saved.
			link = getShortcutLink( folder, request.name );
			if( link == null )
			{
				link = new JShellLink( folder, request.name );
				created = true;
			}

			// sync request to what we need
			boolean dirty = false;

			// path
			String newPath = request.command.getAbsolutePath();
			if( changedValue( link.getPath(), newPath ) )
			{
				link.setPath( newPath );
				dirty = true;
			}

			// args
			if( changedValue( link.getArguments(), request.arguments ) )
			{
				link.setArguments( request.arguments );
				dirty = true;
			}

			// description
			String description = sanitizeDescription( request.description );
			if( changedValue( link.getDescription(), description ) )
			{
				link.setDescription( description );
				dirty = true;
			}

			// icon
			if( changedFile( link.getIconLocation(), request.iconFile ) )
			{
				link.setIconLocation( request.iconFile == null ? null
				                                              : request.iconFile
				                                                       .getAbsolutePath() );
				link.setIconIndex( request.iconIndex );
				dirty = true;
			}

			// working dir
			String newWorkingDirectory = request.workingDir.getAbsolutePath();
			if( changedValue( link.getWorkingDirectory(), newWorkingDirectory ) )
			{
				link.setWorkingDirectory( newWorkingDirectory );
				dirty = true;
			}

			if( created || dirty )
				link.save();

			Win32Shortcut shortcut = new Win32Shortcut( link );
			ShortcutSyncResultAction action;
			if( created )
				action = ShortcutSyncResultAction.CREATED;
			else if( dirty )
				action = ShortcutSyncResultAction.CHANGED;
			else
				action = ShortcutSyncResultAction.UP_TO_DATE;
			// The link file from Win32Shortcut is the File that callers record in
			// WellKnownShortcuts and compare against their removal sets.
			return new ShortcutSyncResult( shortcut.getLinkFile(), action );
		}
		catch( Throwable e )
		{
			throw new RuntimeException( "Unable to create shortcut", e );
		}
	}

	/**
	 * Returns the loaded link, or null when load() throws for any reason.
	 */
	private JShellLink getShortcutLink( String folder, String name )
	{
		JShellLink link = new JShellLink( folder, name );
		try
		{
			link.load();
		}
		catch( Exception e )
		{
			// the shortcut doesn't exist or can't be read
			link = null;
		}
		return link;
	}

	/**
	 * null becomes an empty string, and descriptions shorter than 250 characters are returned
	 * unchanged.
	 */
	private String sanitizeDescription( String description )
	{
		if( description == null )
			return "";
		if( description.length() < 250 )
			return description;

		// Cuts at the last space at or before index 247 so the result, with "...", stays under 250
		// characters. For example, a 300-character text whose last space in that range is at index
		// 240 becomes 240 characters plus "...", 243 in all. With no space there, it cuts at 247.
		int cut = description.lastIndexOf( ' ', 247 );
		String sanitized = description.substring( 0, cut < 0 ? 247 : cut );
		return sanitized + "...";
	}

	/**
	 * Only DESKTOP maps to the "desktop" folder type. Every other location uses "programs".
	 */
	private String getDirType( ShortcutLocation type )
	{
		switch( type )
		{
			case DESKTOP :
				return "desktop";
		}
		return "programs";
	}

	/**
	 * Always creates a Start Menu link whose icon is written from the definition's bytes into the
	 * install directory. It is recorded as a launch shortcut under the definition's profile ID,
	 * and the records are persisted on every call.
	 */
	public void createLauncherShortcut( ShortcutDefinition definition )
	{
		refreshIfNeeded();

		File installDir = definition.getInstallDir();
		File executable = new File( installDir, definition.getExecutablePath() );
		CreateShortcutRequest request = new CreateShortcutRequest();

		request.command = executable;
		request.description = definition.getDescription();
		request.group = definition.getGroup();
		request.iconFile = setupIcon( definition.getIconBytes(),
		                              installDir,
		                              definition.getIconPropLastModified(),
		                              false );
		request.iconIndex = 0;
		request.name = ClientBlueprint.sanitizeBlueprintTitle( definition
		        .getName() );
		request.type = ShortcutLocation.PROGRAM_MENU;
		request.workingDir = installDir;

		ShortcutSyncResult result = syncShortcut( request );
		WellKnownShortcuts shortcuts = getWellKnownShortcuts( definition
		        .getProfileId() );
		shortcuts.addLaunchShortcut( result.link );
		persist();
	}

	/**
	 * Uses the same executable as the launcher, adds the -uninstallPulse argument, and uses the
	 * uninstaller icon. The name and description come from the inherited uninstall helpers, and
	 * the link is recorded as an uninstall shortcut under the profile ID.
	 */
	public void createLauncherUninstallShortcut( ShortcutDefinition definition )
	{
		refreshIfNeeded();

		File installDir = definition.getInstallDir();
		File executable = new File( installDir, definition.getExecutablePath() );
		String name = ClientBlueprint.sanitizeBlueprintTitle( definition
		        .getName() );
		CreateShortcutRequest request = new CreateShortcutRequest();

		request.command = executable;
		request.description = getUninstallDescription( name );
		request.group = definition.getGroup();
		request.iconFile = setupIcon( definition.getIconBytes(),
		                              installDir,
		                              definition.getIconPropLastModified(),
		                              true );
		request.iconIndex = 0;
		request.name = getUninstallName( name );
		request.type = ShortcutLocation.PROGRAM_MENU;
		request.workingDir = installDir;
		request.arguments = "-uninstallPulse";

		ShortcutSyncResult result = syncShortcut( request );
		WellKnownShortcuts shortcuts = getWellKnownShortcuts( definition
		        .getProfileId() );
		shortcuts.addUninstallShortcut( result.link );
		persist();
	}

	/**
	 * Brings a blueprint's shortcuts in line with the given definitions. The removal set starts
	 * with every recorded launch shortcut, plus the uninstall shortcuts only when an uninstall
	 * definition is given. Each synced link is taken out of the set, and whatever is left is
	 * deleted. For example, with A.lnk and B.lnk recorded and definitions producing A.lnk and
	 * C.lnk, B.lnk is deleted. If launchShortcuts is null but an uninstall definition is given,
	 * every recorded launch shortcut stays in the set and is deleted.
	 */
	public void syncShortcuts( String blueprintId,
	                           List<ShortcutDefinition> launchShortcuts,
	                           ShortcutDefinition uninstallShortcut )
	{
		if( blueprintId == null )
			return;

		if( ( launchShortcuts == null ) && ( uninstallShortcut == null ) )
			return;

		refreshIfNeeded();

		boolean dirty = false;

		WellKnownShortcuts shortcuts = getWellKnownShortcuts( blueprintId );
		// File equality compares path strings, so a removal matches only when the synced link path
		// has the same form as the recorded one.
		Set<File> removals = new HashSet<File>();
		removals.addAll( shortcuts.getLaunchShortcuts() );
		if( uninstallShortcut != null )
			removals.addAll( shortcuts.getUninstallShortcuts() );

		if( launchShortcuts != null )
		{
			for( ShortcutDefinition definition : launchShortcuts )
			{
				// for all shortcuts that we create, remove matching from the
				// deletion set
				ShortcutSyncResult result = syncBlueprintShortcut( definition );
				removals.remove( result.link );
				if( !ShortcutSyncResultAction.UP_TO_DATE.equals( result.action ) )
					dirty = true;
			}
		}

		if( uninstallShortcut != null )
		{
			// create the uninstall shortcut
			ShortcutSyncResult result = syncUninstallShortcut( uninstallShortcut );
			removals.remove( result.link );
			if( !ShortcutSyncResultAction.UP_TO_DATE.equals( result.action ) )
				dirty = true;
		}

		// dispose of shortcuts that are no longer necessary
		if( !removals.isEmpty() )
		{
			dirty = true;
			for( File removal : removals )
				removal.delete();
			// Once the files are gone, parent folders left empty can be removed.
			deleteEmptyParentDirs( removals );
		}

		// Records are saved only if something was created, changed or deleted.
		if( dirty )
			persist();
	}

	/**
	 * Uses the branded icon when it exists on disk, and otherwise the executable's own first icon.
	 * A group of exactly "desktop" makes it a desktop link instead of a Start Menu link. It is
	 * recorded under the blueprint ID, not the profile ID.
	 */
	private ShortcutSyncResult syncBlueprintShortcut( ShortcutDefinition definition )
	{
		File installDir = definition.getInstallDir();
		File executable = new File( installDir, definition.getExecutablePath() );
		CreateShortcutRequest request = new CreateShortcutRequest();

		request.command = executable;
		request.description = definition.getDescription();
		request.group = definition.getGroup();
		request.arguments = definition.getArguments();

		if( !this.iconExist( definition ) )
			request.iconFile = executable;
		else
			request.iconFile = definition.getBrandedIconFile();

		request.iconIndex = 0;
		request.name = ClientBlueprint.sanitizeBlueprintTitle( definition
		        .getName() );
		if( "desktop".equals( definition.getGroup() ) )
			request.type = ShortcutLocation.DESKTOP;
		else
			request.type = ShortcutLocation.PROGRAM_MENU;
		request.workingDir = installDir;

		ShortcutSyncResult result = syncShortcut( request );
		WellKnownShortcuts shortcuts = getWellKnownShortcuts( definition
		        .getBlueprintId() );
		shortcuts.addLaunchShortcut( result.link );
		return result;
	}

	/**
	 * When the uninstaller needs no arguments, the executable path is used as given, not resolved
	 * against the install directory, and the link takes the plain sanitized name with no
	 * arguments. Otherwise the path is resolved under the install directory, the uninstall name is
	 * used, and the arguments come from the profile ID. For icons, the branded file wins, and
	 * otherwise the uninstaller icon is written from bytes.
	 */
	private ShortcutSyncResult syncUninstallShortcut( ShortcutDefinition definition )
	{
		File installDir = definition.getInstallDir();
		// without uninstall arguments the executable path is used on its own
		boolean relativePath = !definition.isUninstallNeedArgs();
		File executable;
		if (relativePath) {
			executable = new File( definition.getExecutablePath() );
		}
		else
		{
			executable = new File( installDir, definition.getExecutablePath() );
		}
		String name = ClientBlueprint.sanitizeBlueprintTitle( definition
		        .getName() );
		CreateShortcutRequest request = new CreateShortcutRequest();

		request.command = executable;
		request.description = getUninstallDescription( name );
		request.group = definition.getGroup();
		if( this.iconExist( definition ) )
			request.iconFile = definition.getBrandedIconFile();
		else
			request.iconFile = setupIcon( definition.getIconBytes(),
		                              installDir,
		                              definition.getIconPropLastModified(),
		                              true );
		request.iconIndex = 0;
		request.name = getUninstallName( name );
		request.type = ShortcutLocation.PROGRAM_MENU;
		request.workingDir = installDir;

		if (relativePath) {
			request.name = name;
		}
		else
		{
			request.arguments = getUninstallArguments( definition.getProfileId() );
		}
		
		ShortcutSyncResult result = syncShortcut( request );
		WellKnownShortcuts shortcuts = getWellKnownShortcuts( definition
		        .getBlueprintId() );
		shortcuts.addUninstallShortcut( result.link );
		return result;
	}

	/**
	 * True only when a branded icon file is set and exists on disk.
	 */
	private boolean iconExist( ShortcutDefinition definition )
	{
		if( ( definition.getBrandedIconFile() == null )
		        || ( definition.getBrandedIconFile().exists() == false ) )
			return false;
		else
			return true;
	}

	/**
	 * Returns the trimmed name of the first recorded launch shortcut that exists and can be read.
	 * Unreadable links are logged and skipped. The map is read directly, so an unknown ID gives
	 * null.
	 */
	public String getShortcutName( String blueprintId )
	{
		if( ( blueprintId == null ) || ( blueprintId.length() == 0 ) )
			return null;

		refreshIfNeeded();

		// get shortcuts
		WellKnownShortcuts shortcuts = blueprintToShortcuts.get( blueprintId );
		if( shortcuts == null )
			return null;

		// get name extract
		for( File lnk : shortcuts.getLaunchShortcuts() )
		{
			if( !lnk.exists() )
				continue;

			try
			{
				Win32Shortcut shortcut = new Win32Shortcut( lnk );
				String name = shortcut.getName();

				// NOTE: shortcut name can have leading space
				if( name != null )
					return name.trim();
			}
			catch( Exception e )
			{
				Logger.getLogger( getClass().getName() ).log( Level.SEVERE,
				                                              "Could not read shortcut from "
				                                                      + lnk );
			}
		}

		return null;
	}

	/**
	 * Removes the blueprint's record from the map, deletes its files, and tries to remove the
	 * directories they returned. It persists only when a record existed.
	 */
	public void deleteShortcuts( String blueprintId )
	{
		if( blueprintId == null )
			return;

		refreshIfNeeded();

		WellKnownShortcuts shortcuts = blueprintToShortcuts.remove( blueprintId );
		if( shortcuts != null )
		{
			Set<File> deletingDirs = shortcuts.deleteAllFiles();
			// make an attempt to delete empty dirs
			deleteEmptyParentDirs( deletingDirs );
			persist();
		}
	}

	/**
	 * Writes the icon bytes to installDir/configuration/<name> and stamps the file's modification
	 * time with propLastModified. A later call with the same date finds a matching stamp and
	 * reuses the file without rewriting it. A null date becomes the current time. An IOException
	 * returns null, which gives the shortcut no icon location.
	 */
	private File setupIcon( byte[] bytes, File installDir, Date propLastModified, boolean uninstaller )
	{
		String iconName = uninstaller ? UNINSTALL_ICON : PULSE_ICON;
		if (propLastModified == null) {
			propLastModified = Calendar.getInstance().getTime();
		}
		File iconFile = new File(installDir, "/configuration/" + iconName);
		if (iconFile.exists() && (iconFile.lastModified() == propLastModified.getTime())) {
			return iconFile;
		}
		iconFile.getParentFile().mkdirs();

		try
		{
			InputStream in = new ByteArrayInputStream( bytes );
			FileOutputStream out = new FileOutputStream( iconFile );
			try
			{
				// Copies in 16 KB chunks until read returns -1 at the end of the array.
				byte[] bout = new byte[ 16 * 1024 ];
				int size;

				while( ( size = in.read( bout ) ) >= 0 )
				{
					out.write( bout, 0, size );
				}
			}
			finally
			{
				in.close();
				out.close();
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
			return null;
		}
		// The stamp is set after both streams are closed, so the write cannot change the
		// modification time afterwards.
		iconFile.setLastModified( propLastModified.getTime() );
		return iconFile;
	}

	/**
	 * Builds an undo record by backing up the blueprint's current shortcuts through the base
	 * class. The anonymous subclass supplies the icon path of each link, and any backup failure
	 * becomes a CoreException with ERROR severity.
	 */
	public IUndoShortcutsDefinition getUndoShortcutsDefinition( String blueprintId,
	                                                            IProgressMonitor monitor )
			throws CoreException
	{
		// prepare for accessing shortcuts
		refreshIfNeeded();

		// get current defined shortcuts
		WellKnownShortcuts shortcuts = getWellKnownShortcuts( blueprintId );

		// backup the well known shortcuts if such exist
		FileBasedUndoShortcutsDefinition undoDefinition = new AbstractShortcutServices.FileBasedUndoShortcutsDefinition( this ) {

			// Returns the link's icon file, or null when the link has no icon location. It also
			// returns null when the link can't be read, which is logged.
			protected File getIconForShortcut( File shortcut )
			{
				File icon = null;
				try
				{
					// the link is named without ".lnk" in its folder, as in getUninstallerTarget
					JShellLink link = new JShellLink( shortcut.getParent(),
					                                  shortcut.getName().replaceFirst( "\\.lnk$", "" ) );
					link.load();
					if( link.getIconLocation() == null )
						return null;
					icon = new File( link.getIconLocation() );
				}
				catch( Exception ex )
				{
					Logger.getLogger( ShortcutServices.class.getName() )
					        .log( Level.WARNING,
					              "Could not read shortcut file at " + shortcut,
					              ex );
				}
				return icon;
			}

		};
		undoDefinition.setBlueprintId( blueprintId );
		try
		{
			undoDefinition.backupShortcuts( shortcuts, monitor );
		}
		catch( Exception ex )
		{
			throw new CoreException( new Status( IStatus.ERROR,
			                                     "com.privavik.pulse.client.common.shortcut",
			                                     "Can not backup well known shortcuts for blueprint "
			                                             + blueprintId ) );
		}

		return undoDefinition;
	}

	/**
	 * Only undo records made by this class's FileBasedUndoShortcutsDefinition can be restored. Any
	 * other type, or any failure during restore, raises a CoreException.
	 */
	public void restoreShortcutDefinitions( IUndoShortcutsDefinition undoDefinition,
	                                        IProgressMonitor monitor )
			throws CoreException
	{
		// we can restore only our own definitions
		if( !( undoDefinition instanceof FileBasedUndoShortcutsDefinition ) )
		{
			throw new CoreException( new Status( IStatus.ERROR,
			                                     "com.privavik.pulse.client.common.shortcut",
			                                     "Can not restore shortcuts" ) );
		}

		// prepare for accessing shortcuts
		refreshIfNeeded();

		// restore previous shortcut definitions
		FileBasedUndoShortcutsDefinition uundoDefinition = (FileBasedUndoShortcutsDefinition) undoDefinition;
		try
		{
			uundoDefinition.restoreBackupShortcuts( monitor );
		}
		catch( Exception ex )
		{
			throw new CoreException( new Status( IStatus.ERROR,
			                                     "com.privavik.pulse.client.common.shortcut",
			                                     "Can not restore shortcuts", ex ) );
		}
	}

	/**
	 * Returns the target of the first recorded uninstall shortcut that loads and has a path, or
	 * null if there is no record or no usable link. Failures are logged, and the next link is
	 * tried.
	 */
	public File getUninstallerTarget( String blueprintId )
	{
		refreshIfNeeded();

		// get shortcuts
		WellKnownShortcuts shortcuts = blueprintToShortcuts.get( blueprintId );
		if( shortcuts == null )
			return null;

		// return first defined target
		for( File uninstall : shortcuts.getUninstallShortcuts() )
		{
			try
			{
				String uninstallName = uninstall.getName();
				// The stored file name includes ".lnk", which is stripped before opening the link
				// by name in its folder. For example, "Remove App.lnk" becomes "Remove App".
				if( uninstallName.endsWith( ".lnk" ) )
					uninstallName = uninstallName
					        .substring( 0, uninstallName.length() - 4 );
				JShellLink link = new JShellLink( uninstall.getParent(),
				                                  uninstallName );
				link.load();

				String target = link.getPath();
				if( target == null )
					continue;

				return new File( target );
			}
			catch( Exception ex )
			{
				Logger.getLogger( ShortcutServices.class.getName() )
				        .log( Level.WARNING,
				              "Could not read shortcut file at " + uninstall,
				              ex );
			}
		}

		return null;
	}

	/**
	 * Logs the detailed message at WARNING level and attaches it, wrapped around the original
	 * exception, to a WARNING status that carries the shorter message. Callers return this status
	 * instead of throwing.
	 */
	protected IStatus wrapRegistryStatus( Exception e, String logMessage,
	                                      String internalMessage )
	{
		// log the detailed message and attach it, with the cause, to the
		// returned status
		Logger.getLogger( getClass().getName() ).log( Level.WARNING, logMessage,
		                                              e );
		Exception ex = new Exception( logMessage, e );
		ex.fillInStackTrace();
		return new Status( IStatus.WARNING,
		                   "com.privavik.pulse.client.common.shortcut",
		                   internalMessage, ex );
	};

	/**
	 * Deletes only the uninstall shortcuts and keeps the blueprint's record and launch shortcuts.
	 * It then tries to remove the emptied folders and persists the records.
	 */
	public void removeUninstallerShortcut( String blueprintId )
	{
		if( blueprintId == null )
			return;

		refreshIfNeeded();

		WellKnownShortcuts shortcuts = blueprintToShortcuts.get( blueprintId );
		if( shortcuts != null )
		{
			Set<File> deletedDirs = shortcuts.deleteUninstallShortcuts();
			// make an attempt to delete empty dirs
			deleteEmptyParentDirs( deletedDirs );

			persist();
		}
	}

}
