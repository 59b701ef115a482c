/*
 * Reads and writes one named property of objects through its public accessor methods, which it
 * finds by reflection from the attribute's name and type. The constructor resolves a getter,
 * trying a "get" prefix and then "is", and a setter taking the attribute's type. Every other
 * method invokes these two Method objects on the instance it is handed. Typed getters cast the
 * reflective result to the matching wrapper and unbox it, while typed setters box their value
 * first. Invocation failures are rethrown as BadAccessException naming the instance's class and
 * the attribute, and enum attributes get a second attempt through the type's static valueOf.
 */
package mellano.epi.reflect;

import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Class for property access via getters/setters.
 */
class MethodAttribute extends AttributeAccessor
{
    /**
     * Resolved once in the constructor and shared by get, every typed getter, toString(Object) and
     * isStatic. It takes no arguments, so it is invoked with a null argument array, which
     * reflection treats as empty.
     */
    private Method getMeth = null;
    /**
     * Takes one parameter of the attribute's type, so each setter passes a one-element array.
     * Reflection unwraps a wrapper argument when that parameter is primitive.
     */
    private Method setMeth = null;
    /**
     * The class searched for the accessors; only the constructor reads it.
     */
    private Class cls = null;

    /**
     * Class.getMethod only finds public methods, declared or inherited, and the attribute name is
     * appended to the prefix exactly as stored: a name "Count" yields getCount or isCount, and
     * setCount. A missing "is" getter or a missing setter propagates as NoSuchMethodException, so
     * construction succeeds only when both accessors were found.
     */
    MethodAttribute( Attribute attribute, Class clazz )
                           throws NoSuchMethodException, SecurityException
    {
            super( attribute );

        cls = clazz;
        // Any exception here, not just a missing method, sends the lookup to the "is" form; a
        // failure there is not caught and ends construction.
        try
        {
        getMeth = cls.getMethod( "get" + attribute.getName(), (Class[])null );
        }
        catch (Exception e)
        {
            getMeth = cls.getMethod( "is" + attribute.getName(), (Class[])null );
        }
        // The setter must declare exactly getType() as its parameter, because getMethod does no
        // widening: for an int attribute, a setCount(long) is not found.
        Class [] parms = new Class[]{attribute.getType()};
        setMeth = cls.getMethod( "set" + attribute.getName(), parms );
    }

    /**
     * Returns the getter's result unchanged, so primitive values arrive boxed. Any reflective
     * failure, including an exception thrown inside the getter, is wrapped with the class and
     * attribute name plus the cause's message.
     */
    @Override
    public Object get( Object o )
    {
        try
        {
            return getMeth.invoke( o, (Object[])null );
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
        }
    }

    @Override
    public void set( Object o, Object val )
    {
        Object[] args = new Object[1];

        if (setMeth == null)
        {
            throw new BadAccessException( Msg.def.get(Msg.expReadOnlyCN) +
                                        o.getClass().getName() + "." +
                                        getName() );
        }
        args[0] = val;
        try
        {
            setMeth.invoke( o, args );
        }
        catch (Exception e)
        {
            // If the direct call fails and the attribute is an enum given as a String, the text is
            // converted through the type's valueOf and the call is retried; for example "RED" is
            // replaced by whatever valueOf("RED") returns. Other failures, including a non-String
            // value for an enum, are wrapped.
            if (isEnum() && val.getClass() == String.class)
            {
                setEnum( o, val );
            }
            else
            {
                throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
            }
        }
    }

    /**
     * Looks up a public static valueOf whose single parameter is exactly val's runtime class. The
     * BadAccessException from the null check is thrown inside the try, so it is caught and
     * rewrapped with a ".valueOf" message like every other failure here.
     */
    private void setEnum( Object o, Object val )
    {
        Object[] args = new Object[1];
        args[0] = val;

        try
        {
        Class[] parms = new Class[] {val.getClass()};
        Method cvt = getType().getMethod( "valueOf", parms );
        Object rtn = cvt.invoke( null, args );

        if ( rtn == null )
            throw new BadAccessException( Msg.def.get(Msg.expBadEnumCN) + " " + cvt.getDeclaringClass().getName() +
                                          "." + val.toString() );

        args[0] = rtn;
        setMeth.invoke( o, args );
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + ".valueOf " + e.getMessage(), e );
        }
    }

    /**
     * The typed getters cast the boxed result to the requested wrapper. A getter of another type
     * therefore fails with ClassCastException, and a null result fails on unboxing; both become
     * BadAccessException. For example, getInt on a long-returning getter fails rather than
     * narrowing, because a Long cannot be cast to Integer.
     */
    @Override
    public boolean getBoolean( Object o )
    {
        try
        {
            Boolean b = (Boolean)getMeth.invoke( o, (Object[])null );
            return b;
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
        }
    }

    @Override
    public long getLong( Object o )
    {
        try
        {
            Long l = (Long)getMeth.invoke( o, (Object[])null );
            return l.longValue();
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
        }
    }

    @Override
    public byte getByte( Object o )
    {
        try
        {
            Byte b = (Byte)getMeth.invoke( o, (Object[])null );
            return b.byteValue();
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
        }
    }

    @Override
    public char getChar( Object o )
    {
        try
        {
            Character c = (Character)getMeth.invoke( o, (Object[])null );
            return c.charValue();
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
        }
    }

    @Override
    public double getDouble( Object o )
    {
        try
        {
            Double d = (Double)getMeth.invoke( o, (Object[])null );
            return d.doubleValue();
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
        }
    }

    @Override
    public float getFloat( Object o )
    {
        try
        {
            Float f = (Float)getMeth.invoke( o, (Object[])null );
            return f.floatValue();
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
        }
    }

    @Override
    public int getInt( Object o )
    {
        try
        {
            Integer n = (Integer)getMeth.invoke( o, (Object[])null );
            return n.intValue();
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
        }
    }

    @Override
    public short getShort( Object o )
    {
        try
        {
            Short s = (Short)getMeth.invoke( o, (Object[])null );
            return s.shortValue();
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
        }
    }

    /**
     * Passes the shared Boolean constants, while the other typed setters get their argument object
     * from the JDK compatibility helper. Any invoke failure is wrapped; among the typed setters,
     * only setInt has an enum fallback.
     */
    @Override
    public void setBoolean( Object o, boolean val )
    {
        Object[] args = new Object[1];

        if (setMeth == null)
        {
            throw new BadAccessException( Msg.def.get(Msg.expReadOnlyCN) +
                                                o.getClass().getName() + "." +
                                                getName() );
        }
        try
        {
            args[0] = val ? Boolean.TRUE : Boolean.FALSE;
            setMeth.invoke( o, args );
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
        }
    }

    @Override
    public void setByte( Object o, byte val )
    {
        Object[] args = new Object[1];

        if (setMeth == null)
        {
            throw new BadAccessException( Msg.def.get(Msg.expReadOnlyCN) +
                                        o.getClass().getName() + "." +
                                        getName() );
        }
        try
        {
            args[0] = JdkCompatibilityHelperFactory.get().makeByte(val);
            setMeth.invoke( o, args );
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
        }
    }

    @Override
    public void setChar( Object o, char val )
    {
        Object[] args = new Object[1];

        if (setMeth == null)
        {
            throw new BadAccessException( Msg.def.get(Msg.expReadOnlyCN) +
                                        o.getClass().getName() + "." +
                                        getName() );
        }
        try
        {
            args[0] = JdkCompatibilityHelperFactory.get().makeCharacter(val);
            setMeth.invoke( o, args );
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage() , e);
        }
    }

    @Override
    public void setDouble( Object o, double val )
    {
        Object[] args = new Object[1];

        if (setMeth == null)
        {
            throw new BadAccessException( Msg.def.get(Msg.expReadOnlyCN) +
                                        o.getClass().getName() + "." +
                                        getName() );
        }
        try
        {
            args[0] = JdkCompatibilityHelperFactory.get().makeDouble( val );
            setMeth.invoke( o, args );
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
        }
    }

    @Override
    public void setFloat( Object o, float val )
    {
        Object[] args = new Object[1];

        if (setMeth == null)
        {
            throw new BadAccessException( Msg.def.get(Msg.expReadOnlyCN) +
                                        o.getClass().getName() + "." +
                                        getName() );
        }
        try
        {
            args[0] = JdkCompatibilityHelperFactory.get().makeFloat( val );
            setMeth.invoke( o, args );
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
        }
    }

    @Override
    public void setInt( Object o, int val )
    {
        Object[] args = new Object[1];

        if (setMeth == null)
        {
            throw new BadAccessException( Msg.def.get(Msg.expReadOnlyCN) +
                                        o.getClass().getName() + "." +
                                        getName() );
        }
        // Boxed before the try so that args[0] is still available to the enum fallback in the
        // catch.
        args[0] = JdkCompatibilityHelperFactory.get().makeInteger( val );
        try
        {
            setMeth.invoke( o, args );
        }
        catch (Exception e)
        {
            // The boxed Integer goes to setEnum, which then needs a valueOf taking Integer on the
            // attribute type. If the type declares none, the lookup fails and surfaces as
            // BadAccessException.
            if (isEnum())
            {
                setEnum( o, args[0] );
            }
            else
            {
                throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
            }
        }
    }

    @Override
    public void setLong( Object o, long val )
    {
        Object[] args = new Object[1];

        if (setMeth == null)
        {
            throw new BadAccessException( Msg.def.get(Msg.expReadOnlyCN) +
                                        o.getClass().getName() + "." +
                                        getName() );
        }
        try
        {
            args[0] = JdkCompatibilityHelperFactory.get().makeLong( val );
            setMeth.invoke( o, args );
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
        }
    }

    @Override
    public void setShort( Object o, short val )
    {
        Object[] args = new Object[1];

        if (setMeth == null)
        {
            throw new BadAccessException( Msg.def.get(Msg.expReadOnlyCN) +
                                        o.getClass().getName() + "." +
                                        getName() );
        }
        try
        {
            args[0] = JdkCompatibilityHelperFactory.get().makeShort( val );
            setMeth.invoke( o, args );
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getMessage(), e );
        }
    }

/*
 * OVERRIDE
 */

    /**
     * Override of the toString() method.
     *
     * @return String class name of the attribute type
     */
    @Override
    public String toString()
    {
        // Reports the Java name of the attribute type, such as "int" for a primitive or
        // "java.lang.String".
        return getType().getName();
    }

    /**
     * Return the attribute value as a string.
     *
     * @param o Object whose attribute is to be returned
     * @return String of the value associated with o
     */
    @Override
    public String toString( Object o )
    {
        try
        {
            // Three results print as "unknown": a null from the getter, an int attribute whose
            // value is Integer.MIN_VALUE+1 (-2147483647), and a double attribute holding NaN. Only
            // the primitive types are compared, so an Integer-typed attribute holding -2147483647
            // prints as the number. The catch message adds the exception's class name, unlike the
            // other methods.
            Object rtn = getMeth.invoke( o, (Object[])null );
            if ( rtn == null )
                return "unknown";
            if ( getType() == int.class && ((Integer)rtn).intValue() == Integer.MIN_VALUE+1 )
                return "unknown";
            if ( getType() == double.class && ((Double)rtn).isNaN() )
                return "unknown";
            return rtn.toString();
        }
        catch (Exception e)
        {
            throw new BadAccessException( o.getClass().getName() + "." + getName() + " " + e.getClass().getName() + " " + e.getMessage(), e );
        }
    }

    @Override
    public boolean isStatic()
    {
        // True only if both accessors are static; a static getter paired with an instance setter
        // gives false.
        return Modifier.isStatic(getMeth.getModifiers()) &&
               Modifier.isStatic(setMeth.getModifiers());
    }
}
