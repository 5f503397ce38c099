/*
 * Starts one in-memory LDAP server for the whole class, loaded from example/users.ldif. The
 * shipped ldap.properties is copied into a temporary data folder with the server's real port put
 * in. Before every construction the data folder property is pointed at that folder. The tests
 * cover authentication, substring search, lookup of users and admins, literal handling of filter
 * characters, and construction failing without a properties file.
 */
package com.privavik.secure.client.delivery.example.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserAuthenticateRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserAuthenticateResponse;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserAuthenticateResponse.Status;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserLookupRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserSearchRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserSearchResponse;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the provider against a real in-memory LDAP server on a free loopback port, loaded with
 * the example's users, and a copy of the shipped ldap.properties pointed at it.
 */
public class LDAPExternalUsersImplTest {

    /**
     * The provider looks for server/ldap.properties under the folder named by this property; the
     * last test points it at an empty folder.
     */
    private static final String DATA_DIR = "com.privavik.pulse.server.delivery.data.dir";

    private static InMemoryDirectoryServer server;
    private static File dataDir;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system pick a free port, which getListenPort reports later.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        // True clears the server before the import; the relative path means the tests must run
        // from the project folder.
        server.importFromLDIF(true, "example/users.ldif");
        server.startListening();

        dataDir = Files.createTempDirectory("ldap-data").toFile();
        new File(dataDir, "server").mkdir();
        String properties = new String(Files.readAllBytes(new File("data/server/ldap.properties").toPath()));
        // Only the text "localhost:10389" is replaced, so the shipped file must contain it for the
        // provider to reach this server.
        Files.write(new File(dataDir, "server/ldap.properties").toPath(),
                properties.replace("localhost:10389", "localhost:" + server.getListenPort()).getBytes());
    }

    @AfterClass
    public static void stopServer() {
        // True also closes open client connections.
        server.shutDown(true);
    }

    private LDAPExternalUsersImpl provider() {
        // The property is global and the last test points it elsewhere, so it is set again before
        // each construction to keep the tests independent of their order.
        System.setProperty(DATA_DIR, dataDir.getPath());
        return new LDAPExternalUsersImpl();
    }

    private Status validate(String userID, String password) {
        return provider().validateUser(new DeliveryExternalUserAuthenticateRequest(userID, password.toCharArray())).getStatus();
    }

    @Test
    public void validatesSearchesAndLooksUpDirectoryUsers() {
        DeliveryExternalUserAuthenticateResponse response =
                provider().validateUser(new DeliveryExternalUserAuthenticateRequest("alice", "alice-secret".toCharArray()));
        assertEquals(Status.SUCCESS, response.getStatus());
        assertEquals("Alice Archer", response.getUser().getDisplayName());

        DeliveryExternalUserSearchResponse found = provider().searchUsers(new DeliveryExternalUserSearchRequest("ar"));
        // Only alice and carol match "ar", in that order.
        assertEquals("[alice, carol]", Arrays.toString(found.getUsers().stream().map(u -> u.getUserID()).toArray()));

        assertEquals("bob", provider().lookupUsers(new DeliveryExternalUserLookupRequest(Arrays.asList("bob", "nobody")))
                .getUsers().first().getUserID());
        // Bob is found as a user but not as an admin, so the admin lookup is empty.
        assertTrue(provider().lookupAdmins(new DeliveryExternalUserLookupRequest(Arrays.asList("bob"))).getUsers().isEmpty());
    }

    @Test
    public void rejectsWrongPasswordsAndUnknownUsers() {
        assertEquals(Status.INVALID_PASSWORD, validate("alice", "bob-secret"));
        assertEquals(Status.INVALID_USER, validate("nobody", "alice-secret"));
    }

    @Test
    public void filterCharactersInQueriesMatchOnlyLiterally() {
        // "*" and ")(" would act as a wildcard or break an LDAP filter if passed through as they
        // are; NO_MATCHES shows they are matched only as literal text.
        for (String query : new String[] { "*", ")(", "zzz" }) {
            assertEquals(DeliveryExternalUserSearchResponse.Status.NO_MATCHES,
                    provider().searchUsers(new DeliveryExternalUserSearchRequest(query)).getStatus());
        }
        // A "*" user id is likewise rejected as unknown, not treated as a wildcard.
        assertEquals(Status.INVALID_USER, validate("*", "alice-secret"));
    }

    @Test(expected = IllegalStateException.class)
    public void constructionFailsWithoutProperties() {
        // The temporary root has no server/ldap.properties, so construction must throw.
        System.setProperty(DATA_DIR, temp.getRoot().getPath());
        new LDAPExternalUsersImpl();
    }
}
