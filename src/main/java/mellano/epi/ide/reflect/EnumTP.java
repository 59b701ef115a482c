/*
 * Maps a native enum-typed value to and from Java string labels for attributes, function returns
 * and parameters, translating each label with the SnapEnum it wraps. Factory methods read the
 * declaring class and enum name from an attribute or function reference and look the enum up
 * through SnapClass. For by-reference parameters the instance also owns a native variable pair:
 * frameAddParam hands it to the frame, and frameMutateParam reads the integer back and stores its
 * label in the caller's StringHolder.
 */
package mellano.epi.ide.reflect;

class EnumTP extends SnapType
{
   private SnapEnum snapEnum;

   private EnumTP( int _kind, SnapEnum _snapEnum ) throws SnapException
   {
      super( _kind );
      snapEnum = _snapEnum;
      // Only non-input kinds need a native variable; NvarEnum fills info with the object and
      // attribute handles that later frame calls pass and read back.
      if ( kind != PARAMKIND_IN )
      {
         long [] info = new long[2];
         NvarEnum( snapEnum.getDeclaringClass().name, snapEnum.getName(), info );
         varObj = info[0];
         varAtr = info[1];
      }
   }
   
   
   
   /**
    * Copy constructor used by dup; the input kind copies only the enum, while other kinds get a
    * fresh copy of the native variable object and reuse the attribute handle.
    */
   private EnumTP( EnumTP orig )
   {
      super( orig.kind );
      snapEnum = orig.snapEnum;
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
         public SnapType createByAtr( long atrRef ) throws SnapException,
            ClassNotFoundException
         {
            String clsName = NgetAtrTypeDefiningClass( atrRef );
            SnapClass cls = SnapClass.forName( clsName );
            String enumName = NgetAtrEnumName( atrRef );
            // Attributes and return values are always built with the input kind, so they never
            // allocate a native variable.
            return new EnumTP( PARAMKIND_IN, cls.getEnum( enumName ) );
         }
         
         public SnapType createByFunc( long funcRef ) throws SnapException,
            ClassNotFoundException
         {
            String clsName = NgetFuncTypeDefiningClass( funcRef );
            SnapClass cls = SnapClass.forName( clsName );
            String enumName = NgetFuncEnumName( funcRef );
            return new EnumTP( PARAMKIND_IN, cls.getEnum( enumName ) );
         }
         
         public SnapType createByFuncParam( long funcRef, int paramIdx, int kind ) throws SnapException,
            ClassNotFoundException
         {
            String clsName = NgetFuncParamTypeDefiningClass( funcRef, paramIdx  );
            SnapClass cls = SnapClass.forName( clsName );
            String enumName = NgetFuncParamEnumName( funcRef, paramIdx );
            return new EnumTP( kind, cls.getEnum( enumName ) );
         }
      };
   }
   
   // kind 0 passes a plain label, kind 1 a StringHolder
   void frameAddParam( long frameRef, int ind, Object param )
     throws SnapException
   {
      // Stays 0 for any kind other than the two handled below, and for an in-out holder whose
      // value is null.
      int arg = 0;
      if ( kind == PARAMKIND_IN )
      {
         String enumStr = (String)param;
         arg = snapEnum.getValueForJavaLabel( enumStr );
      }
      else if ( kind == PARAMKIND_INOUT )
      {
         StringHolder enumHolder = (StringHolder)param;
         if ( enumHolder.value != null )
            arg = snapEnum.getValueForJavaLabel( enumHolder.value );
      }
      // For the input kind the constructor created no variable, so only arg carries the value.
      NaddEnumParam( frameRef, ind, arg, kind, varObj, varAtr );
   }



   void frameMutateParam( Object holder )
      throws IllegalArgumentException, SnapException
   {
      if ( kind != PARAMKIND_IN )
      {
         // Reads the integer the native call left in this instance's variable and converts it back
         // to its Java label.
         int enumInt = atrGetInt( varObj, varAtr );
         ((StringHolder) holder).value = snapEnum.getJavaLabelForValue( enumInt );
      }
   }


   Object frameCall( long frameRef )
      throws SnapException
   {
      return snapEnum.getJavaLabelForValue( NcallEnum( frameRef ) );
   }


   Class paramCheck( Object [] args, int idx )
   {
      // A null argument fails isInstance, so it is reported as a mismatch; null is returned only
      // when the argument has the expected class.
      Object o = args[idx];
      Class expected = ( kind == PARAMKIND_IN ? String.class : StringHolder.class );
      if ( !expected.isInstance( o ) )
         return expected;
      return null;
   }



   public SnapType dup( int invokeKind ) throws SnapException
   {
      // Input-kind instances hold no per-call variable and can be shared; others are copied so
      // each invocation writes its own variable.
      if ( kind != PARAMKIND_IN )
         return new EnumTP( this );
      else
         return this;
   }



   Object atrGet( long objRef, long atrRef, int accessKind )
      throws IllegalArgumentException, SnapException
   {
      return snapEnum.getJavaLabelForValue( Nget( objRef, atrRef ) );
   }

   
   
   void atrSet( long objRef, long atrRef, Object value, int accessKind )
      throws IllegalArgumentException, SnapException
   {
      int enumInt = snapEnum.getValueForJavaLabel( (String)value );
      Nset( objRef, atrRef, enumInt );
   }
   
   
   
   private static native int Nget( long objRef, long atrRef ) throws SnapException;
   private static native void Nset( long objRef, long atrRef, int enumInt )
      throws SnapException;
   private static native int NcallEnum( long frameRef ) throws SnapException;
   private static native void NaddEnumParam( long frameRef, int ind, int arg, int kind, long varObj, long varAtr )
      throws SnapException;
   private static native void NvarEnum( String clsName, String enumName, long[] info ) throws SnapException;
}
