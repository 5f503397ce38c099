/*
 * Computes the MD5 checksum of a stream, read to its end in 16 KiB chunks; the stream is left open
 * for its caller to close.
 */
package com.privavik.pulse.client.common.fileutil;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChecksumUtil {

	/**
	 * @return the MD5 digest of the stream's bytes, in lower-case hex
	 */
	public static String calculateChecksum( InputStream in ) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance( "MD5" );
		} catch( NoSuchAlgorithmException e ) {
			throw new IllegalStateException( e );
		}
		byte[] buffer = new byte[ 16 * 1024 ];
		int size;
		// read returns -1 only at the end of the stream.
		while( (size = in.read( buffer )) >= 0 ) {
			digest.update( buffer, 0, size );
		}
		StringBuilder hex = new StringBuilder();
		for( byte b : digest.digest() ) {
			// %02x pads each byte to two digits, so 0x0a gives 0a and -1 gives ff.
			hex.append( String.format( "%02x", b ) );
		}
		return hex.toString();
	}
}
