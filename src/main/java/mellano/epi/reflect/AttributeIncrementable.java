package mellano.epi.reflect;

/**
 * Objects that implements this interface may have one or more attributes whose
 * value is dependent on the value of other attribute.
 * <p>
 * For example, consider this typical DataManager:
 * <pre>
 *   public class PersonDM extends mellano.epi.datamanager.GenericDataManager {
 *     // <b>method to be added for Business Objects that implement AttributeIncrementable</b>
 *     <b>public static {@link mellano.epi.reflect.AttributeIncrementer AttributeIncrementer}&lt;Person&gt; newIncrementor(Person p) {
 *       AttributeIncrementer&lt;Person&gt; incr = new AttributeIncrementer&lt;Person&gt;(p, "version");  // params (bo, "child_attribute") - may use multiple child attributes
 *       incr.register("detailsCount");                                // params ("parent_attribute")
 *       return incr;
 *     }</b>
 *     
 *     // business methods omitted from here ...
 *   }
 * </pre>
 * <p>
 * See more details about incrementable attributes in {@link mellano.epi.reflect.AttributeIncrementer AttributeIncrementer} javadoc.
 *
 * @see mellano.epi.reflect.AttributeIncrementer
 */
public interface AttributeIncrementable {

  /**
   * Returns the list of attributes that are dependent on other attributes.
   * 
   * @return the incrementable attributes
   */
  public Attribute[] getIncrementableAttributes() ;
  
  /**
   * Returns the list of current increment values of the attributes.
   * 
   * @return the increment values
   */
  public long[] getIncrementValues() ;
  
  /**
   * Sets new values to the incrementable attributes. It is used by the datamanager to change the values to their original state, in case of a failure in updating.
   * 
   * @param newAtrs - the atributes that should be changed
   * @param newValues - the values to set for the attributes
   */
  public void setIncrementedAttributeValues(Attribute[] newAtrs, long[] newValues) ;
  
}
