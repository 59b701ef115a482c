package mellano.epi.management.intermediate;

import mellano.epi.util.TypedList;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.internal.XmlElementCls;
import mellano.epi.xml.internal.datatypes.XmlInt;
import mellano.epi.xml.internal.datatypes.XmlString;

import java.util.Map;

/**
 * EPI Application holds the following objects under it:
 * <UL>
 *   <LI> <B>AppServerList</B> - Holds List of App Servers that will
 *        be used by this application.
 *   <LI> <B>DeploymentList</B> - Holds the list of Deployments of this
 *        application.
 *   <LI> <B>DomainList</B> - The list of Domains.
 *   <LI> <B>NodeList</B> - Holds the list of computers (Nodes) that will
 *        run this application.
 *   <LI> <B>ServiceTypeList</B> - The list of Service Types associated with
 *        this application.
 *   <LI> <B>ServiceList</B> - The list of Services associated wuth this
 *        application.
 * </UL>
 */
public class EpiApplication extends XmlElementCls {

  /** Serialization version. */
  static final long serialVersionUID = 4088797334426960477L;
  
  /** XML attribute name. */
  public static final String VersionCN = "Version";

  /** Class constructor. */
  public EpiApplication(
  ) {
    // One XML attribute (Version) and nine elements: Title, Comment, AdminPassword and the six
    // lists. Adding a field means raising these counts.
    super(1, 9);
  }

  /** Class constructor for subclasses that add their own attributes
   * and elements.
   */
  protected EpiApplication(
    int atrsNum, int elmsNum
  ) {
    // Subclass counts are added to this class's own 1 and 9. For example, a subclass passing (2,
    // 3) reserves 3 attributes and 12 elements.
    super(atrsNum + 1, elmsNum + 9);
  }
  
  /** Return name schema that defines this XML element's format. */
  public Grammar getGrammar(
  ) throws IllegalValueException {
    return EpiApplication_1_0Grammar.create();
  }
  
  /** Return name and value pairs for each attribute that will be
   * associated with this XML element.
   */
  protected Map updateAttributes(
  ) throws IllegalValueException {
    Map attList = super.updateAttributes();
    // Version is written only when XmlInt does not treat it as null; the field starts at 0.
    if (!XmlInt.isNull(getVersion()))
      attList.put(VersionCN, new NameValuePair(VersionCN,
        XmlInt.toObject(getVersion())));
    return attList;
  }
  
  /** Set the named XML attribute's value. */
  public boolean putAttribute(
    String name, Object value
  ) throws IllegalValueException {
    // name and value must not be null, since equals and toString are called on them directly. Any
    // other name returns false, and the superclass is not consulted.
    if (name.equals(VersionCN)) {
      setVersion(XmlInt.toInt(value.toString()));
      return true;
    }
    return false;
  }
  
  /** Return name and value pairs for each element of complex type
   * that will be associated with this element.
   */
  protected Map updateElements(
  ) throws IllegalValueException {
    Map elmMap = super.updateElements();
    // Only values that are set are written, so a null field is left out of the output rather than
    // written as empty. AdminPassword is written with the other elements whenever it is set.
    if (!XmlString.isNull(getTitle()))
      elmMap.put("Title", new NameValuePair("Title",
        XmlString.toObject(getTitle())));
    if (!XmlString.isNull(getComment()))
      elmMap.put("Comment", new NameValuePair("Comment",
        XmlString.toObject(getComment())));
    if (!XmlString.isNull(getAdminPassword()))
      elmMap.put("AdminPassword", new NameValuePair("AdminPassword",
        XmlString.toObject(getAdminPassword())));
    // The lists are put as element objects themselves; the strings above go through
    // XmlString.toObject.
    if (getAppServerList() != null)
      elmMap.put("AppServerList", new NameValuePair("AppServerList",
        getAppServerList()));
    if (getDeploymentList() != null)
      elmMap.put("DeploymentList", new NameValuePair("DeploymentList",
        getDeploymentList()));
    if (getDomainList() != null)
      elmMap.put("DomainList", new NameValuePair("DomainList",
        getDomainList()));
    if (getNodeList() != null)
      elmMap.put("NodeList", new NameValuePair("NodeList",
        getNodeList()));
    if (getServiceTypeList() != null)
      elmMap.put("ServiceTypeList", new NameValuePair("ServiceTypeList",
        getServiceTypeList()));
    if (getServiceList() != null)
      elmMap.put("ServiceList", new NameValuePair("ServiceList",
        getServiceList()));
    return elmMap;
  }
  
  /** Set the named XML sub-element's value. */
  public boolean putElement(
    String name, Object value
  ) throws IllegalValueException {
    if (name.equals("Title")) {
      // The three string elements accept any value through toString(). The list elements below are
      // cast, so a value of another type throws ClassCastException.
      setTitle(XmlString.toString(value.toString()));
      return true;
    }
    if (name.equals("Comment")) {
      setComment(XmlString.toString(value.toString()));
      return true;
    }
    if (name.equals("AdminPassword")) {
      setAdminPassword(XmlString.toString(value.toString()));
      return true;
    }
    if (name.equals("AppServerList")) {
      setAppServerList((AppServerListType) value);
      return true;
    }
    if (name.equals("DeploymentList")) {
      setDeploymentList((DeploymentListType) value);
      return true;
    }
    if (name.equals("DomainList")) {
      setDomainList((DomainListType) value);
      return true;
    }
    if (name.equals("NodeList")) {
      setNodeList((NodeListType) value);
      return true;
    }
    if (name.equals("ServiceTypeList")) {
      setServiceTypeList((ServiceTypeListType) value);
      return true;
    }
    // Any other name returns false, and the superclass is not consulted.
    if (name.equals("ServiceList")) {
      setServiceList((ServiceListType) value);
      return true;
    }
    return false;
  }
  
  /** Return "true" if instance holds any attributes or elements,
   * "false" otherwise.
   */
  public boolean hasData(
  ) {
    try {
      // Any exception while collecting the maps is reported as no data rather than propagated.
      if (getElements().size() > 0 || getAttributes().size() > 0)
        return true;
      return false;
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * One shared list, returned to every caller of getEmptyTypedList.
   */
  private static final TypedList emptyEpiApplicationListCN =
    TypedList.getEmptyTypedList(EpiApplication.class);

  /** Return the empty list of EpiApplication objects. */
  public static TypedList getEmptyTypedList(
  ) {
    return emptyEpiApplicationListCN;
  }
  
  /**
   * The version of an EPI Application XML Model Schema in use.
   */
  private int Version = 0;
  
  /** Get the Version attribute.
   *
   * @return Object associated with Version
   */
  public int getVersion(
  ) {
    return Version;
  }
  
  /** Set the Version value.
   *
   * @param _data The Object value to set for Version.
   *
   */
  public void setVersion(
    int _data
  ) {
    Version = _data;
    // Version is an XML attribute, so it marks modifyAttributes. The element setters below mark
    // modifyElements instead, and a new setter must set the flag that matches how its field is
    // written.
    modifyAttributes = true;
  }
  
  /**
   * The title of an EPI Application instance.
   */
  private String Title = null;
  
  /** Get the Title element.
   *
   * @return Object associated with Title
   */
  public String getTitle(
  ) {
    return Title;
  }
  
  /** Set the Title value.
   *
   * @param _data The Object value to set for Title. Null
   * is allowed.
   *
   */
  public void setTitle(
    String _data
  ) {
    Title = _data;
    // Marks the elements as changed even when the same value is set again.
    modifyElements = true;
  }
  
  /**
   * An arbitrary user-specified string. Used to supply user-level
   * documentation to the entire application.
   */
  private String Comment = null;
  
  /** Get the Comment element.
   *
   * @return Object associated with Comment
   */
  public String getComment(
  ) {
    return Comment;
  }
  
  /** Set the Comment value.
   *
   * @param _data The Object value to set for Comment. Null
   * is allowed.
   *
   */
  public void setComment(
    String _data
  ) {
    Comment = _data;
    modifyElements = true;
  }
  
  /**
   * Password for an administrator login session.
   */
  private String AdminPassword = null;
  
  /** Get the AdminPassword element.
   *
   * @return Object associated with AdminPassword
   */
  public String getAdminPassword(
  ) {
    return AdminPassword;
  }
  
  /** Set the AdminPassword value.
   *
   * @param _data The Object value to set for AdminPassword. Null
   * is allowed.
   *
   */
  public void setAdminPassword(
    String _data
  ) {
    AdminPassword = _data;
    modifyElements = true;
  }
  
  /**
   * The <B>AppServerList</B> element holds the list of <B>AppServer</B>
   * elements, each of which describes an EPI Application Server and the
   * elements comprising it.
   */
  private AppServerListType AppServerList = null;
  
  /** Get the AppServerList element.
   *
   * @return Object associated with AppServerList
   */
  public AppServerListType getAppServerList(
  ) {
    return AppServerList;
  }
  
  /** Set the AppServerList value.
   *
   * @param _data The Object value to set for AppServerList. Null
   * is allowed.
   *
   */
  public void setAppServerList(
    AppServerListType _data
  ) {
    AppServerList = _data;
    modifyElements = true;
  }
  
  /**
   * The <B>DeploymentList</B> holds the list of <B>Deployment</B>
   * elements, each of which describes an EPI Application Deployment.
   */
  private DeploymentListType DeploymentList = null;
  
  /** Get the DeploymentList element.
   *
   * @return Object associated with DeploymentList
   */
  public DeploymentListType getDeploymentList(
  ) {
    return DeploymentList;
  }
  
  /** Set the DeploymentList value.
   *
   * @param _data The Object value to set for DeploymentList. Null
   * is allowed.
   *
   */
  public void setDeploymentList(
    DeploymentListType _data
  ) {
    DeploymentList = _data;
    modifyElements = true;
  }
  
  /**
   * The <B>DomainList</B> holds the list of <B>Domain</B> elements,
   * each of which describes an EPI Application Domain.
   */
  private DomainListType DomainList = null;
  
  /** Get the DomainList element.
   *
   * @return Object associated with DomainList
   */
  public DomainListType getDomainList(
  ) {
    return DomainList;
  }
  
  /** Set the DomainList value.
   *
   * @param _data The Object value to set for DomainList. Null
   * is allowed.
   *
   */
  public void setDomainList(
    DomainListType _data
  ) {
    DomainList = _data;
    modifyElements = true;
  }
  
  /**
   * The <B>NodeList</B> element holds the list of <B>Node</B>
   * elements, each of which represents a host taking part in the
   * EPI Application.
   */
  private NodeListType NodeList = null;
  
  /** Get the NodeList element.
   *
   * @return Object associated with NodeList
   */
  public NodeListType getNodeList(
  ) {
    return NodeList;
  }
  
  /** Set the NodeList value.
   *
   * @param _data The Object value to set for NodeList. Null
   * is allowed.
   *
   */
  public void setNodeList(
    NodeListType _data
  ) {
    NodeList = _data;
    modifyElements = true;
  }
  
  /**
   * The <B>ServiceTypeList</B> element holds the list of <B>ServiceType</B>
   * elements, each of which describes an EPI Application Service Type.
   */
  private ServiceTypeListType ServiceTypeList = null;
  
  /** Get the ServiceTypeList element.
   *
   * @return Object associated with ServiceTypeList
   */
  public ServiceTypeListType getServiceTypeList(
  ) {
    return ServiceTypeList;
  }
  
  /** Set the ServiceTypeList value.
   *
   * @param _data The Object value to set for ServiceTypeList. Null
   * is allowed.
   *
   */
  public void setServiceTypeList(
    ServiceTypeListType _data
  ) {
    ServiceTypeList = _data;
    modifyElements = true;
  }
  
  /**
   * The <B>ServiceList</B> element holds the list of <B>Service</B>
   * elements, each of which describes an EPI Application Service.
   */
  private ServiceListType ServiceList = null;
  
  /** Get the ServiceList element.
   *
   * @return Object associated with ServiceList
   */
  public ServiceListType getServiceList(
  ) {
    return ServiceList;
  }
  
  /** Set the ServiceList value.
   *
   * @param _data The Object value to set for ServiceList. Null
   * is allowed.
   *
   */
  public void setServiceList(
    ServiceListType _data
  ) {
    ServiceList = _data;
    modifyElements = true;
  }
} // END "public class EpiApplication extends XmlElementCls"
