package mellano.epi.jms;

/**
 * MessageListenerTest is a test hook for the JMS message listeners.
 * <p>
 * Tests can override methods to throw specific exceptions or cause <code>RuntimeException</code>s.
 * The default Implementation of this class makes no difference to the execution flow.
 */
public class MessageListenerTest
{

static MessageListenerTest thistest = new MessageListenerTest();
static MessageListenerTest test = thistest;

public static void setMLT(MessageListenerTest mlt)
{
   if(mlt==null)
      test = thistest;
   else
      test = mlt;
}

/** Return the test class. */
public static MessageListenerTest get()
{
   return test;
}

/** Test hook that may throw a checked exception. */
public void test(Object[] Args) throws Exception
{
}

/** Called from JmsRunBean.onMessage. */
public void testsd(Object[] Args)
{
}

/** Capture onException() calls. */
public void onException(JmsEpiException e)
{
}
/** A stop test hook. */
public void waitForExceptionLog()
{
}

} // MessageListenerTest
