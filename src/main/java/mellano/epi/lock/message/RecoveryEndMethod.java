/*
 * Remote method that logs the recovering process's id at info level, when enabled, and then calls
 * hasRecovered on that process; the messenger argument is not used.
 */
package mellano.epi.lock.message;

import mellano.epi.lock.Msg;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

/**
 * Remote method that marks the remote process as recovered.
 */
public class RecoveryEndMethod implements RemoteMethod {

  static final long serialVersionUID = 6939969986244448957L;

  private final static Log log = LogManagerFactory.get().find(RecoveryEndMethod.class);

  public void invoke(RemoteProcess remoteProcess, Messenger messenger) {

    if (log.canLogInfo()) {
      log.info(Msg.def.get(Msg.infoRecoveryEndingCN, remoteProcess.getRemoteProcessId()));
    }

    remoteProcess.hasRecovered();
  }

}
