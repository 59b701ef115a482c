package mellano.epi.datamanager;

/**
 * Interface to the cursor object used to hold the reflection objects returned from SQL select statements
 * @see Intermediate
 *
 */
public interface JoinCursor
{
    /**
     * Close the cursor.
     * @throws ConnectorException if it was a error while trying to close
     * @see #next
     */

    void close ()
        throws ConnectorException;


    /**
     * Returns the number of types in the join (the length of the arrays)
     */
    int length();


    /**
     * Next gets the next row through the join and returns the array of
     * reflection beans.  If an array element is null, it indicates
     * that an outer join did not match anything for that bean
     * @return Object array containing a reflection bean for each of the joined MOs.  Null array elements indicate that an outer join
     * did not have any results
     * @throws ConnectorException if an error occurred during the operation
     * @see #nextAll
     */
    Intermediate[] next ()
        throws ConnectorException;


    /**
     * Gets the remaining rows of the cursor through the join and returns the arrays of
     * reflection beans.  If an array element is null, it indicates
     * that an outer join did not match anything for that bean
     * @return Object[][] containing a reflection bean for each of the joined MOs.  Null array elements indicate that an outer join
     * did not have any results.  Returns null if no instances are available.
     * @throws ConnectorException if an error occurred during the operation
     * @see #next
     */
    Intermediate[][] nextAll ()
        throws ConnectorException;
}
