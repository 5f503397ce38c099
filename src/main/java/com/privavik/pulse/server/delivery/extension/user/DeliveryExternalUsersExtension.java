package com.privavik.pulse.server.delivery.extension.user;

import java.util.Set;
import java.util.TreeSet;

/**
 * The base of an external user provider: the delivery server validates, searches and looks up
 * its users through it.
 */
public abstract class DeliveryExternalUsersExtension {

    public abstract Set<ExternalUserCapability> getExternalUserCapabilities();

    public abstract DeliveryExternalUserAuthenticateResponse validateUser(DeliveryExternalUserAuthenticateRequest request);

    public abstract DeliveryExternalUserSearchResponse searchUsers(DeliveryExternalUserSearchRequest request);

    public abstract DeliveryExternalUserLookupResponse lookupUsers(DeliveryExternalUserLookupRequest request);

    /**
     * Tells which of the requested users are administrators; by default none is.
     */
    public DeliveryExternalUserLookupResponse lookupAdmins(DeliveryExternalUserLookupRequest request) {
        return request.newSuccessResponse(new TreeSet<DeliveryExternalUser>());
    }
}
