/*
 * Describes one validation finding: a severity, a message and the application it belongs to, plus
 * optional references to the service, field, property value and property value list involved.
 * Every non-private constructor chains to the three-argument one and then stores its extra
 * context. The two constructors that take a PropertyValueListType also resolve the node,
 * deployment and app server from the names it carries. getMessage, which toString also uses,
 * appends the names of whichever context objects are set to the base message, and the non-final
 * references are set only during construction.
 */
package mellano.epi.management.intermediate;

public class ValidationError {
    private final ValidationType validationType;
    private final String message;
    private final EpiApplication epiApplication;
    private Service service = null;
    private Node node = null;
    private Field field = null;
    private PropertyValue propertyValue = null;
    private PropertyValueListType propertyValueList = null;
    private Deployment deployment = null;
    private AppServer appServer = null;
    /**
     * The private no-argument constructor leaves all three final fields null.
     */
    private ValidationError() {
        epiApplication = null;
        validationType = null;
        message = null;
    }
    ValidationError(EpiApplication app, ValidationType type, String msg) {
        epiApplication = app;
        validationType = type;
        message = msg;
    }
    public ValidationError(EpiApplication app, ValidationType type, 
                           String msg, Service s) {
        this(app, type, msg);
        this.service = s;
    }
    ValidationError(EpiApplication app, ValidationType type, 
                            String msg, Service s, PropertyValue pv) {
        this(app, type, msg);
        this.service = s;
        this.propertyValue = pv;
    }
    ValidationError(EpiApplication app, ValidationType type, 
                            String msg, Service s, Field f, PropertyValueListType pvl) {
        this(app, type, msg);
        this.service = s;
        this.field = f;
        this.propertyValueList = pvl;
        // Runs after pvl is stored. The lookups use app, so the node, deployment and app server
        // are taken from the same application as the error.
        setNodeDeploymentAppServer(app, pvl);
    }
    public ValidationError(EpiApplication app, ValidationType type, 
                           String msg, Service s, Field f, 
                           PropertyValueListType pvl, PropertyValue pv) {
        this(app, type, msg);
        this.service = s;
        this.field = f;
        this.propertyValueList = pvl;
        this.propertyValue = pv;
        setNodeDeploymentAppServer(app, pvl);
    }
    public ValidationType getType() {
        return validationType;
    }
    public String getMessage() {
        StringBuffer buf = new StringBuffer(message); 
        String separator = "; ";
        // propertyValueList is not part of this check or of the output. Example: message "Missing
        // value" with service "S" and field "F" gives "Missing value   [Service=S; Field=F;  ]",
        // where the last separator stays before the closing bracket. Entries appear in the order
        // node, service, field, property, deployment, app server.
        if (service != null || node != null || field != null || deployment != null || appServer != null || propertyValue != null) {
            buf.append("   [");
            if (node != null) {
                buf.append("Node=");
                buf.append(node.getName());
                buf.append(separator);
            }
            if (service != null) {
                buf.append("Service=");
                buf.append(service.getName());
                buf.append(separator);
            }
            if (field != null) {
                buf.append("Field=");
                buf.append(field.getName());
                buf.append(separator);
            }
            if (propertyValue != null) {
                buf.append("Property=");
                buf.append(propertyValue.getPropertyName());
                buf.append(separator);
            }
            if (deployment != null) {
                buf.append("Deployment=");
                buf.append(deployment.getName());
                buf.append(separator);
            }
            if (appServer != null) {
                buf.append("AppServer=");
                buf.append(appServer.getName());
                buf.append(separator);
            }
            buf.append(" ]");
        }
        return buf.toString();
    }
    public String toString() {
        return getMessage();
    }
    public EpiApplication getEpiApplication() {
        return epiApplication;
    }
    public Service getService() {
        return service;
    }
    public Node getNode() {
        return node;
    }
    public Deployment getDeployment() {
        return deployment;
    }
    public AppServer getAppServer() {
        return appServer;
    }

    public Field getField() {
        return field;
    }
    public PropertyValue getPropertyValue() {
        return propertyValue;
    }
    public PropertyValueListType getPropertyValueList() {
        return propertyValueList;
    }
    private void setNodeDeploymentAppServer(EpiApplication app, 
                                            PropertyValueListType pvl) {
        // With a null pvl the three references stay null. With a pvl, each Utility lookup result
        // is stored as returned.
        if (pvl != null) {
            this.node = Utility.findNode(app, pvl.getNodeName());
            this.deployment = Utility.findDeployment(app, pvl.getDeploymentName());
            this.appServer = Utility.findAppServer(app, pvl.getAppServerName());
        }
    }
}
