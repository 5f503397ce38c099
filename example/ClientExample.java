import com.privavik.pulse.client.delivery.platform.IPlatformServices;
import com.privavik.pulse.client.delivery.platform.PlatformServices;
import com.privavik.pulse.client.delivery.platform.autostart.IAutoStartPlatformServices;
import com.privavik.pulse2.common.util.FileUtils;

import java.io.File;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Calls the client's platform services as the rest of the client does: the free space of a
 * folder, a login item added and removed, and the 7z archive found at an offset of a file.
 *
 * Arguments: folder [installer seek targetFolder]
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        IPlatformServices services = PlatformServices.getInstance();
        System.out.println("usable space of " + args[0] + ": " + services.calculateDiskFree(new File(args[0])).getUsableSpace() + " bytes");

        IAutoStartPlatformServices autoStart = (IAutoStartPlatformServices) services;
        autoStart.addLoginItem("Example", "/opt/example/run");
        System.out.println("login item added to " + new File(System.getProperty("user.home"), ".login-items"));
        autoStart.removeLoginItem("Example", "/opt/example/run");
        System.out.println("login item removed");

        if (args.length == 4) {
            File installer = new File(args[1]);
            System.out.println("extract: " + FileUtils.extract7z(installer, Long.parseLong(args[2]), installer.length(), new File(args[3]), new NullProgressMonitor()));
        }
    }
}
