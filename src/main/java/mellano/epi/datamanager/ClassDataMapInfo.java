/*
 * Indexes the data maps registered for one class, both as a plain set and by attribute rank. Slot
 * r of dMapsByRank holds each map that maps an attribute of rank r on the given side. The set
 * stops a map from being indexed twice, and removal must use the same side as addition so that the
 * same rank slots are visited.
 */
package mellano.epi.datamanager;

import mellano.epi.reflect.Attribute;

import java.util.HashSet;

public class ClassDataMapInfo
{

	protected final Class cls;
	protected final HashSet[] dMapsByRank;
	protected final HashSet<DataMap> dMapSet;

	public ClassDataMapInfo(Class cls)
	{
		this.cls = cls;
		// There is one slot per rank, from 0 to the class's maximum. For example, a maximum rank
		// of 3 gives four slots, and a map with attributes of ranks 1 and 3 lands in slots 1 and
		// 3. Slots stay null until first used.
		dMapsByRank = new HashSet[DataMap.getMaxAtrRankForCls(cls)+1];
		dMapSet = new HashSet<DataMap>();
	}

	public ClassDataMapInfo copy()
	{
		ClassDataMapInfo copy = new ClassDataMapInfo(cls);
		
		copy.dMapSet.addAll(dMapSet);
		for (int i = 0, n = dMapsByRank.length; i < n; ++i)
		{
			if (dMapsByRank[i] == null)
			{
				continue;
			}
			// The rank sets are rebuilt so the copy can change without touching this index, but
			// both share the same DataMap objects.
			copy.dMapsByRank[i] = new HashSet(dMapsByRank[i]);
		}
		
		return copy;
	}
	
	public Class getMappedClass()
	{
		return cls;
	}
	
	public HashSet<DataMap> getMaps()
	{
		return dMapSet;
	}
	
	public HashSet[] getMapsByRank()
	{
		return dMapsByRank;
	}
	
	public void addDMap(DataMap dMap, Side forWhichSide)
	{	
		//add the new dm if not already there
		if (!dMapSet.add(dMap))
		{
			return;
		}

		// iterate over index for set updating each of the rankings sets.
		Attribute[] atrsMapped = dMap.getAttributes(forWhichSide);
		for (int i = 0; i < atrsMapped.length; ++i)
		{
			int rank = atrsMapped[i].getRank();
			if (dMapsByRank[rank] == null)
			{
				dMapsByRank[rank] = new HashSet();
			}
			dMapsByRank[rank].add(dMap);
		}
	}

	void removeDMap(DataMap dMap, Side whichSide)
	{
		if (hasDMaps() && dMapSet.remove(dMap))
		{
			removeDMapFromSetArray( dMap, whichSide );
		}

	}

	void updateDMap(DataMap dMap, Side whichSide)
	{
		if( !dMapSet.contains(dMap) )
		{
			throw new UnsupportedOperationException();
		}

		// iterate over index for set updating each of the rankings sets.
		Attribute[] atrsMapped = dMap.getAttributes(whichSide);
		for (int i = 0; i < atrsMapped.length; ++i)
		{
			int rank = atrsMapped[i].getRank();
			if (dMapsByRank[rank] == null)
			{
				dMapsByRank[rank] = new HashSet();
			}
			dMapsByRank[rank].add(dMap);
		}
	}
	
	boolean hasDMaps()
	{
		if( dMapSet != null && !(dMapSet.isEmpty()) )
		{
			return true;
		}
		return false;
	}

	// does not remove the corresponding entry from dMapSet.
	private void removeDMapFromSetArray(DataMap dMap, Side whichSide)
	{
		if (dMapsByRank != null && dMapsByRank.length > 0)
		{
			Attribute[] atrsMapped = dMap.getAttributes(whichSide);
			for (int i = 0; i < atrsMapped.length; ++i)
			{
				int rank = atrsMapped[i].getRank();
				dMapsByRank[rank].remove(dMap);
    		// A slot that has been emptied goes back to null, which matches the lazy creation in
    		// addDMap.
    		if (dMapsByRank[rank].isEmpty())dMapsByRank[rank] = null;
			}
		}
	}

}
