package com.privavik.pulse.server.delivery.extension.user;

/**
 * The base of the answers to the requests: which factory method of the request made it, with
 * its message and exception, if any.
 */
public abstract class DeliveryExternalUserResponse<S extends Enum<S>> {

    private final S status;
    private final String message;
    private final Exception exception;

    DeliveryExternalUserResponse(S status, String message, Exception exception) {
        this.status = status;
        this.message = message;
        this.exception = exception;
    }

    public S getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }
}
