/*
 * Wraps a Windows .lnk shortcut read through JShellLink and parses a profile id once from the
 * link's arguments. The folder/name and File constructors both lead to the JShellLink constructor,
 * which reads that id. Rename and delete then work on the .lnk path built from the link's folder
 * and name.
 */
package com.privavik.pulse.client.common.shortcut.internal;

import com.privavik.pulse.client.common.shortcut.IShortcut;

import java.io.File;

import net.jimmc.jshortcut.JShellLink;

public class Win32Shortcut implements IShortcut {

    private static final String LNK_EXTENSION = ".lnk";
    private static final String EMPTY_PROFILE_ID = "";

    private String profileId;
    private JShellLink link;

    public Win32Shortcut(String folder, String name) {
        this(loadLink(folder, name));
    }

    private static JShellLink loadLink(String folder, String name) {
        // JShellLink takes the name without its extension, so "App.lnk" becomes "App", while "App"
        // passes through unchanged.
        if (name.endsWith(LNK_EXTENSION)) {
            name = name.substring(0, name.length() - LNK_EXTENSION.length());
        }
        JShellLink link = new JShellLink(folder, name);
        link.load();
        return link;
    }

    public Win32Shortcut(JShellLink link) {
        this.link = link;
        this.profileId = readProfileId();
    }

    public Win32Shortcut(File file) {
        this(file.getParent(), file.getName());
    }

    // The profile id is the last space-separated token of the link's arguments
    private String readProfileId() {
        String arguments = link.getArguments();
        if (arguments == null) {
            return EMPTY_PROFILE_ID;
        }
        arguments = arguments.trim();
        // Trimming first keeps trailing spaces from giving an empty token: "-p abc" yields "abc",
        // but a lone token such as "abc" has no space and yields the empty id.
        int index = arguments.lastIndexOf(' ');
        if (index > -1) {
            return arguments.substring(index + 1);
        } else {
            return EMPTY_PROFILE_ID;
        }
    }

    @Override
    public void delete() {
        new File(link.getFolder(), link.getName() + LNK_EXTENSION).delete();
        profileId = EMPTY_PROFILE_ID;
        // With the link cleared, every later call except getProfileId throws, so the instance is
        // not usable after delete.
        link = null;
    }

    @Override
    public String getName() {
        return link.getName();
    }

    @Override
    public String getProfileId() {
        return profileId;
    }

    @Override
    public void setName(String newName) {
        File originalFile = new File(link.getFolder(), link.getName() + LNK_EXTENSION);
        link.setName(newName);
        // The old path is captured before the rename and removed only after save returns; the
        // profile id is left as it was.
        link.save();
        originalFile.delete();
    }

    @Override
    public File getLinkFile() {
        return new File(new File(link.getFolder()), link.getName() + LNK_EXTENSION);
    }
}
