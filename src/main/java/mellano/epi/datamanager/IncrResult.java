/*
 * Holds the outcome of incrementing attributes on one persistent object: the attributes, a second
 * attribute array, the new long values, an optional Connector callback and an opaque passback
 * object. setResultInObj is the step that applies the result, and the setters let the object,
 * attributes and values be filled in beforehand.
 */
package mellano.epi.datamanager;

import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.AttributeIncrementable;
import mellano.epi.reflect.Persistent;

public class IncrResult {
    Attribute[] atrs = null;
    Attribute[] intAtrs = null;
    long[] newValues = null;
    Connector callback = null;
    Persistent obj = null;
    Object passbackObj;

    public IncrResult(Persistent obj, Attribute[] atrs, Attribute[] intAtrs, long[] newValues, Connector callback, Object passbackObj) {
	this.atrs = atrs;
	this.intAtrs = intAtrs;
	this.newValues = newValues;
	this.callback = callback;
	this.obj = obj;
	this.passbackObj = passbackObj;
    }

    public void setResultInObj() {
	// Objects that do not implement AttributeIncrementable are left untouched, and the callback is
	// not called for them.
	if (obj instanceof AttributeIncrementable) {
	    // When no values are set yet and a callback exists, the connector gets this result first.
	    // Whatever newValues holds afterwards, which may still be null, is passed on to the
	    // object.
	    if (callback != null && newValues == null)
		callback.incrementAttributesCallback(this);
	    AttributeIncrementable objToIncr = (AttributeIncrementable) obj;
	    objToIncr.setIncrementedAttributeValues(atrs, newValues);
	}
    }

    public Attribute[] getAtrs() {
	return atrs;
    }

    public void setAtrs(Attribute[] atrs) {
	this.atrs = atrs;
    }

    public void setObj(Persistent obj) {
	this.obj = obj;
    }

    public Attribute[] getIntAtrs() {
	return intAtrs;
    }

    public Object getPassbackObj() {
	return passbackObj;
    }

    public void setNewValues(long[] newValues) {
	this.newValues = newValues;
    }

    public long[] getNewValues() {
	return newValues;
    }
}
