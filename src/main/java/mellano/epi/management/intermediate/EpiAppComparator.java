package mellano.epi.management.intermediate;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.reflect.AbstractObjectComparator;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.reflect.ObjectDifferenceDetail;
import mellano.epi.reflect.SearchResultDetail;
import mellano.epi.reflect.SearchResultMatchType;
import mellano.epi.reflect.SearchResultSummary;
import mellano.epi.util.RE;
import mellano.epi.util.TypedList;
import mellano.epi.xml.XmlElement;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.regexp.RESyntaxException;

/**
 * Implementation of AbstractObjectComparator that works with EPI App
 * objects. Two EPI App objects match if:
 *  -   Their primary keys match.
 *  -   If they both don't have primary keys, then the objects themselves
 *      are equal.
 */
public class EpiAppComparator extends AbstractObjectComparator {

  /**
   * Returns the primary key value that uniquely identifies the object
   * for the lifetime of it instantiation.
   *
   * @param obj Object that has a primary key that can be extracted.
   *
   * @return Primary key value that uniquely identifies the object
   *        for the lifetime of it instantiation. Null if obj is null or
   *        has no primary key.
   */
  public Object getObjectPrimaryKey( Object obj ) {
    // Unlike findMatchingObject, a class with no key accessor yields null here rather than the
    // object itself.
    if ( obj == null )
      return null;

    // Get primary key for given object
    //
    AttributeAccessor accessor = getPrimaryKeyAccessor(obj);
    Object objId = null;
    if (accessor != null) {
      objId = accessor.get(obj);
    }

    // Return primary key value
    return objId;
  }


  /**
   * Returns true if the specified class should use the primary key for
   * finding matching objects.
   *
   * @param clazz  Class of objects that are being compared.
   *
   * @return True if primary key match should be performed for specified
   *        class, false otherwise.
   */
  public boolean doPrimaryKeyMatching( Class clazz ) {
    boolean retval = false;
    // Exact class comparison, so a subclass of a listed type answers false here.
    if (clazz.equals(Service.class)
      || clazz.equals(Field.class)
      || clazz.equals(Property.class)
      || clazz.equals(PropertyValue.class)
      || clazz.equals(AppServer.class)
      || clazz.equals(Domain.class)
      || clazz.equals(Node.class)
      || clazz.equals(ServiceType.class)
      || clazz.equals(Deployment.class)) {
      retval = true;
    }
    return retval;
  }

  /**
   * These accessors are resolved once, when the class loads, and are shared by all instances.
   * getPrimaryKeyAccessor picks one of them by the object's class.
   */
  private static final AttributeAccessor Service_NameATR =
    AttributeAccessor.find(Service.class, "Name");

  private static final AttributeAccessor Field_NameATR =
    AttributeAccessor.find(Field.class, "Name");

  private static final AttributeAccessor Property_NameATR =
    AttributeAccessor.find(Property.class, "Name");

  /**
   * PropertyValue is keyed by its PropertyName attribute, while every other keyed class uses Name.
   */
  private static final AttributeAccessor PropertyValue_NameATR =
    AttributeAccessor.find(PropertyValue.class, "PropertyName");

  private static final AttributeAccessor AppServer_NameATR =
    AttributeAccessor.find(AppServer.class, "Name");

  private static final AttributeAccessor Domain_NameATR =
    AttributeAccessor.find(Domain.class, "Name");

  private static final AttributeAccessor Node_NameATR =
    AttributeAccessor.find(Node.class, "Name");

  private static final AttributeAccessor ServiceType_NameATR =
    AttributeAccessor.find(ServiceType.class, "Name");

  private static final AttributeAccessor Deployment_NameATR =
    AttributeAccessor.find(Deployment.class, "Name");

  /**
   * Matches on the exact runtime class, so a subclass of Service or of any other listed type gets
   * no accessor here. It is then compared by its own equals() in findMatchingObject. This chain
   * and doPrimaryKeyMatching must list the same nine classes, or the two will disagree about which
   * objects are keyed.
   */
  private AttributeAccessor getPrimaryKeyAccessor(Object obj) {
    Class clazz = obj.getClass();
    AttributeAccessor accessor = null;
    if (clazz.equals(Service.class)) {
      accessor = Service_NameATR;
    } else if (clazz.equals(Field.class)) {
      accessor = Field_NameATR;
    } else if (clazz.equals(Property.class)) {
      accessor = Property_NameATR;
    } else if (clazz.equals(PropertyValue.class)) {
      accessor = PropertyValue_NameATR;
    } else if (clazz.equals(AppServer.class)) {
      accessor = AppServer_NameATR;
    } else if (clazz.equals(Domain.class)) {
      accessor = Domain_NameATR;
    } else if (clazz.equals(Node.class)) {
      accessor = Node_NameATR;
    } else if (clazz.equals(ServiceType.class)) {
      accessor = ServiceType_NameATR;
    } else if (clazz.equals(Deployment.class)) {
      accessor = Deployment_NameATR;
    }
    return accessor;
  }


  /**
   * Returns the element of the Collection that matches the specified
   * object.
   *
   * @param comparableObject  Comparable object
   * @param objCollection  Look for comparableObject in this list
   *
   * @return Matching element in objCollection if an identical object is
   *        found. Null is returned is no identical object is found.
   *
   * @throws EpiIllegalArgumentException If the comparableObject is null.
   * @throws EpiIllegalArgumentException If the comparableObjectId value
   *                                    is null.
   * @throws EpiIllegalArgumentException If the collectionObjectId value
   *                                    is null.
   */
  public Object findMatchingObject( Object comparableObject,
                                    Collection objCollection ) {
    if ( comparableObject == null ) {
      String msg = Msg.def.get(Msg.expNullArgCN, "comparableObject");
      throw new EpiIllegalArgumentException(msg);
    }

    // See if the primary key can be used for this object
    //
    AttributeAccessor accessor = getPrimaryKeyAccessor(comparableObject);
    // Without a key accessor the object itself stands in as its key, so matching falls back to
    // equals() on the whole object.
    Object comparableObjectId = comparableObject;
    if (accessor != null) {
      comparableObjectId = accessor.get(comparableObject);
    }
    // A keyed object whose key attribute is null is rejected rather than matched by identity.
    if (comparableObjectId == null) {
      String msg = Msg.def.get(Msg.expNullArgCN, "comparableObjectId");
      throw new EpiIllegalArgumentException(msg);
    }

    // Loop over all members of the collection and compare the primary keys
    //
    Iterator i = objCollection.iterator();
    while (i.hasNext()) {
      Object collectionObject = i.next();
      Object collectionObjectId = collectionObject;
      if (accessor != null) {
        collectionObjectId = accessor.get(collectionObject);
      }
      if (collectionObjectId == null) {
        String msg = Msg.def.get(Msg.expNullArgCN,
          "collectionObjectId");
        throw new EpiIllegalArgumentException(msg);
      }
      // The comparable side's key decides equality. For example, two Services both named "Billing"
      // match whatever their other attributes hold.
      if (comparableObjectId.equals(collectionObjectId)) {
        // Match found
        return collectionObject;
      }
    }
    // No match found
    return null;
  }

  /**
   * List of all comparable classes.
   */
  private final TypedList comparableClassList = initComparableClasses();

  /**
   * Initialize list of all comparable classes.
   */
  private static TypedList initComparableClasses() {
    // Each comparator gets its own list, because the field that calls this is an instance field.
    TypedList comparableClasses = new TypedList(Class.class, 3);

    comparableClasses.add(Collection.class);
    comparableClasses.add(XmlElement.class);
    comparableClasses.add(BusinessObject.class);

    return comparableClasses;
  }

  /**
   * Returns the list of all comparable classes.
   * @return List of all comparable classes.
   */
  public TypedList getComparableClasses() {
    // Returns the field itself, not a copy, so additions made by a caller stay in this instance's
    // list.
    return comparableClassList;
  }

  /**
   * List of all comparable attribute names to exclude.
   */
  private final TypedList excludedSearchAtrNames = initExcludedSearchAtrNames();

  /**
   * Initialize list of all comparable attribute names to exclude.
   */
  private static TypedList initExcludedSearchAtrNames() {
    TypedList atrNames = new TypedList(String.class, 4);

    // Contains string representation of a value
    atrNames.add("PCDATA");

    // Contains string representation of list of extra attributes
    atrNames.add("ExtraAttributes");

    // Contains string representation of list of extra elements
    atrNames.add("ExtraElements");

    // Contains string representation of XML comment
    atrNames.add("XmlComment");

    return atrNames;
  }

  /**
   * Returns the list of all comparable attribute names to exclude when
   * applying a search expression.
   * @return List of all comparable attribute names to exclude when
   *        applying a search expression.
   */
  public TypedList getExcludedSearchAtrNames() {
    // Returns the field itself, not a copy, so additions made by a caller stay in this instance's
    // list.
    return excludedSearchAtrNames;
  }

  private static final String detailObjectParamNameCN = "detailObject";

  /**
   * Returns the Service that the detailObject is associated with.
   *
   * @param detailObject Table of search results combined from different
   *                    objects. Can not be null.
   *
   * @return Service associated with detail item. If null is returned,
   *        no Service object could be found in the detailObject's
   *        context info.
   */
  public static Service findService(SearchResultDetail detailObject) {
    // Each finder here checks only detailObject for null. When no object of the requested class is
    // in the context, it returns null rather than throwing. The cast relies on findClassObject
    // returning an instance of the class it was asked for.
    checkForNull(detailObject, detailObjectParamNameCN);
    return (Service) detailObject.findClassObject(Service.class);
  }

  /**
   * Returns the PropertyValueListType object associated with the
   * detailObject.
   *
   * @param detailObject Table of search results combined from different
   *                    objects. Can not be null.
   *
   * @return PropertyValueListType object associated with detailObject.
   *        If null is returned, no PropertyValueListType object could
   *        be found in the detailObject's context info.
   */
  public static PropertyValueListType findPropertyValueList(
                                         SearchResultDetail detailObject ) {
    checkForNull(detailObject, detailObjectParamNameCN);
    return (PropertyValueListType)
      detailObject.findClassObject(PropertyValueListType.class);
  }

  /**
   * Returns the Property object associated with the detailObject.
   *
   * @param detailObject Table of search results combined from different
   *                    objects. Can not be null.
   *
   * @return Property object associated with detailObject.
   *        If null is returned, no Property object could
   *        be found in the detailObject's context info.
   */
  public static Property findProperty( SearchResultDetail detailObject ) {
    checkForNull(detailObject, detailObjectParamNameCN);
    return (Property) detailObject.findClassObject(Property.class);
  }

  /**
   * Returns the PropertyValue object associated with the detailObject.
   *
   * @param detailObject Table of search results combined from different
   *                    objects. Can not be null.
   *
   * @return PropertyValue object associated with detailObject.
   *        If null is returned, no PropertyValue object could
   *        be found in the detailObject's context info.
   */
  public static PropertyValue findPropertyValue(
      SearchResultDetail detailObject ) {
    checkForNull(detailObject, detailObjectParamNameCN);
    return (PropertyValue) detailObject.findClassObject(PropertyValue.class);
  }

  /**
   * Returns the Field object associated with the detailObject.
   *
   * @param detailObject Table of search results combined from different
   *                    objects. Can not be null.
   *
   * @return Field object associated with detailObject.
   *        If null is returned, no Field object could
   *        be found in the detailObject's context info.
   */
  public static Field findField( SearchResultDetail detailObject ) {
    checkForNull(detailObject, detailObjectParamNameCN);
    return (Field) detailObject.findClassObject(Field.class);
  }

  /**
   * Returns the Node object associated with the detailObject.
   *
   * @param detailObject Table of search results combined from different
   *                    objects. Can not be null.
   * @param app EPI Application object the detailObject relies on. Can not
   *           be null.
   *
   * @return Node object associated with detailObject.
   *        If null is returned, no Node object could
   *        be found in the detailObject's context info.
   *
   * @throws EpiIllegalArgumentException if app object is null.
   */
  public static Node findNode( SearchResultDetail detailObject,
                               EpiApplication app ) {
    // app is checked before detailObject, so when both are null the exception names "app". The
    // node is looked up by the name stored on the PropertyValueListType, not taken from the
    // detail. The result is null when no PropertyValueListType is in the detail's context.
    checkForNull(app, "app");
    Node retval = null;
    PropertyValueListType pvl = findPropertyValueList(detailObject);
    if (pvl != null) {
      retval = Utility.findNode(app, pvl.getNodeName());
    }
    return retval;
  }

  /**
   * Returns the Deployment object associated with the detailObject.
   *
   * @param detailObject Table of search results combined from different
   *                    objects. Can not be null.
   * @param app EPI Application object the detailObject relies on. Can not
   *           be null.
   *
   * @return Deployment object associated with detailObject.
   *        If null is returned, no Deployment object could
   *        be found in the detailObject's context info.
   *
   * @throws EpiIllegalArgumentException if app object is null.
   */
  public static Deployment findDeployment( SearchResultDetail detailObject,
                                           EpiApplication app ) {
    // Same order and lookup as findNode, using the deployment name stored on the
    // PropertyValueListType.
    checkForNull(app, "app");
    Deployment retval = null;
    PropertyValueListType pvl = findPropertyValueList(detailObject);
    if (pvl != null) {
      retval = Utility.findDeployment(app, pvl.getDeploymentName());
    }
    return retval;
  }

  /**
   * Returns the AppServer object associated with the detailObject.
   *
   * @param detailObject Table of search results combined from different
   *                    objects. Can not be null.
   * @param app EPI Application object the detailObject relies on. Can not
   *           be null.
   *
   * @return AppServer object associated with detailObject.
   *        If null is returned, no AppServer object could
   *        be found in the detailObject's context info.
   *
   * @throws EpiIllegalArgumentException if app object is null.
   */
  public static AppServer findAppServer( SearchResultDetail detailObject,
                                         EpiApplication app ) {
    // Same order and lookup as findNode, using the app server name stored on the
    // PropertyValueListType.
    checkForNull(app, "app");
    AppServer retval = null;
    PropertyValueListType pvl = findPropertyValueList(detailObject);
    if (pvl != null) {
      retval = Utility.findAppServer(app, pvl.getAppServerName());
    }
    return retval;
  }

  /**
   * Returns the Service object associated with the detailObject.
   *
   * @param detailObject Table of search results combined from different
   *                    objects. Can not be null.
   * @param findOld Flag if the old object should be searched.
   *
   * @return Service object associated with detailObject.
   *        If null is returned, no Service object could
   *        be found in the detailObject's context info.
   */
  public static Service findService( ObjectDifferenceDetail detailObject,
                                     boolean findOld ) {
    checkForNull(detailObject, detailObjectParamNameCN);
    return (Service) detailObject.findClassObject(findOld, Service.class);
  }

  /**
   * Returns the PropertyValueListType object associated with the
   * detailObject.
   *
   * @param detailObject Table of differences between two objects.
   *                    Can not be null.
   * @param findOld Flag if the old object should be searched.
   *
   * @return PropertyValueListType object associated with detailObject.
   *        If null is returned, no PropertyValueListType object could
   *        be found in the detailObject's context info.
   */
  public static PropertyValueListType findPropertyValueList(
                           ObjectDifferenceDetail detailObject,
                           boolean findOld ) {
    checkForNull(detailObject, detailObjectParamNameCN);
    return (PropertyValueListType) detailObject.findClassObject(
      findOld, PropertyValueListType.class);
  }

  /**
   * Returns the Property object associated with the detailObject.
   *
   * @param detailObject Table of differences between two objects.
   *                    Can not be null.
   * @param findOld Flag if the old object should be searched.
   *
   * @return Property object associated with detailObject.
   *        If null is returned, no Property object could
   *        be found in the detailObject's context info.
   */
  public static Property findProperty( ObjectDifferenceDetail detailObject,
                                       boolean findOld ) {
    checkForNull(detailObject, detailObjectParamNameCN);
    return (Property) detailObject.findClassObject(findOld, Property.class);
  }

  /**
   * Returns the PropertyValue object associated with the detailObject.
   *
   * @param detailObject Table of differences between two objects.
   *                    Can not be null.
   * @param findOld Flag if the old object should be searched.
   *
   * @return PropertyValue object associated with detailObject.
   *        If null is returned, no PropertyValue object could
   *        be found in the detailObject's context info.
   */
  public static PropertyValue findPropertyValue(
                                ObjectDifferenceDetail detailObject,
                                boolean findOld ) {
    checkForNull(detailObject, detailObjectParamNameCN);
    return (PropertyValue) detailObject.findClassObject(
      findOld, PropertyValue.class);
  }

  /**
   * Returns the Field object associated with the detailObject.
   *
   * @param detailObject Table of differences between two objects.
   *                    Can not be null.
   * @param findOld Flag if the old object should be searched.
   *
   * @return Field object associated with detailObject.
   *        If null is returned, no Field object could
   *        be found in the detailObject's context info.
   */
  public static Field findField( ObjectDifferenceDetail detailObject,
                                 boolean findOld ) {
    checkForNull(detailObject, detailObjectParamNameCN);
    return (Field) detailObject.findClassObject(findOld, Field.class);
  }

  /**
   * Returns the Node object associated with the detailObject.
   *
   * @param detailObject Table of differences between two objects.
   *                    Can not be null.
   * @param findOld Flag if the old object should be searched.
   * @param app EPI Application object the detailObject relies on. Can not
   *           be null.
   *
   * @return Node object associated with detailObject.
   *        If null is returned, no Node object could
   *        be found in the detailObject's context info.
   *
   * @throws EpiIllegalArgumentException if app object is null.
   */
  public static Node findNode( ObjectDifferenceDetail detailObject,
                               boolean findOld,
                               EpiApplication app ) {
    // Same order as the SearchResultDetail overload: app first, then detailObject inside
    // findPropertyValueList. findOld selects which side of the difference supplies the
    // PropertyValueListType.
    checkForNull(app, "app");
    Node retval = null;
    PropertyValueListType pvl = findPropertyValueList(detailObject, findOld);
    if (pvl != null) {
      retval = Utility.findNode(app, pvl.getNodeName());
    }
    return retval;
  }

  /**
   * Returns the Deployment object associated with the detailObject.
   *
   * @param detailObject Table of differences between two objects.
   *                    Can not be null.
   * @param findOld Flag if the old object should be searched.
   * @param app EPI Application object the detailObject relies on. Can not
   *           be null.
   *
   * @return Deployment object associated with detailObject.
   *        If null is returned, no Deployment object could
   *        be found in the detailObject's context info.
   *
   * @throws EpiIllegalArgumentException if app object is null.
   */
  public static Deployment findDeployment( ObjectDifferenceDetail detailObject,
                                           boolean findOld,
                                           EpiApplication app ) {
    checkForNull(app, "app");
    Deployment retval = null;
    // findOld is passed through, so the deployment name comes from the same side of the
    // difference.
    PropertyValueListType pvl = findPropertyValueList(detailObject, findOld);
    if (pvl != null) {
      retval = Utility.findDeployment(app, pvl.getDeploymentName());
    }
    return retval;
  }

  /**
   * Returns the AppServer object associated with the detailObject.
   *
   * @param detailObject Table of differences between two objects.
   *                    Can not be null.
   * @param findOld Flag if the old object should be searched.
   * @param app EPI Application object the detailObject relies on. Can not
   *           be null.
   *
   * @return AppServer object associated with detailObject.
   *        If null is returned, no AppServer object could
   *        be found in the detailObject's context info.
   *
   * @throws EpiIllegalArgumentException if app object is null.
   */
  public static AppServer findAppServer( ObjectDifferenceDetail detailObject,
                                         boolean findOld,
                                         EpiApplication app ) {
    checkForNull(app, "app");
    AppServer retval = null;
    // findOld is passed through, so the app server name comes from the same side of the
    // difference.
    PropertyValueListType pvl = findPropertyValueList(detailObject, findOld);
    if (pvl != null) {
      retval = Utility.findAppServer(app, pvl.getAppServerName());
    }
    return retval;
  }

  /**
   * Checks to see if the specified object is null. If it is,
   * an exception is thrown.
   *
   * @param obj Object to check for null value.
   * @param paramName Name of param that is being checked.
   *
   * @throws EpiIllegalArgumentException if obj is null.
   */
  private static void checkForNull( Object obj, String paramName ) {
    if (obj == null) {
      // String.valueOf keeps a null paramName from throwing here; the message then carries "null".
      String msg = Msg.def.get(Msg.expNullArgCN,
                               String.valueOf(paramName));
      throw new EpiIllegalArgumentException(msg);
    }
  }

  /**
   * Returns a Map of PropertyValue objects found in app and their
   * respective parent Service objects. The PropertyValue objects can
   * have any value for value part including null.
   * <P>
   * To better understand how this method works look at the following
   * example. Assume that app.ServiceList contains the following set of
   * Service objects:
   * <OL>
   *  <LI> Service S1
   *      <OL>
   *       <LI> PropertyValueList PVL1
   *            <OL>
   *             <LI> PropertyValue PV1
   *                <UL>
   *                 <LI> PropName = "SomeName"
   *                 <LI> PropValue = "SomeValue"
   *                </UL>
   *             </OL>
   *      </OL>
   *  </LI>
   *  <LI> Service S2
   *      <OL>
   *       <LI> PropertyValueList PVL2
   *            <OL>
   *             <LI> PropertyValue PV2
   *                <UL>
   *                 <LI> PropName = "SomeName"
   *                </UL>
   *             </OL>
   *        <LI> Service S3
   *             <OL>
   *              <LI> PropertyValueList PVL3
   *                   <OL>
   *                    <LI> PropertyValue PV3
   *                       <UL>
   *                        <LI> PropName = "NewName"
   *                       </UL>
   *                   </OL>
   *             </OL>
   *        </LI>
   *      </OL>
   *  </LI>
   * </OL>
   * Then calling EpiAppComparator.findPropertyValues(app,
   * "SomeName") would return a Map of the following type:
   *  App = find all PropValue object with "SomeName" as the PropertyName.
   *      Map {
   *           Map.Key {
   *                    (PV1, S1)
   *                   }
   *
   *           Map.Key {
   *                    (PV2, S2)
   *                   }
   *          }
   *
   * @param app EPI Application object to seach in. Can not be null.
   * @param propertyName Name of property that needs to be found. Can not
   *           be null.
   *
   * @return Map of with search result. Will not return a null value.
   */
  public static Map findPropertyValues( EpiApplication app,
                                        String propertyName ) {
    // Delegates with no service filter, so every matching PropertyValue is returned. Each is
    // paired with whatever Service its detail carries, which may be null.
    return findPropertyValues(app, null, propertyName);
  }


  /**
   * Returns a Map of PropertyValue objects found in app and their
   * respective parent Service objects. The PropertyValue objects can
   * have any value for value part including null.
   * <P>
   * For more details on how this method works see the documentation
   * for <CODE>findPropertyValues(EpiApplication, String)</CODE>.
   *
   * @param app EPI Application object to seach in. Can not be null.
   * @param serviceName Name of service to filter search results by.
   *           If null, no filter will be applied.
   * @param propertyName Name of property that needs to be found. Can not
   *           be null.
   *
   * @return Map of with search result. Will not return a null value.
   *
   * @throws EpiIllegalArgumentException if app object is null.
   * @throws EpiIllegalArgumentException if propertyName is null.
   */
  public static Map findPropertyValues( EpiApplication app,
                                        String serviceName,
                                        String propertyName ) {
    // app is not checked until the RE overload. A name that fails to compile therefore returns the
    // empty map even when app is null.
    checkForNull(propertyName, "propertyName");

    // The name is used as a pattern, not as a literal. The ^ and $ anchors force a whole-value
    // match, so "Port" does not match "AdminPort". Regex characters in the name still act as
    // operators, so "a.b" also matches "axb".
    RE re = null;
    try {
      // Create a query that will search for search property
      // name that match the property name
      re = new RE("^" + propertyName + "$");
    } catch (RESyntaxException e) {
      // Property name is invalid, therefore, no matches will
      // ever be found, so return an empty Map
      return Collections.EMPTY_MAP;
    }

    // Collections.EMPTY_MAP returned above cannot be modified, unlike the HashMap returned on this
    // path. Callers must not add to the result.
    return findPropertyValues(app, serviceName, re);
  }


  /**
   * Returns a Map of PropertyValue objects found in app and their
   * respective parent Service objects. The PropertyValue objects can
   * have any value for value part including null.
   * <P>
   * For more details on how this method works see the documentation
   * for <CODE>findPropertyValues(EpiApplication, String)</CODE>.
   *
   * @param app EPI Application object to seach in. Can not be null.
   * @param serviceName Name of service to filter search results by.
   *           If null, no filter will be applied.
   * @param re PropertyValue.PropertyName regular expression to use when
   *           searching for PropertyValue objects. Can not be null.
   *
   * @return Map of with search result. Will not return a null value.
   *
   * @throws EpiIllegalArgumentException if app object is null.
   * @throws EpiIllegalArgumentException if re is null.
   */
  public static Map findPropertyValues( EpiApplication app,
                                        String serviceName,
                                        RE re ) {
    checkForNull(app, "app");
    checkForNull(re, "re");
    // Keyed by PropertyValue, so a value reported by several details keeps only the last Service
    // put for it.
    Map retval = new HashMap(1);

    // Create new comparator instance to run the search
    EpiAppComparator comparator = new EpiAppComparator();

    // Search for all attribute values that match the expression
    SearchResultSummary summary = comparator.searchAtrValues(re,
                                                                 app,
                                                                 false,
                                                                 false);

    // Generate the filter based on search result
    List l = summary.getAllDetails();

    // Keep only detail objects that are associated with the
    // specified service
    Iterator i = l.iterator();
    // Both search flags are false, so null attributes and empty collections are never reported as
    // matches. The pattern is applied to every attribute value reachable from app, not only to
    // property names. This loop keeps only the details that have a PropertyValue in their context.
    while (i.hasNext()) {
      SearchResultDetail detail = (SearchResultDetail) i.next();

      // Add to retval if found PropertyValue object and associated
      // Service object match the specified service name (if one is
      // specified)
      PropertyValue pv = findPropertyValue(detail);
      if (pv != null) {
        Service detailService = findService(detail);
        // With no filter, a detail without a Service is still kept, mapped to null.
        if (serviceName == null) {
          retval.put(pv, detailService);
        } else if (detailService != null &&
                   serviceName.compareTo(detailService.getName()) == 0) {
          // The name comparison is exact and case-sensitive. Once a name is given, details without
          // a Service are dropped.
          retval.put(pv, detailService);
        }
      }
    }

    return retval;
  }

  /**
   * Returns a summary of where the matchingRE value can be found in
   * the rootObject's containment hierarchy. This method basically
   * generates a summary table that identifies what Containment
   * attribute was associated with the root Object.
   * <P>
   * Attributes that are instances of Collection or XmlElement will be
   * recursively searched until the only attributes available
   * are primitives (i.e. reference to an object that does not
   * have any attributes of its own). The attribute values for those
   * objects are then compared.
   *
   * @param matchingRE Regular express to use when finding matching
   *        values.
   * @param rootObject Root object that contains possible matching values.
   *        Can be null.
   * @param matchNullValue Flag if null values and empty Collection values
   *        should be considered to a match.
   *
   * @return Summary table that identifies what Containment attribute
   *        was associated with the root Object and indicates if the
   *        value matched, was null or did not match.
   */
  public SearchResultSummary searchAtrValues( RE matchingRE,
                                                  Object rootObject,
                                                  boolean matchNullValue ) {

    // matchNullValue is passed for both flags, so null values and empty collections are either
    // both matches or both not.
    SearchResultSummary results = new SearchResultSummary(rootObject);

    // Generate list of search results
    generateSearchResults(results,
                          matchingRE,
                          rootObject,
                          matchNullValue,
                          matchNullValue);

    // Return search results
    return results;
  }


  /**
   * Returns a summary of where the matchingRE value can be found in
   * the rootObject's containment hierarchy. This method basically
   * generates a summary table that identifies what Containment
   * attribute was associated with the root Object.
   * <P>
   * Attributes that are instances of Collection or XmlElement will be
   * recursively searched until the only attributes available
   * are primitives (i.e. reference to an object that does not
   * have any attributes of its own). The attribute values for those
   * objects are then compared.
   *
   * @param matchingRE Regular express to use when finding matching
   *        values.
   * @param rootObject Root object that contains possible matching values.
   *        Can be null.
   * @param matchNullValue Flag if null values should be considered to
   *        a match.
   * @param matchEmptyCollection Flag if empty Collection values should
   *        counted as matches.
   *
   * @return Summary table that identifies what Containment attribute
   *        was associated with the root Object and indicates if the
   *        value matched, was null or did not match.
   */
  public SearchResultSummary searchAtrValues( RE matchingRE,
                                                  Object rootObject,
                                                  boolean matchNullValue,
                                                  boolean matchEmptyCollection) {

    SearchResultSummary results = new SearchResultSummary(rootObject);

    // Generate list of search results
    generateSearchResults(results,
                          matchingRE,
                          rootObject,
                          matchNullValue,
                          matchEmptyCollection);

    // Return search results
    return results;
  }


  /**
   * Sub-routine of the searchAtrValues() method. Called to
   * populate the results SearchResultSummary table with information
   * about where attribute values match the regular expression.
   *
   * @param summaryResults Search result summary object that this method
   *                       will generate.
   * @param matchingRE Regular express to use when finding matching
   *        values.
   * @param rootObject Object currently being searched, can be null.
   * @param matchNullValue Flag if null values should be considered to
   *        a match.
   * @param matchEmptyCollection Flag if empty Collection values should
   *        counted as matches.
   */
  private void
  generateSearchResults( SearchResultSummary summaryResults,
                         RE matchingRE,
                         Object rootObject,
                         boolean matchNullValue,
                         boolean matchEmptyCollection) {

    // Record appropriate summaryResults relative to rootObject.
    SearchResultMatchType matchType = SearchResultMatchType.noMatchCN;

    // Null is recorded, not skipped, so the summary shows where a value was absent. It counts as a
    // match only when matchNullValue is set.
    if (rootObject == null) {
      // Object is null and null value is allowed
      if (matchNullValue) {
        matchType = SearchResultMatchType.isNullCN;
      }
      recordMatch(summaryResults, matchType, rootObject);
      return;
    }

    // rootObject not null. Determine what type of object it is
    Class rootClass = rootObject.getClass();

    // If RootClass is instance of Collection
    if (Collection.class.isAssignableFrom(rootClass)) {
      // Make a copy array of collection objects
      Object[] rootObjects = ((Collection) rootObject).toArray();

      // Empty collections are a match only if matchEmptyCollection is set
      if (rootObjects.length == 0) {
        if (matchEmptyCollection) {
          matchType = SearchResultMatchType.isEmptyCollectionCN;
        }
        // An empty collection is still recorded, as noMatch unless matchEmptyCollection is set.
        recordMatch(summaryResults, matchType, rootObject);
      } else {
        // toArray gives a snapshot, so the loop runs over the elements as they were when the
        // search reached this collection. Each element gets its own child summary. That summary
        // inherits this summary's parent attribute and parent object, since the element is reached
        // through the same attribute as the collection.
        for (int i = 0; i < rootObjects.length; i++) {
          Object  rootCollectionObject = rootObjects[i];

          SearchResultSummary collectionMatchSummary = new SearchResultSummary(rootCollectionObject, summaryResults);

          summaryResults.addChildSummary(collectionMatchSummary);
          collectionMatchSummary.setParentAttribute(summaryResults.getParentAttribute());
          collectionMatchSummary.setParentObject(summaryResults.getParentObject());

          // Do recursive search of the collection element
          generateSearchResults(collectionMatchSummary,
                                matchingRE,
                                rootCollectionObject,
                                matchNullValue,
                                matchEmptyCollection);
        }
      }
    }  else if (rootObject instanceof Comparable) {
      // If obect is instance of Comparable, but is not one of the business
      // objects for the application.
      //
      if (matchingRE.match(rootObject.toString())) {
        // Any Comparable, such as a String or an Integer, is treated as a leaf and matched on
        // toString(), even if it also has attributes. The pattern may be found anywhere in the
        // text unless it is anchored, as findPropertyValues anchors it. The Collection test comes
        // first, so a Comparable collection is still recursed into.
        matchType = SearchResultMatchType.yesMatchCN;
      }
      recordMatch(summaryResults, matchType, rootObject);
    } else {
      // Get access to all containment attributes.
      Collection accessors = AttributeAccessor.findAttributes(rootObject.getClass());

      // If class has no attributes to check, then do object matching
      if (accessors.isEmpty()) {
        // A class with no attributes is matched on its own toString(), the same way as a
        // Comparable leaf.
        if (matchingRE.match(rootObject.toString())) {
          matchType = SearchResultMatchType.yesMatchCN;
        }
        recordMatch(summaryResults, matchType, rootObject);
      } else {
        // Loop over all attributes associated with the current object
        // and compare their values.

        Iterator i = accessors.iterator();
        while (i.hasNext()) {
          AttributeAccessor accessor = (AttributeAccessor) i.next();

          Attribute attribute = accessor.getAttribute();

          // Get attribute value for current object
          Object rootValue = accessor.get(rootObject);

          // Reset for each attribute, so a match on an earlier attribute does not carry into the
          // next attribute's record.
          matchType = SearchResultMatchType.noMatchCN;

          if (rootValue == null) {
            if (matchNullValue) {
              matchType = SearchResultMatchType.isNullCN;
            }
            // Every attribute gets its own record with the owning object and the attribute, so
            // results point at the exact attribute that matched or was null.
            recordMatch(summaryResults,
                        matchType,
                        rootObject,
                        attribute,
                        rootValue);
          } else if (rootValue instanceof Comparable) {
            if (matchingRE.match(rootValue.toString())) {
              matchType = SearchResultMatchType.yesMatchCN;
            }
            recordMatch(summaryResults,
                        matchType,
                        rootObject,
                        attribute,
                        rootValue);
          } else if ((rootValue instanceof Collection) ||
                      (isComparableClass(rootValue.getClass()))) {
            // If it is instance of Collection or XmlElement
            //
            SearchResultSummary childSummary = new SearchResultSummary(rootValue, summaryResults);

            // The child summary records which attribute and owner led to rootValue, so matches
            // found deeper down can be traced back. Recursion depth follows the nesting depth of
            // the hierarchy.
            summaryResults.addChildSummary(childSummary);
            childSummary.setParentAttribute(attribute);
            childSummary.setParentObject(rootObject);

            // Do recursive search of the attribute value
            generateSearchResults(childSummary,
                                  matchingRE,
                                  rootValue,
                                  matchNullValue,
                                  matchEmptyCollection);
          } else {
            // A value that is neither Comparable nor recursed into is still matched on toString().
            if (matchingRE.match(rootValue.toString())) {
              matchType = SearchResultMatchType.yesMatchCN;
            }
            recordMatch(summaryResults,
                        matchType,
                        rootObject,
                        attribute,
                        rootValue);
          }
        }
      }
    }
  }
}
