package mellano.epi.datamanager;

import mellano.epi.appserver.AppServerInfo;
import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.EpiSessionException;
import mellano.epi.session.EpiSessionNotSetException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Helper methods for working with the J2EE UserTransaction of the current session.
 */
class J2EETransaction
{
    private final static Log log = LogManagerCls.findLog (J2EETransaction.class);
    private final static AppServerInfo appSrvInfo = AppServerInfoFactory.get();

    /**
     * Retrieves the J2EE transaction contained in the current session context.
     * @return the UserTransaction of the current session
     * @throws DataManagerException if the UserTransaction can't be obtained
     */
    static UserTransaction getJ2EETransaction  ()
        throws
        DataManagerException
        {
        if (log.canLogDebug())
            log.debug("getting the UserTransaction for the session");
        // The NoCheck lookup can return null, which is reported as EpiSessionNotSetException.
        EpiSessionContext context = EpiSessionContext.getCurrentSessionNoCheck();
        if (context == null) {
            throw new EpiSessionNotSetException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.expSessionNotSetCN));
        }
        try {
            return context.getUserTransaction();
        }
        catch (EpiSessionException e)
            {
            // Session failures are wrapped in a DataManagerException that keeps the cause.
            throw new DataManagerException(Msg.def.get(Msg.expXAGetFailedCN),e);
            }
        }

    /*
     * returns an UserTransaction object if it exists and is valid
     */
    static UserTransaction getActiveJ2EETransaction (Synchronization omTransaction)
    {
        EpiSessionContext context = EpiSessionContext.getCurrentSessionNoCheck();
        // This check sits outside the try, so EpiSessionNotSetException reaches the caller
        // unwrapped.
        if (context == null) {
            throw new EpiSessionNotSetException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.expSessionNotSetCN));
        }
        try
        {
            UserTransaction transaction = context.getUserTransaction();
            int st = transaction.getStatus();
            // Only ACTIVE and MARKED_ROLLBACK register the synchronization and return the
            // transaction. NO_TRANSACTION returns null without registering. Any other status is an
            // error.
            switch (st)
            {
                case Status.STATUS_ACTIVE:
                case Status.STATUS_MARKED_ROLLBACK:
                    appSrvInfo.registerTransactionCallback(omTransaction);
                    return transaction;
                case Status.STATUS_NO_TRANSACTION:
                    return null;
            }

            // Thrown inside the try, so the catch below rewraps it, and callers always see
            // EpiIllegalStateException.
            throw new EpiIllegalStateException (Msg.def.get(Msg.expTransactionStartCN,Transaction.getStatusName(st)));
        }
            catch (Exception ex)
            {
                throw new EpiIllegalStateException(ex.getMessage(),ex);
            }
    }

    /**
     * This method starts the transaction on the UserTransaction,
     * in case the status of the transaction is NoTransaction status.
     * Otherwise do nothing.
     * This means that if you begin a transaction and someone else have beginned the transaction,
     * meaning no transaction was started by you.
     *
     * @param   transaction the UserTransaction to start the transaction in
     * @return  a boolean value indicating if the actual begin happened or not
     * @throws DataManagerException if there was an error while trying to begin
     */
    static boolean begin (UserTransaction transaction)
        throws
        DataManagerException
    {
        if (log.canLogDebug())
            log.debug("beginning or continuing a J2EE UserTransaction");

        try {
            // Only if the transaction isn't running we'll start transaction - otherwise continue
            if (transaction.getStatus() == Status.STATUS_NO_TRANSACTION) {
                if (log.canLogDebug())
                    log.debug("beginning a J2EE UserTransaction");
                transaction.begin();
                return true;
            }

        } catch (SystemException e) {
            String msg = Msg.def.get(Msg.expXABeginFailedCN);
            throw new DataManagerException(msg, e);
        } catch (NotSupportedException e) {
            String msg = Msg.def.get(Msg.expXABeginFailedCN);
            throw new DataManagerException(msg, e);
        }
        if (log.canLogDebug()) {
            log.debug("continuing a J2EE UserTransaction");
        }
        return false;
    }


    /**
     * Rollback the J2EE transaction
     * @param   transaction the UserTransaction object to rollback
     * @throws  DataManagerException if there was an error with rollback
     */
    static void rollback (UserTransaction transaction)
        throws DataManagerException {

        if (log.canLogDebug())
            log.debug("rollingback J2EE UserTransaction");

    	int status;

        try
        {
        	status = transaction.getStatus();
        }
        catch (Throwable e)
        {
            String msg = Msg.def.get(Msg.expXARollbackFailedCN);
            throw new DataManagerException(msg, e);
        }

        // Rollback proceeds only when active, marked for rollback, or already rolled back or
        // rolling back. Any other status, such as NO_TRANSACTION or COMMITTED, fails before
        // rollback is attempted.
        switch (status)
        {
            case Status.STATUS_ACTIVE:
            case Status.STATUS_MARKED_ROLLBACK:
            case Status.STATUS_ROLLEDBACK:
            case Status.STATUS_ROLLING_BACK:
                break;
            default:
                throw new DataManagerException (Msg.def.get(Msg.expXAIllegalStateForRollbackCN,
                		Transaction.getStatusName(status)));
        }

        try {
        	transaction.rollback();
        }
        catch (Throwable e) {
            String msg = Msg.def.get(Msg.expXARollbackFailedCN);
            throw new DataManagerException(msg, e);
        }
    }


    /**
     * Commit the transaction
     * @param transaction Transaction to commit.
     * @throws mellano.epi.datamanager.DataManagerException
     */
    static void commit (UserTransaction transaction)
        throws
        DataManagerException
        {
        if (log.canLogDebug()) {
            log.debug("committing J2EE UserTransaction");
        }
        // All four checked commit failures map to message 91; RollbackException means JTA rolled
        // the transaction back instead. Unchecked IllegalStateException and SecurityException
        // propagate unwrapped.
        try {
            transaction.commit();
            return;

        } catch (SystemException e) { 
        	String msg = Msg.def.get(Msg.expXACommitFailedCN);
            throw new DataManagerException(msg, e);
        } catch (RollbackException e) {
            String msg = Msg.def.get(Msg.expXACommitFailedCN);
            throw new DataManagerException(msg, e);
        } catch (HeuristicMixedException e) {
            String msg = Msg.def.get(Msg.expXACommitFailedCN);
            throw new DataManagerException(msg, e);
        } catch (HeuristicRollbackException e) {
            String msg = Msg.def.get(Msg.expXACommitFailedCN);
            throw new DataManagerException(msg, e);
        }
    }
}
