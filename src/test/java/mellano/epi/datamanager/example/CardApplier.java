package mellano.epi.datamanager.example;

import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.ValueMapApplier;

/** Applier of the data map CustomerCard: method 0 writes the card's label from the form. */
public class CardApplier implements ValueMapApplier {

    public Object apply(int methodIndex, Object fromObj, Object toObj) {
        CustomerForm form = (CustomerForm) fromObj;
        ((CustomerCard) toObj).setLabel(form.getName() + " (" + form.getAge() + ")");
        return null;
    }

    public int getPageSize(Direction dir) { return 0; }
    public int getPageNumber(Direction dir) { return 0; }
    public boolean isPageConditionMet(Object fromObj, Direction dir) { return true; }
}
