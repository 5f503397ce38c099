/*
 * Tests DeliveryExternalUsersImpl, whose simulated users are named user<n>, log in with
 * password<n>, show "Long Name <n>" and number 50 in a wildcard search. The tests cover each
 * authentication status, searching by wildcard and by exact id, and looking up a mix of known and
 * unknown ids.
 */
package com.privavik.pulse.server.delivery.extension;

import static org.junit.Assert.assertEquals;

import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserAuthenticateRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserAuthenticateResponse;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserAuthenticateResponse.Status;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserLookupRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserSearchRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserSearchResponse;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUsersExtension;

import java.util.Arrays;

import org.junit.Test;

public class DeliveryExternalUsersImplTest {

    private final DeliveryExternalUsersExtension provider = new DeliveryExternalUsersImpl();

    /**
     * Returns only the status; the password goes in as a char array, and a null user id is
     * allowed.
     */
    private Status validate(String userID, String password) {
        return provider.validateUser(new DeliveryExternalUserAuthenticateRequest(userID, password.toCharArray())).getStatus();
    }

    @Test
    public void validatesSearchesAndLooksUpSimulatedUsers() {
        DeliveryExternalUserAuthenticateResponse response =
                provider.validateUser(new DeliveryExternalUserAuthenticateRequest("user7", "password7".toCharArray()));
        assertEquals(Status.SUCCESS, response.getStatus());
        assertEquals("Long Name 7", response.getUser().getDisplayName());

        // "*" returns every simulated user, 50 of them.
        assertEquals(50, provider.searchUsers(new DeliveryExternalUserSearchRequest("*")).getUsers().size());
        assertEquals("user3", provider.searchUsers(new DeliveryExternalUserSearchRequest("user3")).getUsers().first().getUserID());
        // Of user1, x and user2, the unknown x is dropped, leaving 2.
        assertEquals(2, provider.lookupUsers(new DeliveryExternalUserLookupRequest(Arrays.asList("user1", "x", "user2"))).getUsers().size());
    }

    @Test
    public void rejectsWrongPasswordsAndUnknownIds() {
        // A known id with the wrong password gives INVALID_PASSWORD; an unknown or null id gives
        // INVALID_USER whatever the password.
        assertEquals(Status.INVALID_PASSWORD, validate("user7", "password8"));
        assertEquals(Status.INVALID_USER, validate("admin", "password7"));
        assertEquals(Status.INVALID_USER, validate("userx", "passwordx"));
        assertEquals(Status.INVALID_USER, validate(null, "password7"));
    }

    @Test
    public void searchWithoutAUserIdFindsNothing() {
        // A query that matches no user id yields the NO_MATCHES status.
        DeliveryExternalUserSearchResponse response = provider.searchUsers(new DeliveryExternalUserSearchRequest("bob"));
        assertEquals(DeliveryExternalUserSearchResponse.Status.NO_MATCHES, response.getStatus());
    }
}
