/*
 * Sorts persistent objects into a fixed order for a transaction: first by each object's class sort
 * id, then by primary key, and as a last resort by comparing the marshalled key bytes. A single
 * shared instance is reached through getInstance. sortForUpdate sorts a caller's list in place.
 * sortCardinalityConstraints orders constraints by the object each one is on, reusing the same
 * comparator.
 */
package mellano.epi.datamanager;

import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.reflect.Persistent;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TransactionSortManagerCls implements TransactionSortManager {
    private static final Log log =
            LogManagerCls.findLog(TransactionSortManager.class);

    /**
     * Package-visible so that CardConsComparator can delegate to it; it is stateless, so the one
     * instance serves every sort.
     */
    final Comparator sortComparator = new TransactionSortComparator();
    private final Comparator m_CardConsComparator = new CardConsComparator ();
    private static final TransactionSortManagerCls singelton =
            new TransactionSortManagerCls ();

    private TransactionSortManagerCls() {
    }
    public static TransactionSortManagerCls getInstance () {
        return singelton;
    }
    public void sortForUpdate(List origList) {
        Collections.sort(origList, sortComparator);
    }

    public Collection sortCardinalityConstraints(Collection cardCons) {
        int size = cardCons.size();
        // Collections of zero or one element come back as the same object; larger ones come back
        // as a new fixed-size list backed by a sorted array, so callers cannot add to or remove
        // from it.
        if (size < 2)
            return cardCons;
        CardinalityConstraint[] ccAr = new CardinalityConstraint[size];
        cardCons.toArray(ccAr);
        Arrays.sort(ccAr, m_CardConsComparator);
        return java.util.Arrays.asList(ccAr);
    }
    private class CardConsComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            CardinalityConstraint c1 = (CardinalityConstraint) o1;
            CardinalityConstraint c2 = (CardinalityConstraint) o2;
            // Constraints are ordered by the objects they are on, so a constraint whose target is
            // not Persistent raises ClassCastException.
            return sortComparator.compare(c1.getOnObj(), c2.getOnObj());
        }
    }
    /**
     * Orders two Persistent objects by class sort id, then by primary key, then by marshalled key
     * bytes.
     */
    private static class TransactionSortComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            if (o1 instanceof Persistent && o2 instanceof Persistent) {
                Persistent p1 = (Persistent) o1;
                Persistent p2 = (Persistent) o2;
                int clsId1 = p1.getClassSortIdForXA();
                int clsId2 = p2.getClassSortIdForXA();
                // A class sort id below 1 counts as unassigned and stops the sort with
                // EpiIllegalStateException naming the offending class; an id of 0 fails here.
                if (clsId1 < 1) {
                    String msg =
                            mellano.epi.reflect.Msg.def.get(mellano.epi.reflect.Msg.errClassIdForXACN, o1.getClass()
                                    .getName());
                    throw new EpiIllegalStateException(msg);
                }
                if (clsId2 < 1) {
                    String msg =
                            mellano.epi.reflect.Msg.def.get(mellano.epi.reflect.Msg.errClassIdForXACN, o2.getClass()
                                    .getName());
                    throw new EpiIllegalStateException(msg);
                }
                // Lower ids sort first: ids 2 and 5 give -1, so the object with id 2 comes
                // earlier.
                if (clsId1 > clsId2)
                    return 1;
                if (clsId1 < clsId2)
                    return -1;
                // Same class, compare using primary keys.

                Serializable pk1 = p1.getPrimaryKey();
                Serializable pk2 = p2.getPrimaryKey();
                // A null primary key sorts before any non-null key, and two null keys compare
                // equal.
                if (pk1 == null)
                    return pk2 == null ? 0 : -1;
                if (pk2 == null)
                    return pk1 == null ? 0 : 1;
                // Only the first key is checked for Comparable; the second key is handed to its
                // compareTo unchanged.
                if (pk1 instanceof Comparable)
                    return ((Comparable) pk1).compareTo(pk2);
                return compareBytes(
                        p1.getMarshalledKey(),
                        p2.getMarshalledKey());
            }
            // Reached when either argument is not Persistent.
            throw new ClassCastException(Msg.def.get(Msg.expPersistentSortCN));
        }
        public boolean equals(Object obj) {
            return obj instanceof TransactionSortComparator;
        }
        /**
         * Length is compared before content, so a shorter array always sorts first whatever its
         * bytes. Arrays of equal length are compared element by element as signed bytes, so a byte
         * of -1 sorts below a byte of 0.
         */
        private int compareBytes(byte[] b1, byte[] b2) {
            // The same reference, including two nulls, compares equal without reading any lengths.
            if (b1 == b2)
                return 0;
            final int len1 = b1.length;
            final int len2 = b2.length;
            if (len1 == len2) {
                for (int i = 0; i < len1; i++) {
                    if (b1[i] != b2[i]) {
                        if (b1[i] > b2[i])
                            return 1;
                        return -1;
                    }
                }
                return 0;
            }
            if (len1 > len2)
                return 1;
            return -1;
        }
    }
}
