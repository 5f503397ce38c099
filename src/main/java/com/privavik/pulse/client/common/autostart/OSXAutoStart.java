/*
 * Declares two native methods that take an application name and executable path and enable or
 * disable auto start.
 */
package com.privavik.pulse.client.common.autostart;

public class OSXAutoStart {

	public native boolean enableAutoStart( String applicationName, String executablePath );
	
	public native boolean disableAutoStart( String applicationName, String executablePath );
	
}
