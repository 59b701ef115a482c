// Stand-in for the configuration-tree library's list of validation errors.
package com.mellano.config.core.validator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FixableErrorList
{
    private final List<ValidationError> m_errors = new ArrayList<ValidationError>();

    void add(ValidationError error)
    {
        m_errors.add(error);
    }

    public boolean isOk()
    {
        return m_errors.isEmpty();
    }

    public Iterator iterator()
    {
        return m_errors.iterator();
    }
}
