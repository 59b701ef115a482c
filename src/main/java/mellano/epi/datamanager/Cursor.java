package mellano.epi.datamanager;

/**
 *
The interface used by the DataManager to model query results 
returned by a <code>Connector</code>.

 
 */
public interface Cursor
{
	
	/**
	 *  Get the next intermediate from the Cursor.
	 *  @throws ConnectorException
	 */
	public Intermediate next() throws ConnectorException;
	
	/**
	 *  Returns all of the Intermediates from the Cursor.
	 *  @return an array of Intermediates.
	 * 	@throws ConnectorException
	 */
	public Intermediate[] nextAll() throws ConnectorException;
	
	/**
	 *  Close the Cursor.
	 *  @throws ConnectorException
	 */
	public void close() throws ConnectorException;
	

}
