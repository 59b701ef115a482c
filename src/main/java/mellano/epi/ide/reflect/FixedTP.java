/*
 * Passes single BigDecimal values between Java and the native side as decimal strings, through the
 * native entry points of StringTP, for attributes, function returns and by-reference parameters.
 * The factory reads the scale from the attribute, function or parameter reference; only non-input
 * kinds allocate a native variable, which frameAddParam hands to the call and frameMutateParam
 * reads back into the BigDecimalHolder.
 */
package mellano.epi.ide.reflect;

import java.math.BigDecimal;

class FixedTP extends SnapType
{
   /**
    * Zero at the declared scale, returned whenever the native side yields a null string; scale 2
    * gives 0.00.
    */
   private BigDecimal unknown;


   private FixedTP( int _kind, int scale ) throws SnapException
   {
      super( _kind );
      BigDecimal zero = new BigDecimal( "0.0" );
      // Setting the scale of a zero value needs no rounding, so any scale succeeds here.
      unknown = zero.setScale( scale );
      if ( kind != PARAMKIND_IN )
      {
         long[] info = new long[2];
         NvarFixed( info, scale );
         varObj = info[0];
         varAtr = info[1];
      }
   }



   private FixedTP( FixedTP orig )
   {
      super( orig.kind );
      unknown = orig.unknown;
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
            return new FixedTP( PARAMKIND_IN, NfixedAtrGetScale( atrRef ) );
         }

         public SnapType createByFunc( long funcRef ) throws SnapException
         {
            return new FixedTP( PARAMKIND_IN, NfixedFuncGetScale( funcRef ) );
         }

         public SnapType createByFuncParam( long funcRef, int paramIdx, int kind )
            throws SnapException
         {
            return new FixedTP( kind, NfixedFuncParamGetScale( funcRef, paramIdx ) );
         }
      };
   }

   // kind 0 passes a plain BigDecimal, kind 1 a BigDecimalHolder
   void frameAddParam( long frameRef, int ind, Object param ) throws SnapException
   {
      String arg = null;
      if ( kind == PARAMKIND_IN )
      {
         // toString can produce exponent notation such as 1E+3; a null plain argument throws
         // NullPointerException here.
         arg = ((BigDecimal)param).toString();
      }
      else if ( kind == PARAMKIND_INOUT )
      {
         BigDecimalHolder bdh = (BigDecimalHolder)param;
         // A holder with a null value is sent as an empty string rather than null.
         if ( bdh.value != null )
            arg = bdh.value.toString();
         else
            arg = "";
      }
      StringTP.NaddStringParam( frameRef, ind, arg, kind, varObj, varAtr, true );
   }


   void frameMutateParam( Object holder )
      throws IllegalArgumentException, SnapException
   {
      if ( kind != PARAMKIND_IN )
         ((BigDecimalHolder)holder).value = (BigDecimal)atrGet( varObj, varAtr, 0 );
   }


   Object frameCall( long frameRef )
      throws SnapException
   {
      String s = StringTP.NcallString( frameRef, true );
      // A null string from the call maps to the zero-scaled unknown value instead of null.
      if ( s == null )
         return unknown;
      return new BigDecimal( s );
   }


   Class paramCheck( Object [] args, int idx )
   {
      Object o = args[idx];
      Class expected = ( kind == PARAMKIND_IN ? BigDecimal.class : BigDecimalHolder.class );
      if ( !expected.isInstance( o ) )
         return expected;
      return null;
   }




   /**
    * Input-kind instances carry no variable and are shared; other kinds copy the variable so each
    * invocation writes its own.
    */
   public SnapType dup( int invokeKind ) throws SnapException
   {
      if ( kind != PARAMKIND_IN )
         return new FixedTP( this );
      else
         return this;
   }



   Object atrGet( long objRef, long atrRef, int accessKind ) throws SnapException
   {
      String s = StringTP.Nget( objRef, atrRef, true );
      if ( s == null )
         return unknown;
      return new BigDecimal( s );
   }


   void atrSet( long objRef, long atrRef, Object value, int accessKind ) throws SnapException
   {
      // The value is written in its toString form, the same format frameAddParam sends.
      StringTP.Nset( objRef, atrRef, ((BigDecimal)value).toString(), true );
   }



   private native static void NvarFixed( long[] info, int scale ) throws SnapException;

   static native int NfixedAtrGetScale( long atrRef ) throws SnapException;
   static native int NfixedFuncGetScale( long funcRef ) throws SnapException;
   static native int NfixedFuncParamGetScale( long funcRef, int paramIdx )
      throws SnapException;
}
