package mellano.epi.util;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.CoreInitializerServiceForTests;

import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * TestUtil provides a way to hook code in the production code with unit tests.<BR>
 * <p>
 * IsInTestCN - if this flag is true, then we are running inside as part of unit tests.
 * 
 * There are five possible hooks - postCheckCardinalityConstraintHook, insideSetAugmentedAtrsFrom,
 * onJmsQueueSessionAllocated, onJmsQueueSessionFreed and onRequest. You can add your code to each
 * of these methods.
 */
public class TestUtil
{
  /**
   * Replaceable through set(), so a subclass with non-empty hook bodies can be installed.
   */
  private static TestUtil s_Sgl = new TestUtil();

  public static TestUtil get()
  {
    return s_Sgl;
  }

  /**
   * Replaces the instance that get() returns; passing null makes get() return null.
   */
  public static void set( TestUtil sgl)
  {
    s_Sgl = sgl;
  }

  /**
   * If this flag is true, then we are running inside as part of unit tests.
   * <p>
   * You would typically use this in production code like this - <BR>
   * <code>
   * if (TestUtil.IsInTestCN)  {<BR>
   * ... do something special<BR>
   * }
   * </code>
   */
  public static final boolean IsInTestCN;
  static {
    IsInTestCN = init();
  }
  
  /**
   * Test mode is on when the system property is set to any value, when the trigger resource is on
   * the classpath, or when the test initializer has run, checked in that order.
   */
  private static boolean init() {
    try {
      Log log = LogManagerFactory.get().find (TestUtil.class);
      
      boolean      retval = System.getProperty(
        "mellano.epi.util.TestUtil.enabled"
      ) != null;
      
      if (!retval) {
        InputStream triggerStream = TestUtil.class.getResourceAsStream (
          "/mellano/epi/util/TestUtil.trigger"
        );
      
        if (triggerStream != null) {
          // Only the presence of the resource matters; the stream is closed without being read.
          triggerStream.close();
          retval = true;
        }
      }
      
      if (!retval) {
        retval = CoreInitializerServiceForTests.isInited();
      }
      
      if (retval) {
        log.info("TestUtil.IsInTestCN = " + retval);
      }
        
      return retval;
    } catch (Throwable t) {
      // Any failure during detection leaves test mode off instead of failing class initialization.
      t.printStackTrace(System.out);
      
      return false;
    }
  }
  
  public void postCheckCardinalityConstraintHook() {
  }
  
  public void insideSetAugmentedAtrsFrom() {
  }
  
  public void onJmsQueueSessionAllocated() {
  }
  
  public void onJmsQueueSessionFreed() {
  }
  
  public void onRequest() {
  }
  
  /**
   * Stays null until the first wrapper is added; access to it is not synchronized.
   */
  private List connectionWrappers;
  
  
  public void addConnectionWrapper (ConnectionWrapper wrapper) {
    if (null == connectionWrappers) {
      connectionWrappers = new ArrayList();
    }
    
    connectionWrappers.add(wrapper);
  }

  public void removeConnectionWrapper (ConnectionWrapper wrapper) {
    if (null == connectionWrappers) {
      return;
    }
    
    connectionWrappers.remove(wrapper);
  }
  
  public Connection wrapConnection(Connection conn) {
    if (null == connectionWrappers) {
      return conn;
    }
    
    // Wrappers apply in registration order, each wrapping the result of the previous one, so the
    // last added is the outermost.
    for (
      Iterator it = connectionWrappers.iterator();
      it.hasNext();
    ) {
      ConnectionWrapper wrapper = (ConnectionWrapper)it.next();
      
      conn = wrapper.wrapConnection(conn);
    }
    
    return conn;
  }
  
  public static interface ConnectionWrapper {
    public Connection wrapConnection(Connection conn);
  }
  
  public static class ConnectionWrapperException extends RuntimeException {
    public ConnectionWrapperException(String msg) {
      super(msg);
    }
    
    private static final long serialVersionUID = 1L;
  }
}
