/*
 * Copies values between a CustomerRow and a Customer one field at a time, with the field chosen by
 * the method index. Index 0 returns the row's id and sets nothing. The other even indexes read the
 * row into the customer, and the odd indexes write the customer into the row. The parent is stored
 * as an id in the row and as a Customer object on the business side.
 */
package mellano.epi.datamanager.example;

import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.ValueMapApplier;

/**
 * Example value map applier of the Customer data map. The method index of each value map:
 * 0/1 key to Customer / to row, 2/3 name, 4/5 age, 6/7 parent.
 */
public class CustomerApplier implements ValueMapApplier {

    public Object apply(int methodIndex, Object fromObj, Object toObj) throws Exception {
        switch (methodIndex) {
            // Only index 0 returns a value, the row's key. Every other case breaks out of the
            // switch and returns null.
            case 0: return ((CustomerRow) fromObj).getId();
            case 1: ((CustomerRow) toObj).setId(((Customer) fromObj).getId()); break;
            case 2: ((Customer) toObj).setName(((CustomerRow) fromObj).getName()); break;
            case 3: ((CustomerRow) toObj).setName(((Customer) fromObj).getName()); break;
            case 4: {
                Integer age = ((CustomerRow) fromObj).getAge();
                ((Customer) toObj).setAge(age == null ? 0 : age.intValue());
                break;
            }
            case 5: ((CustomerRow) toObj).setAge(Integer.valueOf(((Customer) fromObj).getAge())); break;
            case 6: {
                String parentId = ((CustomerRow) fromObj).getParentId();
                ((Customer) toObj).setParent(parentId == null ? null
                        : (Customer) DataMap.findOrLoad(Customer.class, parentId));
                break;
            }
            case 7: {
                Customer parent = ((Customer) fromObj).getParent();
                ((CustomerRow) toObj).setParentId(parent == null ? null : parent.getId());
                break;
            }
            // Indexes outside 0 to 7 fail instead of silently mapping nothing.
            default: throw new IllegalArgumentException("method " + methodIndex);
        }
        return null;
    }

    /**
     * Reports page size 0 and page number 0 for both directions, and treats every object as
     * meeting the page condition.
     */
    public int getPageSize(Direction dir) { return 0; }
    public int getPageNumber(Direction dir) { return 0; }
    public boolean isPageConditionMet(Object fromObj, Direction dir) { return true; }
}
