/*
 * Boolean datatype: text becomes TRUE or FALSE, and values are checked against an optional pattern
 * facet. All parsing goes through parseLexical, which signals bad text with NumberFormatException.
 * convert and toBooleanObject turn that into IllegalValueException.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.Constraint;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;
import mellano.epi.xml.internal.Regexp;

import java.util.ArrayList;
import java.util.Collection;

public class XmlBoolean extends DataType
{
    /**
     * Read only while the patternCN flag is set; setPattern(null) clears the flag but leaves the
     * last Regexp here.
     */
    private Regexp pattern = null;

	private static final XmlBoolean singelton = new XmlBoolean();

	public static DataType getInstance()
	{
		return singelton;
	}
	
    /**
     * Construct with no facets set.
     */
    public XmlBoolean() { super(); }
    /**
     * Construct with a pattern
     * @param pat pattern
     */
    public XmlBoolean(String pat) throws IllegalValueException
    {
        setPattern(pat);
    }
    /**
     * {@inheritDoc}
     */
    public boolean validate(Object obj)
    {
        // Only Boolean objects pass. The pattern is matched against Boolean.toString, so it sees
        // "true" or "false", never "1" or "0".
        if (obj instanceof Boolean)
        {
            if (getFacetFlag(Facet.patternCN)) { if (!pattern.match(obj.toString())) { return false; } }
            return true;
        }
        return false;
    }
    public String getPattern() { return pattern.getPattern(); }
    public void setPattern(String pat) throws IllegalValueException
    {
        if (pat == null)
        {
            clearFacetFlag(Facet.patternCN);
        }
        else
        {
            // The Regexp is built before the flag is raised, so if building it throws, the facet
            // state stays as it was.
            pattern = new Regexp(pat);
            setFacetFlag(Facet.patternCN, true);
        }
    }
    /**
     * {@inheritDoc}
     */
    public Object valueOf(String str) throws IllegalValueException
    {
         // Read as convert reads it: "1" is true, and text other than true, false, 1 or 0,
         // empty included, raises IllegalValueException.
         return convert(str);
    }
    /**
     * @param str string containing data
     * @return parsed data
     * @throws IllegalValueException if there is a problem
     */
    public static boolean toBoolean(String str) throws IllegalValueException
    {
    	Boolean b = toBooleanObject(str);
    	return b.booleanValue();
    }
    
    public static Boolean toBooleanObject(Object value) throws IllegalValueException
	{
    	if (value == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "value"));
    	// A Boolean passes straight through; any other object is read from its toString, so
    	// Integer 1 gives TRUE and Integer 2 raises IllegalValueException.
    	if (value instanceof Boolean) return (Boolean)value;
    	try
    	{
    		return parseLexical(value.toString());
    	}
    	catch (NumberFormatException e)
    	{
    		throw new IllegalValueException(Msg.def.get(Msg.errConvertCN, value.toString(), "Boolean"), e);
    	}
	}

    /**
     * {@inheritDoc}
     */
    public Object convert(String str) throws IllegalValueException
    {
        if (str == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
        try
        {
            return parseLexical(str);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalValueException(Msg.def.get(Msg.errConvertCN, str, "Boolean"), e);
        }
    }
 
    private static Boolean parseLexical(String s)
    {
        // The digit forms must match exactly while the words ignore case: "TRUE" and "False"
        // parse, but " 1" with a leading space does not.
        if (s.equals("1") || s.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (s.equals("0") || s.equalsIgnoreCase("false")) return Boolean.FALSE;
        throw new NumberFormatException(s);
    }

    public static Object toObject(boolean value)
    {
    	return value?Boolean.TRUE:Boolean.FALSE;
    }
    
 
    public static Collection getPossibleFacets()
    {
        ArrayList rtn = new ArrayList();
        rtn.add(Facet.patternCN);
        return rtn;
    }
    /**
     * A primitive boolean has no absent marker, so it is never treated as null.
     */
    public static boolean isNull(boolean data)
    {
    	return false;
    }
    public  Collection getFacets()
    {
        ArrayList rtn = new ArrayList();
        if (getFacetFlag(Facet.patternCN)) rtn.add(new Constraint(Facet.patternCN, getPattern()));
        return rtn;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setFacet(Facet fct, Object value) throws IllegalValueException
    {
        // Only a String pattern is accepted. A null value fails the instanceof test and raises
        // IllegalValueException, so clearing the pattern needs setPattern(null).
        if (fct == Facet.patternCN && value instanceof String) setPattern((String)value);
        else throw new IllegalValueException(Msg.def.get(Msg.expBadFacetCN, fct.toString(), getClass().getName()));
    }
}
