package com.privavik.pulse.server.delivery.extension.user;

/**
 * What an external user provider can do for the delivery server.
 */
public enum ExternalUserCapability {
    USER_LOOKUP
}
