/*
 * Models a Linux desktop-entry shortcut and writes it to disk. Setters fill the fields, and the
 * constructor adds two default categories. persist first swaps a mislabelled .xpm icon for a .png
 * copy, then recreates the file, writes the text built by getGeneratedFileContents in the chosen
 * encoding, and runs chmod 755 on it. The icon and exec must be set before persist, because both
 * are dereferenced while building the file. delete removes the file and nulls the file, blueprint
 * ID and name fields, so a later persist fails on the null file.
 */
package com.privavik.pulse.client.common.shortcut.internal;

import com.privavik.pulse.client.common.shortcut.IShortcut;
import com.privavik.pulse.client.delivery.platform.PlatformServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.NullProgressMonitor;

public class LinuxShortcut implements IShortcut {

	/**
	 * The encoding of the shortcut file
	 */
	private String encoding = DEFAULT_ENCODING;
	/**
	 * The version of this shortcut specification
	 */	
	private String version = DEFAULT_VERSION;
	
	/**
	 * setType refuses null, so the Type= line always holds an enum constant name such as
	 * Application.
	 */
	private ShortcutApplicationType type = ShortcutApplicationType.Application;
	private boolean needsTerminal = false;
	private String name = DEFAULT_NAME;
	private String exec;
	/**
	 * Held in a HashSet, so the order of the Categories= entries is not fixed; setCategories may
	 * make it null, which yields an empty list.
	 */
	private Set<String> categories;
	private String icon;
	private String comment;
	private File file;
	private String blueprintId;
	private String arguments;
	
	/**
	 * Shared by all instances and created on first use by getLogger.
	 */
	private static Logger logger;

	
	public static final String DEFAULT_ENCODING = "UTF-8";
	public static final String DEFAULT_VERSION = "1.0";
	public static final String DEFAULT_NAME = "Pulse Launcher";
	
	public static final String FIELD_BLUEPRINT_ID = "Blueprint=";
	public static final String FIELD_APPLICATION_NAME = "Name=";
	public static final String FIELD_APPLICATION_NAME_INT = "Name[en_US]=";

	
	/**
	 * Creates a new linux shortcut instance
	 * 
	 * @param file the file where the shortcut will be created
	 * @param blueprintId the ID of the blueprint this shortcut belongs to
	 */
	public LinuxShortcut(File file, String blueprintId) {
		this.file = file;
		this.blueprintId = blueprintId;
		// blueprintId is assigned first, so any duplicate-category warning can name it.
		populateDefaultCategories();		
	}
	
	/* (non-Javadoc)
	 * @see com.privavik.pulse.client.common.shortcut.IShortcut#persist()
	 */
	public void persist() throws IOException {
		
		try {
			fixIconExtensionsIfNecessary();
		} catch (Exception e) {
			// Any failure here, including the NullPointerException from a missing icon, is
			// rethrown unchecked before the old file is touched.
			throw new RuntimeException("Error while creating shortcut", e);
		}
		
		
		// Delete the old file if necessary
		if (file.exists()) {
			// The result of delete is ignored; if the file survives, createNewFile returns false
			// and the else branch throws.
			file.delete();
		}										
		// if the file is created
		if (file.createNewFile()) {
			
			// Writes the shortcut contents into the file
			// in the encoding that the Encoding= line names
			try (FileOutputStream out = new FileOutputStream(file)) {
				// An unknown encoding name throws here after the file was created, leaving it
				// empty.
				out.write(getGeneratedFileContents().getBytes(encoding));
			}
	
			// Trying to get execution grant
			Process process = null;
			try {
				// An IOException from exec propagates out of persist, and the chmod exit status is
				// never checked.
				process =  Runtime.getRuntime().exec(new String[] {"chmod", "755", file.getAbsolutePath()});
				process.waitFor();
			} catch (InterruptedException e) {
				// An interruption is only logged, and persist still returns normally.
				getLogger().log(Level.WARNING, "Unable to make " + file.getAbsolutePath() + " executable", e);
			}
			
		} else {
			throw new RuntimeException("Error while creating shortcut");	
		}					
	}

	private void fixIconExtensionsIfNecessary() throws IOException {	
		File iconFile = new File(getIcon());
		// If it say's it's an xpm file.
		if (iconFile.getName().toLowerCase().endsWith(".xpm")) {
			// test whether it contains the xpm header
			if (! isValidXPMFile(iconFile)) {
				String name = iconFile.getName();
				int periodIndex = name.lastIndexOf('.');
				// The name ends in .xpm, so a period always exists; for example, icon.xpm becomes
				// icon.png beside the original. The bytes are copied unchanged, only under the new
				// name.
				String newName = name.substring(0, periodIndex) + ".png";
				File newFile = new File(iconFile.getParentFile(), newName);
				try {
					PlatformServices.getInstance().copyFile(iconFile, newFile, new NullProgressMonitor());
				} catch (InterruptedException e) {
					IOException ioe = new IOException("Could not repair icons; copy failed from " + iconFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
					ioe.initCause(e);
					throw ioe;
				}
				// The later Icon= lines now point at the .png copy.
				setIcon(newFile.getAbsolutePath());
			}
		}
	}

	private boolean isValidXPMFile(File iconFile)
			throws IOException {
		// look for the xpm header in the file
		BufferedReader bufReader = new BufferedReader(new FileReader(iconFile));
		try {
			// Only an exact first line counts; an empty file gives a null line and therefore
			// false.
			return "/* XPM */".equals(bufReader.readLine());				
		} finally {
			bufReader.close();
		}
	}
	
	/**
	 * Creates the contents of the shortcut file
	 * 
	 * @return the file contents of the shortcut file
	 */
	private String getGeneratedFileContents() {
		
		StringBuffer buff = new StringBuffer();
		String NEW_LINE = System.getProperty("line.separator");
		
		// The generated text begins with a blank line before the group header.
		buff.append(NEW_LINE);
		buff.append("[Desktop Entry]" + NEW_LINE);		
		buff.append("Encoding=" + encoding + NEW_LINE);
		buff.append("Version=" + version + NEW_LINE);
		buff.append("Type=" + type + NEW_LINE);		
		buff.append("Terminal=" + needsTerminal + NEW_LINE);
		// For example, exec "/opt/my app/run" with arguments "-x" gives Exec="/opt/my app/run" -x
		// followed by a trailing space.
		String argsText = arguments == null ? "" : " " + arguments + " ";
		buff.append("Exec=" + getQuotedText(exec) + argsText + NEW_LINE);
		buff.append("Categories=" + getCategoryString() + NEW_LINE);
		buff.append("Name=" + name + NEW_LINE);
		buff.append(FIELD_APPLICATION_NAME_INT + name + NEW_LINE);
		// The Comment lines are emitted only for a non-empty comment.
		if (comment != null && comment.length() > 0) {
			buff.append("Comment=" + getQuotedText(comment) + NEW_LINE);
			buff.append("Comment[en_US]=" + getQuotedText(comment) + NEW_LINE);			
		}
		buff.append("Icon=" + icon + NEW_LINE);
		buff.append("Icon[en_US]=" + icon + NEW_LINE);
		buff.append(FIELD_BLUEPRINT_ID + blueprintId + NEW_LINE);
		
		return buff.toString();
	}	
	
	private void populateDefaultCategories() {
		addCategory("Application");
		addCategory("Development");
	}
	
	public String getName() {
		return this.name;
	}
		
	public void setName(String name) {
		this.name = name ;
	}
	
	/* (non-Javadoc)
	 * @see com.privavik.pulse.client.common.shortcut.IShortcut#getProfileId()
	 */
	public String getProfileId() {
		return blueprintId;
	}
	
	public void delete() {	
		file.delete();
		file = null;
		blueprintId = null;		
		name = null;
	}
	
	public File getLinkFile() {
		return file;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public ShortcutApplicationType getType() {
		return type;
	}

	public void setType(ShortcutApplicationType type) {
		
		// A null type causes errors in some linux distributions, so a null
		// value is rejected and the current value is kept.
		if (type == null) {
			String msg = MessageFormat
					.format("A null value in this value ({0}), will cause errors in some linux distributions. The value will not be set null.",
							LinuxShortcut.class.getName());
			getLogger().log(Level.WARNING, msg);
			return;
		}

		this.type = type;
	}

	public boolean needsTerminal() {
		return needsTerminal;
	}

	public void setTerminal(boolean value) {
		this.needsTerminal = value;
	}

	public String getExec() {
		return exec;
	}

	public void setExec(String exec) {
		this.exec = exec;
	}
	
	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}	

	public String getQuotedText(String value) {
		// The whole value is wrapped in quotes only when it contains a space; a null value throws
		// NullPointerException.
		if (value.contains(" ")) {
			return "\"" + value + "\"";
		} else {
			return value;
		}
	}
	
	public Set<String> getCategories() {
		return categories;
	}	

	public void addCategory(String category) {

		if (categories == null) {
			categories = new HashSet<String>();
		}

		// A duplicate is not added again but is logged with the blueprint ID and name.
		if (!categories.contains(category)) {
			categories.add(category);
		} else {
			final String msg = MessageFormat
					.format("The category ''{0}'' already exists for this shortcut ({1}, {2})",
							category, blueprintId, name);
			getLogger().log(Level.WARNING, msg);
		}
	}

	public void setCategories(Set<String> categories) {
		this.categories = categories;
	}

	private String getCategoryString () {

		// "Categories=category1;category2;category3"
		StringBuffer buf = new StringBuffer();
		if (categories == null) {
			return "";
		}
		
		for (String category : categories) {
			// Each entry gets a trailing semicolon, e.g. Application;Development; in set order.
			buf.append(category + ";");
		}
		return buf.toString();
	}

	public String getArguments() {
		return arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}
	
	private Logger getLogger() {
		// The first call creates the logger, and later calls reuse the same static instance.
		if (logger == null) {
			logger = Logger.getLogger(LinuxShortcut.class.getName());
		}
		return logger;
	}

}
