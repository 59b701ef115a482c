package mellano.epi.datamanager.jdbc;

import mellano.epi.reflect.Attribute;

/**
 * Exposes an operation's type, the attributes it writes, and the attributes used as its
 * constraints.
 */
public interface OperationAccessor {
    /**
     * Get the operation type
     *
     * @return the operation type.
     */
    OperationType getOperationType() ;

    /**
     * @return the attributes that are being operated upon.
     */
    Attribute[] getAttributes() ;

    /**
     * @return the attributes that should function as the
     * constraints for this operation.
     */
    Attribute[] getConstraints() ;
}
