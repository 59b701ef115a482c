/*
 * Inspects a transaction's sets of constraints, creates, updates, deletes, increments and
 * conditions, but acts only when debug logging is on. In that case, each incremented object that
 * is missing from the updates list gets one debug warning for every attribute with a nonzero
 * pending increment.
 */
package mellano.epi.datamanager;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.AttributeIncrementable;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TransactionValidator {
    private static final Log log =
            LogManagerCls.findLog(TransactionValidator.class);

    public static void validate(
            Set cardConsts,
            List creates,
            List updates,
            List deletes,
            Set incrs,
            List condSets) {
        // When debug logging is off, the method returns without iterating, so the checks cost
        // nothing.
        if (log.canLogDebug()) {
            // Check that incremented objects are part of updates
            Iterator it = incrs.iterator();
            while (it.hasNext()) {
                AttributeIncrementable incrObj =
                        (AttributeIncrementable) it.next();
                // Membership is decided by the list's equals, so an incremented object that equals
                // an entry in updates is skipped.
                if (updates.contains(incrObj))
                    continue;
                long[] incrVals = incrObj.getIncrementValues();
                Attribute[] incrAtrs = incrObj.getIncrementableAttributes();
                // Increment values and attributes are read as index-aligned arrays. Value i
                // belongs to attribute i, so the attribute array must be at least as long as the
                // value array.
                for (int i = 0; i < incrVals.length; i++) {
                    // A zero increment means that attribute was not changed, so it produces no
                    // warning.
                    if (incrVals[i] != 0)
                        log.debug(
                                Msg.def.get(
                                        Msg.wrnIncrObjNotUpdatedCN,
                                        incrAtrs[i].getName(),
                                        incrObj.toString()));
                }
            }
        }
    }
}
