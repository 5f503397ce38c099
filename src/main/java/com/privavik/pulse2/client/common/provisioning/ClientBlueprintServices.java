/*
 * Keeps one static list of blueprint listeners, shared by every caller in the class loader. The
 * three fire methods call each listener in the order it was registered.
 */
package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells every listener that a blueprint was removed, changed or got a new id; the provisioning
 * code calls the fire methods.
 */
public class ClientBlueprintServices {

	/**
	 * Copy-on-write, so a listener can be added while a fire loop runs. The loop keeps walking the
	 * list as it stood when it began, so the new listener misses that event.
	 */
	private static final List<IClientBlueprintListener> listeners = new CopyOnWriteArrayList<IClientBlueprintListener>();

	public static void addClientBlueprintListener( IClientBlueprintListener listener ) {
		// Adding the same listener twice makes it hear each event twice.
		listeners.add( listener );
	}

	public static void fireClientBlueprintRemoved( ClientBlueprint blueprint ) {
		// An exception thrown by one listener ends the loop, and the listeners after it miss the
		// event.
		for( IClientBlueprintListener listener : listeners ) {
			listener.clientBlueprintRemoved( blueprint );
		}
	}

	public static void fireClientBlueprintChanged( ClientBlueprint blueprint ) {
		for( IClientBlueprintListener listener : listeners ) {
			listener.clientBlueprintChanged( blueprint );
		}
	}

	public static void fireClientBlueprintIDUpdated( ClientBlueprint blueprint, String newId ) {
		for( IClientBlueprintListener listener : listeners ) {
			listener.clientBlueprintIDUpdated( blueprint, newId );
		}
	}
}
