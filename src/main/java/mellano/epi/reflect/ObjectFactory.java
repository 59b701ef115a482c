package mellano.epi.reflect;

import mellano.epi.datamanager.DataManagerException;

import java.io.Serializable;

/**
 * A Factory Class for creating BusinessObjects based on the Serializable.
 */
public interface ObjectFactory {
	/**
	 * Builds the BusinessObject for primary key primaryKey. Failures arrive as
	 * DataManagerException.
	 */
	public BusinessObject create(Serializable primaryKey) throws DataManagerException;
}
