/*
 * Carries the fields of one Add/Remove Programs entry to IShortcutServices, which registers it,
 * and comes back from it when an entry is read by key. It has only getters and setters with no
 * checks, and its strings stay null until set.
 */
package com.privavik.pulse.client.common.shortcut;

/**
 * The Add/Remove Programs entry of an installation; a version number of -1 is not set.
 */
public class AddRemoveDefinition {

	/**
	 * Names the entry: the example reads it back and can remove it by this same string.
	 */
	private String keySuffix;
	private String displayName;
	private String displayIcon;
	/**
	 * Holds a full command line, not just a path: for example the installed app.exe followed by
	 * -uninstallPulse and the profile id.
	 */
	private String uninstallPath;
	private String installPath;
	private String publisher;
	/**
	 * Free text shown as the version, set apart from the two numeric parts below.
	 */
	private String displayVersion;
	private String helpLink;
	private String helpTelephone;
	private String readmeLocation;
	private String comments;
	private String urlInfoAbout;
	/**
	 * Both version parts start at -1, so a definition with no version set differs from one with
	 * version 0.0.
	 */
	private int versionMajor = -1;
	private int versionMinor = -1;

	public String getKeySuffix() {
		return keySuffix;
	}

	public void setKeySuffix( String keySuffix ) {
		this.keySuffix = keySuffix;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName( String displayName ) {
		this.displayName = displayName;
	}

	public String getDisplayIcon() {
		return displayIcon;
	}

	public void setDisplayIcon( String displayIcon ) {
		this.displayIcon = displayIcon;
	}

	public String getUninstallPath() {
		return uninstallPath;
	}

	public void setUninstallPath( String uninstallPath ) {
		this.uninstallPath = uninstallPath;
	}

	public String getInstallPath() {
		return installPath;
	}

	public void setInstallPath( String installPath ) {
		this.installPath = installPath;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher( String publisher ) {
		this.publisher = publisher;
	}

	public String getDisplayVersion() {
		return displayVersion;
	}

	public void setDisplayVersion( String displayVersion ) {
		this.displayVersion = displayVersion;
	}

	public String getHelpLink() {
		return helpLink;
	}

	public void setHelpLink( String helpLink ) {
		this.helpLink = helpLink;
	}

	public String getHelpTelephone() {
		return helpTelephone;
	}

	public void setHelpTelephone( String helpTelephone ) {
		this.helpTelephone = helpTelephone;
	}

	public String getReadmeLocation() {
		return readmeLocation;
	}

	public void setReadmeLocation( String readmeLocation ) {
		this.readmeLocation = readmeLocation;
	}

	public String getComments() {
		return comments;
	}

	public void setComments( String comments ) {
		this.comments = comments;
	}

	public String getUrlInfoAbout() {
		return urlInfoAbout;
	}

	public void setUrlInfoAbout( String urlInfoAbout ) {
		this.urlInfoAbout = urlInfoAbout;
	}

	public int getVersionMajor() {
		return versionMajor;
	}

	public void setVersionMajor( int versionMajor ) {
		this.versionMajor = versionMajor;
	}

	public int getVersionMinor() {
		return versionMinor;
	}

	public void setVersionMinor( int versionMinor ) {
		this.versionMinor = versionMinor;
	}
}
