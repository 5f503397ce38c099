package com.privavik.pulse.client.delivery.platform.autostart;

/**
 * Login items: applications started when the user logs in.
 */
public interface IAutoStartPlatformServices {

	void addLoginItem( String applicationName, String applicationPath ) throws Exception;

	void removeLoginItem( String applicationName, String applicationPath ) throws Exception;
}
