package mellano.epi.jms;

import mellano.epi.log.LogManagerFactory;

/**
 * Guarantee that no exceptions will be thrown from the run method. Any
 * exception raised by the work is logged instead of escaping to the
 * message driven bean.
 */
public abstract class NoExceptionToMdbRunMsg
    extends RunMsg
{
static final long serialVersionUID = 1L;

/**
 * Simply protect the code in runWild with a catch of Throwable, so that
 * no exception escapes to the EJB container.
 */
public final void run()
{
   try
   {
      runWild();
   }
   catch (Throwable t)
   {
      LogManagerFactory.get().find(NoExceptionToMdbRunMsg.class)
            .error(Msg.def.get(Msg.failedMsgCN, toString()), t);
   }
}

/**
 * Override this method in a subclass to do the desired work without
 * worrying about exceptions.
 */
protected abstract void runWild()
  throws Exception;
}
