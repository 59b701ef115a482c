package mellano.epi.error;

/**EXCEPTION: This exception should be thrown when attempting to store to
 * an attribute which can only use its default value or a value that is
 * already set.*/
public class ReadOnlyAttributeException extends mellano.epi.error.ApplicationException {static final long serialVersionUID = 4129941185937156645L;

    /**
     *Creates an exception instance.
     *@param cls The class of the object storing to the attribute.
     *@param atrName The name of the attribute that cannot be modified.
     */
     public ReadOnlyAttributeException(Class cls, String atrName) {
      // cls must not be null. The attribute name is the first message argument and the class name
      // the second.
      super(Msg.def.get(Msg.expReadOnlyAtrCN, atrName, cls.getName()));
     }
}
