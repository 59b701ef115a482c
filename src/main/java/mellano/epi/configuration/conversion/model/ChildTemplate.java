package mellano.epi.configuration.conversion.model;

import com.mellano.config.core.exception.ConfigException;

public class ChildTemplate extends SelectFromMetaData
{

	public ChildTemplate()
	{
		super("md:childtemplate");
	}

	/**
	 * Gets the Action Name
	 *
	 * @return a string representing an action name
	 */
	public Object getActionName()
	{
		return m_actionName;
	}

	/**
	 * Sets the Action Name
	 *
	 * @param name -
	 *            the Action Name
	 */
	public void setActionName(Object name)
	{
		m_actionName = name;
	}

	/**
	 * Gets the Extend Expression
	 *
	 * @return a string representing extend expression
	 */
	public Object getExtendExpr()
	{
		return m_extendExpr;
	}

	/**
	 * Sets the Extend Expression
	 *
	 * @param name -
	 *            the Extend Expression
	 */
	public void setExtendExpr(Object name)
	{
		m_extendExpr = name;
	}

	/**
	 * Gets the Extend Type
	 *
	 * @return a string representing extend type
	 */
	public Object getExtendType()
	{
		return m_extendType;
	}

	/**
	 * Sets the Extend Type
	 *
	 * @param val -
	 *            the Extend Type
	 */
	public void setExtendType(Object val)
	{
		if ((VALUE_INHERIT.equals(val)) || (VALUE_INSTANCE.equals(val)))
		{
			m_extendType = val;
		}
		else
		{
			throw new UnsupportedOperationException("ChildTemplate.setExtendType(" + val + ")");
		}
	}

	/**
	 * Adds this metadata as a child node under the specified parent.
	 *
	 * @param parent
	 *            ApmNode
	 */
	public ApmNode addMetaData(ApmNode parent) throws ConfigException
	{
		ApmNode childTemplateNode = super.addMetaData(parent);

		Object val = null;

		val = getExtendExpr();
		if (val != null)
		{
			createMetaDataNode("md:extend", childTemplateNode, val);
		}

		val = getExtendType();
		if (val != null)
		{
			createMetaDataNode("md:extendtype", childTemplateNode, val);
		}

		val = getActionName();
		if (val != null)
		{
			createMetaDataNode("md:actionname", childTemplateNode, val);
		}

		setParent(parent);

		return childTemplateNode;
	}

	protected Object m_extendExpr = null;
	protected Object m_extendType = VALUE_INHERIT;
	protected Object m_actionName = null;

	private static final String VALUE_INHERIT = "inherit";
	private static final String VALUE_INSTANCE = "instance";
}
