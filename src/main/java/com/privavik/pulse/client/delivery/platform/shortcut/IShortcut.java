package com.privavik.pulse.client.delivery.platform.shortcut;

import java.io.IOException;

/**
 * A shortcut file of a blueprint (profile).
 */
public interface IShortcut {

	void persist() throws IOException;

	String getName();

	void setName( String name );

	String getProfileId();

	void delete();
}
