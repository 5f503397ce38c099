/*
 * Carries a free-text query for a provider and builds the three possible answers. FOUND wraps the
 * caller's users. NO_MATCHES holds a message and a new empty set. ERROR adds an exception to the
 * message and an empty set.
 */
package com.privavik.pulse.server.delivery.extension.user;

import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserSearchResponse.Status;

import java.util.SortedSet;
import java.util.TreeSet;

public class DeliveryExternalUserSearchRequest extends DeliveryExternalUserRequest {

    private final String searchQuery;

    public DeliveryExternalUserSearchRequest(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public DeliveryExternalUserSearchResponse newFoundResponse(SortedSet<DeliveryExternalUser> users) {
        return new DeliveryExternalUserSearchResponse(Status.FOUND, null, null, users);
    }

    public DeliveryExternalUserSearchResponse newNoMatchesResponse(String message) {
        // Gives back an empty set rather than null, as ERROR does, so getUsers can be iterated
        // whatever the status is.
        return new DeliveryExternalUserSearchResponse(Status.NO_MATCHES, message, null, new TreeSet<DeliveryExternalUser>());
    }

    public DeliveryExternalUserSearchResponse newErrorResponse(String message, Exception exception) {
        return new DeliveryExternalUserSearchResponse(Status.ERROR, message, exception, new TreeSet<DeliveryExternalUser>());
    }
}
