/*
 * Edits an XFCE desktop menu held as a DOM tree and writes it back as XML. getPulseMenuElement
 * finds or creates the menu named Powered By Pulse. That element is the root that
 * addXfceIconElement, changeExeName and removeXfceIconElement each require; they throw
 * IllegalArgumentException for any other tag. Entries are app elements keyed by a blueprintId
 * attribute: add creates or updates one, changeExeName edits its cmd, and remove deletes matches.
 * xfceMenuPersist then serialises the given element to the menu file; all methods are static and
 * keep no state.
 */
package com.privavik.pulse.client.delivery.platform.internal;

import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutSyncResult;
import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutSyncResultAction;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XfceShortcutTools {
    public static final String TAG_XFCE_MENU = "xfdesktop-menu";
    public static final String TAG_MENU = "menu";
    public static final String TAG_APP = "app";
    public static final String TAG_SEPARATOR = "separator";

    
    public static final String ATTR_NAME = "name";
    public static final String ATTR_CMD = "cmd";
    public static final String ATTR_ICON = "icon";
    public static final String ATTR_BLUEPRINT_ID = "blueprintId";

    /**
     * Matched ignoring case when the submenu is searched, and written as its name when a new one
     * is created.
     */
    public static final String PULSE_MENU_TITLE = "Powered By Pulse";

    /**
     * Looks for the entry among the direct children of root, or appends a new app element, then
     * sets each of the four attributes whose value differs. The action is CREATED for a new
     * element, otherwise CHANGED if any attribute was set, otherwise UP_TO_DATE. The result's
     * first constructor argument is always null here.
     */
    public static ShortcutSyncResult addXfceIconElement(Element root, String name,
        String command, String icon, final String blueprintId) throws IllegalArgumentException {

        if (!root.getTagName().equals(XfceShortcutTools.TAG_MENU)) {
            throw new IllegalArgumentException(
                "A new Icon should be inside the Pulse 'menu' tag");
        }

        boolean changed = false;        
        ShortcutSyncResult result = null;
        
        // search for a child with given blueprint id to fix our shortcut, if needed
        Element existingChild = getExistingBlueprintElement(root, blueprintId);
        
        boolean newItem = false;

        if (existingChild==null){
            existingChild = root.getOwnerDocument().createElement(TAG_APP);
            root.appendChild(existingChild);
            newItem = true;
        }

        // DOM getAttribute returns an empty string for a missing attribute, so a fresh element
        // differs from any non-empty value and takes it.
        if (!existingChild.getAttribute(ATTR_NAME).equals(name)) {
            existingChild.setAttribute(ATTR_NAME, name);
            changed = true;
        }

        if (!existingChild.getAttribute(ATTR_CMD).equals(command)) {
            existingChild.setAttribute(ATTR_CMD, command);
            changed = true;
        }

        if (!existingChild.getAttribute(ATTR_ICON).equals(icon)) {
            existingChild.setAttribute(ATTR_ICON, icon);
            changed = true;
        }
        if (!existingChild.getAttribute(ATTR_BLUEPRINT_ID).equals(blueprintId)) {
            existingChild.setAttribute(ATTR_BLUEPRINT_ID, blueprintId);
            changed = true;
        }
        
        ShortcutSyncResultAction action;
        if (newItem){
            action = ShortcutSyncResultAction.CREATED;
        } else if (changed){
            action = ShortcutSyncResultAction.CHANGED;
        } else {
            action = ShortcutSyncResultAction.UP_TO_DATE;
        }
        result = new ShortcutSyncResult(null, action);

        return result;
    }
    
    /**
     * Find the child that belongs to the current blueprint.
     * 
     *  If such child exists, replace the old executable name in its command with the new one.
     * @param root
     * @param blueprintId
     * @param oldExeName
     * @param newExeName
     * @return true if the command was changed
     */
    public static boolean changeExeName(Element root, final String blueprintId, String oldExeName, String newExeName) throws IllegalArgumentException {

        // Only the executable's own name is replaced: oldExeName must follow the start, a '/' or a
        // quote and end the path, so folders and longer names keep theirs. For example,
        // "/opt/eclipse/eclipse -x" with "eclipse"→"ide" gives "/opt/eclipse/ide -x".
        if (!root.getTagName().equals(XfceShortcutTools.TAG_MENU)) {
            throw new IllegalArgumentException(
                "A new Icon should be inside the Pulse 'menu' tag");
        }

        ShortcutSyncResult result = null;
        
        // search for a child with given blueprint id to fix our shortcut, if needed
        Element existingChild = getExistingBlueprintElement(root, blueprintId);
        
        // With no entry for the blueprint there is nothing to change, and false is returned.
        if (existingChild == null) return false;

        
        String cmdString = existingChild.getAttribute(ATTR_CMD);
        
        // Pattern.quote keeps characters such as '.' in the old name literal, so app.bin doesn't
        // match appXbin.
        String exeName = "(?<=^|[/\"])" + Pattern.quote(oldExeName) + "(?=[\"\\s]|$)";
        if (cmdString != null && Pattern.compile(exeName).matcher(cmdString).find() ) {
            // Only the first match is replaced, and quoteReplacement makes '$' or '\' in the new
            // name literal. true means the cmd attribute changed in the tree, not that the file
            // was saved.
            existingChild.setAttribute(ATTR_CMD, cmdString.replaceFirst(exeName, Matcher.quoteReplacement(newExeName)));
            return true;
            
        }
        
        return false;

    }


    /**
     * Returns the first child element whose blueprint id matches, or null.
     */
    public static Element getExistingBlueprintElement(Element root, final String blueprintId) {
        Element existingChild = null;;
        NodeList childes = root.getChildNodes();

        int childesCount = childes.getLength();
        
        // Only direct children are searched, and ids must match exactly, including case; text and
        // comment nodes are skipped. The first match wins, so a later element with the same id is
        // never updated by addXfceIconElement.
        for (int i = 0; i < childesCount; i++) {
            if (!(childes.item(i) instanceof Element)) {
                continue;
            }
            if (((Element) childes.item(i)).getAttribute(ATTR_BLUEPRINT_ID) != null &&
                ((Element) childes.item(i)).getAttribute(ATTR_BLUEPRINT_ID).equals(blueprintId)) {
                existingChild = (Element)childes.item(i);
                break;
            }
        }
        return existingChild;
    }

    public static void removeXfceIconElement(Element root, final String blueprintId) {

        if (!root.getTagName().equals(XfceShortcutTools.TAG_MENU)) {
            throw new IllegalArgumentException(
                "Removed Icon should be inside the Pulse 'menu' tag");
        }

        // This searches all descendants, so each match is removed from its own parent. Unlike the
        // lookup, ids match ignoring case, and every match is removed.
        NodeList childes = root.getElementsByTagName(XfceShortcutTools.TAG_APP);
        
        boolean deleted = false;
        // the node list is live, so iterate backwards while removing
        for (int i = childes.getLength() - 1; i >= 0; i--) {
            if (((Element) childes.item(i)).getAttribute(ATTR_BLUEPRINT_ID).
                equalsIgnoreCase(blueprintId)) {
                childes.item(i).getParentNode().removeChild(childes.item(i));
                deleted = true;
            }
        }
        
        // Finding nothing is not an error: a message goes to standard error and the method returns
        // normally.
        if(!deleted){
            System.err.println("XFCE menu element does not exist for blueprint " +blueprintId+".");
        }
    }

    /**
     * Searches every menu descendant of root, not only direct children. Because the loop doesn't
     * stop at a match, the last menu named Powered By Pulse wins, whatever its letter case. If
     * none exists, a separator and then a new named menu are appended to root. The call therefore
     * changes the tree, and the new menu appears after any existing items.
     */
    public static Element getPulseMenuElement(Element root) {
        Element menuElement = null;

        NodeList childes = root.getElementsByTagName(XfceShortcutTools.TAG_MENU);
        for (int i = 0; i < childes.getLength(); i++) {
            if (((Element) childes.item(i)).getAttribute(ATTR_NAME) != null &&
                ((Element) childes.item(i)).getAttribute(ATTR_NAME).equalsIgnoreCase(
                    XfceShortcutTools.PULSE_MENU_TITLE)) {

                menuElement = (Element) childes.item(i);
            }
        }

        if (menuElement == null) {
            root.appendChild(root.getOwnerDocument().createElement(
                XfceShortcutTools.TAG_SEPARATOR));
            menuElement = root.getOwnerDocument().createElement(
                XfceShortcutTools.TAG_MENU);
            root.appendChild(menuElement);
            menuElement.setAttribute(XfceShortcutTools.ATTR_NAME,
                XfceShortcutTools.PULSE_MENU_TITLE);
        }

        return menuElement;
    }

    public static void xfceMenuPersist(File menuFile, Element root) throws Exception {
        // File.canWrite is false for a file that doesn't exist, so the menu file must already
        // exist and be writable.
        if (menuFile.canWrite()) {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The tree is serialised into memory first. If the transform fails, it throws before
            // the file is opened, and the file stays unchanged.
            StreamResult xmlStreamResult = new StreamResult(new StringWriter());
            transformer.transform(new DOMSource(root), xmlStreamResult);
            // The file is overwritten and written as UTF-8.
            try (FileWriter fw = new FileWriter(menuFile, StandardCharsets.UTF_8)) {
                fw.write(xmlStreamResult.getWriter().toString());
            }
        } else {
            throw new Exception("Unable to write menu.xml file - forbidden");
        }
    }

}
