/*
 * Passes int arrays between Java and the native side for attributes, function returns and
 * by-reference parameters. Every instance, whatever its kind, allocates a native variable pair
 * that the list calls take, and dup always copies it, so no two invocations share one. Null lists
 * from the native side become a shared empty array.
 */
package mellano.epi.ide.reflect;

class IntLstTP extends SnapType
{
   private static int[] emptyArr = new int[0];

   
   private IntLstTP( int _kind ) throws SnapException
   {
      super( _kind );
      long[] info = new long[2];
      NvarIntLst( info );
      varObj = info[0];
      varAtr = info[1];
   }


   private IntLstTP( IntLstTP orig )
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
            return new IntLstTP( PARAMKIND_IN );
         }

         public SnapType createByFunc( long funcRef ) throws SnapException
         {
            return new IntLstTP( PARAMKIND_IN );
         }

         public SnapType createByFuncParam( long funcRef, int paramIdx, int kind )
            throws SnapException
         {
            return new IntLstTP( kind );
         }
      };
   }

   // kind 0 passes a plain array, kind 1 an IntArrayHolder
   void frameAddParam( long frameRef, int ind, Object param ) throws SnapException
   {
      int[] arg = null;
      if ( kind == PARAMKIND_IN )
      {
         // A null plain array is passed through unchanged; only an in-out holder's null value is
         // replaced with emptyArr.
         arg = (int[])param;
      }
      else if ( kind == PARAMKIND_INOUT )
      {
         arg = ((IntArrayHolder)param).value;
         if ( arg == null )
            arg = emptyArr;
      }
      // For any other kind arg stays null.
      NaddIntLstParam( frameRef, ind, arg, kind, varObj, varAtr );
   }


   void frameMutateParam( Object holder )
      throws IllegalArgumentException, SnapException
   {
      if ( kind != PARAMKIND_IN )
      {
         ((IntArrayHolder)holder).value =
            (int[])atrGet( varObj, varAtr, 0 );
      }
   }


   Object frameCall( long frameRef )
      throws SnapException
   {
      // The variable pair is passed even for return values, since every instance owns one.
      int[] retval = NcallIntLst( frameRef, varObj, varAtr );
      if ( retval == null )
         retval = emptyArr;
      return retval;
   }


   Class paramCheck( Object [] args, int idx )
   {
      Object o = args[idx];
      // A null argument fails isInstance and is reported as a mismatch.
      Class expected = ( kind == PARAMKIND_IN ? int[].class : IntArrayHolder.class );
      if ( !expected.isInstance( o ) )
         return expected;
      return null;
   }




   public SnapType dup( int invokeKind ) throws SnapException
   {
      return new IntLstTP( this );
   }


   Object atrGet( long objRef, long atrRef, int accessKind )
      throws IllegalArgumentException, SnapException
   {
      int[] retval = Nget( objRef, atrRef );
      if ( retval == null )
         retval = emptyArr;
      return retval;
   }


   void atrSet( long objRef, long atrRef, Object value, int accessKind )
      throws IllegalArgumentException, SnapException
   {
      // The cast accepts null, which is handed to Nset as is.
      Nset( objRef, atrRef, (int[])value );
   }




   private static native int[] Nget( long objRef, long atrRef ) throws SnapException;
   private static native void Nset( long objRef, long atrRef, int[] value ) throws SnapException;
   private static native int[] NcallIntLst( long frameRef, long varObj, long varAtr )
      throws SnapException;
   private static native void NaddIntLstParam( long frameRef, int ind, int[] arg, int kind,
      long varObj, long varAtr ) throws SnapException;
   private static native void NvarIntLst( long[] info ) throws SnapException;
}
