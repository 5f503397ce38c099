/*
 * Answer to a lookup: the status, message and exception held by the base class, plus a sorted set
 * of users. On errors the request fills this with an empty set ordered by user id.
 */
package com.privavik.pulse.server.delivery.extension.user;

import java.util.SortedSet;

public class DeliveryExternalUserLookupResponse extends DeliveryExternalUserResponse<DeliveryExternalUserLookupResponse.Status> {

    public enum Status {
        SUCCESS, ERROR
    }

    private final SortedSet<DeliveryExternalUser> users;

    DeliveryExternalUserLookupResponse(Status status, String message, Exception exception, SortedSet<DeliveryExternalUser> users) {
        super(status, message, exception);
        this.users = users;
    }

    public SortedSet<DeliveryExternalUser> getUsers() {
        return users;
    }
}
