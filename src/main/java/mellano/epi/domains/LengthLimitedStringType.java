package mellano.epi.domains;

/**   A class that extends the Domain EPI base class and
 *    implements the test for String lengths that don't
 *    necessarily match what would constitute the length
 *    of a database field.
 *
 */
public abstract class LengthLimitedStringType extends ConstrainedStringType {

    /**
     * No limit by default. This initializer runs after init(), so a maxLength assigned in init()
     * is overwritten.
     */
    int maxLength = Integer.MAX_VALUE;

    /** Test if a value is valid according to this constraint.
     */
    public boolean isValid(Object value) {
        boolean retval = false;
        // null and non-String values fail instanceof, so they are invalid. Bounds are inclusive.
        if (value instanceof String) {
            String string = (String) value;
            if (string == null || string.length() <= maxLength)
                retval = true;
        }
        return retval;
    }


    public static class LengthLimitedString extends ConstrainedStringType.ConstrainedString {
        public LengthLimitedString(String s) {
            super(s);
        }
    }
}
