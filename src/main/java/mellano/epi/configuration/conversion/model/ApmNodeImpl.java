package mellano.epi.configuration.conversion.model;

import mellano.epi.configuration.util.CNodeUtility;
import mellano.epi.configuration.util.MiscUtility;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.MutableNodeImpl;
import com.mellano.config.core.model.TreeContext;
import com.mellano.config.core.model.jdomhelpers.IConfigJDomNode;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.security.SecurityContext;

import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Title: ApmNodeImpl
 * </p>
 * <p>
 * Description: ApmNodeImpl is the basic implementation class to provide all the
 * functionality for the APM unified node pattern
 * </p>
 * 
 * 
 */
class ApmNodeImpl extends MutableNodeImpl implements ApmNode {

	private static final Log log = LogManagerFactory.get()
			.find(ApmNodeImpl.class);

	/**
	 * Constructs a new ApmNodeImpl for the given element.
	 */
	public ApmNodeImpl(IConfigJDomNode element, TreeContext treeContext) {
		super(element, treeContext);
	}

	public CNode addMetaData(MetaData md) throws ConfigException {
		CNode existingMetaData = this.getChildNodeRawNoFilter(md
				.getMetaDataName());

		if (existingMetaData != null)
			return existingMetaData;

		return md.addMetaData(this);
	}

	public boolean isInstance() throws ConfigException {
		boolean isInstanceNode = false;

		List reflectedNodes = this.getReflectedNode();
		if (reflectedNodes != null) {
			for (int idx = 0; idx < reflectedNodes.size(); ++idx) {
				ApmNode n = (ApmNode) reflectedNodes.get(idx);
				isInstanceNode = (n.getInstantiatedNodePath() != null);

				if (isInstanceNode)
					break;
			}
		}

		return isInstanceNode;
	}

	public ApmNode getArrayElement(String name, int index)
			throws ConfigException {
		List arrayList = this.getArrayElements(name);

		if ((arrayList != null) && (index <= (arrayList.size() - 1))) {
			return (ApmNode) arrayList.get(index);
		} else {
			throw new ConfigException("Index (" + index
					+ ") out of bounds for array: " + name);
		}
	}

	public ApmNode getSuperNode() throws ConfigException {
		return (ApmNode) CNodeUtility.getFirstReflectedNode(this);
	}

	/**
	 * Sets the value of this node. Unchanged values are skipped and password
	 * values are stored encrypted, if possible.
	 *
	 * @return boolean success
	 */
	public boolean setValue(String value) throws ConfigException {
		boolean setOK = false;

		try {
			String existingString = this.getString();

			if (MiscUtility.areEquivalent(existingString, value)) {
				setOK = true; // skip setting on already existing value
			} else {
				String savedString = value;

				// value type 7 holds passwords
				if ((getValueType() == 7) && (savedString != null)
						&& (savedString.length() > 0)) {
					// Only encrypt if the new value is detected as not already encrypted.
					// If the decrypted value matches the decrypted existing value
					// then do nothing.

					if (!MiscUtility.isEncrypted(this.getConfigManager()
							.getSecurityContext(), value)) {
						// Passwords are stored encrypted by default, if possible
						try
						{
							savedString = getConfigManager().encrypt(value);
						}
						catch (ConfigException cex)
						{
							log.error(Msg.def.get(Msg.expUnableToSetEncryptedValueCN,
									getPath()), cex);
						}
					} else if ((existingString != null) && (existingString.length() > 0)
							&& MiscUtility.isEncrypted(this.getConfigManager()
									.getSecurityContext(), existingString)) {
						try {
							String decrypted1 = this.getConfigManager()
									.getSecurityContext().decrypt(value);
							String decrypted2 = this.getConfigManager()
									.getSecurityContext().decrypt(existingString);

							if (decrypted2.equals(decrypted1))
								return true; // already set
						} catch (Throwable t) {
						} // ignore since means allow the superclass logic to proceed
					}
				}

				setOK = super.setValue(savedString);
			}
		} catch (ConfigException ex) {
			setOK = super.setValue(value);
		}

		return setOK;
	}

	public void setType(int value) throws ConfigException {
		int existingValueType = this.getValueType();

		if (value != existingValueType) {
			super.setType(value);
		}
	}

	public CNode createChildNode(String name) throws ConfigException {
		if ((name != null) && name.startsWith("md:")) {
			// Reuse existing meta data; meta data is not added to array instances
			List mdChildren = this.getChildren(name);

			if ((mdChildren != null) && (mdChildren.size() > 0)) {
				return (CNode) mdChildren.get(0);
			} else if (this.isArrayElement()) {
				log.error("Unable to create meta data ('" + name
						+ "') to array instance: " + this.getPath());
				return null;
			}
		}

		return super.createChildNode(name);
	}

	/**
	 * Adds a value to the set of enumerations for this node so selection can be
	 * made in the UI.
	 *
	 * @param value
	 *            The enum val
	 * @param desc
	 *            The enum description
	 */
	public void addEnumValue(String value, String desc) throws ConfigException {
		MutableNode enumNode = (MutableNode) this.getChildNode("md:enum");
		List enumChildren = (enumNode != null) ? enumNode.getChildren() : null;

		if ((enumChildren != null) && (enumChildren.size() > 0)) {
			Iterator i = enumChildren.iterator();

			while (i.hasNext()) {
				ApmNode enumChild = (ApmNode) i.next();
				String existingEnumVal = enumChild.getChildString("val");

				if ((existingEnumVal != null)
						&& existingEnumVal.equals(value)) {
					return; // already added this one
				}
			}
		}

		super.addEnumValue(value, desc);
	}

	public String getChildString(String mdName) throws ConfigException {
		return super.getChildString(mdName);
	}

	public void setInheritFrom(String value) throws ConfigException {
		if (!this.isInherited()) {
			super.setInheritFrom(value);
		}
	}

	public void setInstanceOf(String value) throws ConfigException {
		if (!this.isInstance()) {
			super.setInstanceOf(value);
		}
	}

	public void setIsGroup(boolean val) throws ConfigException {
		if (!this.isGroup()) {
			super.setIsGroup(val);
		}
	}

	public boolean isArray() {
		return ConfigUtil.isArrayParameter(this);
	}

	public void setAsArray() throws ConfigException {
		if (!this.isArray()) {
			super.setAsArray();
		}
	}

	public CNode addArrayItem(String arrayName) throws ConfigException {
		CNode newInstance;

		newInstance = super.addArrayItem(arrayName);

		return newInstance;
	}

	public void setInclude(String filePath) throws ConfigException
	{
		ApmNode includeNode = (ApmNode) this.getChildNode("md:include");

		if (includeNode != null) {
			String existingFilePath = includeNode.getString();

			if ((existingFilePath != null) && existingFilePath.equals(filePath)) {
				return; // Already equal, nothing to do!!
			} else {
				includeNode.remove();
			}
		}

		super.setNodeAsSegment(filePath);
	}

	public void forceSetComment(String comment) throws ConfigException {
		String existingValue = this.getComment();

		if (ConfigUtil.isEmptyString(comment)
				|| ((existingValue != null) && comment.equals(existingValue))) {
			return;
		} else {
			super.setComment(comment);
		}
	}

	public void setComment(String value) throws ConfigException {
		String existingValue = this.getComment();

		if (!ConfigUtil.isEmptyString(existingValue)) {
			return; // Do not override an existing comment
		} else {
			super.setComment(value);
		}
	}

	public void setDescription(String value) throws ConfigException {
		String existingValue = this.getDescription();

		if (!ConfigUtil.isEmptyString(existingValue)) {
			return; // Do not override an existing description
		} else {
			super.setDescription(value);
		}
	}

	public void setTypedValue(Object val) throws ConfigException {
		Object actualVal = val;
		// value type 7 holds passwords
		if (!CNodeUtility.isEmptyObject(val) && (val instanceof String)
				&& ((getValueType() == 7)
						|| (CNodeUtility.getValueTypeFromArrayTemplate(this) == 7))) {
			// Passwords are stored encrypted by default, if possible
			try {
				SecurityContext context = getConfigManager()
						.getSecurityContext();
				if ((context != null) && !context.isEncrypted((String) val))
					actualVal = context.encrypt((String) val);
			} catch (Throwable t) {
				log.error(Msg.def.get(Msg.expUnableToSetEncryptedValueCN,
						getPath()), t);
				// actualVal is unchanged. Set & continue.
			}
		}

		super.setTypedValue(actualVal);
	}

	public CNode getChildNode(String name) throws ConfigException {
		CNode retval = super.getChildNode(name);

		// If the child node is an array item instance then get the template
		// child instead
		if (retval != null && retval.isArrayElement()) {
			// We are retrieving the parent to look at its own respective
			// template node
			CNode template = retval.getParent().getArrayTemplate(name);

			if (template != null) {
				retval = template;
			}
		}

		return retval;
	}
}
