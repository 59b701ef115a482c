package mellano.epi.domains;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.HashMap;
import java.util.Map;

/**   Abstract parent of all EPI string Types that
 *    constrain possible values. */
public abstract class ConstrainedStringType implements Domain {

    /**
     *   Checks if a candidate string is a valid member of a
     *   specific constrained string type class.
     *   @param s - a candidate string.
     *   @param type - a specific constrained string class.
     *
     *   @return - if s is a valid member of type
     */
    public static boolean isValid(String s, Class type) {
        boolean retval = false;
        ConstrainedStringType existing = 
            (ConstrainedStringType) registeredClasses.get(type);
        if (existing != null) {
            // The lookup is by exact class. An unregistered type rejects every string, including
            // null.
            retval = existing.isValid(s);
        }
        return retval;
    }


    /**
     *   Parent of all Strings that are members of a constrained
     *   string type.
     */

    public static abstract class ConstrainedString {
        public final String val;

        /**
         *   Construct a String that is a member of a specific constrained string type class.
         *   @param s - a string.
         *   If s is not one of the applicable String types, throw an exception.
         */
        public ConstrainedString(String s) {
            Class cls = getClass();
            // The key is this value's own concrete class. If no domain instance is registered
            // under it, construction throws.
            if (ConstrainedStringType.isValid(s, cls))
                val = s;
            else
                throw new EpiIllegalArgumentException(s);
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
    protected ConstrainedStringType() {

        Class cls = this.getClass();

        // Locking on the class object keeps concurrent constructions of one subclass from both
        // running init() and registering.
        synchronized (cls) {
            ConstrainedStringType existing = 
                (ConstrainedStringType) registeredClasses.get(cls);
            // Only the first instance runs init() and is registered. Later ones copy its default
            // value once, so the two do not share later changes.
            if (existing != null) {
                // copy any of the existing instance's state data...
                this.defaultValue = existing.defaultValue;
            } else {
                // init() runs before subclass field initializers, and those initializers overwrite
                // any field that init() set.
                this.init();
                registeredClasses.put(cls, this);
            }
        }
    }

    /** Sub-classes can override this to initialize any class-specific state data. */
    protected void init() {}

}
