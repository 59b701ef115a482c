// Stand-in for the configuration-tree library's changeable node.
package com.mellano.config.core.model;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.ResetHandler;

import java.util.List;

public interface MutableNode extends ExpandedNode
{
    boolean rename(String newName) throws ConfigException;
    void reset() throws ConfigException;
    void resetInheritedValue() throws ConfigException;
    boolean isInherited() throws ConfigException;
    void setInstanceOf(String relativeXpath) throws ConfigException;
    void setNodeAsSegment(String filePath) throws ConfigException;
    void setIsGroup(boolean value) throws ConfigException;
    void setAsArray() throws ConfigException;
    void setDisplay(String value) throws ConfigException;
    void setClosestInheritanceType(boolean value) throws ConfigException;
    boolean isClosestInheritanceType() throws ConfigException;
    void addEnumValue(String value, String desc) throws ConfigException;
    void removeEnumValue(String value) throws ConfigException;
    List getEnum() throws ConfigException;
    String getEnumDescByValue(String value) throws ConfigException;
    ResetHandler getResetHandler() throws ConfigException;
    void setHidden(boolean value) throws ConfigException;
    void setReadOnly(boolean value) throws ConfigException;
    boolean isReadonly() throws ConfigException;
    boolean isReference() throws ConfigException;
    void setMandatory(boolean value) throws ConfigException;
    void setRange(String min, String max, String step) throws ConfigException;
    void setChildValue(String childName, String value) throws ConfigException;
}
