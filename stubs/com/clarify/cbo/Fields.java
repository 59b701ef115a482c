package com.clarify.cbo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the CRM business-object API (a host program's library, not served): the field
 * descriptions of a business object, each telling whether the field is a key or a foreign key.
 */
public class Fields {

    /** One field's description. */
    public static class Item {
        private final boolean keyField;
        private final boolean foreignKey;

        public Item(boolean keyField, boolean foreignKey) {
            this.keyField = keyField;
            this.foreignKey = foreignKey;
        }

        public boolean isKeyField() { return keyField; }
        public boolean isForeignKey() { return foreignKey; }
    }

    private final Map items = new LinkedHashMap();

    public void add(String name, boolean keyField, boolean foreignKey) {
        items.put(name, new Item(keyField, foreignKey));
    }

    public Item getItem(String name) {
        Item item = (Item) items.get(name);
        if (item == null) {
            throw new IllegalArgumentException("no field " + name);
        }
        return item;
    }
}
