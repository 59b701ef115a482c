package mellano.epi.datamanager.example;

import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.ValueMapApplier;
import mellano.epi.management.intermediate.EpiApplication;

/**
 * Applier of the XML data map CustomerFormXml: a CustomerForm's name is the Title of an
 * EpiApplication document (an element class of an existing grammar). 0 to the form, 1 to the
 * document.
 */
public class FormXmlApplier implements ValueMapApplier {

    public Object apply(int methodIndex, Object fromObj, Object toObj) {
        if (methodIndex == 0) {
            ((CustomerForm) toObj).setName(((EpiApplication) fromObj).getTitle());
        } else {
            ((EpiApplication) toObj).setTitle(((CustomerForm) fromObj).getName());
        }
        return null;
    }

    public int getPageSize(Direction dir) { return 0; }
    public int getPageNumber(Direction dir) { return 0; }
    public boolean isPageConditionMet(Object fromObj, Direction dir) { return true; }
}
