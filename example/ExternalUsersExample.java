/*
 * Plays the delivery server against an external user provider named on the command line. The
 * provider is built by reflection, then asked to validate one user's credentials, search by a
 * query and look up a list of ids, in that order. For each response, print shows its status, its
 * optional message and its users.
 */
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUser;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserAuthenticateRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserLookupRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserResponse;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserSearchRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUsersExtension;

import java.util.Arrays;
import java.util.Collections;

/**
 * Does the delivery server's part for an external user provider: creates it from its class name
 * and sends it a validate, a search and a lookup request.
 *
 * Arguments: providerClass userId password searchQuery lookupId...
 */
public class ExternalUsersExample {

    public static void main(String[] args) throws Exception {
        // The class needs a no-argument constructor and must implement the extension interface, or
        // else reflection or the cast throws.
        DeliveryExternalUsersExtension provider = (DeliveryExternalUsersExtension) Class.forName(args[0])
                .getDeclaredConstructor().newInstance();

        var validated = provider.validateUser(new DeliveryExternalUserAuthenticateRequest(args[1], args[2].toCharArray()));
        print("validate " + args[1], validated, Collections.singleton(validated.getUser()));

        var found = provider.searchUsers(new DeliveryExternalUserSearchRequest(args[3]));
        print("search " + args[3], found, found.getUsers());

        // Every argument after the fourth is a lookup id; with exactly four arguments the list is
        // empty.
        var ids = Arrays.asList(args).subList(4, args.length);
        var looked = provider.lookupUsers(new DeliveryExternalUserLookupRequest(ids));
        print("lookup " + ids, looked, looked.getUsers());
    }

    /**
     * A null message adds nothing after the status, and null users are skipped, such as the
     * singleton of a validate response that carries no user.
     */
    private static void print(String what, DeliveryExternalUserResponse<?> response, Iterable<DeliveryExternalUser> users) {
        System.out.println(what + ": " + response.getStatus() + (response.getMessage() == null ? "" : " - " + response.getMessage()));
        for (DeliveryExternalUser user : users) {
            if (user != null) {
                System.out.println("  " + user.getUserID() + " = " + user.getDisplayName());
            }
        }
    }
}
