/*
 * Tests that LinuxShortcut writes a desktop entry file and deletes it, and that XfceShortcutTools
 * edits an xfdesktop menu held as a DOM tree. The first two tests persist a shortcut into the
 * temporary folder and read the lines back by index, so they pin the exact line layout of the
 * entry. The third parses MENU and takes its Pulse submenu. It then adds, updates, renames and
 * removes app elements by blueprint id, writes the whole document to a file, and parses that file
 * again to show the entry survives.
 */
package com.privavik.pulse.client.delivery.platform.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutSyncResultAction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class LinuxShortcutAndXfceMenuTest {

    /**
     * Terminal sits outside the Pulse submenu and Old (blueprint bp-0) inside it, so the later
     * count of app elements under the submenu ignores Terminal.
     */
    static final String MENU = "<xfdesktop-menu>\n  <app name=\"Terminal\" cmd=\"xterm\"/>\n"
            + "  <menu name=\"Powered By Pulse\">\n    <app name=\"Old\" cmd=\"/opt/old/old\" icon=\"old.png\" blueprintId=\"bp-0\"/>\n  </menu>\n"
            + "</xfdesktop-menu>\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Uses the default parser settings and the platform charset of getBytes, and returns the root
     * element.
     */
    static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
    }

    @Test
    public void persistWritesTheDesktopEntryAndDeleteRemovesIt() throws Exception {
        File icon = temp.newFile("icon.xpm");
        Files.write(icon.toPath(), "\u0089PNG".getBytes());
        File file = new File(temp.getRoot(), "app.desktop");
        LinuxShortcut shortcut = new LinuxShortcut(file, "bp-1");
        shortcut.setExec("/opt/my app/run");
        shortcut.setArguments("-clean");
        shortcut.setName("My App");
        shortcut.setIcon(icon.getPath());
        shortcut.persist();
        // The second persist rewrites the same file; the 13 expected lines show it replaces the
        // earlier content instead of appending to it.
        shortcut.setComment("");
        shortcut.persist();

        File png = new File(temp.getRoot(), "icon.png");
        assertArrayEquals(Files.readAllBytes(icon.toPath()), Files.readAllBytes(png.toPath()));
        List<String> lines = Files.readAllLines(file.toPath());
        // Passing the lines as the message shows the whole file when the count is wrong.
        assertEquals(lines.toString(), 13, lines.size());
        assertEquals("[Desktop Entry]", lines.get(1));
        assertEquals("Type=Application", lines.get(4));
        assertEquals("Terminal=false", lines.get(5));
        // The path is quoted because it holds a space, and a space follows the arguments; with no
        // space and no arguments the next test expects a bare Exec=run.
        assertEquals("Exec=\"/opt/my app/run\" -clean ", lines.get(6));
        // Either order of the two categories passes.
        assertTrue(lines.get(7).matches("Categories=(Application;Development;|Development;Application;)"));
        // Name and Icon carry the en_US key here, while the next test expects a plain Icon key.
        assertEquals("Name[en_US]=My App", lines.get(9));
        assertEquals("Icon[en_US]=" + png.getAbsolutePath(), lines.get(11));
        assertEquals("Blueprint=bp-1", lines.get(12));

        shortcut.delete();
        assertFalse(file.exists());
    }

    @Test
    public void aRealXpmIconIsKeptAndACommentIsWritten() throws Exception {
        File icon = temp.newFile("icon.xpm");
        Files.write(icon.toPath(), "/* XPM */\n".getBytes());
        File file = new File(temp.getRoot(), "app.desktop");
        LinuxShortcut shortcut = new LinuxShortcut(file, "bp-1");
        shortcut.setExec("run");
        shortcut.setIcon(icon.getPath());
        shortcut.setComment("my app");
        shortcut.persist();

        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals("Exec=run", lines.get(6));
        assertEquals("Comment=\"my app\"", lines.get(10));
        assertEquals("Icon=" + icon.getPath(), lines.get(12));
        // The XPM file is referenced where it lies and no PNG copy is made.
        assertFalse(new File(temp.getRoot(), "icon.png").exists());
    }

    @Test
    public void menuEntriesAreAddedRenamedAndRemoved() throws Exception {
        Element menu = XfceShortcutTools.getPulseMenuElement(parse(MENU));
        // Adding bp-1 gives CREATED, the identical call gives UP_TO_DATE, and a changed cmd for
        // the same blueprint gives CHANGED.
        assertEquals(ShortcutSyncResultAction.CREATED, XfceShortcutTools.addXfceIconElement(menu, "Eclipse", "/opt/eclipse/eclipse", "e.png", "bp-1").action);
        assertEquals(ShortcutSyncResultAction.UP_TO_DATE, XfceShortcutTools.addXfceIconElement(menu, "Eclipse", "/opt/eclipse/eclipse", "e.png", "bp-1").action);
        assertEquals(ShortcutSyncResultAction.CHANGED, XfceShortcutTools.addXfceIconElement(menu, "Eclipse", "/opt/eclipse/eclipse -x", "e.png", "bp-1").action);

        // Only the executable's name is swapped, so "/opt/eclipse/eclipse -x" becomes
        // "/opt/eclipse/ide -x" and the folder keeps its name; an unknown blueprint gives false.
        assertTrue(XfceShortcutTools.changeExeName(menu, "bp-1", "eclipse", "ide"));
        assertEquals("/opt/eclipse/ide -x", XfceShortcutTools.getExistingBlueprintElement(menu, "bp-1").getAttribute("cmd"));
        assertFalse(XfceShortcutTools.changeExeName(menu, "bp-9", "eclipse", "ide"));

        XfceShortcutTools.removeXfceIconElement(menu, "bp-0");
        // The count covers only descendants of the submenu, so 1 means Old is gone and Eclipse
        // stays.
        assertEquals(1, menu.getElementsByTagName("app").getLength());

        File menuFile = temp.newFile("menu.xml");
        // The owning document's root is written, not the submenu, so the saved file holds the
        // whole menu.
        XfceShortcutTools.xfceMenuPersist(menuFile, menu.getOwnerDocument().getDocumentElement());
        Element saved = XfceShortcutTools.getPulseMenuElement(parse(new String(Files.readAllBytes(menuFile.toPath()))));
        assertEquals("Eclipse", XfceShortcutTools.getExistingBlueprintElement(saved, "bp-1").getAttribute("name"));
    }
}
