package com.privavik.pulse.client.common.shortcut;

import java.io.File;

/**
 * A shortcut file of a blueprint (profile).
 */
public interface IShortcut {

	void delete();

	String getName();

	String getProfileId();

	void setName( String name );

	File getLinkFile();
}
