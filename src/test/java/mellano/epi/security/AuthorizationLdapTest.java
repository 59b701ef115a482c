/*
 * Starts an in-memory LDAP server on a free loopback port and fills it with people and two
 * groupOfNames entries. It then boots AuthorizationManagerLdap against that server, and the tests
 * read memberships through AuthorizationManagerFactory. The staff group lists a person whose DN
 * contains an escaped comma and also lists the admins group itself, so DN escaping and nested
 * groups are both exercised. The server shuts down after all tests of the class.
 */
package mellano.epi.security;

import static org.junit.Assert.*;

import mellano.epi.security.ldap.AuthorizationManagerLdap;
import mellano.epi.session.TestServices;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AuthorizationLdapTest {

    private static InMemoryDirectoryServer ldap;

    @BeforeClass
    public static void boot() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // These bind credentials must match ldapUserName and ldapUserPassword given to the manager
        // below.
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // Port 0 takes a free port, which getListenPort reads back when the URL is built.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        // Parents are added before their children, because the server refuses an entry whose
        // parent is missing.
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        for (String uid : new String[] {"alice", "bob", "carol"}) {
            ldap.add("dn: uid=" + uid + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson",
                "uid: " + uid, "cn: " + uid, "sn: " + uid);
        }
        // The backslash escapes the comma inside the RDN value, so looking this user up by uid
        // leads to a DN that contains an escaped comma.
        ldap.add("dn: cn=Smith\\, Dave,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson",
            "uid: dave", "cn: Smith, Dave", "sn: dave");
        ldap.add("dn: cn=admins,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: admins",
            "member: uid=alice,ou=people,dc=example,dc=com");
        ldap.add("dn: cn=staff,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: staff",
            "member: uid=bob,ou=people,dc=example,dc=com", "member: cn=Smith\\, Dave,ou=people,dc=example,dc=com", "member: cn=admins,ou=groups,dc=example,dc=com");
        // Listening starts only after all entries exist, so the manager never sees a partly built
        // tree.
        ldap.startListening();

        // Settings are alternating name and value pairs. ldapUserAttrib and ldapGroupAttrib give
        // the object classes of users and groups, and ldapTrackGroup gives the attribute that
        // lists members.
        TestServices.boot(new HashMap[] {TestServices.service("Authorization Manager", AuthorizationManagerLdap.class, new Object[] {
            "ldapSecurityAuth", "simple", "ldapContextFactory", "com.sun.jndi.ldap.LdapCtxFactory",
            "ldapUserName", "cn=Directory Manager", "ldapUserPassword", "secret",
            "ldapUrl", "ldap://127.0.0.1:" + ldap.getListenPort(),
            "ldapUserAttrib", "inetOrgPerson", "ldapGroupAttrib", "groupOfNames", "ldapTrackGroup", "member",
            "ldapSearchBase", "dc=example,dc=com", "ldapMinPool", Integer.valueOf(1),
            "ldapMaxPool", Integer.valueOf(2), "ldapWaitTime", Integer.valueOf(2000)})});
    }

    @AfterClass
    public static void stop() {
        // true also closes connections that are still open.
        ldap.shutDown(true);
    }

    @Test
    public void membershipsFromTheDirectory() {
        AuthorizationManager mgr = AuthorizationManagerFactory.get();
        assertTrue(mgr.isMember("alice", "admins"));
        assertTrue(mgr.isMember("bob", "staff"));
        assertFalse(mgr.isMember("bob", "admins"));
        // This membership is found only through the member value with the escaped comma.
        assertTrue(mgr.isMember("dave", "staff"));
        // The array form is true when any one of the listed groups contains the user.
        assertTrue(mgr.isMember("bob", new String[] {"admins", "staff"}));
        assertTrue(Arrays.asList(mgr.getGroupNames("alice")).contains("admins"));
        // admins appears as a member of staff, so staff counts among its groups.
        assertTrue(Arrays.asList(mgr.getGroupNamesByGroup("admins")).contains("staff"));
        List all = Arrays.asList(mgr.getAllGroupNames());
        assertTrue(all.contains("admins") && all.contains("staff"));
    }

    @Test
    public void userWhoIsNoMember() {
        AuthorizationManager mgr = AuthorizationManagerFactory.get();
        assertFalse(mgr.isMember("carol", "admins"));
        assertFalse(mgr.isMember("carol", "staff"));
        assertEquals(0, mgr.getGroupNames("carol").length);
        // A name containing * gets no groups, so the star matches none of the entries.
        assertEquals(0, mgr.getGroupNames("nobody*").length);
    }
}
