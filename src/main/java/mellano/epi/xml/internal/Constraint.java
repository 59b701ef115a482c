/*
 * Holds one facet paired with a value, and rejects null for either with an
 * EpiIllegalArgumentException. The facet is fixed once built, while the value can be replaced
 * through setValue.
 */
package mellano.epi.xml.internal;

import mellano.epi.error.EpiIllegalArgumentException;

/**
 *  @exclude
 */
public class Constraint {
    private Facet type;
    private Object value;

    /**
     * @exclude
     */
    public Constraint(Facet facet, Object obj) {

        if (facet == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "facet"));
        }
        type = facet;
        // Going through setValue applies the same null check to the initial value.
        setValue(obj);
    }

    /**
     * @exclude
     */
    public Facet getType() {
        return type;
    }

    /**
     * @exclude
     */
    public Object getValue() {
        return value;

    }

    /**
     * @exclude
     */
    public void setValue(Object obj) {

        if (obj == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "obj"));
        }
        value = obj;
    }

}
