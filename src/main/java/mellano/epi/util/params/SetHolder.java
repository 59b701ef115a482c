package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.TypedSet;

import java.util.Collections;
import java.util.Set;

/**
Holds parameter class for Set.
*/
public final class SetHolder implements ParamHolder {

    static final long serialVersionUID = -56679863131543886L;

    /**
     Contains the Set value, must be a Set.
    */
     @SuppressWarnings("unchecked")
    public Set value = null;

/**
     * Creates a new <code> SetHolder  </code> object with <code> TypedSet  </code> to allow adds.
     */
    @SuppressWarnings("unchecked")
    public SetHolder() {
        // The default holds a TypedSet of Object so callers can add to it, unlike a null argument,
        // which leaves the read-only empty set.
        setValue(new TypedSet(Object.class));
    }

    /**
     Creates and initializes a SetHolder object to have
     the supplied Set as the value
     @param val The Set value to set the new SetHolder to have. Must implement that Set interface.
    */
     @SuppressWarnings("unchecked")
    public SetHolder(Set val) {
        setValue(val);
    }

    /**
     Returns the Set stored in this object.
    */
    @Override
    public Object getValue() {
        return value;
    }

    /**
     Sets the Set value to the given object, replaces any previously set value.
     Must implement the Set interface.
    */
     @SuppressWarnings("unchecked")
    @Override
    public void setValue(Object obj) throws EpiIllegalArgumentException {
        if (obj == null) {
            // Null is stored as the shared empty set, so value is never null after setValue. That
            // set cannot be modified, so adds to it throw UnsupportedOperationException.
            value = Collections.EMPTY_SET;
        } else if (obj instanceof Set) {
            // The set is kept by reference, not copied, so later changes by the caller show
            // through.
            value = (Set) obj;
        } else {
            throw new EpiIllegalArgumentException("SetHolder");
        }
    }
}
