/*
 * Holds the settings of one launch shortcut as a plain mutable bean. Each getter returns exactly
 * what its setter stored, with no checks, defaults or conversions, so every field stays null until
 * it is set. Nothing here ties the fields together; whatever reads the definition decides how the
 * install folder, executable path, icon, group and name combine into a shortcut.
 */
package com.privavik.pulse.client.delivery.platform.shortcut;

import java.io.File;

/**
 * One launch shortcut of a blueprint: an application bundle that starts the installed executable.
 */
public class ShortcutDefinition {

	private File installDir;
	private String relativeExecutablePath;
	/**
	 * Holds the caller's array itself, not a copy.
	 */
	private byte[] iconBytes;
	private String arguments;
	private File brandedIconFile;
	private String group;
	private String name;
	private File overriddenShortcutLocation;
	private String packageID;

	public File getInstallDir() {
		return installDir;
	}

	public void setInstallDir( File installDir ) {
		this.installDir = installDir;
	}

	public String getRelativeExecutablePath() {
		return relativeExecutablePath;
	}

	public void setRelativeExecutablePath( String relativeExecutablePath ) {
		this.relativeExecutablePath = relativeExecutablePath;
	}

	/**
	 * Returns the stored array itself, so a change made through it also changes this definition's
	 * icon.
	 */
	public byte[] getIconBytes() {
		return iconBytes;
	}

	/**
	 * Keeps a reference to the caller's array, so later writes to that array show up through
	 * getIconBytes.
	 */
	public void setIconBytes( byte[] iconBytes ) {
		this.iconBytes = iconBytes;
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

	public String getGroup() {
		return group;
	}

	public void setGroup( String group ) {
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public File getOverriddenShortcutLocation() {
		return overriddenShortcutLocation;
	}

	public void setOverriddenShortcutLocation( File overriddenShortcutLocation ) {
		this.overriddenShortcutLocation = overriddenShortcutLocation;
	}

	public String getPackageID() {
		return packageID;
	}

	public void setPackageID( String packageID ) {
		this.packageID = packageID;
	}
}
