/*
 * Builds, once per process, the in-memory grammar for an XML application description: each element
 * name is bound either to a factory that creates a model object from this package or to a plain
 * string type, and then given its attributes and child content with lower and upper occurrence
 * counts. The constructor names the grammar, points it at its schema resource and registers it
 * with the internal grammar manager before calling init. init runs two phases in a fixed order:
 * createElements1 adds every element by name, then the reg methods fetch those elements back with
 * findElement and attach attributes and content. Because the reg methods only look elements up,
 * every name they use must already have been added in the first phase.
 */
package mellano.epi.management.intermediate;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.xml.EpiInternalGrammarManagerFactory;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlGrammarManager;
import mellano.epi.xml.internal.AttributeType;
import mellano.epi.xml.internal.ContentChoice;
import mellano.epi.xml.internal.ContentSimple;
import mellano.epi.xml.internal.GrammarAttributeCls;
import mellano.epi.xml.internal.GrammarElement;
import mellano.epi.xml.internal.GrammarType;
import mellano.epi.xml.internal.SimpleType;
import mellano.epi.xml.internal.XmlElementFactory;
import mellano.epi.xml.internal.datatypes.XmlBoolean;
import mellano.epi.xml.internal.datatypes.XmlInt;
import mellano.epi.xml.internal.datatypes.XmlString;

public final class EpiApplication_1_0Grammar extends Grammar
{
   /**
    * Serialization version id for this class; keep it unchanged unless serialized forms from other
    * builds of this class should stop being compatible.
    */
   static final long serialVersionUID = 483269304103654236L;

    private static final Log log = LogManagerCls.findLog(EpiApplication_1_0Grammar.class);

   /**
    * The names ending in TypeCN are list types that are never used directly as children in this
    * grammar; several concrete elements copy one of them and record it as their base. Each
    * constant serves both as the name an element is added under and as the key passed to
    * findElement, so the two phases agree by sharing these strings.
    */
   public static final String AppServerListTypeCN    = "AppServerListType";
   public static final String DomainListTypeCN    = "DomainListType";
   public static final String NodeListTypeCN    = "NodeListType";
   public static final String ServiceTypeListTypeCN    = "ServiceTypeListType";
   public static final String ServiceListTypeCN    = "ServiceListType";
   public static final String FieldListTypeCN    = "FieldListType";
   public static final String PropertyListTypeCN    = "PropertyListType";
   public static final String ValidValueListTypeCN    = "ValidValueListType";
   public static final String PropertyValueListTypeCN    = "PropertyValueListType";
   public static final String DependencyListTypeCN    = "DependencyListType";
   public static final String ServiceNodeListTypeCN    = "ServiceNodeListType";
   public static final String DeploymentListTypeCN    = "DeploymentListType";
   /**
    * Names of the concrete elements; each is added once in createElements1 and looked up again by
    * its reg method and by any parent that lists it as a child.
    */
   public static final String AppServerCN    = "AppServer";
   public static final String InfoClassCN    = "InfoClass";
   public static final String AppConfigPropertyListCN    = "AppConfigPropertyList";
   public static final String DomainCN    = "Domain";
   public static final String OwnerCN    = "Owner";
   public static final String PasswordCN    = "Password";
   public static final String NodeCN    = "Node";
   public static final String DescriptionCN    = "Description";
   public static final String CommentCN    = "Comment";
   public static final String CommonPropertyListCN    = "CommonPropertyList";
   public static final String ServiceTypeCN    = "ServiceType";
   public static final String EpiInterfaceCN    = "EpiInterface";
   public static final String CustomPropertyListCN    = "CustomPropertyList";
   public static final String ServiceCN    = "Service";
   public static final String ClassNameCN    = "ClassName";
   public static final String DependencyListCN    = "DependencyList";
   public static final String ServiceNodeListCN    = "ServiceNodeList";
   public static final String ServicePropertyValueListCN    = "ServicePropertyValueList";
   public static final String FieldListCN    = "FieldList";
   public static final String FieldCN    = "Field";
   public static final String PropertyListCN    = "PropertyList";
   public static final String PropertyValueListCN    = "PropertyValueList";
   public static final String PropertyCN    = "Property";
   public static final String ValidValueListCN    = "ValidValueList";
   public static final String DefaultValueCN    = "DefaultValue";
   public static final String ValidValueCN    = "ValidValue";
   public static final String DiscreteValueCN    = "DiscreteValue";
   public static final String RangeCN    = "Range";
   public static final String MinCN    = "Min";
   public static final String MaxCN    = "Max";
   public static final String PropertyValueCN    = "PropertyValue";
   public static final String ValueCN    = "Value";
   public static final String DependencyCN    = "Dependency";
   public static final String NodeRefCN    = "NodeRef";
   public static final String DeploymentCN    = "Deployment";
   public static final String EpiApplicationCN    = "EpiApplication";
   public static final String TitleCN    = "Title";
   public static final String AdminPasswordCN    = "AdminPassword";
   public static final String AppServerListCN    = "AppServerList";
   public static final String DeploymentListCN    = "DeploymentList";
   public static final String DomainListCN    = "DomainList";
   public static final String NodeListCN    = "NodeList";
   public static final String ServiceTypeListCN    = "ServiceTypeList";
   public static final String ServiceListCN    = "ServiceList";

   /**
    * Lazily built single instance handed out by create; it stays null until a construction has
    * completed without throwing.
    */
   private static EpiApplication_1_0Grammar theOne = null;

   /**
    * Protected, so callers in other packages go through create instead of building extra grammars
    * that would each register with the grammar manager again.
    */
   protected EpiApplication_1_0Grammar()
      throws IllegalValueException
   {
      // The grammar name and GrammarType.SchemaCN identify this grammar as a schema to the base
      // class.
      super("EpiApplication_1_0", GrammarType.SchemaCN);
      // Resource path of the schema file this grammar corresponds to, resolved from the classpath
      // root.
      setLocation("/mellano/epi/management/EpiApplication_1_0.xsd");
      // Registration with the shared manager happens before init, so the manager already holds
      // this instance while its elements are still being defined.
      XmlGrammarManager gm = EpiInternalGrammarManagerFactory.get();
      gm.add(this);
      // init must run inside the constructor so that no caller can obtain a grammar whose elements
      // have not yet been defined and linked.
      init();
   }

   /**
    * Synchronized so that two threads calling create at the same time cannot both see null and
    * construct and register two grammars. If construction throws IllegalValueException, the
    * exception reaches the caller and theOne stays null, so the next call tries again from
    * scratch.
    */
   public static synchronized EpiApplication_1_0Grammar create() 
      throws IllegalValueException
   {
      // The null check and the assignment both run under the class lock, which is what makes the
      // single instance hold.
      if (theOne == null)
      {
         theOne = new EpiApplication_1_0Grammar();
      }
      return theOne;
   }

   /**
    * Order matters here. All elements are created first, because every reg method looks its
    * element and children up by name. Within the reg phase, each list type gets its content before
    * any element that copies it, so each copy sees a type whose content is already attached. For
    * example, regPropertyListType runs before regAppConfigPropertyList, regCommonPropertyList,
    * regCustomPropertyList and regPropertyList, all of which copy it.
    */
   private void init() 
      throws IllegalValueException
   {
      // First phase: adds every element with either a factory or a simple type, but no attributes
      // or content yet.
      createElements1();
      // List types are filled before the concrete elements because most list-shaped elements below
      // are copies of these.
      regAppServerListType();
      regDomainListType();
      regNodeListType();
      regServiceTypeListType();
      regServiceListType();
      regFieldListType();
      regPropertyListType();
      regValidValueListType();
      regPropertyValueListType();
      regDependencyListType();
      regServiceNodeListType();
      regDeploymentListType();
      // Concrete elements: attributes and child content are attached to the objects created in the
      // first phase, not to new ones.
      regAppServer();
      regAppConfigPropertyList();
      regDomain();
      regNode();
      regCommonPropertyList();
      regServiceType();
      regCustomPropertyList();
      regService();
      regDependencyList();
      regServiceNodeList();
      regServicePropertyValueList();
      regFieldList();
      regField();
      regPropertyList();
      regPropertyValueList();
      regProperty();
      regValidValueList();
      regValidValue();
      regRange();
      regPropertyValue();
      regDependency();
      regNodeRef();
      regDeployment();
      // The root element is registered late; it only refers to its children by reference, so their
      // own content need not be complete yet.
      regEpiApplication();
      // These top-level list elements copy the list types filled near the start of init, so their
      // calls must stay after those.
      regAppServerList();
      regDeploymentList();
      regDomainList();
      regNodeList();
      regServiceTypeList();
      regServiceList();
   }

   /** Element Definition section **/
   private void createElements1()
      throws IllegalValueException
   {
      // Reused for each factory-backed element; every add call stores the current factory, so
      // reassigning the variable does not affect elements already added.
      XmlElementFactory factory;
      GrammarElement elem;

      // Each anonymous factory pairs newInstance, which returns a fresh model object per call,
      // with getElementClass, which returns that same class; keep the two in step when changing a
      // mapped class.
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.AppServerListType();}
         public Class getElementClass() {return mellano.epi.management.intermediate.AppServerListType.class;}
      };
      elem = new GrammarElement(AppServerListTypeCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.DomainListType();}
         public Class getElementClass() {return mellano.epi.management.intermediate.DomainListType.class;}
      };
      elem = new GrammarElement(DomainListTypeCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.NodeListType();}
         public Class getElementClass() {return mellano.epi.management.intermediate.NodeListType.class;}
      };
      elem = new GrammarElement(NodeListTypeCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.ServiceTypeListType();}
         public Class getElementClass() {return mellano.epi.management.intermediate.ServiceTypeListType.class;}
      };
      elem = new GrammarElement(ServiceTypeListTypeCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.ServiceListType();}
         public Class getElementClass() {return mellano.epi.management.intermediate.ServiceListType.class;}
      };
      elem = new GrammarElement(ServiceListTypeCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.FieldListType();}
         public Class getElementClass() {return mellano.epi.management.intermediate.FieldListType.class;}
      };
      elem = new GrammarElement(FieldListTypeCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.PropertyListType();}
         public Class getElementClass() {return mellano.epi.management.intermediate.PropertyListType.class;}
      };
      elem = new GrammarElement(PropertyListTypeCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.ValidValueListType();}
         public Class getElementClass() {return mellano.epi.management.intermediate.ValidValueListType.class;}
      };
      elem = new GrammarElement(ValidValueListTypeCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.PropertyValueListType();}
         public Class getElementClass() {return mellano.epi.management.intermediate.PropertyValueListType.class;}
      };
      elem = new GrammarElement(PropertyValueListTypeCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.DependencyListType();}
         public Class getElementClass() {return mellano.epi.management.intermediate.DependencyListType.class;}
      };
      elem = new GrammarElement(DependencyListTypeCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.ServiceNodeListType();}
         public Class getElementClass() {return mellano.epi.management.intermediate.ServiceNodeListType.class;}
      };
      elem = new GrammarElement(ServiceNodeListTypeCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.DeploymentListType();}
         public Class getElementClass() {return mellano.epi.management.intermediate.DeploymentListType.class;}
      };
      elem = new GrammarElement(DeploymentListTypeCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.AppServer();}
         public Class getElementClass() {return mellano.epi.management.intermediate.AppServer.class;}
      };
      elem = new GrammarElement(AppServerCN, factory);
      add(elem);
   
      // Text-only elements are built with an XmlString type instead of a factory, so their content
      // stays a string rather than a model object; a new XmlString instance is created for each
      // such element.
      SimpleType type = new XmlString();
      elem = new GrammarElement(InfoClassCN, type);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.AppConfigPropertyList();}
         public Class getElementClass() {return mellano.epi.management.intermediate.AppConfigPropertyList.class;}
      };
      elem = new GrammarElement(AppConfigPropertyListCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.Domain();}
         public Class getElementClass() {return mellano.epi.management.intermediate.Domain.class;}
      };
      elem = new GrammarElement(DomainCN, factory);
      add(elem);
   
      // Owner and Password are plain string children, later made optional children of Domain.
      type = new XmlString();
      elem = new GrammarElement(OwnerCN, type);
      add(elem);
   
      type = new XmlString();
      elem = new GrammarElement(PasswordCN, type);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.Node();}
         public Class getElementClass() {return mellano.epi.management.intermediate.Node.class;}
      };
      elem = new GrammarElement(NodeCN, factory);
      add(elem);
   
      // Description and Comment are defined once and reused as optional children of several
      // elements (Node, ServiceType, Service, Field, Deployment; Comment also under Property,
      // PropertyValue and the root).
      type = new XmlString();
      elem = new GrammarElement(DescriptionCN, type);
      add(elem);
   
      type = new XmlString();
      elem = new GrammarElement(CommentCN, type);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.CommonPropertyList();}
         public Class getElementClass() {return mellano.epi.management.intermediate.CommonPropertyList.class;}
      };
      elem = new GrammarElement(CommonPropertyListCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.ServiceType();}
         public Class getElementClass() {return mellano.epi.management.intermediate.ServiceType.class;}
      };
      elem = new GrammarElement(ServiceTypeCN, factory);
      add(elem);
   
      // EpiInterface is plain text; regServiceType later requires exactly one per ServiceType.
      type = new XmlString();
      elem = new GrammarElement(EpiInterfaceCN, type);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.CustomPropertyList();}
         public Class getElementClass() {return mellano.epi.management.intermediate.CustomPropertyList.class;}
      };
      elem = new GrammarElement(CustomPropertyListCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.Service();}
         public Class getElementClass() {return mellano.epi.management.intermediate.Service.class;}
      };
      elem = new GrammarElement(ServiceCN, factory);
      add(elem);
   
      // ClassName holds its class name as plain text; regService requires exactly one per Service.
      type = new XmlString();
      elem = new GrammarElement(ClassNameCN, type);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.DependencyList();}
         public Class getElementClass() {return mellano.epi.management.intermediate.DependencyList.class;}
      };
      elem = new GrammarElement(DependencyListCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.ServiceNodeList();}
         public Class getElementClass() {return mellano.epi.management.intermediate.ServiceNodeList.class;}
      };
      elem = new GrammarElement(ServiceNodeListCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.ServicePropertyValueList();}
         public Class getElementClass() {return mellano.epi.management.intermediate.ServicePropertyValueList.class;}
      };
      elem = new GrammarElement(ServicePropertyValueListCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.FieldList();}
         public Class getElementClass() {return mellano.epi.management.intermediate.FieldList.class;}
      };
      elem = new GrammarElement(FieldListCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.Field();}
         public Class getElementClass() {return mellano.epi.management.intermediate.Field.class;}
      };
      elem = new GrammarElement(FieldCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.PropertyList();}
         public Class getElementClass() {return mellano.epi.management.intermediate.PropertyList.class;}
      };
      elem = new GrammarElement(PropertyListCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.PropertyValueList();}
         public Class getElementClass() {return mellano.epi.management.intermediate.PropertyValueList.class;}
      };
      elem = new GrammarElement(PropertyValueListCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.Property();}
         public Class getElementClass() {return mellano.epi.management.intermediate.Property.class;}
      };
      elem = new GrammarElement(PropertyCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.ValidValueList();}
         public Class getElementClass() {return mellano.epi.management.intermediate.ValidValueList.class;}
      };
      elem = new GrammarElement(ValidValueListCN, factory);
      add(elem);
   
      // DefaultValue is plain text, and nothing in this grammar checks it against the sibling
      // ValidValueList.
      type = new XmlString();
      elem = new GrammarElement(DefaultValueCN, type);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.ValidValue();}
         public Class getElementClass() {return mellano.epi.management.intermediate.ValidValue.class;}
      };
      elem = new GrammarElement(ValidValueCN, factory);
      add(elem);
   
      // DiscreteValue is one of the two alternatives that regValidValue allows inside ValidValue.
      type = new XmlString();
      elem = new GrammarElement(DiscreteValueCN, type);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.Range();}
         public Class getElementClass() {return mellano.epi.management.intermediate.Range.class;}
      };
      elem = new GrammarElement(RangeCN, factory);
      add(elem);
   
      // Min and Max are typed as strings, so this grammar applies no numeric check or ordering
      // between them.
      type = new XmlString();
      elem = new GrammarElement(MinCN, type);
      add(elem);
   
      type = new XmlString();
      elem = new GrammarElement(MaxCN, type);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.PropertyValue();}
         public Class getElementClass() {return mellano.epi.management.intermediate.PropertyValue.class;}
      };
      elem = new GrammarElement(PropertyValueCN, factory);
      add(elem);
   
      // Value is the single required text child of PropertyValue.
      type = new XmlString();
      elem = new GrammarElement(ValueCN, type);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.Dependency();}
         public Class getElementClass() {return mellano.epi.management.intermediate.Dependency.class;}
      };
      elem = new GrammarElement(DependencyCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.NodeRef();}
         public Class getElementClass() {return mellano.epi.management.intermediate.NodeRef.class;}
      };
      elem = new GrammarElement(NodeRefCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.Deployment();}
         public Class getElementClass() {return mellano.epi.management.intermediate.Deployment.class;}
      };
      elem = new GrammarElement(DeploymentCN, factory);
      add(elem);
   
      // EpiApplication is the root object that regEpiApplication fills with its required lists.
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.EpiApplication();}
         public Class getElementClass() {return mellano.epi.management.intermediate.EpiApplication.class;}
      };
      elem = new GrammarElement(EpiApplicationCN, factory);
      add(elem);
   
      // Title and AdminPassword are text children of the root: Title is required once,
      // AdminPassword is optional.
      type = new XmlString();
      elem = new GrammarElement(TitleCN, type);
      add(elem);
   
      type = new XmlString();
      elem = new GrammarElement(AdminPasswordCN, type);
      add(elem);
   
      // The six list elements below are the root's children; in the reg phase each becomes a copy
      // of its matching list type.
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.AppServerList();}
         public Class getElementClass() {return mellano.epi.management.intermediate.AppServerList.class;}
      };
      elem = new GrammarElement(AppServerListCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.DeploymentList();}
         public Class getElementClass() {return mellano.epi.management.intermediate.DeploymentList.class;}
      };
      elem = new GrammarElement(DeploymentListCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.DomainList();}
         public Class getElementClass() {return mellano.epi.management.intermediate.DomainList.class;}
      };
      elem = new GrammarElement(DomainListCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.NodeList();}
         public Class getElementClass() {return mellano.epi.management.intermediate.NodeList.class;}
      };
      elem = new GrammarElement(NodeListCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.ServiceTypeList();}
         public Class getElementClass() {return mellano.epi.management.intermediate.ServiceTypeList.class;}
      };
      elem = new GrammarElement(ServiceTypeListCN, factory);
      add(elem);
   
      factory = new XmlElementFactory()
      {
         public Object newInstance() {return new mellano.epi.management.intermediate.ServiceList();}
         public Class getElementClass() {return mellano.epi.management.intermediate.ServiceList.class;}
      };
      elem = new GrammarElement(ServiceListCN, factory);
      add(elem);
   
   }

   /** Elements registration section **/
   private void regAppServerListType()
      throws IllegalValueException
   {
      // findElement returns the element created in the first phase, so content added here changes
      // the same object that parents and copies refer to.
      GrammarElement elem = findElement(AppServerListTypeCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      atr = null;

      // ContentSimple takes the child, the minimum count, the maximum count and the owning
      // element. Here 1 and -1 mean at least one AppServer is required. The upper bound -1 is the
      // value every repeating child in this grammar uses, while single children use 1.
      elem.add(
         new ContentSimple(
            findElement(AppServerCN), 1, -1, elem)); /* element */
   }

   private void regDomainListType()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(DomainListTypeCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      atr = null;

      // A minimum of 0 lets a DomainList be empty, unlike the AppServer, Node, Property, NodeRef
      // and Deployment lists, which need at least one entry.
      elem.add(
         new ContentSimple(
            findElement(DomainCN), 0, -1, elem)); /* element */
   }

   private void regNodeListType()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(NodeListTypeCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      atr = null;

      elem.add(
         new ContentSimple(
            findElement(NodeCN), 1, -1, elem)); /* element */
   }

   private void regServiceTypeListType()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(ServiceTypeListTypeCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      atr = null;

      // Exactly one CommonPropertyList is added ahead of one or more ServiceType entries; the two
      // are added in that order.
      elem.add(
         new ContentSimple(
            findElement(CommonPropertyListCN), 1, 1, elem)); /* element */
      elem.add(
         new ContentSimple(
            findElement(ServiceTypeCN), 1, -1, elem)); /* element */
   }

   private void regServiceListType()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(ServiceListTypeCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      atr = null;

      // A ServiceList may be empty, since its minimum is 0.
      elem.add(
         new ContentSimple(
            findElement(ServiceCN), 0, -1, elem)); /* element */
   }

   private void regFieldListType()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(FieldListTypeCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      atr = null;

      // Fields are optional: a FieldList may hold none.
      elem.add(
         new ContentSimple(
            findElement(FieldCN), 0, -1, elem)); /* element */
   }

   private void regPropertyListType()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(PropertyListTypeCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      atr = null;

      // A property list needs at least one Property. This applies to all four elements that copy
      // this type.
      elem.add(
         new ContentSimple(
            findElement(PropertyCN), 1, -1, elem)); /* element */
   }

   private void regValidValueListType()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(ValidValueListTypeCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      atr = null;

      // A ValidValueList may hold zero ValidValue entries.
      elem.add(
         new ContentSimple(
            findElement(ValidValueCN), 0, -1, elem)); /* element */
   }

   private void regPropertyValueListType()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(PropertyValueListTypeCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // These three required attributes are built with the constructor that takes no datatype, so
      // their values stay untyped, unlike the XmlBoolean and XmlInt attributes elsewhere. Every
      // element copying this type, such as ServicePropertyValueList and PropertyValueList, needs
      // DeploymentName, NodeName and AppServerName.
      atr = new GrammarAttributeCls("DeploymentName",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);

      atr = new GrammarAttributeCls("NodeName",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);

      atr = new GrammarAttributeCls("AppServerName",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);

      // After its attributes, the type needs one or more PropertyValue children.
      elem.add(
         new ContentSimple(
            findElement(PropertyValueCN), 1, -1, elem)); /* element */
   }

   private void regDependencyListType()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(DependencyListTypeCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      atr = null;

      // A Dependency list may be empty.
      elem.add(
         new ContentSimple(
            findElement(DependencyCN), 0, -1, elem)); /* element */
   }

   private void regServiceNodeListType()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(ServiceNodeListTypeCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      atr = null;

      // Each ServiceNodeList must name at least one node through NodeRef.
      elem.add(
         new ContentSimple(
            findElement(NodeRefCN), 1, -1, elem)); /* element */
   }

   private void regDeploymentListType()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(DeploymentListTypeCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      atr = null;

      // At least one Deployment is required in every copy of this type.
      elem.add(
         new ContentSimple(
            findElement(DeploymentCN), 1, -1, elem)); /* element */
   }

   private void regAppServer()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(AppServerCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Name is required and untyped. Name appears the same way on AppServer, Domain, Node,
      // ServiceType, Service, Field, Property and Deployment.
      atr = new GrammarAttributeCls("Name",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);

      // Each typed attribute gets its own new XmlBoolean instance; IsGeneric uses impliedCN, not
      // requiredCN, so it may be absent.
      type = new XmlBoolean();
      atr = new GrammarAttributeCls("IsGeneric",
         type, AttributeType.impliedCN, elem); /* attribute */
      elem.add(atr);

      // InfoClass must appear exactly once (1, 1), while AppConfigPropertyList may appear at most
      // once (0, 1).
      elem.add(
         new ContentSimple(
            findElement(InfoClassCN), 1, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(AppConfigPropertyListCN), 0, 1, elem)); /* element */
   }

   private void regAppConfigPropertyList()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(AppConfigPropertyListCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // copy takes over the content of PropertyListType and setExtendElement records it as the
      // base. The copy depends on regPropertyListType having already run, which init guarantees by
      // calling it earlier.
      elem.copy(findElement(PropertyListTypeCN));
      elem.setExtendElement(findElement(PropertyListTypeCN));
   }

   private void regDomain()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(DomainCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Domain needs a Name, and its Owner and Password children are each optional and single.
      atr = new GrammarAttributeCls("Name",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);

      elem.add(
         new ContentSimple(
            findElement(OwnerCN), 0, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(PasswordCN), 0, 1, elem)); /* element */
   }

   private void regNode()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(NodeCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Node has one required untyped Name, two untyped impliedCN attributes for include and
      // exclude patterns, and an XmlBoolean IsGeneric.
      atr = new GrammarAttributeCls("Name",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);

      atr = new GrammarAttributeCls("IncludeRegExp",
         AttributeType.impliedCN, elem); /* attribute */
      elem.add(atr);

      atr = new GrammarAttributeCls("ExcludeRegExp",
         AttributeType.impliedCN, elem); /* attribute */
      elem.add(atr);

      type = new XmlBoolean();
      atr = new GrammarAttributeCls("IsGeneric",
         type, AttributeType.impliedCN, elem); /* attribute */
      elem.add(atr);

      // Description and Comment are each allowed at most once per Node and may both be left out.
      elem.add(
         new ContentSimple(
            findElement(DescriptionCN), 0, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(CommentCN), 0, 1, elem)); /* element */
   }

   private void regCommonPropertyList()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(CommonPropertyListCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Same base as AppConfigPropertyList, CustomPropertyList and PropertyList, so all four
      // accept the same one-or-more Property content.
      elem.copy(findElement(PropertyListTypeCN));
      elem.setExtendElement(findElement(PropertyListTypeCN));
   }

   private void regServiceType()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(ServiceTypeCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      atr = new GrammarAttributeCls("Name",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);

      // A ServiceType's optional Description and Comment are followed by its one required
      // EpiInterface and an optional CustomPropertyList.
      elem.add(
         new ContentSimple(
            findElement(DescriptionCN), 0, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(CommentCN), 0, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(EpiInterfaceCN), 1, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(CustomPropertyListCN), 0, 1, elem)); /* element */
   }

   private void regCustomPropertyList()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(CustomPropertyListCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Copies PropertyListType like the other property lists; init calls this before regService
      // and regField.
      elem.copy(findElement(PropertyListTypeCN));
      elem.setExtendElement(findElement(PropertyListTypeCN));
   }

   private void regService()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(ServiceCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Name, Type and DomainName are required untyped attributes. IsLocked uses optionalCN and
      // IsRegistry uses impliedCN, so the grammar keeps these two non-required kinds distinct.
      atr = new GrammarAttributeCls("Name",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);

      atr = new GrammarAttributeCls("Type",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);

      atr = new GrammarAttributeCls("DomainName",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);

      type = new XmlBoolean();
      atr = new GrammarAttributeCls("IsLocked",
         type, AttributeType.optionalCN, elem); /* attribute */
      elem.add(atr);

      type = new XmlBoolean();
      atr = new GrammarAttributeCls("IsRegistry",
         type, AttributeType.impliedCN, elem); /* attribute */
      elem.add(atr);

      elem.add(
         new ContentSimple(
            findElement(DescriptionCN), 0, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(CommentCN), 0, 1, elem)); /* element */

      // ClassName, ServiceNodeList and FieldList are each required exactly once. DependencyList is
      // optional and single, and ServicePropertyValueList may repeat.
      elem.add(
         new ContentSimple(
            findElement(ClassNameCN), 1, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(DependencyListCN), 0, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(ServiceNodeListCN), 1, 1, elem)); /* element */

      // Because ServicePropertyValueList copies PropertyValueListType, each repeat carries its own
      // required DeploymentName, NodeName and AppServerName attributes.
      elem.add(
         new ContentSimple(
            findElement(ServicePropertyValueListCN), 0, -1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(FieldListCN), 1, 1, elem)); /* element */
   }

   private void regDependencyList()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(DependencyListCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Gives DependencyList the zero-or-more Dependency content of its base type and records that
      // base.
      elem.copy(findElement(DependencyListTypeCN));
      elem.setExtendElement(findElement(DependencyListTypeCN));
   }

   private void regServiceNodeList()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(ServiceNodeListCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Copies the one-or-more NodeRef content of ServiceNodeListType.
      elem.copy(findElement(ServiceNodeListTypeCN));
      elem.setExtendElement(findElement(ServiceNodeListTypeCN));
   }

   private void regServicePropertyValueList()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(ServicePropertyValueListCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Copies PropertyValueListType, including its three required attributes, and so inherits
      // both attributes and content from its base.
      elem.copy(findElement(PropertyValueListTypeCN));
      elem.setExtendElement(findElement(PropertyValueListTypeCN));
   }

   private void regFieldList()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(FieldListCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // FieldList takes its optional, repeating Field content from FieldListType.
      elem.copy(findElement(FieldListTypeCN));
      elem.setExtendElement(findElement(FieldListTypeCN));
   }

   private void regField()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(FieldCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Field has a required Name plus IsArray and IsLocked as optionalCN booleans.
      atr = new GrammarAttributeCls("Name",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);

      type = new XmlBoolean();
      atr = new GrammarAttributeCls("IsArray",
         type, AttributeType.optionalCN, elem); /* attribute */
      elem.add(atr);

      type = new XmlBoolean();
      atr = new GrammarAttributeCls("IsLocked",
         type, AttributeType.optionalCN, elem); /* attribute */
      elem.add(atr);

      elem.add(
         new ContentSimple(
            findElement(DescriptionCN), 0, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(CommentCN), 0, 1, elem)); /* element */

      // Each Field must hold exactly one PropertyList and may hold any number of PropertyValueList
      // children, from zero up.
      elem.add(
         new ContentSimple(
            findElement(PropertyListCN), 1, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(PropertyValueListCN), 0, -1, elem)); /* element */
   }

   private void regPropertyList()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(PropertyListCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // The plain PropertyList child used by Field is a fourth copy of PropertyListType.
      elem.copy(findElement(PropertyListTypeCN));
      elem.setExtendElement(findElement(PropertyListTypeCN));
   }

   private void regPropertyValueList()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(PropertyValueListCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // PropertyValueList is the second copy of PropertyValueListType, used by Field;
      // ServicePropertyValueList is the other.
      elem.copy(findElement(PropertyValueListTypeCN));
      elem.setExtendElement(findElement(PropertyValueListTypeCN));
   }

   private void regProperty()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(PropertyCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Property requires both Name and Type, each untyped.
      atr = new GrammarAttributeCls("Name",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);

      atr = new GrammarAttributeCls("Type",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);

      // Comment, ValidValueList and DefaultValue are each optional and allowed at most once per
      // Property.
      elem.add(
         new ContentSimple(
            findElement(CommentCN), 0, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(ValidValueListCN), 0, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(DefaultValueCN), 0, 1, elem)); /* element */
   }

   private void regValidValueList()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(ValidValueListCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Copies the zero-or-more ValidValue content of ValidValueListType.
      elem.copy(findElement(ValidValueListTypeCN));
      elem.setExtendElement(findElement(ValidValueListTypeCN));
   }

   private void regValidValue()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(ValidValueCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Unlike the sequences elsewhere, ValidValue holds one ContentChoice with bounds 1 and 1:
      // exactly one of the alternatives must appear. The alternatives are added to the choice, not
      // to elem. For example, a ValidValue containing a Range with its Min and Max satisfies the
      // choice, while one holding both a DiscreteValue and a Range does not.
      ContentChoice chc1 = new ContentChoice(ValidValue.class, 1, 1);
      elem.add(chc1);
      chc1.add(new ContentSimple(
            findElement(DiscreteValueCN), 1, 1, elem)); /* element */
      chc1.add(new ContentSimple(
            findElement(RangeCN), 1, 1, elem)); /* element */
   }

   private void regRange()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(RangeCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Range requires both Min and Max exactly once; being strings, they are not compared.
      elem.add(
         new ContentSimple(
            findElement(MinCN), 1, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(MaxCN), 1, 1, elem)); /* element */
   }

   private void regPropertyValue()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(PropertyValueCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // PropertyName is required and untyped, and exactly one Value child must follow the optional
      // Comment.
      atr = new GrammarAttributeCls("PropertyName",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);

      elem.add(
         new ContentSimple(
            findElement(CommentCN), 0, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(ValueCN), 1, 1, elem)); /* element */
   }

   private void regDependency()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(DependencyCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Dependency has no child content, only a required ServiceName and an optional boolean
      // IsRemote.
      atr = new GrammarAttributeCls("ServiceName",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);

      type = new XmlBoolean();
      atr = new GrammarAttributeCls("IsRemote",
         type, AttributeType.optionalCN, elem); /* attribute */
      elem.add(atr);
   }

   private void regNodeRef()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(NodeRefCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // NodeRef refers to a node only through its required NodeName attribute and has no children.
      atr = new GrammarAttributeCls("NodeName",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);
   }

   private void regDeployment()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(DeploymentCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Deployment mirrors Node's Name and IsGeneric attributes and its optional Description and
      // Comment, with no pattern attributes.
      atr = new GrammarAttributeCls("Name",
         AttributeType.requiredCN, elem); /* attribute */
      elem.add(atr);

      type = new XmlBoolean();
      atr = new GrammarAttributeCls("IsGeneric",
         type, AttributeType.impliedCN, elem); /* attribute */
      elem.add(atr);

      elem.add(
         new ContentSimple(
            findElement(DescriptionCN), 0, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(CommentCN), 0, 1, elem)); /* element */
   }

   private void regEpiApplication()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(EpiApplicationCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Version is the only integer-typed attribute in this grammar, and it is implied, so it may
      // be omitted.
      type = new XmlInt();
      atr = new GrammarAttributeCls("Version",
         type, AttributeType.impliedCN, elem); /* attribute */
      elem.add(atr);

      // The root requires Title once, allows an optional Comment and AdminPassword, and then
      // requires each of the six lists exactly once. Each list's own minimum then decides whether
      // it may be empty: DomainList and ServiceList may be, the others may not.
      elem.add(
         new ContentSimple(
            findElement(TitleCN), 1, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(CommentCN), 0, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(AdminPasswordCN), 0, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(AppServerListCN), 1, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(DeploymentListCN), 1, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(DomainListCN), 1, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(NodeListCN), 1, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(ServiceTypeListCN), 1, 1, elem)); /* element */

      elem.add(
         new ContentSimple(
            findElement(ServiceListCN), 1, 1, elem)); /* element */
   }

   private void regAppServerList()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(AppServerListCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // AppServerList copies AppServerListType, so the root's list needs at least one AppServer.
      elem.copy(findElement(AppServerListTypeCN));
      elem.setExtendElement(findElement(AppServerListTypeCN));
   }

   private void regDeploymentList()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(DeploymentListCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // DeploymentList copies DeploymentListType, so at least one Deployment is required.
      elem.copy(findElement(DeploymentListTypeCN));
      elem.setExtendElement(findElement(DeploymentListTypeCN));
   }

   private void regDomainList()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(DomainListCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // DomainList inherits the zero-minimum content, so the root may carry an empty domain list.
      elem.copy(findElement(DomainListTypeCN));
      elem.setExtendElement(findElement(DomainListTypeCN));
   }

   private void regNodeList()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(NodeListCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // NodeList copies NodeListType, so at least one Node must be listed.
      elem.copy(findElement(NodeListTypeCN));
      elem.setExtendElement(findElement(NodeListTypeCN));
   }

   private void regServiceTypeList()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(ServiceTypeListCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // ServiceTypeList copies both the single CommonPropertyList and the one-or-more ServiceType
      // content.
      elem.copy(findElement(ServiceTypeListTypeCN));
      elem.setExtendElement(findElement(ServiceTypeListTypeCN));
   }

   private void regServiceList()
      throws IllegalValueException
   {
      GrammarElement elem = findElement(ServiceListCN);
      SimpleType type = null;
      GrammarAttributeCls atr;

      // Last call in init; ServiceList copies ServiceListType and may be empty.
      elem.copy(findElement(ServiceListTypeCN));
      elem.setExtendElement(findElement(ServiceListTypeCN));
   }

}
