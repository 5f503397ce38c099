package net.jimmc.jshortcut;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Properties;

/**
 * STAND-IN for jshortcut's JShellLink (Windows shell links), which needs a Windows DLL that no
 * registry serves: only the members this project calls. A link is the file
 * <folder>/<name>.lnk holding its fields as plain text (a properties file).
 */
public class JShellLink {

	private String folder;
	private String name;
	private final Properties fields = new Properties();

	public JShellLink( String folder, String name ) {
		this.folder = folder;
		this.name = name;
	}

	/**
	 * @return the special folder "desktop" or "programs" (the Start menu's), under user.home
	 */
	public static String getDirectory( String type ) {
		File directory = new File( System.getProperty( "user.home" ), "desktop".equals( type ) ? "Desktop" : "Start Menu/Programs" );
		directory.mkdirs();
		return directory.getAbsolutePath();
	}

	private File getFile() {
		return new File( folder, name + ".lnk" );
	}

	/**
	 * @throws UncheckedIOException when the link file is missing or can't be read
	 */
	public void load() {
		try( Reader in = new FileReader( getFile() ) ) {
			fields.clear();
			fields.load( in );
		} catch( IOException e ) {
			throw new UncheckedIOException( e );
		}
	}

	public void save() {
		try( Writer out = new FileWriter( getFile() ) ) {
			fields.store( out, null );
		} catch( IOException e ) {
			throw new UncheckedIOException( e );
		}
	}

	private void set( String field, String value ) {
		if( value == null ) {
			fields.remove( field );
		} else {
			fields.setProperty( field, value );
		}
	}

	public String getPath() {
		return fields.getProperty( "path" );
	}

	public void setPath( String path ) {
		set( "path", path );
	}

	public String getArguments() {
		return fields.getProperty( "arguments" );
	}

	public void setArguments( String arguments ) {
		set( "arguments", arguments );
	}

	public String getDescription() {
		return fields.getProperty( "description" );
	}

	public void setDescription( String description ) {
		set( "description", description );
	}

	public String getIconLocation() {
		return fields.getProperty( "iconLocation" );
	}

	public void setIconLocation( String iconLocation ) {
		set( "iconLocation", iconLocation );
	}

	public String getWorkingDirectory() {
		return fields.getProperty( "workingDirectory" );
	}

	public void setWorkingDirectory( String workingDirectory ) {
		set( "workingDirectory", workingDirectory );
	}

	public void setIconIndex( int iconIndex ) {
		set( "iconIndex", String.valueOf( iconIndex ) );
	}

	public String getFolder() {
		return folder;
	}

	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}
}
