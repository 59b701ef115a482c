package mellano.epi.xml.internal;

import mellano.epi.util.TypedList;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlEncoding;
import mellano.epi.xml.datatypes.Duration;
import mellano.epi.xml.datatypes.GMonthDay;
import mellano.epi.xml.datatypes.GYearMonth;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * A simple datatype is used to represent the data type of leaf elements such as PCDATA.
 */
public interface SimpleType
{
  /**
   * Validate the value
   */
  public boolean validate(Object value);

  /**
   * Marshall the value into the writer
   */
  public void marshall(OutputSource out, Object value, XmlEncoding enc)
  throws IllegalValueException;

  /**
   * Marshall the value into the stream using the correct encoding
   */
  public void marshall(PrintStream out, Object value, XmlEncoding enc)
  throws IllegalValueException;

  /**
   * Outputs the value in the string format.
   *
   * @return the value in a String form
   */
  public String toString(Object value);

  /**
   * Set a range of valid values for the leaf element
   */

  public void setFacets(Collection allFacets)
  throws IllegalValueException;

  /**
   * Get a range of valid values for the leaf element
   */

  public Collection getFacets();

  /**
   * Set the facet
   */

  public void setFacet(Facet facet, Object value)
  throws IllegalValueException;

  /**
   * Create a new object using provided string
   */

  public Object valueOf(String str)
  throws IllegalValueException;

  /**
   * Return true if the value is considured populated
   */

  public boolean hasData(Object data);

  /**
   * Convert a data item
   */
  public Object convert(String sdomain) 
  throws IllegalValueException;


  /**
   * Return the schema name
   */

  public String getSchemaTypeName();

  /**
   * Set the schema type name
   * @param name schema name override
   */
  public void setSchemaTypeName(String name);
  
  
  /** A convienient empty List of Boolean */
  TypedList emptyBooleanListCN = TypedList.getEmptyTypedList( Boolean.class );

  /** A convienient empty List of BigDecimal */
  TypedList emptyBigDecimalListCN = TypedList.getEmptyTypedList( BigDecimal.class );

  /** A convienient empty List of Duration */
  TypedList emptyDurationListCN = TypedList.getEmptyTypedList( Duration.class );

  /** A convienient empty List of GMonthDay */
  TypedList emptyGMonthDayListCN = TypedList.getEmptyTypedList( GMonthDay.class );

  /** A convienient empty List of GYearMonth */
  TypedList emptyGYearMonthListCN = TypedList.getEmptyTypedList( GYearMonth.class );

  /** A convienient empty List of Date */
  TypedList emptyDateListCN = TypedList.getEmptyTypedList( Date.class );
  
  /** A convienient empty List of Byte */
  TypedList emptyByteListCN = TypedList.getEmptyTypedList( Byte.class );
  
  /** A convienient empty List of Short */
  TypedList emptyShortListCN = TypedList.getEmptyTypedList( Short.class );
  
  /** A convienient empty List of Integer */
  TypedList emptyIntegerListCN = TypedList.getEmptyTypedList( Integer.class );
  
  /** A convienient empty List of Double */
  TypedList emptyDoubleListCN = TypedList.getEmptyTypedList( Double.class );
  
  /** A convienient empty List of Float */
  TypedList emptyFloatListCN = TypedList.getEmptyTypedList( Float.class );
  
  /** A convienient empty List of Long */
  TypedList emptyLongListCN = TypedList.getEmptyTypedList( Long.class );

  /** A convienient empty List of ArrayList */  
  TypedList emptyArrayListListCN = TypedList.getEmptyTypedList( ArrayList.class );
  
  /** A convienient empty List of Object */  
  TypedList emptyObjectListCN = TypedList.getEmptyTypedList( Object.class );
  
  /** A convienient empty List of Number */  
  TypedList emptyNumberListCN = TypedList.getEmptyTypedList( Number.class );
  
}
