/*
 * Checks two behaviours of the HTTP console. The first test has a request line arrive in two
 * separate TCP writes and expects a 200 answer. The second checks that the Content-Length which
 * Http writes counts the body's bytes rather than its characters.
 */
package mellano.epi.management.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

/** The HTTP console's request reading, on a loopback connection. */
public class HttpConsoleTest {

    @Test
    public void aRequestLineSentInTwoPartsIsAnswered() throws Exception {
        // Port 0 lets the system pick a free port, and the backlog of 1 is enough for the single
        // client. Both ends are on loopback, so the client is already connected when accept is
        // called below.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            // The handler runs on a daemon thread, so a handler that never returns cannot keep the
            // JVM alive after the test.
            Thread handler = new Thread(new Registry.HttpClientThread(server.accept(), new ClientHandler(null), null));
            handler.setDaemon(true);
            handler.start();
            OutputStream out = client.getOutputStream();
            out.write("GE".getBytes("ISO-8859-1"));
            out.flush();
            // The pause makes the handler's first read return only "GE", so the request line has
            // to be put together across reads.
            Thread.sleep(600);
            out.write("T /?Page=LoggedOff HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
            out.flush();

            // The five-second read timeout bounds the wait. On a timeout, rsp keeps whatever
            // arrived and the assertion message shows it.
            client.setSoTimeout(5000);
            InputStream in = client.getInputStream();
            ByteArrayOutputStream rsp = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            try {
                // Reading stops at a closing HTML tag (compared in upper case) or at end of
                // stream.
                for (int n; !rsp.toString("ISO-8859-1").toUpperCase().contains("</HTML>") && (n = in.read(buf)) > 0;)
                    rsp.write(buf, 0, n);
            } catch (SocketTimeoutException e) {
                // no answer
            }
            assertTrue(rsp.toString("ISO-8859-1"), rsp.toString("ISO-8859-1").startsWith("HTTP/1.1 200"));
        }
    }

    @Test
    public void theDeclaredLengthIsTheLengthOfTheBodyInBytes() throws Exception {
        Http http = new Http();
        http.makeHttpMessage(200, 1, "<HTML>caf\u00e9</HTML>");
        String msg = http.toString();
        // The regex captures the digits right after "Content-Length:" (no space allowed). (?s)
        // lets .* run across line ends.
        int length = Integer.parseInt(msg.replaceAll("(?s).*Content-Length:(\\d+).*", "$1"));
        // The body starts after "\n\r\n", the end of the last header plus the empty line, so +3
        // skips those characters. The body holds one non-ASCII character, so bytes and characters
        // differ under a multibyte default charset.
        assertEquals(msg.substring(msg.indexOf("\n\r\n") + 3).getBytes().length, length);
    }
}
