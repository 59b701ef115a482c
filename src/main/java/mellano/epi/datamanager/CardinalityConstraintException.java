/*
 * Reports a failed cardinality constraint and carries that constraint, so callers can read its
 * passback value and the object it checked.
 */
package mellano.epi.datamanager;

import mellano.epi.error.ContractException;

public class CardinalityConstraintException extends ContractException
{
	static final long serialVersionUID = 3012991851696437313L;
	/**
	 * Transient, so it is not serialized and is null in a deserialized copy.
	 */
	transient CardinalityConstraint cc     = null;

	public CardinalityConstraintException(CardinalityConstraint cc, String msg)
	{
		super(cc + " - " + msg);
		this.cc = cc;
	}

	public CardinalityConstraintException(CardinalityConstraint cc,
										  String msg,
										  Throwable t)
	{
		super(cc + " - " + msg, t);
		this.cc = cc;
	}

	public Object getConstraintPassback()
	{
		return cc.getPassback();
	}
	public Object getOnObj()
	{
		return cc.getOnObj();
	}

}
