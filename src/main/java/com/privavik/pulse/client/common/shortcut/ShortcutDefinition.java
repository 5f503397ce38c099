/*
 * Holds one shortcut's settings for IShortcutServices, which takes a list of these as launch
 * shortcuts and one as the uninstall shortcut when it syncs a blueprint. The setters store values
 * as given, with no checks or copies, so a caller that later changes the icon array or the Date
 * changes the definition too.
 */
package com.privavik.pulse.client.common.shortcut;

import java.io.File;
import java.util.Date;

/**
 * One shortcut of a blueprint: what it starts and how it shows.
 */
public class ShortcutDefinition {

	private File installDir;
	/**
	 * In the example this is the bare name app.exe, with the folder given in installDir.
	 */
	private String executablePath;
	private String name;
	private String description;
	private String group;
	private byte[] iconBytes;
	private Date iconPropLastModified;
	/**
	 * Kept apart from blueprintId; uninstall arguments are formed from a profile id, as in
	 * -uninstallPulse profile-example.
	 */
	private String profileId;
	private String blueprintId;
	private String arguments;
	private File brandedIconFile;
	/**
	 * False by default; the example sets it on a definition that is also used as the uninstall
	 * shortcut.
	 */
	private boolean uninstallNeedArgs;

	public File getInstallDir() {
		return installDir;
	}

	public void setInstallDir( File installDir ) {
		this.installDir = installDir;
	}

	public String getExecutablePath() {
		return executablePath;
	}

	public void setExecutablePath( String executablePath ) {
		this.executablePath = executablePath;
	}

	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription( String description ) {
		this.description = description;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup( String group ) {
		this.group = group;
	}

	public byte[] getIconBytes() {
		return iconBytes;
	}

	public void setIconBytes( byte[] iconBytes ) {
		this.iconBytes = iconBytes;
	}

	public Date getIconPropLastModified() {
		return iconPropLastModified;
	}

	public void setIconPropLastModified( Date iconPropLastModified ) {
		this.iconPropLastModified = iconPropLastModified;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId( String profileId ) {
		this.profileId = profileId;
	}

	public String getBlueprintId() {
		return blueprintId;
	}

	public void setBlueprintId( String blueprintId ) {
		this.blueprintId = blueprintId;
	}

	public String getArguments() {
		return arguments;
	}

	public void setArguments( String arguments ) {
		this.arguments = arguments;
	}

	public File getBrandedIconFile() {
		return brandedIconFile;
	}

	public void setBrandedIconFile( File brandedIconFile ) {
		this.brandedIconFile = brandedIconFile;
	}

	public boolean isUninstallNeedArgs() {
		return uninstallNeedArgs;
	}

	public void setUninstallNeedArgs( boolean uninstallNeedArgs ) {
		this.uninstallNeedArgs = uninstallNeedArgs;
	}
}
