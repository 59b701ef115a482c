package mellano.epi.util;

import java.util.Map;

/**
 * QuestionableMap is an Map with information about its values.
 */
public interface QuestionableMap extends Map {

    public TypeInfo getTypeInfo();

}
