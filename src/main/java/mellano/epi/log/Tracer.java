package mellano.epi.log;

import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.SessionUnsetCallback;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.params.IntegerHolder;

public class Tracer
{
    /**
     * Read once when the class initializes. The field is public and non-final, so it can be
     * changed later; the trace methods here do not consult it.
     */
    public static boolean allowTracingCN = LogManagerCls.getAllowVerboseLogging();

    /**
     * Each thread has its own nesting depth, so traces on different threads indent independently.
     */
    private static final ThreadLocal s_depthTL = 
        new ThreadLocal()
        {
            synchronized protected Object initialValue()
            {
                return new IntegerHolder( 0 ) ;
            }
        };

    private static void indent( StringBuffer buf, int depth )
    {
        // A depth of zero or less appends nothing. That happens when an after call runs without a
        // matching before and the depth drops below zero.
        while ( depth-- > 0 )
            buf.append( ' ' ) ;
    }

    private static void addParams( StringBuffer buf, Object[] args )
    {
        // A null array omits the parentheses entirely, while an empty array prints "()".
        if ( args == null )
            return ;
            
        buf.append( '(' ) ;
        final int num = args.length ;
        for ( int i=0; i<num; i++ ) 
        {
            if ( i>0 )
                buf.append( ", " ) ;
            Log.safeString( buf, args[i] ) ;
        } // end for all args
        buf.append( ')' ) ;
    } // addParams

    /** Method used to log a parameter-filled string to the verbose
    * destination at the beginning (or "before") of a normal method.
    * This utility adds indentation by call depth, and identifies it as a
    * "before" request by adding the ">" character before the class name.
    * @param log_ log to write to.
    * @param className name of class whose methods we are logging.
    * @param methodName name of method we are tracing.
    * @param thisObject the object whose method we are tracing, or null if static method.
    * @param params array of params, or null to omit the parameter list.
    */
    public static void logBefore( Log log_, String className, String methodName, 
        Object thisObject, Object[] params )
    {
        StringBuffer buf = new StringBuffer() ;
        IntegerHolder depthHolder = (IntegerHolder)s_depthTL.get() ;
        
        if ( depthHolder.value == 0 ) 
        {
            // The first traced call on a thread registers a reset for when the session is unset,
            // so unbalanced before/after pairs do not carry indentation into the next session.
            EpiSessionContext.getCurrentSession().addUnsetCallback( new ZeroDepthCb() ) ;
        }
        
        // Indentation uses the depth before the increment. For example, at depth 0 the line has no
        // indent and the depth becomes 1.
        indent( buf, depthHolder.value++ ) ;

        buf.append('>');
        buf.append( className ) ;
        buf.append( "::" ) ;
        buf.append( methodName ) ;
        if ( thisObject != null ) 
        {
            buf.append( " this=" ) ;
            Log.safeString( buf, thisObject ) ;
            buf.append( ' ' ) ;
        }
        addParams( buf, params ) ;
        // Example at depth 1: " >Foo::bar this=x (a, b)".
        log_.verbose( buf.toString() ) ;
    }

    /** Handles prefix of "after" tracing logs. */
    private static StringBuffer afterPrefix( String className, String methodName )
    {
        StringBuffer buf = new StringBuffer() ;

        IntegerHolder depthHolder = (IntegerHolder)s_depthTL.get() ;
        // The depth is decremented before indenting, so an after line aligns with its before line.
        // A before at depth 1 indents by 1 and sets 2; the matching after sets 1 and indents by 1.
        indent( buf, --depthHolder.value ) ;
        
        buf.append( '<' ) ;
        buf.append( className ) ;
        buf.append( "::" ) ;
        buf.append( methodName ) ;
        return buf ;
    }
        
    /** Method used to log a parameter-filled string to the verbose
    * destination at the end (or "after") a normal method.
    * This utility adds indentation by call depth, and identifies it as an
    * "after" request by adding the "<" character before the class name.
    * @param log_ log to write to
    * @param className class of the method
    * @param methodName method name
    * @param params parameters to write
    */
    public static void logAfterVoid( Log log_, String className, String methodName, Object[] params )
    {
        StringBuffer buf = afterPrefix( className, methodName ) ;
        addParams( buf, params ) ;
        log_.verbose( buf.toString() ) ;
    }

    /** same as logAfterVoid but logs an additional return value at end. */
    public static void logAfter( Log log_, String className, String methodName, Object[] params, 
        Object rc )
    {
        StringBuffer buf = afterPrefix( className, methodName ) ;
        addParams( buf, params ) ;
        buf.append( " --> " ) ;
        Log.safeString( buf, rc ) ;
        log_.verbose( buf.toString() ) ;
    }

    /** same as logAfterVoid but logs an additional return value at end. */
    public static void logAfter( Log log_, String className, String methodName, 
        Object[] params, boolean rc )
    { 
        // The primitive is boxed so the Object overload produces the " --> " text.
        logAfter( log_, className, methodName, params, rc?Boolean.TRUE:Boolean.FALSE ) ;
    }

    /** same as logAfterVoid but logs an additional return value at end. */
    public static void logAfter( Log log_, String className, String methodName, 
        Object[] params, int rc )
    {
        logAfter( log_, className, methodName, params, 
            JdkCompatibilityHelperFactory.get().makeInteger(rc) ) ;
    }

    /** same as logAfterVoid but logs an additional return value at end. */
    public static void logAfter( Log log_, String className, String methodName, 
        Object[] params, long rc )
    {
        logAfter( log_, className, methodName, params, 
            JdkCompatibilityHelperFactory.get().makeLong(rc) ) ;
    }

    /** same as logAfterVoid but logs an additional return value at end. */
    public static void logAfter( Log log_, String className, String methodName, 
        Object[] params, double rc )
    {
        logAfter( log_, className, methodName, params, 
            JdkCompatibilityHelperFactory.get().makeDouble(rc) ) ;
    }

    // *********************************************************
    // helper classes, etc.

    /** Used to set the depth back to zero. */
    private static class ZeroDepthCb implements SessionUnsetCallback
    {
        public void run( EpiSessionContext sess, boolean resetWillFollow )
        {
            IntegerHolder depthHolder = (IntegerHolder)s_depthTL.get() ;
            // This resets the depth of whichever thread runs this callback.
            depthHolder.value = 0 ;
        }
    }
}
