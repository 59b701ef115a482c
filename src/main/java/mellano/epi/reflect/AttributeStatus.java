package mellano.epi.reflect;

/**
 * This interface is designed for enhancing Business Objects with
 * attribue status feature.
 *
 * <p>
 * What does it means ?
 * <br>

 * Look at this non-allocated Business Object :
 * <pre>
 *   Person p = PersonDM.newInstance();
 * </pre>
 * <p>
 * In this basic implementation, the primitive attributes will contain default values, 
 * string attributes with null, and object attributes with null.
 *
 * <p>
 * This behavior, nevertheless, might cause problems when implementing
 * an Object Relational mapping with a relational Data Base mining engine
 * underneath : The DataManger "knows" the exact undetermined status of
 * the attributes so he can optimize insert and update operation to be set string, for instance, with undetermined value
 * instead of null. That's correct because the DM know exactly what has been
 * changed or not for a given object. 
 *
 * <p>
 * For instance, the above statement, in relational case, will be translated into inserting person table in Data base for which all fields have default
 * values.
 *
 * <p>
 * Relational modeling usually wants to render relational calls in Data Base
 * as small as possible. This is accomplished by letting the DataManager know 
 * non-supported status of the attributes in the related Business Object. Then, in case of Update presistent call, the dataManager concerns itself only
 * with undetermined attributes which are marked as New attributes.
 * 
 * <p> 
 * Here how the formulation of such attrributes new attributes look like for
 * a specific Business Object. The following statements could be accommodated into the Business Object directly, or in a decorator that implements the
 * addStatus() method. 
 *     
 * <pre>
 *     // Lets define this attribute as undetermed
 *     ((AttributeStatus)p).setUndetermined(Person.LAST_NAME_ATR) ;
 *     ((AttributeStatus)p).setUndetermined(Person.FIRST_NAME_ATR) ;
 *     ...
 * </pre>
 * <p>
 * Another point to note is that a DataManager can be intelligent enough not
 * to allow a Business Object to be inserted to data base, for instance, unless
 * Person.LAST_NAME_ATR has a non undetermined value.          
 *
 * @see mellano.epi.datamanager.GenericDataManager
 * @see mellano.epi.reflect.InternalObjectFactory
 */
public interface AttributeStatus {
  /**
   * Ask if a given attribute is determined (contains a valid value).
   * Note that there is no correlation between having a persistence null
   * and a null value in memory. The attributes that are not supported should
   * not be determined and instead of a primitive or other built in string should
   * be null, as the undetermined semantics usually means that the datamanager
   * is "unaware" about the attributes properties.
   *
   * @param a The atttribute in question.
   * @exception java.lang.Error if the object is not created properly.
   * @returns true if the BO attribute is determined 
   */
  public boolean isDetermined(Attribute a) ;
  
  /**
   * This method sets attribute 'a' to be undetermined. 
   * 
   * @param a The related attribute
   * @exception java.lang.Error if the object is not created properly.
   */
  public void setUndetermined(Attribute a) ;
    
  /**
   * This method should be called after create() and findXXX().
   * It establishes the initial status of all the attributes in the object.
   * Typically, just after creating a new instance, the instance is not determined.
   * On the other hand freshly brought objects, such as objects that have been found out
   * of the data base, are assumed to be determined with their values in the Business
   * Object.
   *
   * <p>
   * The Object in this case cannot be left to automatically calculate the undetermined
   * status of its attributes because nothing in the Object International Model can
   * hint at what's loaded and what's not. (For example: Both attribute Person.NAME
   * or Person.AGE can be loaded in real life applications but yet the Object and the
   * model remains exactly the same. The same is true for attributes that has 
   * associations as well, such as storeHouseId or manager. 
   *
   * <p>
   * The newly created store house cannot be asssumed to be determined with STOREHOUSE_ID attribute. 
   * Yet, Data Base accesses can be minimized per instance, by letting the Data Manager know what's in use so load calls
   * are minimized.
   *
   * <p>
   * On the other hand, newly created objects remain with an empty 
   * AttributesList so they nearly always need refinement to be 
   * successfully inserted into data base.
   **/ 
    public void refresh(boolean isNew) ;
}
