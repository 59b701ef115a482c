/*
 * Object that StoredProcedureConnector executes by passing an open connection to invoke; the
 * connector closes it afterwards.
 */
package mellano.epi.datamanager.storedproc;

import mellano.epi.datamanager.ConnectorException;
import mellano.epi.datamanager.Intermediate;

import java.sql.Connection;

public interface StoredProcedureIntermediate extends Intermediate {
    public void invoke(Connection con) throws ConnectorException;
}
