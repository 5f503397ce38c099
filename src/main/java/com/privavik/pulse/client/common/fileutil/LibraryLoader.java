package com.privavik.pulse.client.common.fileutil;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

/**
 * Loads a native library: the library file carried by the bundle when there is one, else by
 * name from the library path. The subclass makes the System call, so that the library is tied to
 * the class loader of the class that declares the native methods.
 */
public abstract class LibraryLoader {

	private final Bundle bundle;

	public LibraryLoader( Bundle bundle ) {
		this.bundle = bundle;
	}

	/**
	 * @throws UnsatisfiedLinkError when the library can't be found or loaded
	 */
	public void loadLibrary( String name ) throws UnsatisfiedLinkError {
		if( bundle != null ) {
			URL entry = FileLocator.find( bundle, new Path( System.mapLibraryName( name ) ), null );
			if( entry != null ) {
				try {
					systemLoad( FileLocator.toFileURL( entry ).getPath() );
					return;
				} catch( IOException e ) {
					throw new UnsatisfiedLinkError( "Unable to extract library " + name + ": " + e );
				}
			}
		}
		systemLoadLibrary( name );
	}

	protected abstract void systemLoadLibrary( String name ) throws UnsatisfiedLinkError;

	protected abstract void systemLoad( String path ) throws UnsatisfiedLinkError;
}
