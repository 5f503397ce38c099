/*
 * Holds an external user's fixed id and a display name that can be changed. compareTo orders users
 * by id alone, so a sorted set keeps one entry per id whatever the display names are.
 */
package com.privavik.pulse.server.delivery.extension.user;

/**
 * A user of an external directory, ordered by its user id.
 */
public class DeliveryExternalUser implements Comparable<DeliveryExternalUser> {

    private final String userID;
    private String displayName;

    /**
     * Package-private, so code outside the package gets users through
     * DeliveryExternalUserRequest.newUser.
     */
    DeliveryExternalUser(String userID) {
        this.userID = userID;
    }

    public String getUserID() {
        return userID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int compareTo(DeliveryExternalUser other) {
        return userID.compareTo(other.userID);
    }

    @Override
    public String toString() {
        // Until setDisplayName is called, the name prints as "null", e.g. "u1 (null)".
        return userID + " (" + displayName + ")";
    }
}
