/*
 * Checks the platform services on the running machine: the free space of a folder, login items
 * kept in the .login-items file in user.home, recursive copy and delete, and a copy cancelled
 * before it starts.
 */
package com.privavik.pulse.client.delivery.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse.client.delivery.platform.autostart.IAutoStartPlatformServices;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlatformServicesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final IPlatformServices services = PlatformServices.getInstance();

    @Test
    public void diskFreeIsTheAvailableFigureOfDf() throws Exception {
        File folder = temp.getRoot();
        long usable = services.calculateDiskFree(folder).getUsableSpace();
        assertTrue(usable > 0);
        // Must match File.getUsableSpace within 256 MB (268435456 bytes), since other writes on
        // the disk can move the figure between the two readings.
        assertEquals(folder.getUsableSpace(), usable, 256L * 1024 * 1024);
    }

    @Test(expected = IllegalStateException.class)
    public void diskFreeOfAPathDfCantReportOnFails() throws Exception {
        // A folder that doesn't exist makes the call throw IllegalStateException.
        services.calculateDiskFree(new File(temp.getRoot(), "missing"));
    }

    @Test
    public void loginItemIsAddedOnceAndRemoved() throws Exception {
        // The cast holds only while the platform services object also implements the auto-start
        // interface.
        IAutoStartPlatformServices autoStart = (IAutoStartPlatformServices) services;
        File items = new File(System.getProperty("user.home"), ".login-items");
        autoStart.addLoginItem("App", "/opt/app/run");
        autoStart.addLoginItem("App", "/opt/app/run");
        // The second add changes nothing, so one line remains: the name, a tab, then the path.
        assertEquals(Collections.singletonList("App\t/opt/app/run"), Files.readAllLines(items.toPath()));
        autoStart.removeLoginItem("App", "/opt/app/run");
        // Removing leaves the file in place, but empty.
        assertEquals(Collections.emptyList(), Files.readAllLines(items.toPath()));
    }

    @Test
    public void copiesAndDeletesTrees() throws Exception {
        File from = temp.newFolder("from");
        new File(from, "sub").mkdir();
        Files.write(new File(from, "sub/a.txt").toPath(), "a".getBytes());
        File to = new File(temp.getRoot(), "to");

        // The target folder "to" doesn't exist yet, and the copy creates it together with the sub
        // folder.
        assertTrue(services.copyAll(from, to, null, new NullProgressMonitor()).isOK());
        assertArrayEquals("a".getBytes(), Files.readAllBytes(new File(to, "sub/a.txt").toPath()));

        services.deleteAll(to, new NullProgressMonitor());
        // deleteAll removes the folder itself, not just its contents.
        assertFalse(to.exists());
    }

    @Test
    public void cancelledCopyIsInterrupted() throws Exception {
        NullProgressMonitor monitor = new NullProgressMonitor();
        // Cancelled before the call, so copyFile throws InterruptedException and leaves no target
        // file behind.
        monitor.setCanceled(true);
        try {
            services.copyFile(temp.newFile(), new File(temp.getRoot(), "copy"), monitor);
            fail();
        } catch (InterruptedException expected) {
            assertFalse(new File(temp.getRoot(), "copy").exists());
        }
    }
}
