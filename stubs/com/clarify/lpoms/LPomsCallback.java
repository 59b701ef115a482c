package com.clarify.lpoms;

import java.sql.Connection;

/**
 * Stand-in for the CRM post-update callback, called during a BoContext commit with the
 * connection the CRM commits on (none in the stand-in).
 */
public interface LPomsCallback {

    void lpomsCallback(Connection conn);
}
