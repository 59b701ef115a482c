package mellano.epi.reflect;

/**
 * An interface to allow changing constraint check.
 **/

public interface ModifiableConstraints {
    /**
     * Allows the object to determine the appropriate constraint level based on 
     * the attribute definition and object state.
     **/
    void determineConstraint(Attribute attr)
        throws Exception;
}
