/*
 * Builds a SocketManagerCls from a settings map that holds one named socket setting, "locks". It
 * checks that sockets made through that config carry the configured options. It also checks that
 * an unknown name resolves to the very instance returned for "default".
 */
package mellano.epi.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import mellano.epi.management.ComplexObj;

import org.junit.Test;

public class SocketManagerClsTest {

    @Test
    public void appliesTheNamedSocketSettings() throws Exception {
        HashMap settings = new HashMap();
        settings.put("name", "SocketManager");
        settings.put("domainName", "EPI");
        settings.put("description", "SocketManager of the test");
        settings.put("verbose", Boolean.FALSE);
        // The ComplexObj values are positional, in the order of the comment below. Switches are
        // the strings "enable" or "disable", and null leaves an option unset.
        settings.put("SocketSettings", new Object[] {
            // name, keep-alive, OOB inline, receive buffer, reuse address, send buffer, linger, timeout, no delay, traffic class
            new ComplexObj(new Object[] {"locks", "enable", "disable", null, "enable", null, 5, 3000, "enable", null})});
        // the manager that the service registers with SocketManagerFactory
        SocketManager manager = new SocketManagerCls(settings);

        SocketConfig config = manager.getSocketConfig("locks");
        // The server takes a free port and the client connects to it on loopback, so both sockets
        // exist while their options are read.
        try (ServerSocket server = config.createServerSocket(0);
             Socket socket = config.createSocket("127.0.0.1", server.getLocalPort())) {
            assertTrue(socket.getKeepAlive());
            assertTrue(socket.getTcpNoDelay());
            // Linger 5 and timeout 3000, the seventh and eighth values, come back unchanged from
            // the socket.
            assertEquals(5, socket.getSoLinger());
            assertEquals(3000, socket.getSoTimeout());
            assertTrue(server.getReuseAddress());
        }
        // assertSame requires the same instance, not merely equal settings.
        assertSame(manager.getSocketConfig("other"), manager.getSocketConfig("default"));
    }
}
