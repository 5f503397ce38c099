/*
 * Answer to an authentication request: the status, message and exception held by the base class,
 * plus the user, which only SUCCESS responses carry.
 */
package com.privavik.pulse.server.delivery.extension.user;

public class DeliveryExternalUserAuthenticateResponse extends DeliveryExternalUserResponse<DeliveryExternalUserAuthenticateResponse.Status> {

    public enum Status {
        SUCCESS, INVALID_USER, INVALID_PASSWORD, ERROR
    }

    private final DeliveryExternalUser user;

    /**
     * Package-private, so responses come only from the request's factory methods.
     */
    DeliveryExternalUserAuthenticateResponse(Status status, String message, Exception exception, DeliveryExternalUser user) {
        super(status, message, exception);
        this.user = user;
    }

    public DeliveryExternalUser getUser() {
        return user;
    }
}
