/*
 * Drives the client services from the command line and prints what each call returns, so a run can
 * be checked by eye. Each service object is obtained once and reused for the calls that belong
 * together. The Add/Remove entry is registered before it is read back, and the shortcut is synced
 * before its group folder is listed, because each read shows what the call before it wrote.
 */
import com.privavik.pulse.client.common.shortcut.AddRemoveDefinition;
import com.privavik.pulse.client.common.shortcut.IShortcutServices;
import com.privavik.pulse.client.common.shortcut.ShortcutDefinition;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.client.delivery.platform.IPlatformServices;
import com.privavik.pulse.client.delivery.platform.PlatformServices;
import com.privavik.pulse.client.delivery.platform.autostart.IAutoStartPlatformServices;
import com.privavik.pulse.client.delivery.platform.internal.LinuxShortcut;
import com.privavik.pulse2.common.util.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.jimmc.jshortcut.JShellLink;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Calls the client library as the rest of the client does: the free space of a folder, a login
 * item added and removed, a Linux desktop entry of a blueprint, the blueprint's Add/Remove Programs
 * entry and Start-menu shortcuts through the Windows shortcut services (on the stand-ins, which
 * keep links and registry under user.home), and the 7z archive found at an offset of a file.
 *
 * Arguments: folder [installer seek targetFolder]
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        IPlatformServices services = PlatformServices.getInstance();
        System.out.println("usable space of " + folder + ": " + services.calculateDiskFree(folder).getUsableSpace() + " bytes");

        // The cast assumes the platform services object also implements the login item interface;
        // where it doesn't, this throws ClassCastException and the later steps don't run.
        IAutoStartPlatformServices autoStart = (IAutoStartPlatformServices) services;
        autoStart.addLoginItem("Example", "/opt/example/run");
        System.out.println("login item added to " + new File(System.getProperty("user.home"), ".login-items"));
        // Removing with the same name and path as the add leaves the login items as they were
        // before the run.
        autoStart.removeLoginItem("Example", "/opt/example/run");
        System.out.println("login item removed");

        File app = new File(folder, "example-app");
        // The desktop entry is tied to the blueprint id bp-example, the same id the shortcuts
        // below are synced under.
        LinuxShortcut desktopEntry = new LinuxShortcut(new File(folder, "example-app.desktop"), "bp-example");
        desktopEntry.setExec(new File(app, "run").getPath());
        desktopEntry.setName("Example App");
        desktopEntry.setIcon(new File(app, "icon.png").getPath());
        desktopEntry.persist();
        System.out.println("desktop entry written: " + new File(folder, "example-app.desktop"));

        IShortcutServices windows = ShortcutServices.getDefault();
        AddRemoveDefinition entry = new AddRemoveDefinition();
        entry.setKeySuffix("example-app");
        entry.setDisplayName("Example App");
        // The uninstall command line ends with the switch and profile id in the form
        // getUninstallArguments builds, for example …/app.exe -uninstallPulse profile-example.
        entry.setUninstallPath(new File(app, "app.exe").getPath() + " -uninstallPulse profile-example");
        // The entry is read back by the same string that was set as key suffix, so the printed
        // uninstall string shows what was stored.
        System.out.println("Add/Remove Programs entry: " + windows.registerAddRemove(entry).getMessage()
                + ", uninstall string " + windows.getAddRemoveDefinition("example-app").getUninstallPath());

        ShortcutDefinition shortcut = new ShortcutDefinition();
        shortcut.setInstallDir(app);
        shortcut.setExecutablePath("app.exe");
        shortcut.setName("Example App");
        shortcut.setGroup("Example");
        shortcut.setIconBytes(new byte[0]);
        shortcut.setBlueprintId("bp-example");
        shortcut.setProfileId("profile-example");
        shortcut.setUninstallNeedArgs(true);
        // The one definition serves as the only launch shortcut and also as the uninstall
        // shortcut.
        windows.syncShortcuts("bp-example", List.of(shortcut), shortcut);
        // The group folder is the Start-menu programs folder plus the group name set above; if it
        // doesn't exist, list returns null and Arrays.toString prints null.
        File group = new File(JShellLink.getDirectory("programs"), "Example");
        System.out.println("shortcuts of " + windows.getShortcutName("bp-example") + " in " + group + ": " + Arrays.toString(group.list()));

        // The extract step runs only with exactly four arguments; with two or three it is skipped
        // without a message.
        if (args.length == 4) {
            File installer = new File(args[1]);
            // args[2] is the byte offset of the archive inside the installer, parsed as a long (a
            // non-number throws NumberFormatException); the installer's full length is passed as
            // the end.
            System.out.println("extract: " + FileUtils.extract7z(installer, Long.parseLong(args[2]), installer.length(), new File(args[3]), new NullProgressMonitor()));
        }
    }
}
