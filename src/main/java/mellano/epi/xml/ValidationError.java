package mellano.epi.xml;

import java.io.Serializable;

public class ValidationError implements Serializable
{
  static final long serialVersionUID = -2351420193294866757L;

  private transient  Object errorObj;
  private Serializable serializedErrorObj;
  private String message;
  private String attribute;


  public ValidationError(String message, Object errorObj, String attribute)
  {
    this.message=message;
    setErrorObj(errorObj);
    setAttribute(attribute);
  }
  
  /**
   * @return Returns the errorObj.
   */
  public Object getErrorObj()
  {
    return errorObj;
  }
  
  /**
   * @param errorObj The errorObj to set.
   */
  public void setErrorObj(Object errorObj)
  {
    this.errorObj = errorObj;
    if (this.errorObj instanceof Serializable)
      serializedErrorObj=(Serializable)this.errorObj;
    else
      serializedErrorObj=errorObj!=null?errorObj.toString():null;
  }
  
  /**
   * @return Returns the attribute.
   */
  public String getAttribute()
  {
    return attribute;
  }
  
  /**
   * @param attribute The attribute to set.
   */
  public void setAttribute(String attribute)
  {
    this.attribute = attribute;
  }
  
  /**
   * @return Returns the message.
   */
  public String getMessage()
  {
    return message;
  }
  
  /**
   * Returns a serializable version of the object
   * @return Serializable version of the object that failed validation or it's string reperesentation
   */
  
  public Serializable getSerializedErrorObj()
  {
    return serializedErrorObj;
  }
}
