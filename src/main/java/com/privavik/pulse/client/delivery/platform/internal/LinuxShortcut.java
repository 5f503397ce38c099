/*
 * Builds a Linux desktop-entry launcher file from settings held in fields and writes it to a given
 * file. The caller creates the instance with the target file and blueprint id, which also seeds
 * the categories Application and Development. It then adjusts fields through the setters and calls
 * persist. persist may first redirect the icon to a PNG copy, then rebuilds the whole text from
 * the current fields and replaces any existing file. delete removes the file and clears the file,
 * id and name, so the instance is finished afterwards.
 */
package com.privavik.pulse.client.delivery.platform.internal;

import com.privavik.pulse.client.delivery.platform.PlatformServices;
import com.privavik.pulse.client.delivery.platform.shortcut.IShortcut;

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
     * An encoding name the JVM doesn't support makes persist throw UnsupportedEncodingException,
     * an IOException, after the file has already been recreated empty.
     */
    private String              encoding              = DEFAULT_ENCODING;
    private String              version               = DEFAULT_VERSION;
    private ShortcutApplicationType      type                  = ShortcutApplicationType.Application;
    private boolean             needsTerminal         = false;
    /**
     * Appended after the command on the Exec= line with one space on each side; null leaves only
     * the command.
     */
    private String              arguments;
    private String              name                  = DEFAULT_NAME;
    private String              exec;                                            // ex:
                                                                         // Exec=myprogram
                                                                         // %U
    private String              icon;
    private String              comment;
    /**
     * Created lazily by addCategory; as a HashSet it gives no fixed order for the Categories=
     * line. It may be set to null, which writes an empty Categories= value.
     */
    private Set<String>         categories;

    private File                file;

    /**
     * Written as the Blueprint= line, which ties the file to its profile; getProfileId returns it.
     */
    private String              blueprintId;
    
    /**
     * Shared by all instances and filled on first use by getLogger.
     */
    private static Logger logger;

    public final static String DEFAULT_ENCODING       = "UTF-8";
    public final static String DEFAULT_VERSION        = "1.0";

    public final static String DEFAULT_NAME           = "Pulse Launcher";
    public final static String FIELD_BLUEPRINT_ID     = "Blueprint=";
    public final static String FIELD_APPLICATION_NAME = "Name=";
    public final static String FIELD_APPLICATION_NAME_INT = "Name[en_US]=";

    public LinuxShortcut(File file, String profileId) {
        super();
        this.file = file;
        this.blueprintId = profileId;
        populateDefaultCategories();
    }

    /**
     * The steps run in order: icon repair, removal of any old file, createNewFile, then write. If
     * createNewFile reports false, nothing is written and a RuntimeException is raised instead of
     * an IOException.
     */
    public void persist() throws IOException {
        //fix the invalid XPM icon, if needed
        try{
            // Any failure in the repair, including an IOException from reading or copying the
            // icon, is wrapped in a RuntimeException. An IOException from persist itself therefore
            // comes only from the file steps.
            fixIconExtensionsIfNecessary();
        }catch(Exception e){
            throw new RuntimeException("Error while creating shortcut", e);
        }
        
        // Removing the old file first lets createNewFile succeed for an existing shortcut, so
        // every persist rewrites the file from scratch.
        if (file.exists()) {
            file.delete();
        }
        if (file.createNewFile()) {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                String fileContent = getGeneratedFileContents();
                // Bytes are encoded in the encoding that the Encoding= line names.
                fos.write(fileContent.getBytes(encoding));
            } finally {
                fos.close();
            }
            fos = null;
        } else {
            throw new RuntimeException("Error while creating shortcut");
        }
    }

    /**
     * On some Linux distributions, icons with .xpm extension are not 
     * really valid xpm files, but PNG files instead; such icons are
     * copied to a file with .png extension, which is then used as the icon.
     * 
     * @throws IOException
     */
    private void fixIconExtensionsIfNecessary() throws IOException {
        // The icon must be set before persist, since new File(null) throws a NullPointerException.
        File iconFile = new File(getIcon());
        
        if (iconFile.getName().toLowerCase().endsWith(".xpm")){
            // verify if it is valid.  XPM 1 files must start with "/* XPM */"
            if (!isValidXPMFile(iconFile)){
                String fileName = iconFile.getName();
                // The name is known to end in .xpm, so a dot is always found; for example icon.xpm
                // becomes icon.png in the same folder.
                int pointIndex = fileName.lastIndexOf('.');
                fileName = fileName.substring(0, pointIndex) + ".png";
                File pngFile = new File(iconFile.getParentFile(), fileName);
                try{
                    // The copy goes through PlatformServices. An interruption is turned into an
                    // IOException that carries both paths.
                    PlatformServices.getInstance().copyFile(iconFile, pngFile, new NullProgressMonitor());
                }catch(InterruptedException e){
                    IOException error = new IOException("Could not repair icons; copy failed from " + 
                                    iconFile.getAbsolutePath() + " to " + 
                                    pngFile.getAbsolutePath());
                    error.initCause(e);
                    throw error;
                }
                // The shortcut now points to the PNG copy, so a later persist sees a .png name and
                // skips the check.
                setIcon(pngFile.getAbsolutePath());    
            }
        }
        
    }

    /**
     * Only the first line is compared, exactly and with case. An empty file makes readLine return
     * null, so it counts as invalid and also gets a PNG copy.
     */
    private boolean isValidXPMFile(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try{
        String firstLine = reader.readLine();
        return "/* XPM */".equals(firstLine);
        }finally{
        reader.close();
        }
        
    }

    /**
     * Uses the platform line separator and puts an empty line before the [Desktop Entry] header.
     * exec must not be null, because getQuotedText calls contains on it. For exec /opt/my app/run
     * and arguments -clean the line is Exec="/opt/my app/run" -clean, with a trailing space.
     */
    private String getGeneratedFileContents() {
        StringBuffer generatedFile = new StringBuffer();
        String newLine = System.getProperty("line.separator");

        generatedFile.append(newLine);
        generatedFile.append("[Desktop Entry]"+newLine);
        generatedFile.append("Encoding=" + encoding + newLine);
        generatedFile.append("Version=" + version + newLine);
        generatedFile.append("Type=" + type + newLine);
        generatedFile.append("Terminal=" + needsTerminal + newLine);
        String argumentString = arguments == null ? "" : " "+arguments+" ";
        generatedFile.append("Exec="+getQuotedText(exec)+argumentString+newLine);
        generatedFile.append("Categories="+getCategoryString()+newLine);
        generatedFile.append("Name="+name+newLine);
        generatedFile.append("Name[en_US]="+name+newLine);
        // Comment lines are dropped for a null or empty comment. Name and Icon lines are always
        // written, and a null value appears as the text null.
        if(comment!=null && comment.length()>0){
            generatedFile.append("Comment="+getQuotedText(comment)+newLine);
            generatedFile.append("Comment[en_US]="+getQuotedText(comment)+newLine);
        }
        generatedFile.append("Icon="+icon+newLine);
        generatedFile.append("Icon[en_US]="+icon+newLine);
        generatedFile.append(FIELD_BLUEPRINT_ID+blueprintId+newLine);
        return generatedFile.toString();
    }
    
    private void populateDefaultCategories() {
        addCategory("Application");
        addCategory("Development");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileId() {
        return blueprintId;
    }
    
    /**
     * The fields are cleared whatever File.delete returns, so this instance can't be persisted
     * again.
     */
    public void delete() {
        this.file.delete();

        this.file = null;
        this.blueprintId = null;
        this.name = null;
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

    /**
     * A null type is logged at WARNING and dropped, so the previous type, Application by default,
     * stays in the Type= line.
     */
    public void setType(ShortcutApplicationType type) {
    	if(type == null){
            String msg = MessageFormat.format(
                            "A null value in this value ({0}), will cause errors in some linux distributions. The value will not be set null.",
                            LinuxShortcut.class.getName()
                        );
            getLogger().log( Level.WARNING, msg);
    		
    		return;
    	}
        this.type = type;
    }

    public boolean needsTerminal() {
        return needsTerminal;
    }

    public void setTerminal(boolean needsTerminal) {
        this.needsTerminal = needsTerminal;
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

    /**
     * Adds double quotes only when the text holds a space, so my app becomes "my app". Tabs and
     * quotes inside are left as they are, and input must not be null.
     */
    public String getQuotedText(String input) {
        if(input.contains(" ")){
            return "\""+input+"\"";
        }
        return input;
    }

    public Set<String> getCategories() {
        return categories;
    }

    /**
     * A repeated category is not added again but logged at WARNING with the id and name. For
     * example, calling it for Application after construction only logs.
     */
    public void addCategory(String category) {
        if(categories==null){
            categories=new HashSet<String>();
        }
        if(!categories.contains(category)){
            categories.add(category);
        }else{
            getLogger().log(
                            Level.WARNING,
                            MessageFormat.format(
                                            "The category ''{0}'' already exists for this shortcut ({1}, {2})",
                                            category, this.blueprintId, this.name
                                        )
                        );
        }
    }

    public void setCategories(Set<String> categories) {
        this.categories = categories;
    }

    
    /**
     * Puts a ';' after every category, giving for example Application;Development; in set order,
     * or an empty string when the set is null.
     */
    private String getCategoryString() {
        StringBuffer categoriesAsString = new StringBuffer();
        if (this.categories==null){
            return "";
        }
        for (String category : this.categories) {
            categoriesAsString.append(category+";");
        }
        return categoriesAsString.toString();
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    /**
     * Looks up the logger named after the class on the first call and keeps it in the static
     * field.
     */
    private Logger getLogger(){
        if (LinuxShortcut.logger==null){
            LinuxShortcut.logger = Logger.getLogger(LinuxShortcut.class.getName());
        }
        return LinuxShortcut.logger;
    }
    
}
