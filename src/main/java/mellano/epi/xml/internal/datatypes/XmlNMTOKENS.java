package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.internal.Constraint;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;
import mellano.epi.xml.internal.Regexp;

import java.util.ArrayList;
import java.util.Collection;

/**
 * XML compliant NMTOKENS type
 *
 * @epi.doc 
 */
public class XmlNMTOKENS extends ListType
	{
	/**
	 * These defaults equal the values the setters treat as "clear". The facet flags, not these
	 * fields, decide whether a bound applies.
	 */
	private int minLength = Integer.MIN_VALUE;
	private int maxLength = Integer.MAX_VALUE;
	private Regexp pattern = null;

	/**
	 * Try to construct a new XmlNMTOKENS
	 */
	public XmlNMTOKENS()
	    {
	    super();
	    // A fresh XmlNMTOKEN is used as the item type, not the shared singleton, so facets on one
	    // never reach the other.
	    setType( new XmlNMTOKEN() );
	    }
	/**
	 * Try to construct a new XmlNMTOKENS
	 * @param len the length facet
	 */
	public XmlNMTOKENS(int len)
		{
		super();
		setType( new XmlNMTOKEN() );
		setLength(len);
		}
	
	/**
	 * Try to construct a new XmlNMTOKENS
	 * @param min the minLength facet
	 * @param max the maxLength facet
	 */
	public XmlNMTOKENS(int min, int max)
		{
		super();
		setType( new XmlNMTOKEN() );
		setMinLength(min);
		setMaxLength(max);
		}
	
    /**
     * Reflection lets primitive arrays such as int[] be counted as well as Object[]. Bounds are
     * inclusive: with minLength 2, a two-element array passes.
     */
    private boolean checkArray( Object vec )
    	{
    	if( getFacetFlag(Facet.minLengthCN) && java.lang.reflect.Array.getLength(vec) < getMinLength() ) return false;
		if( getFacetFlag(Facet.maxLengthCN) && java.lang.reflect.Array.getLength(vec) > getMaxLength() ) return false;
		return true;
    	}
    /**
     * Same inclusive bounds as checkArray, measured by size(), that is by element count.
     */
    private boolean checkCollection( java.util.Collection col )
    	{
    	if( getFacetFlag(Facet.minLengthCN) && col.size() < getMinLength() ) return false;
		if( getFacetFlag(Facet.maxLengthCN) && col.size() > getMaxLength() ) return false;
		return true;
    	}
	
	
    
    /**
     * Used to validate the a data object applies to the Type constraints
     * @param obj data to be checked
     * @return true if the parmiter equals or applies to the type constraints<br>. false otherwise
     */
    public boolean validate(Object obj)
        {
        boolean rtn = false;
        // Unlike the item types, null is not accepted here and raises an exception.
        if( obj == null ) throw new EpiIllegalArgumentException( Msg.def.get(Msg.errInvArgCN, "obj") );
        if( obj.getClass().isArray() )	rtn = checkArray(obj);
        else if( java.util.Collection.class.isAssignableFrom(obj.getClass()) )	rtn = checkCollection((java.util.Collection)obj);
        else rtn = false;
        // The pattern is matched against the space-separated text of the items; an empty list is "".
        if( rtn && getFacetFlag(Facet.patternCN) )
            {
            String text = toString(obj);
            rtn = pattern.match(text == null ? "" : text);
            }
        // ListType checks run only once the length and pattern facets pass.
        if( rtn ) return super.validate(obj);
        return rtn;
        }
	
    /**
     * Get MinLength of type (constraint) 
     * @return minLength constraint 
     */
	public int getMinLength()
	    {
	    return minLength;
	    }
    /**
     * Set MinLength of type (constraint). 
     * <b>Note:</b> to clear this constrain value use Integer.MIN_VALUE. 
     * @param len minLength constraint
     */
	public void setMinLength(int len)
	    {
		// Clearing drops only the flag. minLength keeps its last value, so getMinLength is
		// meaningful only while the flag is set.
		if( len == Integer.MIN_VALUE ) clearFacetFlag(Facet.minLengthCN);
		else
			{
			setFacetFlag(Facet.minLengthCN, true);
			minLength = len;
			}
	    }
    /**
     * Get MaxLength of type (constraint) 
     * @return maxLength constraint 
     */
	public int getMaxLength()
	    {
	    return maxLength;
	    }
    /**
     * Set MaxLength of type (constraint) 
     * <b>Note:</b> to clear this constrain value use Integer.MAX_VALUE. 
     * @param len maxLength constraint
     */
	public void setMaxLength(int len)
	    {
		// Same rule as setMinLength, with Integer.MAX_VALUE as the clear value.
		if( len == Integer.MAX_VALUE ) clearFacetFlag(Facet.maxLengthCN);
		else
			{
			setFacetFlag(Facet.maxLengthCN, true);
			maxLength = len;
			}
	    }
	
	
	/**
	 * getPossibleFacets list of facets that this type may have
	 */
	public static Collection getPossibleFacets()
	    {
	    // A new list is built on each call, so callers may change it freely.
	    ArrayList rtn = new ArrayList();
	    rtn.add(Facet.minLengthCN);
	    rtn.add(Facet.maxLengthCN);
	    rtn.add(Facet.patternCN);
	    return rtn;
	    }

	
	
    /**
     * convert String to NMTOKENS
     *
     * @param str input
     * @return converted NMTOKENS list
     * @throws IllegalValueException if the list cannot be converted
    * @epi.export
     * @epi.doc 
     */
	public static ArrayList toNMTOKENS( String str )
		throws IllegalValueException
		{
		// A static call, so no instance length facets are applied. Parsing is entirely
		// ListType.toListType.
		return ListType.toListType(str);
		}


	/**
	 * Convert object to NMTOKENS 
	 * @param value value to be converted 
	 * @return list converted from the String value of <i>value</i>
	 * @exception IllegalValueException if the String value of <i>value</i> cannot be converted
	 * @exception mellano.epi.error.EpiIllegalArgumentException if <i>value</i> is null
	* @epi.export
     * @epi.doc 
	 */
	public static ArrayList toNMTOKENSObject(Object value) throws IllegalValueException
		{
		if( value == null ) throw new EpiIllegalArgumentException( Msg.def.get(Msg.errInvArgCN, "value") );
		return toNMTOKENS(value.toString());
		}


	/**
	 * Convert a value to internal representation (Java type) of the value 
	 * @param obj value to be converted 
	 * @return Java resprentaion of the data according to the type mapping 
	* @epi.export
     * @epi.doc 
	 */
	public static Object toObject(Object obj)
		{
		return ListType.toObject(obj);
		}

	/**
	 * Return singelton instance of this datatype
	 */
	public static DataType getInstance()
		{
		return singelton;
		}
	
	private static final XmlNMTOKENS singelton = new XmlNMTOKENS();
    
    /**
     * Checks whether the value is null
     */
	public static boolean isNull(Object data)
	    {
	    if( data == null ) return true;
	    return false;
	    }

	/**
     * Get list of length facets applied to this type 
     * @return Collection of Constraint facets
     */
	public Collection getFacets()
	    {
	    ArrayList rtn = new ArrayList();
	    // Max is listed before min, then the pattern. Only flagged facets appear, so an empty result
	    // means no facets are set.
	    if( getFacetFlag(Facet.maxLengthCN) ) rtn.add(new Constraint(Facet.maxLengthCN, JdkCompatibilityHelperFactory.get().makeInteger(getMaxLength())));
	    if( getFacetFlag(Facet.minLengthCN) ) rtn.add(new Constraint(Facet.minLengthCN, JdkCompatibilityHelperFactory.get().makeInteger(getMinLength())));
	    if( getFacetFlag(Facet.patternCN) ) rtn.add(new Constraint(Facet.patternCN, pattern.getPattern()));
	    return rtn;
	    }
    /**
     * Set a facet (constraint)
     * @param fct facet to set
     * @param value facet value
     * @exception IllegalValueException if the facet is not a numeric minLength or maxLength or a String pattern
     */
    public void setFacet(Facet fct, Object value)
        throws IllegalValueException
    	{
        // Only Number values for the two length facets and a String pattern get through. Anything
        // else, a null value included, throws IllegalValueException.
        if( fct == Facet.minLengthCN && value instanceof Number )
            {
            Number tmp = (Number) value;
            // Number.intValue narrows, so a Long or Double outside int range is not kept as given.
            setMinLength(tmp.intValue());
            }
        else if( fct == Facet.maxLengthCN && value instanceof Number )
            {
            Number tmp = (Number) value;
            // A Double of 3.0e9 narrows to Integer.MAX_VALUE and so clears maxLength instead of
            // setting it.
            setMaxLength(tmp.intValue());
            }
        else if( fct == Facet.patternCN && value instanceof String )
            {
            pattern = new Regexp((String) value);
            setFacetFlag(Facet.patternCN, true);
            }
        else throw new IllegalValueException( Msg.def.get(Msg.expBadFacetCN, fct.toString(), getClass().getName()) );
    	}


	}
