package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * A blueprint as the client knows it.
 */
public class ClientBlueprint {

	private final String primaryID;
	private final boolean installed;

	public ClientBlueprint( String primaryID, boolean installed ) {
		this.primaryID = primaryID;
		this.installed = installed;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public boolean isInstalled() {
		return installed;
	}

	/**
	 * @return the title less the characters Windows forbids in file names
	 */
	public static String sanitizeBlueprintTitle( String title ) {
		return title.replaceAll( "[\\\\/:*?\"<>|]", "" );
	}
}
