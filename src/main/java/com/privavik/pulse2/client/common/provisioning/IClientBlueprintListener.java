package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * Told by {@link ClientBlueprintServices} what happens to the client's blueprints.
 */
public interface IClientBlueprintListener {

	void clientBlueprintRemoved( ClientBlueprint blueprint );

	void clientBlueprintChanged( ClientBlueprint blueprint );

	void clientBlueprintAdded( ClientBlueprint blueprint );

	void clientBlueprintIDUpdated( ClientBlueprint blueprint, String newId );
}
