package mellano.epi.expression;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.util.ExceptionUtil;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/*****************************************************************************
 * An expression in Java syntax, evaluated against context objects.
 *****************************************************************************/

public class Expression
{
   ///////////////////////////////////////////////////////////////////////////
   // CONSTANTS
   ///////////////////////////////////////////////////////////////////////////

   private static final Log s_Log = LogManagerFactory.get().find( Expression.class);
   
   /***
    * The empty string.  Empty string literals in an expression text
    *  are replaced by a reference to this field.
    */
   public static String emptyStringCN = "";
   
   /**************************************************************************
    * The separator between the parts of a cache key.
    *************************************************************************/
   private static final char SEPARATOR = '\n';
   
   /**************************************************************************
    * This is the cache of expressions which have already been created.
    * The key is, separated by "\n":
    *    text, onlySpeculative, myObjType name, myElementType name,
    *    ctxNames list, ctxTypes list, type name, perfKind, imports;
    *    with "-" for an absent type name or list.
    * The data is:
    *   Expression impl for this
    *   -- or --
    *   an error message from a previous construction of an identical expression
    *
    *************************************************************************/
   private static Map s_ExprCache = JdkCompatibilityHelperFactory.get().createConcurrentHashMap();
   
   /**************************************************************************
    * True iff we are caching.
    *************************************************************************/
   private static boolean s_IsCacheEnabled = false;
   
   /**************************************************************************
    * If true, a failed construction is logged and not cached.
    * Otherwise its error message is cached, so that a later identical
    * Expression fails fast.
    *************************************************************************/
   private static boolean disableCacheOnError = false;
   
   ///////////////////////////////////////////////////////////////////////////
   // DATA
   ///////////////////////////////////////////////////////////////////////////
   
  
   /**
    * Responsible for most of the computation.
    *  All methods route to it.
    */
   private ExprImpl m_Impl;
   
   ///////////////////////////////////////////////////////////////////////////
   // CONSTRUCTORS
   ///////////////////////////////////////////////////////////////////////////

   /*********************************************************************
    * Creates an Expression using just the supplied context object.
    * @param exprString Text of the expression. In the text,
    *                 <code>myObj.member</code> 
    *                 will refer to &quot;myObj&quot;.
    * @param contextClass Class of the object whose attributes will be 
    *                 refered to in the text.
    * @param type Type of the value the expression returns.  null means the expression
    *                 will be run as a statement.
    * @param perfKind How the expression is to be evaluated.
    * @exception ExpressionException
    *                 if something fails during compiling the expression
    *********************************************************************/
   public Expression( String exprString, Class contextClass, Class type,
                      PerformanceKind perfKind)
   throws ExpressionException
   {
      // Delegates with onlySpeculative false and with no named contexts and no imports.
      this( false, exprString, contextClass, null, null, null, type, perfKind,
            null);
   }
   
   
   /*********************************************************************
    * Creates an Expression using just the supplied context objects.
    * @param exprString Text of the expression. In the text,
    *                   <code>myObj.member</code>, <code>myElement.member</code>
    *                   will refer to &quot;myObj&quot; and &quot;myElement&quot;.
    * @param contextClass Class of the object whose attributes will be 
    *                 refered to in the text by "myObj".
    * @param elemCtxClass Class of the object refered to in the text by "myElement".
    * @param type Type of the value the expression returns.  null means the expression
    *                 will be run as a statement.
    * @param perfKind How the expression is to be evaluated.
    * @exception ExpressionException
    *                 if something fails during compiling the expression
    *********************************************************************/
   public Expression( String exprString, Class contextClass,
                      Class elemCtxClass, Class type, PerformanceKind perfKind)
   throws ExpressionException
   {
      this( false, exprString, contextClass, elemCtxClass, null, null, type, perfKind,
            null);
   }
   
   
   /*********************************************************************
    * Creates an Expression using just the supplied context object.
    * {@link PerformanceKind#evalManyTimesCN} is used.
    * @param exprString Text of the expression. In the text,
    *                   <code>myObj.member</code>
    *                   will refer to &quot;myObj&quot;.
    * @param contextClass Class of the object whose attributes will be 
    *                   refered to in the text by "myObj".
    * @param type Type of the value the expression returns.  null means the expression
    *                   will be run as a statement.
    * @param imports imports to be used in the evaluator class.
    * @exception ExpressionException
    *                   if something fails during compiling the expression
    *********************************************************************/
   public Expression( String exprString, Class contextClass, 
                      Class type, Collection imports)
   throws ExpressionException
   {
      // Constructors that take imports always use evalManyTimesCN, because imports need a
      // generated class.
      this( false, exprString, contextClass, null, null, null, type, 
            PerformanceKind.evalManyTimesCN, imports);
   }
   
   
   /*********************************************************************
    * Creates an Expression using just the supplied context objects.
    * {@link PerformanceKind#evalManyTimesCN} is used.
    * @param exprString Text of the expression. In the text,
    *                   <code>myObj.member</code>, <code>myElement.member</code>
    *                   will refer to &quot;myObj&quot; and &quot;myElement&quot;.
    * @param contextClass Class of the object whose attributes will be 
    *                   refered to in the text by "myObj".
    * @param elemCtxClass Class of the object refered to in the text by "myElement".
    * @param type Type of the value the expression returns.  null means the expression
    *                   will be run as a statement.
    * @param imports imports to be used in the evaluator class.
    * @exception ExpressionException
    *                   if something fails during compiling the expression
    *********************************************************************/
   public Expression( String exprString, Class contextClass, 
                      Class elemCtxClass, Class type, Collection imports)
   throws ExpressionException
   {
      this( false, exprString, contextClass, elemCtxClass, null, null, type, 
            PerformanceKind.evalManyTimesCN, imports);
   }
   
   /***************************************************************************************
    * Creates an Expression using named context objects.
    *  In the Expression text, each name in ctxNames refers to
    *  the context object of the type at the same index in ctxTypes.
    * @param exprString Text of the expression. 
    * @param ctxNames The names for each of the context objects
    * @param ctxTypes The types for each of the context objects
    * @param type Type of the value the expression returns.
    * @param perfKind How the expression is to be evaluated.
    * @exception ExpressionException
    *                   if something fails during compiling the expression
    **************************************************************************************/
   public Expression( String exprString, String[] ctxNames, 
                             Class[] ctxTypes, Class type, PerformanceKind perfKind)
   throws ExpressionException
   {
      this( false, exprString, null, null, ctxNames, ctxTypes, type, perfKind, null);
   }
   
   /***************************************************************************************
    * Creates an Expression using named context objects.
    *  {@link PerformanceKind#evalManyTimesCN} is used.
    *  In the Expression text, each name in ctxNames refers to
    *  the context object of the type at the same index in ctxTypes.
    * @param exprString Text of the expression. 
    * @param ctxNames The names for each of the context objects
    * @param ctxTypes The types for each of the context objects
    * @param type Type of the value the expression returns.
    * @param imports imports to be used in the evaluator class.
    * @exception ExpressionException
    *                   if something fails during compiling the expression
    **************************************************************************************/
   public Expression( String exprString, String[] ctxNames, 
                             Class[] ctxTypes, Class type, Collection imports)
   throws ExpressionException
   {
      this( false, exprString, null, null, ctxNames, ctxTypes, type,
            PerformanceKind.evalManyTimesCN, imports);
   }
   
   /**************************************************************************
    * Takes the implementation from the cache if caching is enabled,
    * otherwise creates it.
    *************************************************************************/
   private Expression( boolean onlySpeculative, String exprString,
                       Class myObjType, Class myElementType, String[] ctxNames,
                       Class[] ctxTypes, Class type, PerformanceKind perfKind,
                       Collection imports)
   throws ExpressionException
   {
      /* This key is really just a way of generating a String representation of
       * the parameters, and is not set up for anything else.
       */
      String key = computeCacheKey( onlySpeculative, exprString, myObjType, myElementType,
                                    ctxNames, ctxTypes, type, perfKind, imports);

      // cachedVal stays null while caching is off, so every construction compiles its own
      // ExprImpl.
      Object cachedVal = null;
      
      /*
       * Check the cache so that we know whether to go through an abbreviated
       * error exit.
       */
      if (s_IsCacheEnabled)
      {
         cachedVal = s_ExprCache.get( key);
      }
      
      if (cachedVal != null)
      {
         // A cache value is either an ExprImpl or a String message from an earlier failed
         // construction under the same key.
         if (cachedVal instanceof ExprImpl)
         {
            // Several Expression objects can share one cached ExprImpl, and with it the
            // interpreter or evaluator and their state.
            m_Impl = ( ExprImpl) cachedVal;
         }
         else
         {
            String oldProblem = ( String) cachedVal;
            String msg = Msg.def.get( Msg.expCachedFailureCN, oldProblem);
            // No cause is attached here; the earlier stack trace exists only inside the cached
            // message.
            throw new ExpressionException( msg, null);
         }
      }
      else
      {
         try
         {
            // The lookup and the put are separate steps, so two threads building the same key at
            // the same time each compile one, and the later put is kept.
            m_Impl = new ExprImpl( onlySpeculative, exprString, myObjType, 
                                   myElementType,ctxNames, ctxTypes, type, perfKind,
                                   imports);
            if (s_IsCacheEnabled)
            {
               // Speculative instances are cached as well, under keys kept apart from normal
               // instances by the onlySpeculative part of the key.
               s_ExprCache.put( key, m_Impl);
            }
         }
         catch( ExpressionException ee)
         {
            if (s_IsCacheEnabled)
            {
               // disableCacheOnError matters only while caching is enabled. With caching off, a
               // failure is neither logged here nor cached.
               if (disableCacheOnError)
               {
                  /*
                   * Log the failure instead of caching it.
                   */
                  if (s_Log.canLogError())
                  {
                     s_Log.error( Msg.def.get( Msg.errorNotCachedFailedExprCN, exprString), ee);
                  }
               }
               else
               {
                  /* Cache the message and stack trace, so that a later
                   * identical Expression fails fast.
                   */
                  String problem = Msg.def.get( Msg.errorCachedFailedExprCN, exprString,
                                                   ExceptionUtil.getStackTrace( ee));
                  // After this, every identical construction fails at once with this message
                  // instead of compiling again.
                  s_ExprCache.put( key, problem);
               }
            }
            // The original exception is rethrown in every case.
            throw ee;
         }
      }
   }

   /**************************************************************************
    * Evaluates the expression.
    *    
    * @param myObj the object whose attributes the expr is about
    * @return Object
    *    If the type is &quot;primitive&quot;, for example boolean, 
    *    java.lang.Boolean is returned.
    * @exception ExpressionException
    *    if something fails during evaluating the expression
    *************************************************************************/
   public Object evaluate( Object myObj)
   throws ExpressionException
   {
      // A null myObj is bound as null when a myObj type was given; otherwise no context objects
      // are passed at all.
      return m_Impl.evaluate( myObj, null, null);
   }

   /**************************************************************************
    * Evaluates the expression.
    *   
    * @param myObj the object whose attributes the expr is about
    * @param myElement the current element of an iteration
    * @return Object
    *    If the type is &quot;primitive&quot;, for example boolean, 
    *    java.lang.Boolean is returned.
    * @exception ExpressionException
    *    if something fails during evaluating the expression
    *************************************************************************/
   public Object evaluate( Object myObj, Object myElement)
   throws ExpressionException
   {
      return m_Impl.evaluate( myObj, myElement, null);
   }
   
   
   /**************************************************************************
    * Evaluates the expression.
    *   
    * @param ctxObjs the context object(s). 
    * @return Object
    *    If the type is &quot;primitive&quot;, for example boolean, 
    *    java.lang.Boolean is returned.
    * @exception ExpressionException
    *    if something fails during evaluating the expression
    *************************************************************************/
   public Object evaluate( Object[] ctxObjs)
   throws ExpressionException
   {
      // ctxObjs must follow the order of the context names. When only named contexts were given,
      // they take indexes starting at 0.
      return m_Impl.evaluate( null, null, ctxObjs);
   }

   /***
    * Returns the expression text, with empty string literals replaced
    *  by a reference to {@link #emptyStringCN}.
    */
   public String getExpression()
   {
      return m_Impl.getExpression();
   }

   /***
    * Returns the class of the context object whose attributes may be referred to in
    * the expression, as "myObj".  May be null.
    */
   public Class getContextClass()
   {
      return m_Impl.getContextClass();
   }
   
   /***
    * Returns the class of the context object whose attributes may be referred to in
    * the expression, as "myElement".  May be null.
    */
   public Class getElemContextClass()
   {
      return m_Impl.getElemContextClass();
   }
   
   /**************************************************************************
    * Returns the type the expression returns; void.class if none was given.
    *************************************************************************/
   public Class getType()
   {
      return m_Impl.getType();
   }
   
   /**************************************************************************
    * Returns the performance kind in use.  It is
    *  {@link PerformanceKind#evalManyTimesCN} when imports were given.
    *************************************************************************/
   public PerformanceKind getPerformanceKind()
   {
      return m_Impl.getPerformanceKind();
   }

   /***
    * Returns the hashCode of this Expression
    */
   public int hashCode()
   {
      // The hash is that of the stored text, after "" has been replaced.
      return m_Impl.hashCode();
   }
   
   /***
    * Returns a string that describes this Expression
    */
   public String toString()
   {
      return m_Impl.toString();
   }
   
   /**
    * Returns the class definition for an evaluator for this Expression.
    * Its eval() declares each context object as a local variable,
    * evaluates the expression, and wraps a primitive result in its
    * object type.
    * Any import statements are put in the class definition.
    *
    * This method is usually used for debug.
    */
   public String displayExprEvalClass()
   {
      // Each call takes a new class number, so the name shown differs from the compiled class and
      // changes between calls.
      return m_Impl.getExprEvalClassDef();
   }

   /***
    * Returns true iff obj and this Expression are equal, meaning that
    *  the expression text, the type, the performance kind and
    *  the context names and types are all the same.
    * The hashCode is just based on the expression text.
    */
   public boolean equals(Object obj)
   {  
      if (!(obj instanceof Expression))
      {
         return false;
      }
      
      Expression exp = ( Expression) obj;
      
      // Two Expression objects that share a cached ExprImpl are always equal.
      return m_Impl.equals( exp.m_Impl);
   }
   
   ///////////////////////////////////////////////////////////////////////////
   // PRIVATE METHODS
   ///////////////////////////////////////////////////////////////////////////

   /**************************************************************************
    * Returns the message of the syntax error found while compiling the
    * expression, or null if none was found.
    *
    *************************************************************************/
   private static String checkSyntax( String exprString, Class myObjType,
                                      Class myElementType, String[] ctxNames,
                                      Class[] ctxTypes, Class type, Collection imports)
   {
      try
      {
         // The perfKind is null here; init() replaces it with evalManyTimesCN because
         // onlySpeculative is true. In the cache key it appears as "null".
         Expression xpr = 
            new Expression( true, exprString, myObjType, myElementType, ctxNames,
                            ctxTypes, type, null, imports);
         // In speculative mode a compile or dry-run failure is stored here rather than thrown.
         Throwable syntaxError = xpr.m_Impl.getSyntaxError();
         
         if (syntaxError == null)
         {
            return null;
         }
         else
         {
            // A throwable with no message also makes this method return null.
            return syntaxError.getMessage();
         }
      }
      catch( ExpressionException ee)
      {
         // Failures that surface as exceptions give their message. These include a cached earlier
         // failure and mismatched ctxNames and ctxTypes.
         return ee.getMessage() != null ? ee.getMessage() : ee.toString();
      }
   }
   
   /**************************************************************************
    * The default perfKind is used.
    *************************************************************************/
   public static String checkSyntax( String exprString, Class contextClass,
                                     Class type, Collection imports)
   {
      return checkSyntax( exprString, contextClass, null, null, null, type, imports);
   }

   /**************************************************************************
    * The default perfKind is used, and no imports.
    *************************************************************************/
   public static String checkSyntax( String exprString, Class myObjType,
                                     Class type)
   {
      return checkSyntax( exprString, myObjType, null, null, null, type, null);
   }
   
   /**************************************************************************
    * The default perfKind is used, and no imports.
    *************************************************************************/
   public static String checkSyntax( String exprString, Class myObjType,
                                     Class myElementType, Class type)
   {
      return checkSyntax( exprString, myObjType, myElementType, null, null, type, null);
   }
   
   
   /**************************************************************************
    * The default perfKind is used, and no imports.
    *************************************************************************/
   public static String checkSyntax( String exprString, String[] ctxNames,
                                     Class[] ctxTypes, Class type)
   {
      return checkSyntax( exprString, null, null, ctxNames, ctxTypes, type, null);
   }
   
   /**************************************************************************
    * Computes a String used as the key of the expression cache.
    *************************************************************************/
   private static String
      computeCacheKey( boolean onlySpeculative, String exprString, Class myObjType,
                       Class myElementType, String[] ctxNames, Class[] ctxTypes, Class type,
                       PerformanceKind perfKind, Collection imports)
   {
      // "-" stands for an absent value, so null and a given type or list never produce the same
      // key.
      String myObjTypeName    = "-";
      if (myObjType != null)
      {
         myObjTypeName = myObjType.getName();
      }
      String myElementTypeName = "-";
      if (myElementType != null)
      {
         myElementTypeName = myElementType.getName();
      }
      String typeName         = "-";
      if (type != null)
      {
         typeName = type.getName();
      }
      String ctxNameStr    = "-";
      // Null and empty arrays both give "-", which matches how init() treats them.
      if (ctxNames != null && ctxNames.length > 0)
      {
         ctxNameStr = Arrays.asList( ctxNames).toString(); 
      }
      String ctxTypeStr    = "-";
      if (ctxTypes != null && ctxTypes.length > 0)
      {
         ctxTypeStr = Arrays.asList( ctxTypes).toString(); 
      }
      StringBuffer buf = new StringBuffer();
      // The key uses the raw text, before "" is replaced. For example, myObj.x > 1 with myObj type
      // com.A and return type boolean starts: myObj.x > 1, false, com.A, -, -, -, boolean, one per
      // line.
      buf.append( exprString        ).append( SEPARATOR);
      buf.append( onlySpeculative   ).append( SEPARATOR);
      buf.append( myObjTypeName     ).append( SEPARATOR);
      buf.append( myElementTypeName ).append( SEPARATOR);
      buf.append( ctxNameStr        ).append( SEPARATOR);
      buf.append( ctxTypeStr        ).append( SEPARATOR);
      buf.append( typeName          ).append( SEPARATOR);
      buf.append( perfKind          ).append( SEPARATOR);
      // Imports are appended through their toString() text, so null gives "null" and the same
      // imports in a different order give a different key.
      buf.append( imports           );
      return buf.toString();
   }

   /**************************************************************************
    * Returns a listing of all cached expressions, sorted by cache key,
    * each with whether it was constructed successfully.
    *
    *************************************************************************/
   public static String dumpCacheForTesting()
   {
      String okMsg = Msg.def.get( Msg.msgOkCN);
      String failureMsg = Msg.def.get( Msg.msgFailureCN);
      /*
       *  Determine status of all the expressions in the cache.
       *  It will be sorted by the cache key, which starts with the expression text.
       *  The key is a key to the TreeMap; the value is the status.
       */
      Map exprTextToOutcome = new TreeMap();
      
      // The entries are copied into a TreeMap so the output is sorted by key, which starts with
      // the expression text.
      synchronized( s_ExprCache )
      {
         for (Iterator i = s_ExprCache.entrySet().iterator(); i.hasNext();)
         {
            Map.Entry entry = ( Map.Entry)i.next();
            String key = ( String) entry.getKey();
            Object o  = entry.getValue();
            if (o instanceof ExprImpl)
            {
               exprTextToOutcome.put( key, okMsg);
            }
            else
            {
               exprTextToOutcome.put( key, failureMsg);
            }
         } 
      }
      
      /*
       * Put them all out in a single StringBuffer, with newlines between.
       */
      StringBuffer buf = new StringBuffer( 4096);
      int counter = 0;
      
      for (Iterator i = exprTextToOutcome.entrySet().iterator(); i.hasNext();)
      {
         ++counter;
         Map.Entry entry = ( Map.Entry)i.next();
         String key = ( String) entry.getKey();
         // Only the part of the key before the first separator is used, so a text containing a
         // newline shows only its first line.
         int separatorIndex = key.indexOf( SEPARATOR);
         String text = key.substring( 0, separatorIndex);
         String result = ( String)entry.getValue();
         buf.append( Msg.def.get( Msg.msgCacheLineCN,
                                      String.valueOf( counter), result, text,
                                      key.replace( SEPARATOR, ':')));
         buf.append( "\n");
      }
      
      return buf.toString();
   }
   
   /**************************************************************************
    * Enables or disables caching of Expression objects, including compile status.
    * The default is caching <em>disabled</em>.
    *************************************************************************/
   public static void setCachingEnabled( boolean isEnabled)
   {
      // Turning caching off does not clear the cache; the existing entries are used again if
      // caching is turned back on.
      s_IsCacheEnabled = isEnabled;
      if (s_IsCacheEnabled && s_Log.canLogInfo())
      {
         String msg = Msg.def.get( Msg.msgCacheIsEnabledViaConfigCN);
         s_Log.info( msg);
      }
   }

   /**************************************************************************
    * Enables or disables caching of compile status.
    * The default is <em>false</em> (failures are cached).
    * <br>
    * If this is true, a failed construction is logged and not cached,
    * so it is tried again every time.
    *<br>
    * If this is false, the failure is cached, and a later identical Expression
    * fails with a message that includes the earlier failure.
    *<br>
    * It only matters while caching is enabled, and
    * may be invoked either before or after setCachingEnabled.
    *************************************************************************/
   public static void disableCacheOnError( boolean flag)
   {
      // This affects only failures from now on; failures already in the cache stay there.
      disableCacheOnError = flag;
      if (disableCacheOnError && s_Log.canLogInfo())
      {
         s_Log.info( Msg.def.get( Msg.infoDisableCacheForInvalidExprCN));
      }
   }
}
