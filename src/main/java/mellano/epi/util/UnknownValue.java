package mellano.epi.util;

import mellano.epi.error.EpiAugmentedClassException;

/**
 * <p>
 * This class defines unknown values (in the CN definition world) for primitive
 * types: int, long and double.
 * </p>
 * There are also mechanisms to check for values that are equal to unknown
 * values.
 * </p>
 * 
 */
public class UnknownValue {

    /**
     * CN definition for int type.
     */
    public static final int unknownIntCN = -2147483647;

    /**
     * CN definition for long type.
     */
    public static final long unknownLongCN = -9223372036854775807L;

    /**
     * CN definition for double type.
     */
    public static final double unknownDoubleCN = Double.NaN;

    /**
     * Upper (exclusive) bound of the range reserved for unknown ints.
     */
    private static final int maxUnknownIntCN = -2146483648;

    /**
     * Checks if a value corresponds to an CN definition of an unknown double.
     * 
     * @param val - Value to be checked.
     * @return - <code>true</code> if yes, <code>false</code> otherwise.
     */
    public static boolean unknown(double val) {
        // Any NaN counts as unknown. NaN never equals itself, so comparing with unknownDoubleCN
        // would always be false.
        return Double.isNaN(val);
    }

    /**
     * Checks if a value corresponds to an CN definition of an unknown long.
     * 
     * @param val - Value to be checked.
     * @return - <code>true</code> if yes, <code>false</code> otherwise.
     */
    public static boolean unknown(long val) {
        // Only this exact value counts. Long.MIN_VALUE is not unknown.
        return val == unknownLongCN;
    }

    /**
     * Checks if a value corresponds to an CN definition of an unknown int.
     * 
     * @param val - Value to be checked.
     * @return - <code>true</code> if yes, <code>false</code> otherwise.
     */
    public static boolean unknown(int val) {
        // Only this exact value counts. Integer.MIN_VALUE, one below it, is not unknown.
        return val == unknownIntCN;
    }

    /**
     * Checks that the specified value does not fall inside the range reserved
     * for unknown ints without being the CN definition of the unknown int.
     * 
     * @param val - Value to be checked.
     * @throws EpiAugmentedClassException Thrown if the value lies strictly
     *             between unknownIntCN and the upper bound of the reserved
     *             range.
     */
    public static void check(int val) {
        // Both bounds are exclusive, so unknownIntCN itself, maxUnknownIntCN and Integer.MIN_VALUE
        // all pass. The 999998 values from -2147483646 to -2146483649 throw.
        if (val > unknownIntCN && val < maxUnknownIntCN) {
            String msg = mellano.epi.reflect.Msg.def.get(
                    mellano.epi.reflect.Msg.expInvIntValueCN, String.valueOf(val));

            throw new EpiAugmentedClassException(msg);
        }
    }
}
