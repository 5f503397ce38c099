/*
 * Asks a provider for users by id and builds the answers. The success response wraps the caller's
 * set as given. The error response gets a new empty TreeSet, so getUsers is not null for it.
 */
package com.privavik.pulse.server.delivery.extension.user;

import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserLookupResponse.Status;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class DeliveryExternalUserLookupRequest extends DeliveryExternalUserRequest {

    /**
     * The caller's list is kept, not copied.
     */
    private final List<String> userIDs;

    public DeliveryExternalUserLookupRequest(List<String> userIDs) {
        this.userIDs = userIDs;
    }

    public List<String> getUserIDs() {
        return userIDs;
    }

    public DeliveryExternalUserLookupResponse newSuccessResponse(SortedSet<DeliveryExternalUser> users) {
        return new DeliveryExternalUserLookupResponse(Status.SUCCESS, null, null, users);
    }

    public DeliveryExternalUserLookupResponse newErrorResponse(String message, Exception exception) {
        // The empty set lets callers loop over getUsers without first checking the status.
        return new DeliveryExternalUserLookupResponse(Status.ERROR, message, exception, new TreeSet<DeliveryExternalUser>());
    }
}
