package ca.beq.util.win32.registry;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Properties;

/**
 * STAND-IN for jRegistryKey's key of the Windows registry, which needs Windows: only the members
 * this project calls. A key is the folder <user.home>/registry/<root key>/<path>, and its values
 * are kept in the file "values" there, one "name=TYPE:data" line each, so that they last from one
 * run to the next.
 */
public class RegistryKey {

	private final File folder;

	/**
	 * The stand-in needs no native library.
	 */
	public static void initialize( String libraryName ) {
	}

	public RegistryKey( RootKey root, String path ) {
		folder = new File( System.getProperty( "user.home" ), "registry/" + root + "/" + path.replace( '\\', '/' ) );
	}

	public boolean exists() {
		return folder.isDirectory();
	}

	public void create() {
		folder.mkdirs();
	}

	/**
	 * Deletes the key with its values and subkeys.
	 */
	public void delete() {
		delete( folder );
	}

	private static void delete( File file ) {
		File[] children = file.listFiles();
		if( children != null ) {
			for( File child : children ) {
				delete( child );
			}
		}
		file.delete();
	}

	private Properties values() {
		Properties values = new Properties();
		try( Reader in = new FileReader( new File( folder, "values" ) ) ) {
			values.load( in );
		} catch( IOException e ) {
			// no values yet
		}
		return values;
	}

	public boolean hasValue( String name ) {
		return values().containsKey( name );
	}

	public RegistryValue getValue( String name ) {
		String[] value = values().getProperty( name ).split( ":", 2 );
		return new RegistryValue( name, ValueType.valueOf( value[ 0 ] ), value[ 1 ] );
	}

	public void setValue( RegistryValue value ) {
		Properties values = values();
		values.setProperty( value.name, value.type + ":" + value.data );
		try( Writer out = new FileWriter( new File( folder, "values" ) ) ) {
			values.store( out, null );
		} catch( IOException e ) {
			throw new UncheckedIOException( e );
		}
	}
}
