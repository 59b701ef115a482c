/*
 * Recovers a lock client's server connection through shared database tables. Each operation
 * connects the single DbConnector, reads or updates server and connection rows through LM_SERVER
 * and LM_CONNECTION, passes a success flag to conn.commit and closes the connector. serverLookup
 * and isAlive retry every 30 seconds until a server is reached or the process shuts down; isAlive
 * also stops on a dead client row, an SQL error or an interrupt. Both reach a server through
 * connectToActive or findNewServer, and findNewServer goes through backupActivation. Every
 * successful path ends in connectToServer, which opens the socket, inserts the connection row and
 * updates the remote process ids and the inherited fields initSocket, serverHost, serverPort,
 * prevServerId and prevNodeId.
 */
package mellano.epi.lock.recovery.db;

import mellano.epi.error.EpiUnsupportedOperationException;
import mellano.epi.lock.LockException;
import mellano.epi.lock.Msg;
import mellano.epi.lock.recovery.ClientSurvivalAgent;
import mellano.epi.lock.recovery.LockClientStatus;
import mellano.epi.lock.recovery.LockServerStatus;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.SocketAdapter;
import mellano.epi.lock.util.SocketType;
import mellano.epi.lock.util.db.DbConnector;
import mellano.epi.lock.util.db.DbResult;
import mellano.epi.lock.util.db.Sql;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ManagementException;
import mellano.epi.util.IdGen;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
   This class implements EPI Server client connection recovery via an Oracle
   database. 

   Notes :
   Server lookup and polling are blocking.
 */

public class OracleClientRecoveryAgent
    extends ClientSurvivalAgent {
    
    private static final Log log = LogManagerFactory.get().find (OracleClientRecoveryAgent.class);
    /**
     * One connector is shared by every method, and each operation connects and closes it itself;
     * the synchronized public methods keep their uses of it from overlapping.
     */
    private final DbConnector conn;
    
    /**
       Creates an instance of the recovery agent.
       @param remoteProcess Remote process instance that holds connection
       data relevant to current process.
       @param dbConfig Database configuration parameters
     */
    
    public OracleClientRecoveryAgent (RemoteProcess remoteProcess,
                                      Map dbConfig)
        throws ManagementException {
        super (remoteProcess);
        this.conn = new DbConnector (dbConfig);
    }

    // terminates (disactivates) current connection.
    @Override
    public synchronized void terminate () {
        // Repeated calls do nothing once the agent is marked dead.
        if (processStatus == LockClientStatus.deadCN) {
            return;
        }
        // The dead mark is set before any database work, so it holds even if the SQL below fails,
        // and isAlive and terminatePreviousConnection return false from then on.
        processStatus = LockClientStatus.deadCN;

        // Stays false unless an active row was terminated; it decides both the commit flag and the
        // closing info message.
        boolean status = false;
        try {
            conn.connect ();
	    LockClientStatus clientStatus =
		LM_CONNECTION.selectStatus (conn,
					    remoteProcess.getProcessId (),
					    remoteProcess.getRemoteProcessId ());
	    // Only an active connection row is terminated; any other status leaves status false, so
	    // commit receives false and nothing is logged.
	    if (clientStatus == LockClientStatus.activeCN) {
		LM_CONNECTION.terminate
		    (conn,
		     remoteProcess.getProcessId (),
		     remoteProcess.getRemoteProcessId (),
		     remoteProcess.getProcessId ());
		status = true;
	    }
	    
        } catch (SQLException e) {

            if (log.canLogError ()) {
                log.error
                    (Msg.def.get
                     (Msg.methodFailureMsgCN, 
                      getClass ().getName (),
                      "terminate()",
                      Sql.getSqlErrorMsg (e)),
                     e);
            }

        } finally {
            try {
		// Runs after an SQLException too, with status false in that case; a commit failure is only
		// logged, so close below still runs.
		conn.commit (status);
            } catch (SQLException e) {
                if (log.canLogError ()) {
                    log.error
                        (Msg.def.get
                         (Msg.methodFailureMsgCN, 
                          getClass ().getName (), 
                          "terminate()",
			  Sql.getSqlErrorMsg (e)),
                         e);
                }
            }
            conn.close ();
        } // end finally
        if (status && log.canLogInfo ()) {
            log.info (Msg.def.get (Msg.infoAppRecoveryStatusCN,
                                   remoteProcess.toString (),
                                   LockClientStatus.deadCN.toString ()));
        }	
    }

    @Override
    public boolean register () {
        // Registration is not offered by this agent; every call throws.
        throw new EpiUnsupportedOperationException
            (Msg.def.get
             (Msg.expIsNotSupportedMethodCN,
              "register()",
              getClass ().getName ()));
    }

    // client connection lookup
    @Override
    public synchronized SocketAdapter serverLookup ()
        throws LockException {

        // Cleared only once a server is connected; shutdown is the other way out of the loop.
        boolean isLooking = true;

        while (isLooking && !remoteProcess.isShutdown ()) {
            try {
                conn.connect ();
                boolean hasActive = false;
                // The list holds the server id at index 0, port at 1, host at 2 and backup id at
                // 3, matching the casts used below.
                List serverConf = LM_SERVER.selectActive (conn, true);
                if (serverConf.isEmpty ()) {
                    // While other active client rows remain, the server may still be in use, so no
                    // take-over is tried and the loop only warns and waits; findNewServer is tried
                    // only when this list is empty.
                    List activeConns =
			LM_CONNECTION.selectAlienActiveClients (conn, null);
                    if (activeConns.isEmpty ()) {
                        if (findNewServer (remoteProcess.getProcessId ())) {
                            isLooking = false;
                        } else if (log.canLogWarning ()) {
                            log.warning (Msg.def.get (Msg.warningWaitForStartupServerCN,
                                                      remoteProcess.toString ()));
                        }
                    } else if (log.canLogWarning ()) {
                        // Joins the ids with ", " and no trailing separator; for ids a, b, c, n is
                        // 2 and the text is "a, b, c". The list cannot be empty in this branch.
                        StringBuffer buf = new StringBuffer ();
                        int n = activeConns.size () - 1;
                        for (int i = 0; i < n; i++) {
                            buf.append (activeConns.get (i) + ", ");
                        }
                        buf.append (activeConns.get (n));
                        log.warning (Msg.def.get (Msg.warningActiveConnToDeadServerCN,
                                                  remoteProcess.toString (),
                                                  buf.toString ()));
                    }
                } else if (connectToActive ((String) serverConf.get (0),
                                            (String) serverConf.get (2),
                                            ((Integer) serverConf.get (1)).intValue (),
					    ((Integer) serverConf.get (3)).intValue (),
                                            remoteProcess.getProcessId ())) {
                    isLooking = false;
                }
                // Commits with true only in the pass that connected to a server.
                conn.commit (!isLooking);
            } catch (SQLException sqle) {
                // Unlike isAlive, an SQL failure here aborts the lookup with a LockException; the
                // finally block still closes the connector.
                throw new LockException (Msg.def.get (Msg.expServerConnCN,remoteProcess.toString ()), sqle);
            } finally {
                conn.close ();
            }
            if (isLooking) {
                try {
                    // Waiting releases this object's monitor for up to 30 seconds; an interrupt
                    // aborts the lookup with a LockException.
                    wait (30000L);
                } catch (InterruptedException ie) {
                    throw new LockException (Msg.def.get (Msg.expServerConnCN, remoteProcess.toString ()), ie);
                }
            }
        }
        // Holds the socket opened by connectToServer; if shutdown ended the loop first, whatever
        // value initSocket already had is returned, which may be null.
        return initSocket;
    } // end of serverLookup()

    //searches for previous connection and terminates it if exists.
    @Override
    protected boolean terminatePreviousConnection () {

        // Both previous ids are set only by connectToServer when it replaces the process id, so
        // without a replacement there is nothing to terminate.
        if (processStatus == LockClientStatus.deadCN ||
	    prevServerId == null ||
	    prevNodeId == null) {
            return false;
        }

        boolean status = false;
        try {
            conn.connect ();
	    LockClientStatus clientStatus =
		LM_CONNECTION.selectStatus (conn, prevNodeId, prevServerId);
	    // Only the previous node's row at the previous server is terminated, and only while it is
	    // still active.
	    if (clientStatus == LockClientStatus.activeCN) {
		LM_CONNECTION.terminate (conn, prevNodeId,
					 prevServerId, prevNodeId);
		status = true;
	    }
        } catch (SQLException e) {
	    if (log.canLogError ()) {
                log.error (Msg.def.get (Msg.methodFailureMsgCN, getClass ().getName (), "terminatePreviousConnection()", Sql.getSqlErrorMsg (e)), e);
            }
        } finally {
            try {
		conn.commit (status);
            } catch (SQLException sqle) {
                if (log.canLogError ()) {
                    log.error (Msg.def.get (Msg.methodFailureMsgCN, getClass ().getName (), "terminatePreviousConnection()", Sql.getSqlErrorMsg (sqle)), sqle);
                }
            }
            conn.close ();
        }
	// status is true only when a row was terminated in this call.
	if (status) {
	    if (log.canLogDebug ()) {
		log.debug ("CLIENT RECOVERY INFO: " + "The previous client connection " +
			   prevNodeId + " to the terminate lock server " +
			   prevServerId + " has been disactivated.");
	    }
	}
        return status;
    } // end terminatePreviousConnection()


    //checks whether the server is alive and reconnects to it or to a backup server
    @Override
    protected synchronized boolean isAlive () {

        if (processStatus == LockClientStatus.deadCN) {
            return false;
        }
        // Cleared so that a socket is present after this call only if this call connected.
        initSocket = null;
	
	boolean status = false;
	String oldServerId = remoteProcess.getRemoteProcessId ();
	String clientId = remoteProcess.getProcessId ();
        boolean isLooking = true;
	// Each recovery attempt gets a fresh client id; connections made here insert rows under it,
	// and connectToServer then makes it the process id.
	String newClientId = IdGen.uniqueId ();
	log.info (Msg.def.get (Msg.infoNewClientIdCN, newClientId,
			       remoteProcess.toString ()));
        while (isLooking && !remoteProcess.isShutdown ()) {
	    try {
                conn.connect ();
		LockServerStatus serverStatus =
		    LM_SERVER.selectStatus (conn, oldServerId);
                LockClientStatus clientStatus =
		    LM_CONNECTION.selectStatus (conn, clientId, oldServerId);
                // With the old server still recorded active, there are three outcomes:
                // reconnecting succeeds, the client row is already dead and recovery stops with
                // false, or the heartbeat check decides on a take-over.
                if (serverStatus == LockServerStatus.activeCN) {
		    if (connectToActive (oldServerId, serverHost,
					 serverPort, serverBackupId, newClientId)) {
			status = true;
			isLooking = false;
		    } else if (clientStatus == LockClientStatus.deadCN) {
		        isLooking = false;
                    } else {
			boolean serverUpdating = false;
			// The heartbeat check runs only when the server table has the heartbeat field and a
			// positive period is configured.
			boolean useDbHeartbeat = LM_SERVER.hasHeartbeatField (conn);
			long period = remoteProcess.getDBHeartbeatPeriod ();
			if (useDbHeartbeat && period > 0) {
			    // counter bounds the number of polls: with period 5000 and counter 3, the loop
			    // sleeps at most three times, about 15 seconds, and stops early once the value
			    // changes. Because it is a do-while, a counter of 0 still polls once.
			    int counter = remoteProcess.getDBHeartbeatCounter ();
			    long origHeartbeatValue =
				LM_SERVER.selectHeartbeat (conn, oldServerId);
			    long newHeartbeatValue = origHeartbeatValue;
			    if (log.canLogInfo ()) {
				log.info (Msg.def.get (Msg.lockClientInfoCN) +
					  Msg.def.get (Msg.infoDbHeartbeatWaitingCN, 
						       remoteProcess.toString (), 
						       String.valueOf (counter),
						       String.valueOf (period),
						       String.valueOf (oldServerId),
						       String.valueOf (origHeartbeatValue)));
			    }
			    if (period > 0) { 
				do {
				    try {
					// Any Throwable from sleep is logged and polling goes on. An interrupt
					// restores the thread's interrupt flag and ends polling.
					Thread.sleep (period);
				    } catch (Throwable t) {
					if (log.canLogError ()) {
					    log.error (t.getLocalizedMessage (), t);
					}
					if (t instanceof InterruptedException) {
					    Thread.currentThread ().interrupt ();
					    break;
					}
				    }
				    newHeartbeatValue =
					LM_SERVER.selectHeartbeat (conn, oldServerId);
				    counter--;
				} while ((newHeartbeatValue == origHeartbeatValue) && counter > 0);
			    }
			    // A higher heartbeat means the server still updates the database while this client
			    // cannot reach it. Only this client's own connection row is terminated here, and the
			    // server record is left active.
			    if (newHeartbeatValue > origHeartbeatValue) {
				if (log.canLogError ()) {
				    log.error (Msg.def.get (Msg.lockClientErrorCN) +
					       Msg.def.get (Msg.expDbHeartbeatTerminateCN, 
							    remoteProcess.toString (),
							    String.valueOf (oldServerId) ,
							    String.valueOf (origHeartbeatValue),
							    String.valueOf (newHeartbeatValue)));
				}
				// Blocks the take-over below; status stays false and isLooking true, so the whole
				// check repeats after the 30-second wait.
				serverUpdating = true;
				LM_CONNECTION.terminate (conn,
							 remoteProcess.getProcessId (),
							 remoteProcess.getRemoteProcessId (),
							 remoteProcess.getProcessId ());
			    }
			}
                        // An interrupt ends polling; the wait below then ends recovery without a take-over.
                        if (!serverUpdating && !Thread.currentThread ().isInterrupted ()) {
                            // The old server record is terminated before a backup is sought, so
                            // the next pass takes the not-active branch even if findNewServer
                            // fails now.
                            LM_SERVER.terminate (conn,
					         oldServerId,
					         remoteProcess.getProcessId (),
					         serverHost);
                            if (findNewServer (newClientId)) {
			        status = true;
                                isLooking = false;
                            }
                        }
                    }
                } else {
                    // The old server is not active, so any other active server is joined, or a
                    // backup is activated when none is listed.
                    List serverConf = LM_SERVER.selectActive (conn, true);
                    if (serverConf.isEmpty ()) {
                        if (findNewServer (newClientId)) {
			    status = true;
                            isLooking = false;
                        }
                    } else if (connectToActive ((String) serverConf.get (0),
                                                (String) serverConf.get (2),
                                                ((Integer) serverConf.get (1)).intValue (),
						((Integer) serverConf.get (3)).intValue (),
                                                newClientId)) {
			status = true;
                        isLooking = false;
                    }
                }
                // Commits with true only when this pass connected.
                conn.commit (status);
            } catch (SQLException e) {
		
                if (log.canLogError ()) {
                    log.error (Msg.def.get (Msg.methodFailureMsgCN,
                                            getClass ().getName (),
                                            "isAlive()",
					    Sql.getSqlErrorMsg (e)),
                               e);
                }
                // An SQL failure ends recovery with false instead of retrying.
                isLooking = false;
                status = false;
            } finally {
	        conn.close ();
	    }
            if (isLooking) {
                try {
                    // An interrupt during the wait is logged and ends recovery with false.
                    wait (30000L);
                } catch (InterruptedException ie) {
                    if (log.canLogError ()) {
                        log.error (Msg.def.get (Msg.methodFailureMsgCN,
						getClass ().getName (),
						"isAlive()",
						ie.toString ()),
				   ie);
                    }
                    isLooking = false;
                }
            }
        }
        // True only when a connection to some server was made in this call.
        return status;
    } // end isAlive()


    //searches for a backup server
    private boolean findNewServer (String clientId)
        throws SQLException {
        DbResult result = null;
        try {
	    // Only the first row is read here; if there are no backups the method falls through to the
	    // warning and returns false.
	    result = LM_SERVER.selectAllBackups (conn);
            ResultSet rs = result.getResultSet ();
            if (rs.next ()) {
                // When backupActivation fails, whatever server selectActive now lists as active is
                // joined instead, if any.
                if (backupActivation (rs, clientId)) {
                    return true;
                } else {
                    List serverConf = LM_SERVER.selectActive (conn, true);
                    if (!serverConf.isEmpty ()) {
                        return connectToActive ((String) serverConf.get (0),
						(String) serverConf.get (2),
                                                ((Integer) serverConf.get (1)).intValue (),
						((Integer) serverConf.get (3)).intValue (),
						clientId);
                    }
                }
            }
        } finally {
            // The result set is closed on every path, including the early returns; a close failure
            // is only logged.
            if (result != null) {
                try {
                    result.close ();
                } catch (SQLException sqle) {
		    if (log.canLogError ()) {
			log.error (Msg.def.get
				   (Msg.methodFailureMsgCN,
				    getClass ().getName (),
				    "findNewServer()",
				    sqle.toString ()),
				   sqle);
		    }
		}
            }
        }
        // Reached when there are no backup rows, or when activation failed and no active server
        // could be joined.
        if (log.canLogWarning ()) {
            log.warning (Msg.def.get (Msg.warningNeedBackupServerCN,
				      remoteProcess.toString ()));
        }
        return false;
    } // end findNewServer()

    //this function activates takover
    private boolean backupActivation (ResultSet rs, String clientId)
        throws SQLException {
	// A do-while because findNewServer has already moved rs to the first row. Columns read are the
	// server id (1), host (2), port (3) and backup id (4).
	do {
	    rs.getString (1);
	    // If activate returns false, the method returns false at once and the remaining rows are
	    // not tried.
	    if (LM_SERVER.activate (conn,
				    rs.getString (1),
				    remoteProcess.getRemoteProcessId ())) {
		if (connectToServer (rs.getString (1),
				     rs.getString (2),
				     rs.getInt (3), clientId)) {
		    // The backup id is recorded only after the socket and connection row exist.
		    serverBackupId = rs.getInt (4);
		    return true;
		}
		// A backup that was activated but could not be reached is terminated again before the next
		// row is tried.
		LM_SERVER.terminate (conn,
				     rs.getString (1),
				     remoteProcess.getProcessId (),
				     serverHost);
	    } else {
		return false;
	    }
	} while (!remoteProcess.isShutdown () && rs.next ());
	
	if (log.canLogWarning ()) {
	    log.warning (Msg.def.get (Msg.warningNeedBackupServerCN,
				      remoteProcess.toString ()));
	}
	return false;
    } // end backupActivation()

    // get new server connections
    private boolean connectToActive (String newServerId,
                                     String newHost,
                                     int newPort,
				     int backupid,
                                     String clientId)
        throws SQLException {
        // On success the backup id of the server just joined replaces the stored one.
        if (connectToServer (newServerId, newHost, newPort, clientId)) {
	    serverBackupId = backupid;
            return true;
        }
        // An unreachable server with no client rows is terminated and replaced by a backup; if
        // other clients are recorded on it, it is left active and only a warning is logged.
        List clientIds = LM_CONNECTION.selectServerClients (conn,
							    newServerId);
        if (clientIds.isEmpty ()) {
            LM_SERVER.terminate (conn,
				 newServerId,
				 remoteProcess.getProcessId (),
				 serverHost);
            return findNewServer (clientId);
        }
        if (log.canLogWarning ()) {
            log.warning (Msg.def.get (Msg.expConnectToActiveCN,
                                      remoteProcess.toString (),
                                      "" +
                                      newPort,
                                      newHost,
                                      newServerId));
        }
        return false;
    } // end connectToActive()

    // connection to a server.
    private boolean connectToServer (String serverId,
                                     String host,
                                     int port,
                                     String clientId)
        throws SQLException {
        try {
            // createConnection may throw LockException, which is handled below by returning false.
            initSocket = (SocketAdapter) remoteProcess.createConnection (host, port, SocketType.normalCN);
	    String tmpId = remoteProcess.getProcessId ();
	    // When clientId is the same String object as the current process id, as serverLookup
	    // passes it, tmpId becomes null: the row is inserted with a null third value and the
	    // process id is kept. Otherwise the old process id is stored with the row and kept as
	    // prevNodeId.
	    if (clientId == tmpId) { 
		tmpId = null;
	    }
            LM_CONNECTION.insert (conn, clientId, serverId, tmpId);
            // change the current remoteProcessId to newServer
            prevServerId = remoteProcess.getRemoteProcessId ();

	    if (tmpId != null) {
		prevNodeId = tmpId;
		remoteProcess.setProcessId (clientId);
	    }
             
            remoteProcess.setRemoteProcessId (serverId);
            serverPort = port;
            serverHost = host;
            return true;
        } catch (LockException le) {
            if (log.canLogError ()) {
                log.error (Msg.def.get (Msg.expSocketCreationCN,
                                        remoteProcess.toString (),
                                        le.toString ()),
			   le);
            }
            if (initSocket != null) {
                initSocket.close ();
            }
            initSocket = null;
            return false;
        } catch (SQLException sqlEx) {
	    // SQL failures also close and clear the socket, but are rethrown so the caller's
	    // transaction handling sees them.
	    if (initSocket != null) {
		initSocket.close ();
	    }
	    initSocket = null;
	    throw sqlEx;
	}
    } // end connectToServer()
} // end OracleClientRecoveryAgent class
