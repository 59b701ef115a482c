package mellano.epi.domains;

import mellano.epi.util.JdkCompatibilityHelperFactory;

/**   A class that extends the ConstrainedNumberType EPI base class and
 *    implements the test for number ranges.
 *
 */
public abstract class RangeCheckedNumberType extends ConstrainedNumberType {

    /**
     * The defaults span all finite doubles. These initializers run after init(), so bounds set
     * there are overwritten.
     */
    Number min = JdkCompatibilityHelperFactory.get().makeDouble(-Double.MAX_VALUE);
    Number max = JdkCompatibilityHelperFactory.get().makeDouble(Double.MAX_VALUE);

    /** Test if a value is valid according to this constraint.
     */
    public boolean isValid(Object value) {
        boolean retval = false;
        if (value instanceof Number) {
            Number n = (Number) value;
            // The comparison uses doubleValue and is inclusive at both ends. NaN fails both tests
            // and is rejected. Large longs are compared with rounding.
            if (n.doubleValue() >= min.doubleValue() &&
                n.doubleValue() <= max.doubleValue())
                retval = true;
        }
        return retval;
    }


    public static class RangeCheckedNumber extends ConstrainedNumberType.ConstrainedNumber {
        public RangeCheckedNumber(Number n) {
            super(n);
        }
    }
}
