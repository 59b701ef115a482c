package mellano.epi.datamanager.jdbc;

import mellano.epi.reflect.Attribute;

/**
 * An interface that allows jdbc pieces in the system treat a {@link JdbcIntermediate} 
 * or a {@link JdbcModifiableConstraintsIntermediate} in a uniform manner. 
 */

interface JdbcIntermediateExtension {
    
    /**
     * Returns the value of a jdbc intermediate field either from {@link JdbcIntermediate} object or from the 
     * constraints. 
     * @param atr the attribute to return
     * @param isConstraint - if true the value is read from the constraints object, else from the object.
     * @return the value of the field.
     */
    Object getValue(Attribute atr, boolean isConstraint);
}
