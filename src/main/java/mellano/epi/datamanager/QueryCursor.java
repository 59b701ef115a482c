package mellano.epi.datamanager;

import mellano.epi.reflect.Persistent;

import java.util.Collection;

/**
 * used to manage Cursor of Query Results. 
 * Cursor is a database oriented mechanism that enables traversal over the records in a database.
 */
public interface QueryCursor
{
	/**
	 * Moves the cursor down cnt rows from its current position. A cursor position following the last row is automatically removed.
	 * If the position is moved to the end of the result set and then moved backwards then the position is set to the last row.
	 * @param cnt
	 * @param c
	 * @return Number of rows that have actually been moved , same as cnt unless cursor went beyond result boundaries.
	 * @throws DataStoreException
	 */
	public int next(int cnt, Collection c) throws DataStoreException;

	/**
	 * Moves the cursor down one row from its current position.
	 * @return the next row in this ResultSet object as an Persistent object; null if there are no more  rows
	 * @throws DataStoreException
	**/
	public Persistent next() throws DataStoreException;

	/**
	 * Moves the cursor to end and places all rows in this cursor window to collection c.
	 * @param c
	 * @return Number of rows in cursor window.
	 * @throws DataStoreException
	 */
	public int nextAll(Collection c) throws DataStoreException;

	/**
	 * Close this cursor.
	 * @throws DataStoreException
	 */
	public void close() throws DataStoreException;
}
