/*
 * Exception that QueryExpression throws when parsing, attribute validation or DataMap mapping of a
 * query fails.
 */
package mellano.epi.datamanager.query;

import mellano.epi.error.ApplicationException;

public class QueryExpressionException 
	extends ApplicationException
{
	static final long	serialVersionUID = -7408304827880246309L;
    public QueryExpressionException(String msg)
    {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause, such as a DataMapException.
     */
    public QueryExpressionException(String msg, Throwable t)
    {
        super(msg, t);
    }
}
