/*
 * Drives ShortcutServices through IShortcutServices to create, update, delete, rename and undo app
 * bundles, each placed in the temporary folder through the overridden shortcut location. Every
 * definition carries the temporary folder's name as its package id, so each test has its own
 * blueprint. Assertions read the bundle's files directly: the redirect-to-install shell script,
 * Contents/Info.plist and the icons under Contents/Resources. One check also reads
 * .pulse-shortcuts-osx in the real user home, so a sync is expected to leave that file there.
 */
package com.privavik.pulse.client.delivery.platform.shortcut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse.client.common.fileutil.ChecksumUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Bundles go where getOverriddenShortcutLocation says, under a temporary "Applications" folder.
 */
public class ShortcutServicesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The shared default instance; a test later builds a second one by reflection to show the
     * state outlives the instance.
     */
    private final IShortcutServices services = ShortcutServices.getDefault();

    /**
     * The root folder's name differs per test, which keeps blueprints apart.
     */
    private String blueprint() {
        return temp.getRoot().getName();
    }

    /**
     * Icon bytes {1, 2, 3} end up as Contents/Resources/eclipse-macosx.icns unless a branded icon
     * file is set.
     */
    private ShortcutDefinition definition(String name, File installDir, File bundle) {
        ShortcutDefinition definition = new ShortcutDefinition();
        definition.setInstallDir(installDir);
        definition.setRelativeExecutablePath("Contents/MacOS/eclipse");
        definition.setIconBytes(new byte[] { 1, 2, 3 });
        definition.setArguments("-clean");
        definition.setGroup("Tools");
        definition.setName(name);
        definition.setOverriddenShortcutLocation(bundle);
        definition.setPackageID(blueprint());
        return definition;
    }

    private ShortcutDefinition definition(String name) {
        // The install folder and the bundle lie apart, and the bundle sits under
        // Applications/Tools, matching the group "Tools".
        return definition(name, new File(temp.getRoot(), "install/" + name + ".app"), new File(temp.getRoot(), "Applications/Tools/" + name + ".app"));
    }

    private static String read(File bundle, String path) throws Exception {
        return new String(Files.readAllBytes(new File(bundle, path).toPath()));
    }

    @Test
    public void syncCreatesUpdatesAndDeletesBundles() throws Exception {
        ShortcutDefinition eclipse = definition("Eclipse");
        ShortcutDefinition other = definition("Other");
        File branded = temp.newFile("branded.icns");
        Files.write(branded.toPath(), new byte[] { 9 });
        // Only Other gets a branded icon, which is copied into its bundle under its own file name.
        other.setBrandedIconFile(branded);
        services.syncShortcuts(blueprint(), Arrays.asList(eclipse, other));

        File bundle = eclipse.getOverriddenShortcutLocation();
        File script = new File(bundle, "Contents/MacOS/redirect-to-install");
        assertTrue(script.canExecute());
        String exe = new File(eclipse.getInstallDir(), "Contents/MacOS/eclipse").getAbsolutePath();
        // The script changes into the folder holding the install bundle, starts the executable
        // quoted with its arguments in the background and exits.
        assertEquals("#!/bin/sh\ncd \"" + new File(temp.getRoot(), "install").getAbsolutePath() + "\"\n\"" + exe + "\" -clean &\nexit\n", read(bundle, "Contents/MacOS/redirect-to-install"));
        assertTrue(read(bundle, "Contents/Info.plist").contains("<key>CFBundleExecutable</key><string>redirect-to-install</string>\n<key>CFBundleIconFile</key><string>eclipse-macosx.icns</string>"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(bundle, "Contents/Resources/eclipse-macosx.icns").toPath()));
        assertArrayEquals(new byte[] { 9 }, Files.readAllBytes(new File(other.getOverriddenShortcutLocation(), "Contents/Resources/branded.icns").toPath()));

        // The modification time is set to 1000 and synced again with an unchanged definition;
        // keeping 1000 shows an up-to-date bundle is not rewritten.
        script.setLastModified(1000);
        services.syncShortcuts(blueprint(), Collections.singletonList(eclipse));
        assertEquals(1000, script.lastModified());
        // Leaving Other out of the sync deletes its bundle and drops its path from the list file
        // in the user home.
        assertFalse(other.getOverriddenShortcutLocation().exists());
        assertFalse(read(new File(System.getProperty("user.home")), ".pulse-shortcuts-osx").contains(other.getOverriddenShortcutLocation().getPath()));
        assertEquals("Eclipse", services.getShortcutName(blueprint()));

        // The private constructor gives a fresh instance, and its returning "Eclipse" shows the
        // name comes from stored state, not from the default instance's memory.
        Constructor<ShortcutServices> constructor = ShortcutServices.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        assertEquals("Eclipse", constructor.newInstance().getShortcutName(blueprint()));

        services.deleteShortcuts(blueprint());
        // Deleting removes the Tools group folder as well as the bundles, and the name lookup then
        // yields null.
        assertFalse(bundle.getParentFile().exists());
        assertNull(services.getShortcutName(blueprint()));
    }

    @Test
    public void renamingTheExecutableRewritesTheBundle() throws Exception {
        File bundle = new File(temp.getRoot(), "Eclipse.app");
        // The bundle serves as both install folder and shortcut location, so the executable lies
        // inside the bundle itself.
        services.syncShortcuts(blueprint(), Collections.singletonList(definition("Eclipse", bundle, bundle)));
        byte[] icon = { 7, 7 };

        // The stored icon is named by the checksum of its bytes plus ".icns", not by the
        // "ide.icns" passed in.
        services.updateShortcutsMatchingEXE(blueprint(), null, "eclipse", "ide", "ide.icns", icon, null);

        String iconName = ChecksumUtil.calculateChecksum(new ByteArrayInputStream(icon)) + ".icns";
        assertArrayEquals(icon, Files.readAllBytes(new File(bundle, "Contents/Resources/" + iconName).toPath()));
        List<String> plist = Files.readAllLines(new File(bundle, "Contents/Info.plist").toPath());
        // The plist now names ../MacOS/ide directly, while the script is rewritten to start the
        // renamed executable too.
        assertTrue(plist.contains("<key>CFBundleExecutable</key><string>../MacOS/ide</string>"));
        assertTrue(plist.contains("<key>CFBundleIconFile</key><string>" + iconName + "</string>"));
        assertTrue(read(bundle, "Contents/MacOS/redirect-to-install").contains("\"" + new File(bundle, "Contents/MacOS/ide").getAbsolutePath() + "\" -clean &"));
        // A path ending in Contents/Profile inside a .app counts as a coexistent profile; Contents
        // alone does not.
        assertTrue(services.hasCoexistentProfile("/Applications/Eclipse.app/Contents/Profile"));
        assertFalse(services.hasCoexistentProfile("/Applications/Eclipse.app/Contents"));
    }

    @Test
    public void undoBringsTheFormerBundlesBack() throws Exception {
        ShortcutDefinition eclipse = definition("Eclipse");
        ShortcutDefinition other = definition("Other");
        services.syncShortcuts(blueprint(), Arrays.asList(eclipse, other));
        String script = read(eclipse.getOverriddenShortcutLocation(), "Contents/MacOS/redirect-to-install");
        // The snapshot is taken while both bundles exist; the next sync changes Eclipse's
        // arguments and drops Other, and restoring brings back the old script text and Other's
        // executable script.
        IUndoShortcutsDefinition undo = services.getUndoShortcutsDefinition(blueprint(), new NullProgressMonitor());

        eclipse.setArguments("-debug");
        services.syncShortcuts(blueprint(), Collections.singletonList(eclipse));
        services.restoreShortcutDefinitions(undo, new NullProgressMonitor());

        assertEquals(script, read(eclipse.getOverriddenShortcutLocation(), "Contents/MacOS/redirect-to-install"));
        assertTrue(new File(other.getOverriddenShortcutLocation(), "Contents/MacOS/redirect-to-install").canExecute());
        services.deleteShortcuts(blueprint());
        assertFalse(other.getOverriddenShortcutLocation().exists());
    }

    @Test(expected = CoreException.class)
    public void anUndoDefinitionOfAnotherKindIsRefused() throws Exception {
        services.restoreShortcutDefinitions(new IUndoShortcutsDefinition() {
        }, new NullProgressMonitor());
    }
}
