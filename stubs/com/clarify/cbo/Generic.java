package com.clarify.cbo;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the CRM business-object API (a host program's library, not served): one business
 * object, its field values by name and its field descriptions.
 */
public class Generic {

    private final Fields fields;
    private final Map values = new HashMap();

    public Generic(Fields fields) {
        this.fields = fields;
    }

    public Fields getFields() {
        return fields;
    }

    public Object getValue(String fieldName) {
        fields.getItem(fieldName);
        return values.get(fieldName);
    }

    public void setValue(String fieldName, Object value) {
        fields.getItem(fieldName);
        values.put(fieldName, value);
    }
}
