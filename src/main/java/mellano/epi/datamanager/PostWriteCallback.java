package mellano.epi.datamanager;

import mellano.epi.reflect.Persistent;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface for user callbacks that will get called after an object is written to a data store.
 * The callbacks allow the user the ability to tweek the persistent object using the ResultSet data from a child (most-likely) datamap.
 * The typical use case is to support a parent-child relationship between two objects where you want the parent to get the 'id' of the child.
 */
public interface PostWriteCallback
{
   /** Returns the persistent object this callback works on. */
   public Persistent getPersistent();

   /**
    * Called after the write with the ResultSet data of the written object.
    */
   public boolean postWrite(ResultSet set) throws SQLException; 
}
