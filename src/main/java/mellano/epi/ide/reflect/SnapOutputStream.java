package mellano.epi.ide.reflect;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * This class redirects lower-level message output to native code.
 * When redirecting, the current stdout/stderr are replaced by a new PrintStream object
 * constructed on an instance of this class. The <code>write()</code> methods of this object
 * then pass the output to native methods.
 */

class SnapOutputStream extends OutputStream {

    PrintStream oldErr, oldOut;

    static {
        // The native library is loaded when the class initializes, before any Nwrite call can
        // happen.
        LibraryLoader.loadMellano("jsom");
    }

    /**
     * Start redirecting low-level messaging output
     */
    public void start() {
        // A single PrintStream serves both stdout and stderr, so their output interleaves into the
        // same native writer.
        PrintStream printStream = new PrintStream(this);
        // The previous streams are saved so stop() can restore them. start() and stop() are meant
        // to be called in pairs.
        oldErr = System.err;
        oldOut = System.out;
        System.setErr(printStream);
        System.setOut(printStream);
    }

    /**
     * Stop redirecting low-level messaging output
     */
    public void stop() {
        // Restores whatever start() saved; if start() never ran, both streams are set to null.
        System.setErr(oldErr);
        System.setOut(oldOut);
    }

    public void write(int b) {
        Nwrite(b);
    }

    public void write(byte[] b, int offset, int len) {
        Nwrite(b, offset, len);
    }

    // Native methods ------------------------------

    public native void Nwrite(int b);
    public native void Nwrite(byte[] b, int offset, int len);
}
