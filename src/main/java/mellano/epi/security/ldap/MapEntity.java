package mellano.epi.security.ldap;

import mellano.epi.error.EpiIllegalArgumentException;

/**
 * The MapEntity class represents the definition of a type of directory entity.
 * It provides the properties required to formulate searches, using base
 * objectClass names and the identifier attribute given by the subclass.
 */
public abstract class MapEntity
{
	/**
	 * Appends to thisBuf the search filter that matches the entity with the given id.
	 * @param id String
	 * @param thisBuf StringBuffer
	 */
	public void getEntitySearchFilter(String id, StringBuffer thisBuf)
	{
		if(id == null)
			throw new EpiIllegalArgumentException(mellano.epi.security.Msg.def.get(
				mellano.epi.security.Msg.expBadParamCN, "id"));
		if(thisBuf== null)
			throw new EpiIllegalArgumentException(mellano.epi.security.Msg.def.get(
				mellano.epi.security.Msg.expBadParamCN, "thisBuf"));
		
		getSearchFilter(escapeFilterValue(id), thisBuf, entitySearchPrefix);
	}
	/**
	 * Encodes the characters that have a special meaning in an LDAP search filter
	 * assertion value (RFC 4515).
	 * @param value String
	 * @return String
	 */
	protected static String escapeFilterValue(String value)
	{
		StringBuffer out = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '\\': out.append("\\5c"); break;
				case '*': out.append("\\2a"); break;
				case '(': out.append("\\28"); break;
				case ')': out.append("\\29"); break;
				case '\u0000': out.append("\\00"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	public String getObjectClassSearchFilter()
	{
		return objectClassSearchFilter;
	}
	public String getObjectClassNames()
	{
		return objectClassNames;
	}
	//==========================================================================
	// INTERNAL METHODS
	//==========================================================================
	/**
	 * 
	 * @param objCls String
	 */
	protected MapEntity(String objCls)
	{
		if(objCls == null)
			throw new EpiIllegalArgumentException(mellano.epi.security.Msg.def.get(
				mellano.epi.security.Msg.expBadParamCN, "objCls"));
		objectClassNames = objCls;
		StringBuffer thisBuf = new StringBuffer(objectClassMatch);
		thisBuf.append(objectClassNames);
		thisBuf.append(closePar);
		objectClassSearchFilter = thisBuf.toString();
		entitySearchPrefix = getAndSearchPrefix(getIdAttr());
	}
	protected abstract String getIdAttr();
	/**
	 * 
	 * @param searchAttr String
	 * @return String
	 */
	protected String getAndSearchPrefix(String searchAttr)
	{
		StringBuffer thisBuf = new StringBuffer(andOpenPar);
		thisBuf.append(searchAttr);
		thisBuf.append(equalSign);
		return thisBuf.toString();
	}
	/**
	 *  
	 * @param id String
	 * @param thisBuf StringBuffer
	 * @param searchPrefix String
	 */
	protected void getSearchFilter(String id, StringBuffer thisBuf, String searchPrefix)
	{
		thisBuf.append(searchPrefix);
		thisBuf.append(id);
		thisBuf.append(closePar);
		thisBuf.append(objectClassSearchFilter);
		thisBuf.append(closePar);
	}
	private String objectClassNames;
	private String entitySearchPrefix;
	private String objectClassSearchFilter;	
	private static final String objectClassMatch = "(objectClass=";
	private static final String closePar = ")";
	private static final String andOpenPar = "(&(";
	private static final String equalSign = "=";
}
