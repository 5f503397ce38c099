package com.privavik.pulse.server.delivery.extension.user;

/**
 * The base of the requests the delivery server sends to an external user provider.
 */
public abstract class DeliveryExternalUserRequest {

    public DeliveryExternalUser newUser(String userID) {
        return new DeliveryExternalUser(userID);
    }
}
