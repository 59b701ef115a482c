/*
 * Enumeration datatype wrapping another DataType. validate accepts an object only if the wrapped
 * type validates it and it equals one of the listed values. Everything else is passed to the
 * wrapped object, so facet changes land on it.
 */
package mellano.epi.xml.internal.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlEncoding;
import mellano.epi.xml.internal.DataType;
import mellano.epi.xml.internal.Facet;
import mellano.epi.xml.internal.OutputSource;

import java.io.PrintStream;
import java.util.Collection;
import java.util.List;

public class XmlChoice extends DataType
{
	private final Object[] choiceValues;
	private final DataType realType;
	public XmlChoice(DataType dataType, List values)  throws IllegalValueException
	{
		if (dataType == null) 
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "dataType"));
		if (values == null) 
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "values"));
		int n = values.size();
		choiceValues = new Object[n];
		for (int i = 0; i < n; i++)
		{
			// Each element is cast to String and converted once here, so a bad entry aborts
			// construction with the wrapped type's exception.
			choiceValues[i] = dataType.convert((String)values.get(i));
		}
		realType = dataType;
	}
	public boolean validate(Object obj)
	{
		if (realType.validate(obj))
		{
			for (int i = 0; i < choiceValues.length; i++)
			{
				// Matching relies on equals of the converted type: with a byte type, the list
				// "1","2" matches only Byte values.
				if (obj.equals(choiceValues[i])) return true;
			}
		}
		return false;
	}
	public Object[] getChoceValues()
	{
		return choiceValues;
	}
	public Object valueOf(String str) throws IllegalValueException
	{
		// Parsing ignores the choice list; an unlisted value is caught only by validate.
		return realType.valueOf(str);
	}
	public boolean hasData(Object obj)
	{
		return realType.hasData(obj);
	}
	public void marshall(OutputSource stream, Object obj, XmlEncoding encoding) throws IllegalValueException
	{
		realType.marshall(stream, obj, encoding);
	}
	public void marshall(PrintStream stream, Object obj, XmlEncoding encoding) throws IllegalValueException
	{
		realType.marshall(stream, obj, encoding);
	}
	public String toString(Object obj)
	{
		return realType.toString(obj);
	}
    public void setFacets(Collection col) throws IllegalValueException 
    {
    	realType.setFacets(col);
    }
	public Collection getFacets()
	{
		return realType.getFacets();
	}
    public void setFacet(Facet fct, Object value) throws IllegalValueException
    {
    	realType.setFacet(fct, value);
    }


}
