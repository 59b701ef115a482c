/*
 * Holds what startup needs: the JNDI name of the management home, plus node, deployment,
 * abort-decider and string-matcher factory class names. The constructor rejects only a null JNDI
 * name; the other values may be null, and a null abort class name means no abort check. Fields are
 * set only in the constructor.
 */
package mellano.epi.management;

import mellano.epi.error.EpiIllegalArgumentException;

import java.io.Serializable;

/**
 * Class that will hold startup information of container.
 *
 *
 */
public class StartupInfo
  implements Serializable {
    
  static final long serialVersionUID = 1L;
    
  // Members
  private String m_MgmtJndiName;
  private String m_NodeName;
  private String m_AbortClassName;
  private String m_StringMatcherFactoryClassName;
  private String m_DeploymentName;
    
  // constructor
  StartupInfo(String mgmtJndiName, String nodeName,
              String abortClassName, String stringMatcherFactoryClassName, String deploymentName) {

    // Only this argument is checked, because startup looks it up every time it does not abort.
    if(mgmtJndiName == null) {
      String msg = Msg.def.get(Msg.MSG_000043_CANNOT_BE_NULL, "mgmtJndiName");
      throw new EpiIllegalArgumentException(msg);
    }
      
    m_MgmtJndiName                  = mgmtJndiName;
    m_NodeName                      = nodeName;
    m_AbortClassName                = abortClassName;
    m_StringMatcherFactoryClassName = stringMatcherFactoryClassName;
    m_DeploymentName = deploymentName;
  }
    
  // Accessors
  String getMgmtJndiName() { return m_MgmtJndiName; }
  String getNodeName() { return m_NodeName; }
  String getAbortClassName() { return m_AbortClassName; }
  String getStringMatcherFactoryClassName() { return m_StringMatcherFactoryClassName; }
  String getDeploymentName() { return m_DeploymentName; }

} // end class StartupInfo
