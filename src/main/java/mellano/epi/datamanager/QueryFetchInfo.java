package mellano.epi.datamanager;

import mellano.epi.reflect.Attribute;

/**
 * query fetch information, the data map and the attributes to fetch
 */
public class QueryFetchInfo
{
	private DataMap dataMap;
	private Attribute []atrs;

	/**
	 * The array is kept by reference, and getAtrs returns that same array, so changes to it are
	 * shared.
	 */
	public QueryFetchInfo(DataMap dataMap, Attribute atrs[])
	{
		this.dataMap = dataMap;
		this.atrs = atrs;
	}
	public DataMap getDataMap()
	{
		return dataMap;
	}
	public Attribute [] getAtrs()
	{
		return atrs;
	}
}
