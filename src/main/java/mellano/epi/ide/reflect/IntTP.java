/*
 * Passes single int values between Java and the native side for attributes, function returns and
 * by-reference parameters. Only non-input kinds allocate a native variable: frameAddParam hands it
 * to the call and frameMutateParam reads the result back into the IntHolder. Boxed results are
 * built through JdkCompatibilityHelperFactory, while atrGetInt and atrSetInt give unboxed access,
 * which frameMutateParam uses.
 */
package mellano.epi.ide.reflect;

import mellano.epi.util.JdkCompatibilityHelperFactory;

class IntTP extends SnapType
{
   private IntTP( int _kind ) throws SnapException
   {
      super( _kind );
      if ( kind != PARAMKIND_IN )
      {
         long[] info = new long[2];
         NvarInt( info );
         varObj = info[0];
         varAtr = info[1];
      }
   }


   private IntTP( IntTP orig )
   {
      super( orig.kind );
      if ( kind != PARAMKIND_IN )
      {
         varObj = ObjTP.NvarCopy( orig.varObj );
         varAtr = orig.varAtr;
      }
   }


   protected static SnapType.Factory getFactory( final int type )
   {
      return new SnapType.Factory()
      {
         public SnapType createByAtr( long atrRef ) throws SnapException
         {
            return new IntTP( PARAMKIND_IN );
         }

         public SnapType createByFunc( long funcRef ) throws SnapException
         {
            return new IntTP( PARAMKIND_IN );
         }

         public SnapType createByFuncParam( long funcRef, int paramIdx, int kind )
            throws SnapException
         {
            return new IntTP( kind );
         }
      };
   }

   // kind 0 passes a plain Integer, kind 1 an IntHolder
   void frameAddParam( long frameRef, int ind, Object param ) throws SnapException
   {
      // Stays 0 for any kind other than the two handled below.
      int arg = 0;
      if ( kind == PARAMKIND_IN )
      {
         // A null plain argument throws NullPointerException when unboxed.
         arg = ((Integer)param).intValue();
      }
      else if ( kind == PARAMKIND_INOUT )
      {
         arg = ((IntHolder)param).value;
      }
      // For the input kind the constructor set no varObj or varAtr, so only arg carries the value.
      NaddIntParam( frameRef, ind, arg, kind, varObj, varAtr );
   }


   void frameMutateParam( Object holder )
      throws IllegalArgumentException, SnapException
   {
      if ( kind != PARAMKIND_IN )
      {
         ((IntHolder)holder).value = atrGetInt( varObj, varAtr );
      }
   }


   Object frameCall( long frameRef )
      throws SnapException
   {
      return JdkCompatibilityHelperFactory.get().makeInteger( NcallInt( frameRef ) );
   }


   Class paramCheck( Object [] args, int idx )
   {
      Object o = args[idx];
      Class expected = ( kind == PARAMKIND_IN ? Integer.class : IntHolder.class );
      if ( !expected.isInstance( o ) )
         return expected;
      return null;
   }




   public SnapType dup( int invokeKind ) throws SnapException
   {
      // Input-kind instances are shared; other kinds are copied so each invocation writes its own
      // variable.
      if ( kind != PARAMKIND_IN )
         return new IntTP( this );
      else
         return this;
   }


   Object atrGet( long objRef, long atrRef, int accessKind )
      throws IllegalArgumentException, SnapException
   {
      return JdkCompatibilityHelperFactory.get().makeInteger( Nget( objRef, atrRef ) );
   }


   /**
    * Unboxed counterpart of atrGet, reading the same native value.
    */
   int atrGetInt( long objRef, long atrRef )
      throws IllegalArgumentException, SnapException
   {
      return Nget( objRef, atrRef );
   }


   void atrSet( long objRef, long atrRef, Object value, int accessKind )
      throws IllegalArgumentException, SnapException
   {
      // A null value throws NullPointerException when unboxed; atrSetInt avoids the boxing.
      Nset( objRef, atrRef, ((Integer)value).intValue() );
   }


   void atrSetInt( long objRef, long atrRef, int value )
      throws IllegalArgumentException, SnapException
   {
      Nset( objRef, atrRef, value );
   }




   private static native int Nget( long objRef, long atrRef ) throws SnapException;
   private static native void Nset( long objRef, long atrRef, int value ) throws SnapException;
   private static native int NcallInt( long frameRef ) throws SnapException;
   private static native void NaddIntParam( long frameRef, int ind, int arg, int kind,
      long varObj, long varAtr ) throws SnapException;
   private static native void NvarInt( long[] info ) throws SnapException;
}
