package mellano.epi.reflect;

import mellano.epi.error.ContractException;

/**
 * <code>ClassFamilyNotAvailableException</code> is raised when a
 * service requiring a class family is requested but the mechanisms
 * for providing one are not available for a specific scenario.
 */
public class ClassFamilyNotAvailableException extends ContractException {
    /*
     * Serial version ID
     */
    static final long serialVersionUID = -4138832206338954758L;

    private String badBaseClassName;

    /**
     * Construct the exception.
     * @param msg Message to apply to the exception
     * @param badBaseClass A bad base class that was requested for processing
     */
    ClassFamilyNotAvailableException(String msg, Class badBaseClass) {
        // Delegates with no cause.
        this(msg, null, badBaseClass);
    }

    /**
     * Construct the exception.
     * @param msg Message to apply to the exception
     * @param cause Throwable that caused the exception to be invoked
     * @param badBaseClass A bad base class that was requested for processing
     */
    ClassFamilyNotAvailableException(String msg, Throwable cause, Class 
                                     badBaseClass) {
        super(msg, cause);
        // Only the name is kept. getBadBaseClassName returns null when no class was given, as in
        // the constructor that reports a missing properties file.
        if (badBaseClass != null) {
            badBaseClassName = badBaseClass.getName();
        }
    }

    /**
     * Retrieve the base class name that was provided for reference in this
     * exception.
     * @return the class name of the invalid base class or null if not known
     */
    public String getBadBaseClassName() {
        return badBaseClassName;
    }
}
