package mellano.epi.lock.recovery.db;

import mellano.epi.lock.Msg;
import mellano.epi.lock.recovery.LockClientStatus;
import mellano.epi.lock.recovery.LockServerStatus;
import mellano.epi.lock.recovery.ServerSurvivalAgent;
import mellano.epi.lock.server.LockServerManager;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.db.DbConnector;
import mellano.epi.lock.util.db.Sql;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ManagementException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Server survival agent that keeps the lock server and lock client connection state in an Oracle DB.
 */
public class OracleServerRecoveryAgent extends ServerSurvivalAgent {
  private static final Log log = LogManagerFactory.get().find(OracleServerRecoveryAgent.class);
  private final DbConnector conn;
  private boolean useDbHeartbeat = false;

  /**
   * Creates the Lock Survival Agent for currently running Lock Server Instance and related Lock
   * Manager.
   * 
   * @param serverManager
   *          the currently running Lock Server Instance.
   * @param dbConfig
   *          the DB connection configuration.
   * @see mellano.epi.lock.recovery.ServerSurvivalAgent#ServerSurvivalAgent(
   *      mellano.epi.lock.server.LockServerManager)
   */
  public OracleServerRecoveryAgent(LockServerManager serverManager, Map dbConfig) throws ManagementException {
    super(serverManager);
    conn = new DbConnector(dbConfig);

    try {
      conn.connect();
      // Probed once at construction; if the connect or probe fails, the flag stays false and
      // heartbeat() never touches the DB for this agent's lifetime.
      useDbHeartbeat = LM_SERVER.hasHeartbeatField(conn);
    } catch (SQLException e) {
      if (log.canLogError())
        log.error(
            Msg.def.get(Msg.methodFailureMsgCN, this.getClass().getName(), "OracleServerRecoveryAgent()", Sql.getSqlErrorMsg(e)),
            e);
    } finally {
      try {
        // Only a read was done here, so false is passed as the commit flag.
        conn.commit(false);
      } catch (SQLException e) {
        if (log.canLogError())
          log.error(Msg.def.get(Msg.methodFailureMsgCN, this.getClass().getName(), "OracleServerRecoveryAgent()",
              Sql.getSqlErrorMsg(e)), e);
      }
      // The connection is closed after every operation and reopened by the next call.
      conn.close();
    }

  }

  /**
   * Terminates the currently running lock server process by updating the LM_SERVER table registry with the relevant status.
   * 
   * @see mellano.epi.lock.recovery.ServerSurvivalAgent#terminate()
   */
  @Override
  public synchronized void terminate() {
    if (processStatus == LockServerStatus.deadCN)
      return;
    // Set before any DB work, so a repeated call returns early even when the DB update below
    // fails; isAlive() and heartbeat() also stop once this is set.
    processStatus = LockServerStatus.deadCN;

    boolean status = false;
    String serverId = serverMng.getUniqueId();
    try {
      conn.connect();
      LockServerStatus ls = LM_SERVER.selectStatus(conn, serverId);
      // The row is left alone if it is already marked dead, and status stays false so no info
      // message is logged.
      if (ls != LockServerStatus.deadCN) {
        LM_SERVER.terminate(conn, serverId, serverId, serverMng.getLockServerHost());
        status = true;
      }
    } catch (SQLException e) {
      if (log.canLogError())
        log.error(Msg.def.get(Msg.methodFailureMsgCN, this.getClass().getName(), "terminate()", Sql.getSqlErrorMsg(e)), e);
    } finally {
      try {
        conn.commit(status);
      } catch (SQLException e) {
        if (log.canLogError())
          log.error(Msg.def.get(Msg.methodFailureMsgCN, this.getClass().getName(), "terminate()", Sql.getSqlErrorMsg(e)), e);
        // A failed commit also suppresses the termination info message below.
        status = false;
      }
      conn.close();
    }
    if (status && log.canLogInfo())
      log.info(Msg.def.get(Msg.infoAppRecoveryStatusCN, serverMng.toString(), LockServerStatus.deadCN.toString()));
  }

  /**
   * Registers the lock server instance in the LM_SERVER Lock Manager table.
   * 
   * @see mellano.epi.lock.recovery.ServerSurvivalAgent#register()
   */
  @Override
  public boolean register() {
    boolean status = false;
    LockServerStatus ls = LockServerStatus.backupCN;
    int backupId = serverMng.getServerBackupId();

    try {
      conn.connect();
      // The heartbeat flag found at construction decides whether the registration row uses the
      // heartbeat field.
      LM_SERVER.insert(conn, serverMng.getUniqueId(), serverMng.getLockServerPort(), serverMng.getLockServerHost(), backupId, useDbHeartbeat);
      status = true;
    } catch (SQLException e) {
      if (log.canLogError())
        log.error(Msg.def.get(Msg.expLockServerRegistrationCN, "" + serverMng.getLockServerPort(), serverMng.getLockServerHost(),
            Sql.getSqlErrorMsg(e)), e);
    } finally {
      try {
        conn.commit(status);
      } catch (SQLException e) {
        if (log.canLogError())
          log.error(Msg.def.get(Msg.methodFailureMsgCN, this.getClass().getName(), "register()", Sql.getSqlErrorMsg(e)), e);
        // A failed commit makes registration report failure even though the insert succeeded.
        status = false;
      }
      conn.close();
    }

    return status;
  }

  /**
   * Returns the ids of the survived clients found in the Lock Manager DB for the currently running lock server instance.
   * @return list of the survived client ids, empty if none were found or the lookup failed.
   *
   * @see mellano.epi.lock.recovery.ServerSurvivalAgent#getAllSurvivedClients()
   */
  @Override
  public List getAllSurvivedClients() {
    List clientIds = null;

    try {
      conn.connect();
      clientIds = LM_CONNECTION.selectAlienActiveClients(conn, serverMng.getUniqueId());
    } catch (SQLException e) {
      if (log.canLogError())
        log.error(
            Msg.def.get(Msg.methodFailureMsgCN, this.getClass().getName(), "getAllSurvivedClients()", Sql.getSqlErrorMsg(e)),
            e);
    } finally {
      try {
        conn.commit(false);
      } catch (SQLException e) {
        if (log.canLogError())
          log.error(Msg.def
              .get(Msg.methodFailureMsgCN, this.getClass().getName(), "getAllSurvivedClients()", Sql.getSqlErrorMsg(e)), e);
      }
      conn.close();
    }

    // Never returns null, so callers can iterate the result directly even after a DB failure.
    return clientIds == null ? new ArrayList() : clientIds;
  }

  /* (non-Javadoc)
   * @see mellano.epi.lock.recovery.ServerSurvivalAgent#isActive()
   */
  @Override
  public boolean isActive() {
    // this server is active if it is the currently active server registered in LM_SERVER.
    String prevServerId = null;
    String serverId = serverMng.getUniqueId();
    boolean status = false;

    try {
      conn.connect();
      List serverConf = LM_SERVER.selectActive(conn, false);
      // index 0 holds the active server id, index 4 the previous server id.
      if (!serverConf.isEmpty() && serverId.equals((String) serverConf.get(0))) {
        // got active server and it is us
        this.prevServerId = (String) serverConf.get(4);
        // The previous server id is stored only when this server is the active one; otherwise the
        // field keeps whatever it held before, and the debug line logs that value.
        status = true;
      }
    } catch (SQLException e) {
      if (log.canLogError())
        log.error(Msg.def.get(Msg.methodFailureMsgCN, this.getClass().getName(), "isActive()", Sql.getSqlErrorMsg(e)), e);
    } finally {
      try {
        conn.commit(false);
      } catch (SQLException e) {
        if (log.canLogError())
          log.error(Msg.def.get(Msg.methodFailureMsgCN, this.getClass().getName(), "isActive()", Sql.getSqlErrorMsg(e)), e);
      }
      conn.close();
    }

    if (log.canLogDebug())
      log.debug("SERVER RECOVERY INFO: The Lock Server " + serverId + " is " + (status ? "" : "not ")
          + "active ( the previous server id - " + this.prevServerId + " ).");

    return status;
  }

  /**
   * Checks whether the client's server process is still alive.
   * 
   * The server process is alive if it is still registered active in the LM_SERVER table of Lock Manager DB; an active
   * LM_CONNECTION entry of the client on that server is terminated.
   * 
   * @param clientProcess the relevant client remote process details
   * @return true if the server process is active, false otherwise.
   */
  @Override
  protected boolean isAlive(RemoteProcess clientProcess) {
    if (processStatus == LockServerStatus.deadCN)
      return false;
    // wait 1 second before checking the DB.
    try {
      synchronized (this) {
        // Waiting inside the monitor releases it, so terminate() can run during this pause; wait
        // may also return before the full second elapses.
        wait(1000);
      }
    } catch (InterruptedException ex) {
      if (log.canLogError())
        log.error(
            Msg.def.get(Msg.expInterruptedWaitCN, Thread.currentThread().getName(), toString()), ex);
    }

    boolean status = false;
    // The process id is used as the server id for both the LM_SERVER and LM_CONNECTION lookups.
    String serverId = clientProcess.getProcessId();
    String clientId = clientProcess.getRemoteProcessId();

    try {
      conn.connect();

      LockServerStatus ls = LM_SERVER.selectStatus(conn, serverId);
      LockClientStatus lc = LM_CONNECTION.selectStatus(conn, clientId, serverId);
      // The client's connection is ended only while its server is still active; true is returned
      // for an active server whatever the client's status was.
      if (ls == LockServerStatus.activeCN) {
        if (lc == LockClientStatus.activeCN)
          LM_CONNECTION.terminate(conn, clientId, serverId, serverId);
        status = true;
      }
    } catch (SQLException e) {
      if (log.canLogError())
        log.error(Msg.def.get(Msg.methodFailureMsgCN, this.getClass().getName(), "isAlive()", Sql.getSqlErrorMsg(e)), e);
    } finally {
      try {
        conn.commit(status);
      } catch (SQLException e) {
        if (log.canLogError())
          log.error(Msg.def.get(Msg.methodFailureMsgCN, this.getClass().getName(), "isAlive()", Sql.getSqlErrorMsg(e)), e);
        status = false;
      }
      conn.close();
    }

    return status;
  }

  /**
   * Removes the canceled clients from delayed resource recovery by ending the Lock Manager Connection for each client.
   * @param delayedApps the delayed clients for recovery.
   *
   * @see mellano.epi.lock.recovery.ServerSurvivalAgent#removeDelayedRecovery(Collection)
   */
  @Override
  public void removeDelayedRecovery(Collection delayedApps) {

    boolean status = false;
    String currServerId = serverMng.getUniqueId();
    try {
      conn.connect();
      // All clients are handled in one connection; an exception on any of them leaves status false
      // for the whole batch passed to commit.
      for (Iterator i = delayedApps.iterator(); i.hasNext();) {
        // Elements must be String ids; any other type throws ClassCastException, which is not
        // caught here.
        String clientId = (String)i.next();
        String serverId = LM_CONNECTION.selectServerIdByClientId(conn, clientId, currServerId);
        // Clients with no matching connection row are skipped without error.
        if (serverId != null)
          LM_CONNECTION.terminate(conn, clientId, serverId, currServerId);
      }
      status = true;
    } catch (SQLException e) {
      if (log.canLogError())
        log.error(Msg.def.get(Msg.methodFailureMsgCN, this.getClass().getName(), "removeDelayedRecovery()", Sql.getSqlErrorMsg(e)), e);
    } finally {
      try {
        conn.commit(status);
      } catch (SQLException e) {
        if (log.canLogError())
          log.error(Msg.def.get(Msg.methodFailureMsgCN, this.getClass().getName(), "removeDelayedRecovery()", Sql.getSqlErrorMsg(e)), e);
      }
      conn.close();
    }

  }

  /**
   * @see mellano.epi.lock.recovery.ServerSurvivalAgent#useHeartbeat()
   */
  @Override
  public boolean useHeartbeat() {
    return useDbHeartbeat;
  }

  /**
   * @see mellano.epi.lock.recovery.ServerSurvivalAgent#heartbeat()
   */
  @Override
  public boolean heartbeat() {
    boolean status = false;
    // Returns false without opening a connection when DB heartbeats are off or this server was
    // terminated.
    if (!useDbHeartbeat || processStatus == LockServerStatus.deadCN) return status;

    String serverId = serverMng.getUniqueId();
    try {
      conn.connect();
      // Passing the heartbeat result to commit means a failed heartbeat update is not committed.
      status = LM_SERVER.heartbeat(conn, serverId);
    } catch (SQLException e) {
      if (log.canLogError())
        log.error(Msg.def.get(Msg.methodFailureMsgCN, this.getClass().getName(), "heartbeat()", Sql.getSqlErrorMsg(e)), e);
    } finally {
      try {
        conn.commit(status);
      } catch (SQLException e) {
        if (log.canLogError())
          log.error(Msg.def.get(Msg.methodFailureMsgCN, this.getClass().getName(), "heartbeat()", Sql.getSqlErrorMsg(e)), e);
        status = false;
      }
      conn.close();
    }

    return status;
  }

}
