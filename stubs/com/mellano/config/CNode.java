// Stand-in for the configuration-tree library's node type (com.mellano.config.CNode): one node of a
// configuration tree read from an XML .conf file (see core.model.ConfXml for the file form).
package com.mellano.config;

import com.mellano.config.core.exception.ConfigException;

import java.util.List;

public interface CNode
{
    String getName();
    String getPath();
    String getAbsolutePath();
    String getUniquePath() throws ConfigException;
    String getID();
    CNode getParent() throws ConfigException;
    CNode getRoot();
    ConfigManager getConfigManager();

    CNode getNode(String xpath) throws ConfigException;
    Object evaluateXPathExpression(String expr) throws ConfigException;
    CNode getChildNode(String name) throws ConfigException;
    CNode getChildNodeRawNoFilter(String name) throws ConfigException;
    String getChildString(String name) throws ConfigException;
    List getChildren() throws ConfigException;
    List getChildren(String name) throws ConfigException;
    List getAllChildren() throws ConfigException;
    CNode getArrayTemplate(String name) throws ConfigException;
    List getArrayElements(String name) throws ConfigException;

    String getString() throws ConfigException;
    int getInt() throws ConfigException;
    long getLong() throws ConfigException;
    boolean getBoolean() throws ConfigException;
    /** The value as a boolean; defaultValue when there is none or it cannot be read. */
    boolean getBoolean(boolean defaultValue);
    Object getTypedValue() throws ConfigException;
    int getValueType() throws ConfigException;
    String getComment() throws ConfigException;
    String getDescription() throws ConfigException;
    String getDisplay() throws ConfigException;

    boolean isArrayElement() throws ConfigException;
    boolean isArrayTemplate() throws ConfigException;
    boolean isEnum() throws ConfigException;
    boolean isGroup();
    boolean isHidden() throws ConfigException;
    boolean isMetadata();
    boolean isPhysical();

    boolean setValue(String value) throws ConfigException;
    boolean setValue(int value) throws ConfigException;
    boolean setValue(boolean value) throws ConfigException;
    void setTypedValue(Object value) throws ConfigException;
    void setType(int valueType) throws ConfigException;
    void setComment(String value) throws ConfigException;
    void setDescription(String value) throws ConfigException;
    void setInheritFrom(String relativeXpath) throws ConfigException;
    CNode createChildNode(String name) throws ConfigException;
    CNode addArrayItem(String arrayName) throws ConfigException;
    boolean remove() throws ConfigException;
    boolean forceRemove() throws ConfigException;
}
