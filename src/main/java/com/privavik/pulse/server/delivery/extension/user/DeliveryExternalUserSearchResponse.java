/*
 * Answer to a search: the status, message and exception held by the base class, plus the users
 * found. That set is empty unless the status is FOUND.
 */
package com.privavik.pulse.server.delivery.extension.user;

import java.util.SortedSet;

public class DeliveryExternalUserSearchResponse extends DeliveryExternalUserResponse<DeliveryExternalUserSearchResponse.Status> {

    public enum Status {
        FOUND, NO_MATCHES, ERROR
    }

    private final SortedSet<DeliveryExternalUser> users;

    DeliveryExternalUserSearchResponse(Status status, String message, Exception exception, SortedSet<DeliveryExternalUser> users) {
        super(status, message, exception);
        this.users = users;
    }

    public SortedSet<DeliveryExternalUser> getUsers() {
        return users;
    }
}
