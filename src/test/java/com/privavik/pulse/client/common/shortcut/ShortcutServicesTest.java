/*
 * Drives the shortcut services end to end. It covers the Add/Remove Programs registry entry,
 * launcher and uninstaller shortcuts in a Start menu group, syncing a blueprint's full shortcut
 * set, undo and restore, and following blueprint events fired through ClientBlueprintServices. The
 * shortcut folders under user.home are shared between runs, so names pass through unique and the
 * blueprint id is the temporary folder's name. Results are read back as .lnk files through
 * JShellLink, from the programs and desktop folders it reports.
 */
package com.privavik.pulse.client.common.shortcut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RootKey;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import net.jimmc.jshortcut.JShellLink;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs on the stand-ins of jshortcut and jRegistryKey, with user.home in the build folder.
 */
public class ShortcutServicesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * One service object serves all the tests, so each test removes the shortcuts it made through
     * deleteShortcuts or an event.
     */
    private final IShortcutServices services = ShortcutServices.getDefault();
    /**
     * Expected link paths are built under these two folders, e.g. programs/Tools/App-t1.lnk.
     */
    private final File programs = new File(JShellLink.getDirectory("programs"));
    private final File desktop = new File(JShellLink.getDirectory("desktop"));

    /** a unique name for each test run, as the shortcut folders under user.home are shared */
    private String unique(String name) {
        // For a temporary folder named t1, "App" becomes "App-t1", and "Uninstall App-t1" is the
        // matching uninstaller.
        return name + "-" + temp.getRoot().getName();
    }

    /**
     * The install folder is <temp>/install and the executable is pulse.exe. The icon bytes are
     * {1}, with a fixed icon time of 100000 ms, and the profile is "profile-1". The group is used
     * as given, and the sync test uses the group "desktop" to put a link on the desktop.
     */
    private ShortcutDefinition definition(String name, String group) {
        ShortcutDefinition definition = new ShortcutDefinition();
        definition.setInstallDir(new File(temp.getRoot(), "install"));
        definition.setExecutablePath("pulse.exe");
        definition.setName(unique(name));
        definition.setGroup(group);
        definition.setIconBytes(new byte[] { 1 });
        definition.setIconPropLastModified(new Date(100000));
        definition.setBlueprintId(temp.getRoot().getName());
        definition.setProfileId("profile-1");
        definition.setUninstallNeedArgs(true);
        return definition;
    }

    private static JShellLink link(File folder, String name) {
        JShellLink link = new JShellLink(folder.getPath(), name);
        // Reads the existing .lnk file, so its target, arguments, icon and description can be
        // checked.
        link.load();
        return link;
    }

    @Test
    public void addRemoveEntryIsRegisteredReadAndUnregistered() {
        String key = unique("app");
        AddRemoveDefinition definition = new AddRemoveDefinition();
        definition.setKeySuffix(key);
        definition.setDisplayName("My App");
        definition.setUninstallPath("C:\\app\\uninstall.exe");
        definition.setVersionMajor(2);
        assertTrue(services.registerAddRemove(definition).isOK());

        AddRemoveDefinition read = services.getAddRemoveDefinition(key);
        assertEquals("My App", read.getDisplayName());
        assertEquals("C:\\app\\uninstall.exe", read.getUninstallPath());
        assertEquals(2, read.getVersionMajor());
        // The minor version was never set, and it reads back as -1.
        assertEquals(-1, read.getVersionMinor());
        // The entry sits under HKEY_CURRENT_USER in the Windows Uninstall key, named by the
        // suffix. NoModify and NoRepair are both written as the string "1".
        RegistryKey registryKey = new RegistryKey(RootKey.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + key);
        assertEquals("1", registryKey.getValue("NoModify").getStringValue());
        assertEquals("1", registryKey.getValue("NoRepair").getStringValue());

        assertTrue(services.unregisterAddRemove(key).isOK());
        // After unregistering, reading the key gives null rather than an empty definition.
        assertNull(services.getAddRemoveDefinition(key));
    }

    @Test
    public void addRemoveEntryNeedsAKeyAndAnUninstaller() {
        AddRemoveDefinition definition = new AddRemoveDefinition();
        definition.setKeySuffix("");
        // An empty key suffix is reported as a WARNING status, not thrown.
        assertEquals(IStatus.WARNING, services.registerAddRemove(definition).getSeverity());
        definition.setKeySuffix(unique("app"));
        definition.setDisplayName("My App");
        // With a key and a display name but no uninstall path, the call still reports OK, yet no
        // entry can be read back.
        assertTrue(services.registerAddRemove(definition).isOK());
        assertNull(services.getAddRemoveDefinition(unique("app")));
    }

    @Test
    public void launcherShortcutsGoToTheStartMenuGroup() throws Exception {
        services.createLauncherShortcut(definition("Pulse", "PulseGroup"));
        // Both links land in programs/PulseGroup, and the uninstaller is named "Uninstall " plus
        // the launcher's name.
        services.createLauncherUninstallShortcut(definition("Pulse", "PulseGroup"));

        File group = new File(programs, "PulseGroup");
        File install = new File(temp.getRoot(), "install");
        JShellLink launcher = link(group, unique("Pulse"));
        assertEquals(new File(install, "pulse.exe").getAbsolutePath(), launcher.getPath());
        assertNull(launcher.getArguments());
        // The bytes {1} are written to configuration/pulse.ico in the install folder, and the
        // link's icon points at that file.
        assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(new File(launcher.getIconLocation()).toPath()));
        assertEquals(new File(install, "configuration/pulse.ico").getAbsolutePath(), launcher.getIconLocation());
        JShellLink uninstaller = link(group, "Uninstall " + unique("Pulse"));
        // Made this way, the uninstaller gets the flag alone, without the profile id that the sync
        // adds.
        assertEquals("-uninstallPulse", uninstaller.getArguments());
        assertEquals(new File(install, "configuration/uninstall-pulse.ico").getAbsolutePath(), uninstaller.getIconLocation());
        // Deleting by the profile id "profile-1" leaves no group folder behind.
        services.deleteShortcuts("profile-1");
        assertFalse(group.exists());
    }

    @Test
    public void syncCreatesUpdatesAndDeletesShortcuts() throws Exception {
        String blueprint = temp.getRoot().getName();
        ShortcutDefinition launch = definition("App", "Tools");
        char[] words = new char[300];
        Arrays.fill(words, 'x');
        // Puts a space at every index ending in 9 (9, 19, ... 299), so the 300 characters form
        // words of nine letters.
        for (int i = 9; i < 300; i += 10) {
            words[i] = ' ';
        }
        launch.setDescription(new String(words));
        // The group "desktop" puts this link on the desktop instead of under programs.
        ShortcutDefinition onDesktop = definition("Desk", "desktop");
        onDesktop.setDescription("x".repeat(300));
        // A group of its own, so the test can later check that the whole folder is gone.
        ShortcutDefinition extra = definition("Extra", unique("Extra"));
        ShortcutDefinition uninstall = definition("App", "Tools");
        services.syncShortcuts(blueprint, Arrays.asList(launch, onDesktop, extra), uninstall);

        // Long descriptions end in "...". Text with no space is cut at 247 characters, as the
        // desktop link shows. Here the last space before that point is at index 239, so 239
        // characters are kept before the dots.
        assertEquals(new String(words, 0, 239) + "...", link(new File(programs, "Tools"), unique("App")).getDescription());
        assertEquals("x".repeat(247) + "...", link(desktop, unique("Desk")).getDescription());
        JShellLink uninstaller = link(new File(programs, "Tools"), "Uninstall " + unique("App"));
        // The sync's uninstaller gets the profile id after the flag: "-uninstallPulse profile-1".
        assertEquals("-uninstallPulse profile-1", uninstaller.getArguments());
        assertEquals(unique("App"), services.getShortcutName(blueprint));
        // The uninstaller's target resolves to the absolute path of install/pulse.exe.
        assertEquals(new File(temp.getRoot(), "install/pulse.exe").getAbsoluteFile(), services.getUninstallerTarget(blueprint));

        launch.setArguments("-debug");
        // A second sync with only the launcher and no uninstall definition updates the launcher's
        // arguments to -debug. It deletes the desktop link and the Extra group folder, and drops
        // Desk from the .pulse-shortcuts-windows record in user.home.
        services.syncShortcuts(blueprint, Collections.singletonList(launch), null);
        assertEquals("-debug", link(new File(programs, "Tools"), unique("App")).getArguments());
        assertFalse(new File(desktop, unique("Desk") + ".lnk").exists());
        assertFalse(new File(programs, unique("Extra")).exists());
        assertFalse(new String(Files.readAllBytes(new File(System.getProperty("user.home"), ".pulse-shortcuts-windows").toPath())).contains(unique("Desk")));

        // Removing the uninstaller deletes its link and clears the recorded target.
        services.removeUninstallerShortcut(blueprint);
        assertFalse(new File(programs, "Tools/Uninstall " + unique("App") + ".lnk").exists());
        assertNull(services.getUninstallerTarget(blueprint));

        services.deleteShortcuts(blueprint);
        assertFalse(new File(programs, "Tools/" + unique("App") + ".lnk").exists());
        // Once everything is deleted, no shortcut name is recorded for the blueprint.
        assertNull(services.getShortcutName(blueprint));
    }

    @Test
    public void undoBringsTheFormerShortcutsAndIconsBack() throws Exception {
        String blueprint = temp.getRoot().getName();
        ShortcutDefinition launch = definition("App", "Tools");
        ShortcutDefinition uninstall = definition("App", "Tools");
        services.syncShortcuts(blueprint, Collections.singletonList(launch), uninstall);
        // The snapshot is taken after the first sync: the launcher has no arguments, there is no
        // Other link, and the uninstaller icon holds {1}.
        IUndoShortcutsDefinition undo = services.getUndoShortcutsDefinition(blueprint, new NullProgressMonitor());

        launch.setArguments("-debug");
        // New icon bytes with a later icon time, so the uninstaller icon file is rewritten with
        // {2}.
        uninstall.setIconBytes(new byte[] { 2 });
        uninstall.setIconPropLastModified(new Date(200000));
        services.syncShortcuts(blueprint, Arrays.asList(launch, definition("Other", "Tools")), uninstall);
        // Restoring undoes all three changes: the arguments are cleared, the Other link is
        // deleted, and the icon is back to {1}.
        services.restoreShortcutDefinitions(undo, new NullProgressMonitor());

        assertNull(link(new File(programs, "Tools"), unique("App")).getArguments());
        assertFalse(new File(programs, "Tools/" + unique("Other") + ".lnk").exists());
        File icon = new File(link(new File(programs, "Tools"), "Uninstall " + unique("App")).getIconLocation());
        assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(icon.toPath()));
        services.deleteShortcuts(blueprint);
        assertFalse(new File(programs, "Tools/Uninstall " + unique("App") + ".lnk").exists());
    }

    @Test
    public void shortcutsFollowBlueprintEvents() {
        String blueprint = temp.getRoot().getName();
        services.syncShortcuts(blueprint, Collections.singletonList(definition("App", "Tools")), null);

        // After an id update, the shortcuts are recorded under the new id only.
        ClientBlueprintServices.fireClientBlueprintIDUpdated(new ClientBlueprint(blueprint, true), "new-" + blueprint);
        assertNull(services.getShortcutName(blueprint));
        assertEquals(unique("App"), services.getShortcutName("new-" + blueprint));

        // A changed event for a blueprint that is still installed keeps the shortcuts.
        ClientBlueprintServices.fireClientBlueprintChanged(new ClientBlueprint("new-" + blueprint, true));
        assertEquals(unique("App"), services.getShortcutName("new-" + blueprint));
        // A changed event for a blueprint that is no longer installed deletes its shortcuts and
        // its record.
        ClientBlueprintServices.fireClientBlueprintChanged(new ClientBlueprint("new-" + blueprint, false));
        assertNull(services.getShortcutName("new-" + blueprint));
        assertFalse(new File(programs, "Tools/" + unique("App") + ".lnk").exists());

        services.syncShortcuts(blueprint, Collections.singletonList(definition("App", "Tools")), null);
        // A removed event deletes the shortcuts of a blueprint that is still installed too.
        ClientBlueprintServices.fireClientBlueprintRemoved(new ClientBlueprint(blueprint, true));
        assertFalse(new File(programs, "Tools/" + unique("App") + ".lnk").exists());
    }
}
