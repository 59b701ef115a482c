package mellano.epi.datamanager;

/**
 * Data store exception raised by Connector calls; cardinalityException starts false for every
 * instance.
 */
public class ConnectorException extends DataStoreException
{
	static final long serialVersionUID = 3603499222367193590L;
	boolean cardinalityException = false;

	public ConnectorException(String msg) 
	{
		super (msg);
	}

	public ConnectorException (String msg, Throwable t)
	{
		super(msg,t);
	}


}
