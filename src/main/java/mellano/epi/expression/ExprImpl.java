package mellano.epi.expression;

import mellano.epi.error.AssertionException;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import koala.dynamicjava.interpreter.Interpreter;
import koala.dynamicjava.interpreter.TreeInterpreter;
import koala.dynamicjava.parser.wrapper.JavaCCParserFactory;

/*************************************************************************************
 * The engine that implements {@link Expression}.
 * It does not contain the {@link Expression} methods of
 *  caching and cache flushing.
 * That is all in {@link Expression}, which invokes this object's
 *  evaluate() method.
 *************************************************************************************/

class ExprImpl
{
   ///////////////////////////////////////////////////////////////////////////
   // CONSTANTS
   ///////////////////////////////////////////////////////////////////////////

   /** for logging */
   private static final Log log = LogManagerFactory.get().find( Expression.class);
   
   /**
    *  The name of the context object named "myObj" which is available from Expression
    */
   private static final String varMyObjCN = "myObj";
   
   /**
    *  The name of the context object named "myElement" which is available from Expression
    */
   private static final String varMyElementCN = "myElement";

   /**
    *  The name of the generated source for the generated classes
    */
   private static final String sourceNameCN = "<generated source>";

   ///////////////////////////////////////////////////////////////////////////
   // STATIC METHODS AND DATA
   ///////////////////////////////////////////////////////////////////////////

   /**
    *  A counter used to generate a unique class name for each new generated class
    */
   private static long classCount = 0;

   ///////////////////////////////////////////////////////////////////////////
   // DATA
   ///////////////////////////////////////////////////////////////////////////
   
   /**
    * The text of the expression, with empty string literals replaced
    *  by a reference to {@link Expression#emptyStringCN}.
    */
   private String expr;
   
   /**
    * The class of the context object whose attributes may be referred to in
    * the expression, as "myObj".  May be null.
    */
   private Class contextClass;
   
   /**
    * The class of the context object whose attributes may be referred to in
    * the expression, as "myElement".  May be null.
    */
   private Class elemCtxClass;
   
   /**
    * The names of all the context objects (like "myObj", "myElement", "ctx2" ...)
    */
   private String[] contextNames;
   
   /**
    * The types of all context objects.
    */
   private Class[] contextTypes;
   
   /**
    * The type this expression is expected to return.
    */
   private Class type;
 
   /**
    * The object type used to wrap {@link #type} if
    *  {@link #type} is a primitive.
    * It is null if {@link #type} is not primitive. 
    */
   private Class objectType;
 
   /**
    * Specifies how fast the evaluation of this expression should be.
    * Basically indicates whether to invoke an interpreter or to compile
    * a flyweight evaluator class.
    */
   private PerformanceKind perfKind;
   
   /**
    * The DynamicJava interpreter which will do the expression evaluation.
    */
   private Interpreter interpreter;
   
   /**
    * The expression evaluator object, which does automatic
    *     {@link java.lang.Object} to primitive conversion of the contexts,
    *     and {@link java.lang.Object} packaging of primitive results.
    * This is only set when {@link #perfKind} is
    * {@link PerformanceKind#evalManyTimesCN}.
    */
   private ExprEvaluator exprEval;
   
   /**
    * Keeps track of if the expression has been evaluated yet.
    */
   private boolean hasBeenEvaluated = false;
   
   /**
    * Keeps track of if the constructor has finished execution.
    */
   private boolean isConstructed = false;

   /** for synchronized calls to evaluate */
   private Object monitor = new Object();

   /** used only for checking the syntax of an Expression */
   private boolean onlySpeculative = false;
   
   /**
    * Used when onlySpeculative is true; if the compiler fails, it is
    * not an error, yet checkSyntax() needs to know what it is.
    */
   private Throwable syntaxError;
   
   /**
    * Import statements which may be needed for this expression.
    */
   private String[] importStmts;
   
   ///////////////////////////////////////////////////////////////////////////
   // PUBLIC METHODS
   ///////////////////////////////////////////////////////////////////////////
   
   /***
    * Creates the implementation of an Expression using the supplied
    *  context object types and/or the supplied ctxNames, ctxTypes and imports.
    *
    * @param p_onlySpeculative
    *                      if this is a dry-run just to check Expression syntax.
    * @param p_ExprString
    *                   Text of the expression
    * @param myObjType
    *                   Class of the object whose attributes will be 
    *                   refered to in the text by "myObj"
    * @param myElementType
    *                   Class of the object that is the current element 
    *                   of an iteration.        
    * @param ctxNames
    *                   Names of the other objects which will be in the context.
    *                   null if only 'myObj' is needed.
    * @param ctxTypes
    *                   Types of the other objects which will be in the context.
    *                   null if only 'myObj' is needed.
    *                   
    * @param type
    *                   Type of the value the expression returns.  null means
    *                   the expression will be run as a statement.
    * @param perfKindHint
    *                   The performance kind to use; it is replaced by
    *                   {@link PerformanceKind#evalManyTimesCN} if
    *                   p_onlySpeculative is true or imports are given.
    * @param imports
    *                   imports to be used in the evaluator class.
    * @exception ExpressionException
    *                   if something fails during compiling the expression
    */
   ExprImpl( boolean p_onlySpeculative, String p_ExprString,
              Class myObjType, Class myElementType, String[] ctxNames,
              Class[] ctxTypes, Class type,
              PerformanceKind perfKindHint, Collection imports)
   throws ExpressionException
   {
      // init() does the work here so that any exception it throws that is not already an
      // ExpressionException, including runtime exceptions from the interpreter, reaches the caller
      // as an ExpressionException carrying the expression text.
      try
      {
         init( p_onlySpeculative, p_ExprString, myObjType, myElementType, ctxNames,
               ctxTypes, type, perfKindHint, imports);
      }
      catch( Exception ex)
      {
         // An ExpressionException is rethrown as it is, so its message is not wrapped a second
         // time.
         if ( ex instanceof ExpressionException)
         {
            throw ( ExpressionException)ex;
         }
         String m = Msg.def.get( Msg.expUnexpectedProblemCN, p_ExprString);
         throw new ExpressionException( m, ex);
      }
   }
 
   
   private void init( boolean p_onlySpeculative, String p_ExprString, 
                      Class myObjType, Class myElementType, String[] ctxNames,
                      Class[] ctxTypes, Class type,
                      PerformanceKind perfKindHint, Collection imports)
      throws ExpressionException
   {
      // The two arrays must both be null, or both be given with equal lengths; otherwise names and
      // types could not be paired by index.
      if (   (ctxNames == null && ctxTypes == null)
          || (ctxNames != null && ctxTypes != null && ctxNames.length == ctxTypes.length))
      {
         // do nothing
      }
      else
      {
         String msg = Msg.def.get( Msg.errContextLengthMismatchCN, "ctxNames", "ctxTypes");
         throw new EpiIllegalArgumentException( msg);
      }         
   
      // names and types are filled in step, so index i of contextNames always names the object
      // whose type is at index i of contextTypes. The order is myObj, then myElement, then the
      // named contexts, and evaluate() lines up its arguments in the same order.
      List types = new ArrayList();
      List names = new ArrayList();
      
      if (myObjType != null)
      {
         types.add( myObjType);
         names.add( varMyObjCN);
      }
      if (myElementType != null)
      {
         types.add( myElementType);
         names.add( varMyElementCN);
      }
      // Empty arrays add nothing, so they act the same as null.
      if ((ctxNames != null) && (ctxNames.length > 0) && 
          (ctxTypes != null) && (ctxTypes.length > 0))
      {
         types.addAll( Arrays.asList( ctxTypes));
         names.addAll( Arrays.asList( ctxNames));
      }
 
      onlySpeculative = p_onlySpeculative;
      
      /* If just syntax-checking, force the expression to be compiled, so syntax errors
       * are detected.
       */
      if (onlySpeculative)
      {
         // Only the compiled path runs defineClass(), which is where a syntax error is detected
         // and kept.
         perfKindHint = PerformanceKind.evalManyTimesCN;
      }

      /* Use importStmts if they are supplied.
       */
      if ((imports != null) && (!imports.isEmpty()))
      {
         // Imports can only be written into a generated class, so the interpreted path cannot be
         // used with them.
         importStmts = ( String[]) imports.toArray( new String[ imports.size()]);
         perfKindHint = PerformanceKind.evalManyTimesCN;
      }
      
      expr         = p_ExprString;
      // Every pair of adjacent double quotes in the text is replaced, wherever it appears. For
      // example, myObj.name.equals("") becomes
      // myObj.name.equals(mellano.epi.expression.Expression.emptyStringCN).
      expr         = expr.replaceAll( "\"\"",
                                      "mellano.epi.expression.Expression.emptyStringCN");
   
      contextNames = ( String[]) names.toArray( new String[ names.size()]);
      contextTypes = ( Class[]) types.toArray( new Class[ types.size()]);
   
      // A null type is stored as void.class, which makes the text run as a statement whose
      // evaluation returns null.
      this.type    = ( type != null)   ? type : void.class;
   
      perfKind     = perfKindHint;

      // objectType stays null for reference types and for void, so the generated code then returns
      // retval without wrapping it.
      if (( this.type.isPrimitive()) && ( this.type != void.class))
      {
         objectType = getPrimitiveObjectType( this.type);
      }
      
      // DynamicJava specific stuff
      interpreter  = new TreeInterpreter( new JavaCCParserFactory());

      // This must come after contextNames, contextTypes, type, objectType and importStmts are set,
      // because both the declarations and the class definition are built from them.
      prepareExpression();
   
      // evaluate exprEval with dummy args to discover any errors right away
      if ((perfKind == PerformanceKind.evalManyTimesCN) && (syntaxError == null))
      {
         // The inherited flag is set only around this dry run, which passes no context objects. A
         // failure in speculative mode is kept in syntaxError; any other failure is thrown from
         // the constructor.
         exprEval.isForTypeCheckingOnly = true;
         evaluate( null, null, null);
         exprEval.isForTypeCheckingOnly = false;
      }
      
      // This is set last, so the dry run above never sets hasBeenEvaluated.
      isConstructed = true;
   }
   
   /**************************************************************************
    * Evaluates the expression.
    *   
    * @param myObj the object whose attributes the expr is about
    * @param myElement the current element of an iteration being carried out
    * @param ctxObjs the other context objects, in the order of the
    *              context names.
    * @return Object
    *    If the type is &quot;primitive&quot;, for example boolean, 
    *    java.lang.Boolean is returned.
    * @exception ExpressionException
    *    if something fails during evaluating the expression
    *************************************************************************/
   Object evaluate( Object myObj, Object myElement, Object[] ctxObjs)
      throws ExpressionException
   {
      /*
       *  error check the arguments
       */
      List contextList = new ArrayList(); 
      // Without ctxObjs, a null myObj or myElement whose type was declared keeps its index and is
      // bound as null, so myElement stays matched to its own type and name. Otherwise null
      // arguments are dropped, and each non-null argument is matched by position against
      // contextTypes.
      boolean keepSlots = (ctxObjs == null);
      if (myObj != null || (keepSlots && getContextClass() != null)) contextList.add( myObj);
      if (myElement != null || (keepSlots && getElemContextClass() != null)) contextList.add( myElement);
      if (ctxObjs != null) contextList.addAll( Arrays.asList( ctxObjs));
      Object[] contextObjs = contextList.toArray();
      
      for( int i = 0; i < contextObjs.length; i++)
      {
         if ( ! contextTypes[i].isInstance( contextObjs[i]) && !(keepSlots && contextObjs[i] == null)) 
         {
            String msg = Msg.def.get( Msg.errInvalidClsCN,
                                         contextObjs[i] == null ? "null"
                                            : contextObjs[i].getClass().getName(),
                                         contextTypes[i].getName());
            throw new EpiIllegalArgumentException( msg);
         }
      }
      
      /**
       * do the evaluation
       */
      Object rtn = null;
   
      String exprStr;
      
      // The values match prepareExpression(): 0 means the interpreter is used and 1 means the
      // compiled evaluator is used.
      switch (perfKind.value)
      {
         case PerformanceKind.evalFewTimesEnumValCN: // interpreted
         {
            try
            {
               for( int i = 0; i < contextObjs.length; i++)
               {
                  // The variables were declared once by defineLocalVar(); each call only rebinds
                  // their values on the same interpreter.
                  interpreter.setVariable( contextNames[i], contextObjs[i]);
               }
               
               // The text is interpreted as a statement, so a trailing ";" is appended.
               StringReader rdr = new StringReader( expr + ";");
               rtn = interpreter.interpret( rdr, sourceNameCN);
            
            }
            catch( Throwable ex)
            {
               // The generated class definition is added to the message only when info logging is
               // on. Each call to getExprEvalClassDef() takes a new class number, so the number
               // shown is not the one that was compiled.
               if (log.canLogInfo())
               {
                  exprStr = Msg.def.get( Msg.detailedErrEvalCN, expr, getExprEvalClassDef());
               }
               else
               {
                  exprStr = Msg.def.get( Msg.errEvalCN, expr);                  
               }
               
               throw new ExpressionException( exprStr, ex);
            }
            break;
         }
         
         case PerformanceKind.evalManyTimesEnumValCN: // compiled evaluator class
         {
            // Calls are serialized on monitor until the first evaluation after construction
            // completes; after that, calls run without the lock.
            if ( !hasBeenEvaluated)
            {
               synchronized (monitor)
               {
                  try
                  {
                     /*
                      *  do the evaluation
                      */
                     rtn = exprEval.eval( contextObjs);
                  }
                  catch( Throwable ex)
                  {
                     /* onlySpeculative is true only for checkSyntax()
                      */
                     if (onlySpeculative)
                     {
                        // This branch is taken only in checkSyntax mode. The failure is kept for
                        // getSyntaxError() instead of being thrown.
                        syntaxError = ex;
                     }
                     else
                     {
                        if (log.canLogInfo())
                        {
                           exprStr = Msg.def.get( Msg.detailedErrEvalCN, expr, getExprEvalClassDef());
                        }
                        else
                        {
                           exprStr = Msg.def.get( Msg.errEvalCN, expr);                  
                        }
                        throw new ExpressionException( exprStr, ex);
                     }
                  }
                  finally
                  {
                     // The dry run in init() happens while isConstructed is still false, so it
                     // never sets hasBeenEvaluated. A call after construction sets it even if that
                     // call failed.
                     if (isConstructed)
                     {
                        hasBeenEvaluated = true;
                     }
                  }
               }
               break;
            }
            else
            {
               try
               {
                  /*
                   *  do the evaluation
                   */
                  rtn = exprEval.eval( contextObjs);
               }
               catch( Throwable ex)
               {
                  if (log.canLogInfo())
                  {
                     exprStr = Msg.def.get( Msg.detailedErrEvalCN, expr, getExprEvalClassDef());
                  }
                  else
                  {
                     exprStr = Msg.def.get( Msg.errEvalCN, expr);                  
                  }
                  throw new ExpressionException( exprStr, ex);
               }
               break;
            }
         }
         // Both cases above end in break, so only a value other than 0 or 1 reaches this point.
         default:
            throw new AssertionException( "Unexpected performance kind: "
                                          + perfKind);
      }
   
      return rtn;
   }
   
   /***
    * Returns the expression text, with empty string literals replaced
    *  by a reference to {@link Expression#emptyStringCN}.
    */
   String getExpression()
   {
      return expr;
   }

   /***
    * Returns the class of the context object whose attributes may be referred to in
    * the expression, as "myObj".  May be null.
    */
   Class getContextClass()
   {
      // The lookup is by name because myObj is at index 0 only when its type was given. The result
      // is null when no myObj type was given.
      for (int i=0; i<contextNames.length; ++i)
      {
         if (varMyObjCN.equals( contextNames[i] ))
         {
            return contextTypes[i];
         }
      }
      return null;
   }
   
   /***
    * Returns the class of the context object whose attributes may be referred to in
    * the expression, as "myElement".  May be null.
    */
   Class getElemContextClass()
   {
      // myElement sits at index 0 or at index 1, depending on whether a myObj type was given.
      for (int i=0; i<contextNames.length; ++i)
      {
         if (varMyElementCN.equals( contextNames[i] ))
         {
            return contextTypes[i];
         }
      }
      return null;
   }
   
   /**************************************************************************
    * Returns the type the expression returns; void.class if none was given.
    *************************************************************************/
   Class getType()
   {
      assert( type != null) : "null type in an Expression";
      return type;
   }
   
   /**************************************************************************
    * Returns the performance kind in use.  It is
    *  {@link PerformanceKind#evalManyTimesCN} when only checking syntax
    *  or when imports were given.
    *************************************************************************/
   PerformanceKind getPerformanceKind()
   {
      return perfKind;
   }
   
   /***
    * Returns the hashCode of this Expression
    */
   public int hashCode()
   {
      // The hash uses only the text, which stays consistent with equals() because equal objects
      // always have equal text.
      return expr.hashCode();
   }
   
   /***
    * Returns a string that describes this Expression
    */
   public String toString()
   {
      StringBuffer buf = new StringBuffer( "Expression: \"");
      buf.append( expr).append( "\" (");
      for (int i = 0; i < contextNames.length; ++i)
      {
         buf.append( contextNames[i]).append( "=");
         buf.append( contextTypes[i].getName()).append( ", ");
      }
      buf.append( "type=").append( type.getName()).append( ")");
      return buf.toString();
   }

   /***
    * Returns true iff obj and this Expression are equal, meaning that
    *  the expression text, the type, the performance kind and
    *  the context names and types are all the same.
    * The hashCode is just based on the expression text.
    */
   public boolean equals(Object obj)
   {
      if (!(obj instanceof ExprImpl))
      {
         return false;
      }
      else
      {
         ExprImpl exp = (ExprImpl) obj;

         // Types are compared by identity, so classes with the same name from different class
         // loaders are not equal.
         if (exp.expr.equals( this.expr)
             && exp.type == this.type
             && exp.contextNames.length == this.contextNames.length
             && exp.contextTypes.length == this.contextTypes.length
             && exp.perfKind == this.perfKind
            )
         {
            for (int i = 0; i < contextTypes.length; i++)
            {
               // Position matters: the same contexts listed in a different order make the objects
               // unequal.
               if (exp.contextTypes[i] != this.contextTypes[i]
                   || !exp.contextNames[i].equals( this.contextNames[i])
                  )
               {
                  return false;
               }
            }
            return true;
         }
         else
         {
            return false;
         }
      }
   }
   
   ///////////////////////////////////////////////////////////////////////////
   // PRIVATE METHODS
   ///////////////////////////////////////////////////////////////////////////
   
   /**************************************************************************
    * Returns an ever-incrementing (sync'd) counter, for appending to a
    * generated class name.
    *************************************************************************/
   private static synchronized long incrementClassCount()
   {
      // The method is static and synchronized, so two concurrent callers never receive the same
      // number.
      return classCount++;
   }
   
    
   /**********************************************************************
    * This is used when perfKind.value is 0 (interpreted).
    * It declares a variable in the interpreter for each context object.
    *********************************************************************/
   private void defineLocalVar()
   {
      for (int i=0; i<contextTypes.length; ++i)
      {
         // For example, an int context named count is declared by interpreting "int count;".
         String var = getTypeName( contextTypes[i])+" "+contextNames[i]+";";
         interpreter.interpret( new StringReader( var), sourceNameCN);
      }
   }

   /**********************************************************************
    * 
    * Returns the class definition for an evaluator for this Expression.
    * Its eval() declares each context object as a local variable,
    * evaluates the expression, and wraps a primitive result in its
    * object type.
    * Any import statements are put in the class definition.
    *
    **********************************************************************/
   String getExprEvalClassDef()
   {
      StringBuffer buf = new StringBuffer();
      
      // All generated classes share this one package; the numeric suffix keeps their names apart.
      buf.append( "package mellano.epi.generated.expr;\n\n");
      

      if (importStmts != null)
      {
         for (int i=0; i<importStmts.length; ++i)
         {
            buf.append( "import ").append( importStmts[i]);
            buf.append( ";\n");
         }
         buf.append( "\n");
      }
      
      buf.append( "public class\n");
      buf.append( "ExprEval");
      // A new number is taken on every call, so consecutive definitions are named ExprEval0,
      // ExprEval1 and so on.
      buf.append( incrementClassCount());
      buf.append( "\n").append( "   extends ");
      buf.append( ExprEvaluator.class.getName());
      buf.append( "\n");
      buf.append( "{\n");
      buf.append( "   public Object\n");
      buf.append( "   eval( Object[] ctxObjects)\n");
      buf.append( "   {\n");
      
      // Each context becomes a typed local variable named as in the expression text and read from
      // ctxObjects at the same index. For example, an int named count at index 0 gives: int count
      // = ((java.lang.Integer)ctxObjects[0]).intValue();
      for (int i=0; i<contextTypes.length; ++i)
      {
         buf.append( "      ");
         buf.append( getTypeName( contextTypes[i])).append( " ");
         buf.append( contextNames[i]).append( " = (");

         /* If ctxObjects[i] holds a primitive, then it needs to
          * be converted to the primitive via a call to something
          * like intValue().
          */
         if (contextTypes[i].isPrimitive())
         {
            Class primObjType = getPrimitiveObjectType( contextTypes[i]);
            buf.append( "(").append( primObjType.getName()).append( ")ctxObjects[");
            buf.append( i).append( "])");
            buf.append( getPrimitiveAccessor( contextTypes[i])).append( ";\n");
         }
         else
         {
            // For example, a String named name at index 1 gives: java.lang.String name =
            // (java.lang.String)ctxObjects[1];
            buf.append( getTypeName( contextTypes[i])).append( ")ctxObjects[");
            buf.append( i).append( "];\n");
         }
      }
      
      buf.append( "      ");
      
      if (! type.equals( void.class))
      {
         // For example, type boolean with the text count > 3 gives: boolean retval = (count > 3);
         // return new java.lang.Boolean( retval);
         buf.append( getTypeName( type));
         buf.append( " retval = ");
         buf.append( "(");
         buf.append( expr);
         buf.append( ");\n");
         if (objectType != null)
         {
            buf.append( "      return new ");
            buf.append( objectType.getName());
            buf.append( "( retval);\n");
         }
         else
         {
            buf.append( "      return retval;\n");
         }
      }
      else
      {
         // For void, the text runs as a statement and eval returns null.
         buf.append( expr);
         buf.append( ";\n");
         buf.append( "      return null;\n");
      }
      
      buf.append( "   }\n");
      buf.append( "}\n");
      
      return buf.toString();
   }

   /**************************************************************************
    * Defines the ExprEval class using the definition from getExprEvalClassDef(),
    * and instantiates exprEval.
    *************************************************************************/
   private void defineClass() throws ExpressionException
   {
      String classDef = getExprEvalClassDef();
      
      try
      {
         Reader rdr = new StringReader( classDef);
         // The code relies on interpreting the class declaration returning the Class object, which
         // is then instantiated through its no-argument constructor.
         Class xprClass = ( Class) interpreter.interpret( rdr, sourceNameCN);
         exprEval  = ( ExprEvaluator) xprClass.newInstance();
      }
      catch( Throwable ex)
      {
         // In checkSyntax mode the error is only stored and exprEval stays null; init() then skips
         // the dry run because syntaxError is already set.
         if (! onlySpeculative)
         {
            String exprStr;
            
            if (log.canLogInfo())
            {
               // This rebuilds the definition, so the class number shown in the message differs
               // from the one that failed.
               exprStr = Msg.def.get( Msg.detailedErrCompileCN, this.expr, getExprEvalClassDef());
            }
            else
            {
               exprStr = Msg.def.get( Msg.errCompileCN, expr);                  
            }
            
            /* onlySpeculative is true only for the static checkSyntax() methods,
             * in which case the error is kept in syntaxError instead.
             */
            throw new ExpressionException( exprStr, ex);
         }
         syntaxError = ex;
      }
   }

   /**************************************************************************
    * Does whatever needs to be done to prepare the processing of the Expression,
    * before it can be executed.
    * It is basically a wrapper for defineClass() and defineLocalVar(),
    * for readability of the constructor.
    *************************************************************************/
   private void prepareExpression() throws ExpressionException
   {
      switch (perfKind.value)
      {
         case PerformanceKind.evalFewTimesEnumValCN: // interpreted
            defineLocalVar();
            break;
         
         case PerformanceKind.evalManyTimesEnumValCN: // compiled evaluator class
            defineClass();
            break;
         
         default:
            throw new AssertionException( "Unexpected performance kind: "
                                          + perfKind);
      }
   }

   /**************************************************************************
    * Returns the class name as appropriate for appearing in a class
    * definition, which may involve brackets for arrays.
    *************************************************************************/
   private String getTypeName( Class type)
   {
      // A null type maps to "void". Arrays recurse, so int[][] becomes "int[][]".
      if ( type == null)
      {
         return void.class.getName();
      }
      if ( type.isArray())
      {
         return getTypeName( type.getComponentType()) + "[]";
      }
      return type.getName();
   }
   
   /**
    * Returns the value of {@link #syntaxError}.
    */
   Throwable getSyntaxError()
   {
      return syntaxError;
   }
   
   /*
    * Returns the object type that is used to wrap
    * the specified primitive type.
    */
   private static Class getPrimitiveObjectType( Class type)
   {
      // Returns null for void and for non-primitive types; init() calls it only for non-void
      // primitives.
      if ( type.equals( boolean.class))
      {
         return Boolean.class;
      }  
      else if ( type.equals( byte.class))
      {
         return Byte.class;
      }
      else if ( type.equals( char.class))
      {
         return Character.class;
      }
      else if ( type.equals( double.class))
      {
         return Double.class;
      }
      else if ( type.equals( float.class))
      {
         return Float.class;
      }
      else if ( type.equals( int.class))
      {
         return Integer.class;
      }
      else if ( type.equals( long.class))
      {
         return Long.class;
      }
      else if ( type.equals( short.class))
      {
         return Short.class;
      }
      return null;
   }
   
   /*
    * Returns the object accessor of the primitive type.
    */
   private static String getPrimitiveAccessor( Class type)
   {
      // The returned text is appended directly after the parenthesized cast in the generated
      // source.
      if ( type.equals( boolean.class))
      {
         return ".booleanValue()";
      }
      
      else if ( type.equals( byte.class))
      {
         return ".byteValue()";
      }
      else if ( type.equals( char.class))
      {
         return ".charValue()";
      }
      else if ( type.equals( double.class))
      {
         return ".doubleValue()";
      }
      else if ( type.equals( float.class))
      {
         return ".floatValue()";
      }
      else if ( type.equals( int.class))
      {
         return ".intValue()";
      }
      else if ( type.equals( long.class))
      {
         return ".longValue()";
      }
      else if ( type.equals( short.class))
      {
         return ".shortValue()";
      }
      return null;
   }
   
}
