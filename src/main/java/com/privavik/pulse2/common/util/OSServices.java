package com.privavik.pulse2.common.util;

public class OSServices {

	/**
	 * @return whether this is Windows Vista (version 6.0) or later
	 */
	public static boolean isWindowsVistaOrLater() {
		if( !System.getProperty( "os.name" ).startsWith( "Windows" ) ) {
			return false;
		}
		String[] version = System.getProperty( "os.version" ).split( "\\." );
		try {
			return Integer.parseInt( version[ 0 ] ) >= 6;
		} catch( NumberFormatException e ) {
			return false;
		}
	}
}
