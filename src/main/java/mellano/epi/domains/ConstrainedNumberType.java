package mellano.epi.domains;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.HashMap;
import java.util.Map;

/**   Abstract parent of all EPI Number-based type classes that
 *    constrain possible values. */
public abstract class ConstrainedNumberType implements Domain {
    /**
     *   Checks if a candidate number is a valid member of a
     *   specific constrained number type.
     *   @param n - a candidate number.
     *   @param type - a specific constrained number type.
     *
     *   @return - if n is a valid member of type
     */
    public static boolean isValid(Number n, Class type) {
        boolean retval = false;
        // The lookup is by exact class. A type with no registered instance rejects every number,
        // because no instance of it has been constructed yet.
        ConstrainedNumberType existing = 
            (ConstrainedNumberType) registeredClasses.get(type);
        if (existing != null) {
            retval = existing.isValid(n);
        }
        return retval;
    }


    /**
     *   Parent of all numbers that are members of a constrained
     *   number type.
     */

    public static abstract class ConstrainedNumber {
        /** The enclosed number value. */
        public final Number val;

        /**
         *   Construct a number that is a member of a specific constrained number type.
         *   @param n - a number.
         *   If n is not valid for the applicable number type, throw an exception.
         */
        public ConstrainedNumber(Number n) {
            // The key is this value's own concrete class. If no domain instance is registered
            // under that class, isValid returns false and the constructor throws.
            Class cls = getClass();
            if (ConstrainedNumberType.isValid(n, cls))
                val = n;
            else
                throw new EpiIllegalArgumentException(n.toString());
        }
    }


    Object defaultValue = null;

    /** @inheritDoc */
    public void setDefaultValue(Object v) {
        // Whether null is accepted depends on the subclass's isValid. A rejected value throws with
        // its text, or "null".
        if (this.isValid(v)) 
            defaultValue = v;
        else 
            if (v != null)
                throw new EpiIllegalArgumentException(v.toString());
            else
                throw new EpiIllegalArgumentException("null");
    }

    /** @inheritDoc */
    public Object getDefaultValue() { return defaultValue; }


    private static Map registeredClasses = new HashMap();

    /**
     *   Allows the initialization of domain details without incurring
     *   conflicts when an existing instance of a subclass has been
     *   registered.
     */
    protected ConstrainedNumberType() {

        Class cls = this.getClass();

        // Locking on the class object keeps two concurrent constructions of one subclass from both
        // running init() and registering.
        synchronized (cls) {
            ConstrainedNumberType existing = 
                (ConstrainedNumberType) registeredClasses.get(cls);
            // Only the first instance of a subclass runs init() and is registered. Later instances
            // copy its default value once, so a later setDefaultValue on either one is not seen by
            // the other.
            if (existing != null) {
                // copy any of the existing instance's state data...
                this.defaultValue = existing.defaultValue;
            } else {
                // init() runs inside the superclass constructor, before subclass field
                // initializers. Any field those initializers assign is reset after init() returns.
                this.init();
                registeredClasses.put(cls, this);
            }
        }
    }

    /** Sub-classes can override this to initialize any class-specific state data. */
    protected void init() {}


}
