/*
 * Checks the Linux desktop-entry shortcut and the Xfce menu helpers. A LinuxShortcut persisted
 * twice still gives one executable .desktop file with a quoted Exec, a localized comment, a PNG
 * icon path and a Blueprint line. Menu entries report CREATED, UP_TO_DATE or CHANGED, are removed
 * by blueprint id, and are found again after the menu is saved and parsed back. The menus are
 * built from XML strings with the JDK's DOM parser.
 */
package com.privavik.pulse.client.common.shortcut.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse.client.common.shortcut.ShortcutSyncResultAction;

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

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static Element parse(String xml) throws Exception {
        // getBytes uses the default charset, which is enough for these ASCII-only menus.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
    }

    @Test
    public void persistWritesAnExecutableDesktopEntry() throws Exception {
        // The icon file is .xpm, yet the entry must name icon.png in the same folder.
        File icon = temp.newFile("icon.xpm");
        File file = new File(temp.getRoot(), "app.desktop");
        LinuxShortcut shortcut = new LinuxShortcut(file, "bp-1");
        shortcut.setExec("/opt/my app/run");
        shortcut.setArguments("-clean");
        shortcut.setName("My App");
        shortcut.setComment("my app");
        shortcut.setIcon(icon.getPath());
        shortcut.persist();
        // A second persist must keep the same layout, since the checks read fixed line indexes.
        shortcut.persist();

        assertTrue(file.canExecute());
        assertEquals(file, shortcut.getLinkFile());
        List<String> lines = Files.readAllLines(file.toPath());
        // The path holds a space, so it is quoted, and the arguments follow it with a trailing
        // space.
        assertEquals("Exec=\"/opt/my app/run\" -clean ", lines.get(6));
        assertEquals("Name=My App", lines.get(8));
        // The comment goes under the en_US key, in quotes.
        assertEquals("Comment[en_US]=\"my app\"", lines.get(11));
        assertEquals("Icon=" + new File(temp.getRoot(), "icon.png").getAbsolutePath(), lines.get(12));
        assertEquals("Blueprint=bp-1", lines.get(14));

        shortcut.delete();
        assertFalse(file.exists());
    }

    @Test
    public void menuEntriesAreAddedAndRemovedAndTheMenuIsSaved() throws Exception {
        Element root = parse("<xfdesktop-menu>\n  <app name=\"Terminal\" cmd=\"xterm\"/>\n</xfdesktop-menu>");
        Element menu = XfceShortcutTools.getPulseMenuElement(root);
        // The Pulse submenu is inserted right after a separator element.
        assertEquals("separator", ((Element) menu.getPreviousSibling()).getTagName());
        assertEquals(ShortcutSyncResultAction.CREATED, XfceShortcutTools.addXfceIconElement(menu, "App", "/opt/app/run", "a.png", "bp-1").action);
        // Same name, command, icon and blueprint: nothing changes.
        assertEquals(ShortcutSyncResultAction.UP_TO_DATE, XfceShortcutTools.addXfceIconElement(menu, "App", "/opt/app/run", "a.png", "bp-1").action);
        // Only the icon differs (b.png), so the existing entry is updated rather than duplicated.
        assertEquals(ShortcutSyncResultAction.CHANGED, XfceShortcutTools.addXfceIconElement(menu, "App", "/opt/app/run", "b.png", "bp-1").action);
        XfceShortcutTools.addXfceIconElement(menu, "Other", "/opt/other/run", "o.png", "bp-2");
        XfceShortcutTools.addXfceIconElement(menu, "Other", "/opt/other/run", "o.png", "BP-2");
        // Afterwards only App is left in the submenu, so neither Other entry, made with bp-2 or
        // BP-2, survives.
        XfceShortcutTools.removeXfceIconElement(menu, "bp-2");

        File menuFile = temp.newFile("menu.xml");
        XfceShortcutTools.xfceMenuPersist(menuFile, root);
        // the saved menu is indented; the entry is found again among the whitespace
        Element saved = XfceShortcutTools.getPulseMenuElement(parse(new String(Files.readAllBytes(menuFile.toPath()))));
        assertEquals(ShortcutSyncResultAction.UP_TO_DATE, XfceShortcutTools.addXfceIconElement(saved, "App", "/opt/app/run", "b.png", "bp-1").action);
        // The one App entry is all that remains; Terminal sits outside the submenu and is not
        // counted.
        assertEquals(1, saved.getElementsByTagName("app").getLength());
    }

    @Test(expected = Exception.class)
    public void aMenuFileThatCantBeWrittenIsRefused() throws Exception {
        // The parent folder doesn't exist, so the save must fail with an exception.
        XfceShortcutTools.xfceMenuPersist(new File(temp.getRoot(), "missing/menu.xml"), parse("<xfdesktop-menu/>"));
    }
}
