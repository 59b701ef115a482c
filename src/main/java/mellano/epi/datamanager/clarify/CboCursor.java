package mellano.epi.datamanager.clarify;

import mellano.epi.datamanager.ConnectorException;
import mellano.epi.datamanager.Cursor;
import mellano.epi.datamanager.Intermediate;

/**
 * A CBO implementation of the Cursor interface that iterates over an array of
 * already loaded Intermediate objects.
 */
public class CboCursor implements Cursor {

    private Intermediate[] objs = null;
    private int next = 0;
    private int numObjs = 0;
    private static final Intermediate[] emptyArray = new Intermediate[0];

    /**
     * Creates a cursor over the given objects; a null array is treated as empty.
     */
    public CboCursor(Intermediate[] objs) {
        // A null array is replaced with the shared empty array, so nextAll returns an empty array
        // rather than null until close.
        this.objs = objs;
        next = 0;
        numObjs = 0;
        if (this.objs != null) {
            numObjs = this.objs.length;
        }
        else {
            this.objs = emptyArray;
			numObjs = emptyArray.length;
        }
    }

    /**
     * This method returns the next object in the cursor.  If there are no more objects
     * this method will return null.
     * @return Intermediate Returns the next object (or null if at end).
     */
    public Intermediate next( ) throws ConnectorException {
        Intermediate obj = null;
        // The index keeps growing past the end, so every call after the last object returns null.
        if (next <= numObjs-1 ) obj = objs[next];
        next++;
        return obj;
    }

    /**
     * This method returns all of the objects in this cursor as an array
     * of Intermediate objects.
     * @return Intermediate[] Returns an array of all the objects in the cursor.
     */
    public Intermediate[] nextAll( ) throws ConnectorException {
        // Returns the internal array itself, regardless of how far next has advanced; changing it
        // changes what this cursor returns.
        return (objs);
    }

    /**
     * Closes the cursor and frees all underlying resources.  Any usage of the
     * cursor after closing it is undefined.
     */
    public void close( ) throws ConnectorException {
        // numObjs is kept, so after close next() throws NullPointerException until the end is
        // passed, and nextAll returns null.
        objs = null;
    }

}
