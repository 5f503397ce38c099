package com.privavik.pulse.client.common.shortcut.internal;

import com.privavik.pulse.client.common.shortcut.ShortcutSyncResult;
import com.privavik.pulse.client.common.shortcut.ShortcutSyncResultAction;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Edits the DOM of the Xfce menu.xml: a Pulse menu holding one app element per blueprint, keyed by
 * the blueprintId attribute.
 */
public class XfceShortcutTools {
	/** Tag names. */
	public final static String TAG_XFCE_MENU = "xfdesktop-menu";
	public final static String TAG_MENU = "menu";
	public final static String TAG_APP = "app";
	public final static String TAG_SEPARATOR = "separator";
	
	/** Attribute names. */
	public final static String ATTR_NAME = "name";	
	public final static String ATTR_CMD = "cmd";
	public final static String ATTR_ICON = "icon";	
	public final static String ATTR_BLUEPRINT_ID = "blueprintId";
	
	/** Title of the Pulse menu. */
	public final static String PULSE_MENU_TITLE = "Powered By Pulse";
	
	/**
	 * root must be the Pulse menu element. An existing app for the blueprint is updated in place.
	 * The result is CREATED for a new element, CHANGED if any attribute differed, and otherwise
	 * UP_TO_DATE.
	 */
	public static ShortcutSyncResult addXfceIconElement(Element root, String name, String cmd, String icon, String blueprintId) throws IllegalArgumentException {
	
		// Validation.
		if (!root.getTagName().equals(TAG_MENU)) {
			throw new IllegalArgumentException("A new Icon should be inside the Pulse '" + TAG_MENU + "' tag"); // $NON-NLS-1$
		}

		Element ret = null;
		boolean created = false;
		boolean changed = false;

		ret = getExistingBlueprintElement(root, blueprintId);		
		if (ret == null) { // If not exists
			// Creates a new app inside the Pulse menu element.
			ret = MaynstallElements.createElement(root, TAG_APP);
			created = true;
		} 

		// DOM getAttribute returns "" for a missing attribute, so a fresh element differs on every
		// non-empty value.
		if (!ret.getAttribute(ATTR_NAME).equals(name)) {
			ret.setAttribute(ATTR_NAME, name);
			changed = true;
		}
		if (!ret.getAttribute(ATTR_CMD).equals(cmd)) {
			ret.setAttribute(ATTR_CMD, cmd);
			changed = true;
		}
		if (!ret.getAttribute(ATTR_ICON).equals(icon)) {
			ret.setAttribute(ATTR_ICON, icon);
			changed = true;
		}
		if (!ret.getAttribute(ATTR_BLUEPRINT_ID).equals(blueprintId)) {
			ret.setAttribute(ATTR_BLUEPRINT_ID, blueprintId);
			changed = true;
		}
		
		ShortcutSyncResultAction action = null;
		if (created) {
			action = ShortcutSyncResultAction.CREATED;
		} else if (changed) {
			action = ShortcutSyncResultAction.CHANGED;
		} else {
			action = ShortcutSyncResultAction.UP_TO_DATE;
		}

		return new ShortcutSyncResult(null, action);
	}

	/**
	 * Returns the existing blueprint element.
	 *
	 * @param root
	 *            the root element
	 * @param blueprintId
	 *            the blueprint ID to look for
	 * @return the existing blueprint element.
	 */
	public static Element getExistingBlueprintElement(Element root, String blueprintId) {
		// Only direct children are searched; text and comment nodes, such as the whitespace of an
		// indented menu.xml, are skipped.
		NodeList nl = root.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
			if (!(nl.item(i) instanceof Element)) {
				continue;
			}
			if (((Element) nl.item(i)).getAttribute(ATTR_BLUEPRINT_ID) != null &&
					((Element) nl.item(i)).getAttribute(ATTR_BLUEPRINT_ID).equals(blueprintId)) {
				return (Element) nl.item(i);
			}
		}
		return null;
	}
	
	public static void removeXfceIconElement(Element root, String blueprintId) {
		// Validation.
		if (!root.getTagName().equals(TAG_MENU)) {
			throw new IllegalArgumentException("Removed Icon should be inside the Pulse '" + TAG_MENU + "' tag"); // $NON-NLS-1$
		}

		boolean exists = false;

		NodeList nl = root.getElementsByTagName(TAG_APP);		
		// the node list is live, so iterate backwards while removing
		for (int i=nl.getLength()-1; i>=0; i--) {
			// This match ignores case, while getExistingBlueprintElement matches exactly.
			if (((Element) nl.item(i)).getAttribute(ATTR_BLUEPRINT_ID).equalsIgnoreCase(blueprintId)) {
				exists = true;
				// a match below a submenu is removed from its own parent
				nl.item(i).getParentNode().removeChild(nl.item(i));
			}
		}
		// A missing entry is only reported on stderr; nothing is thrown.
		if (!exists) {
			System.err.println("XFCE menu element does not exist for blueprint " + blueprintId + "."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	public static Element getPulseMenuElement(Element root) {
		Element ret = null;
		// Searches all descendant menus, ignoring case, and the last match wins.
		NodeList nl = root.getElementsByTagName(TAG_MENU);		
		for (int i=0; i<nl.getLength(); i++) {
			if (((Element) nl.item(i)).getAttribute(ATTR_NAME) != null &&
					((Element) nl.item(i)).getAttribute(ATTR_NAME).equalsIgnoreCase(PULSE_MENU_TITLE)) {
				ret = (Element) nl.item(i);
			}
		}
		
		// Add the Pulse menu to the XFCE menu.xml
		if (ret == null) {
			// When no Pulse menu exists, a separator is created before the new menu.
			MaynstallElements.createElement(root, TAG_SEPARATOR);			
			ret = MaynstallElements.createElement(root, TAG_MENU);
			ret.setAttribute(ATTR_NAME, PULSE_MENU_TITLE);
		}
		return ret;			
	}
	
	public static void xfceMenuPersist(File f, Element pulseMenuIcons) throws Exception {
		// canWrite is false for a file that does not exist, so the file must already be present.
		// Output is indented and written in UTF-8, the encoding its XML declaration names.
		if (f.canWrite()) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); // $NON-NLS-1$
			StreamResult result = new StreamResult(new StringWriter());
			
			DOMSource source = new DOMSource(pulseMenuIcons);
			transformer.transform(source, result);

			String xmlToFormat = result.getWriter().toString();					
			// the file is opened only now, so a failed transform leaves it as it was
			try (FileWriter out = new FileWriter(f, StandardCharsets.UTF_8)) {
				out.write(xmlToFormat);
			}
		} else {
			throw new Exception("Unable to write menu.xml file - forbidden"); //$NON-NLS-1$
		}
	}	
}
