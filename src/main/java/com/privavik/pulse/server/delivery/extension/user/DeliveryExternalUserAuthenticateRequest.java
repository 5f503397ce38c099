/*
 * Carries the id and password that a provider checks, and builds its answer through four factory
 * methods, one per status. Only the success response carries a user, and only the error response
 * carries an exception. The failure responses carry just a message.
 */
package com.privavik.pulse.server.delivery.extension.user;

import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserAuthenticateResponse.Status;

public class DeliveryExternalUserAuthenticateRequest extends DeliveryExternalUserRequest {

    private final String userID;
    /**
     * Kept as passed, not copied, so the caller and the provider share the same array.
     */
    private final char[] userPassword;

    public DeliveryExternalUserAuthenticateRequest(String userID, char[] userPassword) {
        this.userID = userID;
        this.userPassword = userPassword;
    }

    public String getUserID() {
        return userID;
    }

    public char[] getUserPassword() {
        return userPassword;
    }

    public DeliveryExternalUserAuthenticateResponse newSuccessResponse(DeliveryExternalUser user) {
        // A success response has no message and no exception; the user is whatever the provider
        // resolved, for example one built with newUser.
        return new DeliveryExternalUserAuthenticateResponse(Status.SUCCESS, null, null, user);
    }

    /**
     * Leaves the user null, so getUser on this response returns null.
     */
    public DeliveryExternalUserAuthenticateResponse newInvalidUserResponse(String message) {
        return new DeliveryExternalUserAuthenticateResponse(Status.INVALID_USER, message, null, null);
    }

    /**
     * Same shape as the invalid-user answer: only the status tells the two failures apart.
     */
    public DeliveryExternalUserAuthenticateResponse newInvalidPasswordResponse(String message) {
        return new DeliveryExternalUserAuthenticateResponse(Status.INVALID_PASSWORD, message, null, null);
    }

    public DeliveryExternalUserAuthenticateResponse newErrorResponse(String message, Exception exception) {
        return new DeliveryExternalUserAuthenticateResponse(Status.ERROR, message, exception, null);
    }
}
