/*
 * Boots AuthorizationManagerNoop with no settings and checks its rules. A user is a member only of
 * the group with the user's own name, and the array form is true if any listed name is that group.
 * Both group-listing calls return empty arrays.
 */
package mellano.epi.security;

import static org.junit.Assert.*;

import mellano.epi.session.TestServices;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.HashMap;

public class AuthorizationNoopTest {

    @BeforeClass
    public static void boot() throws Exception {
        TestServices.boot(new HashMap[] {
            TestServices.service("Authorization Manager", AuthorizationManagerNoop.class, new Object[0])});
    }

    @Test
    public void memberOnlyOfTheGroupOfTheSameName() {
        AuthorizationManager mgr = AuthorizationManagerFactory.get();
        assertTrue(mgr.isMember("alice", "alice"));
        assertFalse(mgr.isMember("alice", "admins"));
        assertTrue(mgr.isMember("alice", new String[] {"admins", "alice"}));
        assertEquals(0, mgr.getGroupNames("alice").length);
        assertEquals(0, mgr.getAllGroupNames().length);
    }
}
