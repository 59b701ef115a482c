package com.clarify.cbo;

/**
 * Stand-in for the CRM's unchecked error. getCboErrorMapString gives the messages of the errors
 * raised on the calling thread so far, and clears them.
 */
public class CboError extends RuntimeException {

    static final long serialVersionUID = 1L;

    private static final ThreadLocal errors = new ThreadLocal();

    public CboError(String msg) {
        super(msg);
        record(msg);
    }

    public CboError(String msg, Throwable cause) {
        super(msg, cause);
        record(msg);
    }

    private static void record(String msg) {
        StringBuffer buf = (StringBuffer) errors.get();
        if (buf == null) {
            buf = new StringBuffer();
            errors.set(buf);
        }
        buf.append(buf.length() == 0 ? "" : "; ").append(msg);
    }

    public static String getCboErrorMapString() {
        StringBuffer buf = (StringBuffer) errors.get();
        errors.set(null);
        return buf == null ? "" : buf.toString();
    }
}
