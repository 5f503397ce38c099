package org.eclipse.maynstall.common.util;

import org.w3c.dom.Element;

/**
 * STAND-IN for the DOM helper of the installer framework, which no registry serves: only the
 * member this project calls.
 */
public class MaynstallElements {

	/**
	 * Creates an element in the parent's document, appends it to the parent and returns it.
	 */
	public static Element createElement( Element parent, String tagName ) {
		Element element = parent.getOwnerDocument().createElement( tagName );
		parent.appendChild( element );
		return element;
	}
}
