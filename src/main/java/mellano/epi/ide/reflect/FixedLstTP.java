/*
 * Converts lists of BigDecimal values to and from the string lists the native side uses, for
 * attributes, function returns and by-reference parameters. Each value crosses as its decimal
 * string through the native entry points of StringLstTP, with the scale read from the attribute,
 * function or parameter reference the factory receives. Unlike the scalar types, every instance,
 * whatever its kind, allocates a native variable pair, and dup always copies it.
 */
package mellano.epi.ide.reflect;

import java.math.BigDecimal;

class FixedLstTP extends SnapType
{
   /**
    * Shared zero-length array substituted whenever a list is null, so arrToBigDecimal and callers
    * never see null.
    */
   private static String[] emptyArr = new String[0];
   

   private FixedLstTP( int _kind, int scale ) throws SnapException
   {
      super( _kind );
      long[] info = new long[2];
      NvarFixedLst( info, scale );
      varObj = info[0];
      varAtr = info[1];
   }



   private FixedLstTP( FixedLstTP orig )
   {
      super( orig.kind );
      varObj = ObjTP.NvarCopy( orig.varObj );
      varAtr = orig.varAtr;
   }



   protected static SnapType.Factory getFactory( final int type )
   {
      return new SnapType.Factory()
      {
         public SnapType createByAtr( long atrRef ) throws SnapException
         {
            return new FixedLstTP( PARAMKIND_IN, FixedTP.NfixedAtrGetScale( atrRef ) );
         }

         public SnapType createByFunc( long funcRef ) throws SnapException
         {
            return new FixedLstTP( PARAMKIND_IN, FixedTP.NfixedFuncGetScale( funcRef ) );
         }

         public SnapType createByFuncParam( long funcRef, int paramIdx, int kind )
            throws SnapException
         {
            return new FixedLstTP( kind,
               FixedTP.NfixedFuncParamGetScale( funcRef, paramIdx ) );
         }
      };
   }

   // kind 0 passes a plain array, kind 1 a BigDecimalArrayHolder
   void frameAddParam( long frameRef, int ind, Object param )
      throws SnapException
   {
      String[] arg = null;
      if ( kind == PARAMKIND_IN )
      {
         arg = arrFromBigDecimal( (BigDecimal[])param );
      }
      else if ( kind == PARAMKIND_INOUT )
      {
         // A holder with a null value is sent as an empty list, whereas a null plain input array
         // is passed through as null.
         arg = arrFromBigDecimal( ((BigDecimalArrayHolder)param).value );
         if ( arg == null )
            arg = emptyArr;
      }
      StringLstTP.NaddStringLstParam( frameRef, ind, arg, kind, varObj, varAtr, true );
   }


   void frameMutateParam( Object holder )
      throws IllegalArgumentException, SnapException
   {
      if ( kind != PARAMKIND_IN )
      {
         ((BigDecimalArrayHolder)holder).value =
            (BigDecimal[])atrGet( varObj, varAtr, 0 );
      }
   }


   Object frameCall( long frameRef )
      throws SnapException
   {
      String[] retval = StringLstTP.NcallStringLst( frameRef, varObj, varAtr, true );
      if ( retval == null )
         retval = emptyArr;
      return arrToBigDecimal( retval );
   }


   Class paramCheck( Object [] args, int idx )
   {
      Object o = args[idx];
      Class expected = ( kind == PARAMKIND_IN ? BigDecimal[].class : BigDecimalArrayHolder.class );
      if ( !expected.isInstance( o ) )
         return expected;
      return null;
   }



   public SnapType dup( int invokeKind ) throws SnapException
   {
      return new FixedLstTP( this );
   }

   Object atrGet( long objRef, long atrRef, int accessKind )
      throws IllegalArgumentException, SnapException
   {
      String[] retval = StringLstTP.Nget( objRef, atrRef, true );
      if ( retval == null )
         retval = emptyArr;
      return arrToBigDecimal( retval );
   }


   void atrSet( long objRef, long atrRef, Object value, int accessKind )
      throws IllegalArgumentException, SnapException
   {
      StringLstTP.Nset( objRef, atrRef, arrFromBigDecimal( (BigDecimal[])value ), true );
   }




   /**
    * Expects a non-null array, since every caller first replaces null with emptyArr; each string
    * must parse as a BigDecimal or NumberFormatException propagates.
    */
   private static BigDecimal[] arrToBigDecimal( String[] arr )
   {
      BigDecimal[] retval = new BigDecimal[arr.length];
      for ( int i = arr.length - 1; i >= 0; --i )
         retval[i] = new BigDecimal( arr[i] );
      return retval;
   }

   /**
    * Returns null for a null array; null elements are skipped and the result compacted, so [1.5,
    * null, 2] fills a three-slot array to realLen 2, then copies it into the two-element array
    * ["1.5", "2"].
    */
   private static String[] arrFromBigDecimal( BigDecimal[] arr )
   {
      String[] retval = null;
      if ( arr != null )
      {
         int expectLen = arr.length;
         int realLen = 0;
         retval = new String[expectLen];
         for ( int i = 0; i < expectLen; ++i )
         {
            if ( arr[i] != null )
               retval[realLen++] = arr[i].toString();
         }
         // Trims only when nulls were dropped, avoiding a second copy in the common case.
         if ( realLen != expectLen )
         {
            String[] newRetval = new String[realLen];
            System.arraycopy( retval, 0, newRetval, 0, realLen );
            retval = newRetval;
         }
      }
      return retval;
   }




   private static native void NvarFixedLst( long[] info, int scale )
      throws SnapException;
}
