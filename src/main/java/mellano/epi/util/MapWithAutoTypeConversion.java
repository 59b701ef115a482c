/*
 * Wraps a map so that values written through put, or through setValue on an entry from entrySet,
 * are first converted by ConvertType to the class that TypeInfo gives for the key. Reads and other
 * map operations go straight to the wrapped map through AbstractMap. The entry set is a fixed
 * snapshot of wrapper entries, and writes through each wrapper reach the underlying entry. Keys
 * must be Strings for any write, because they are cast before the type lookup.
 */
package mellano.epi.util;

import mellano.core.util.ConvertType;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implements the Map interface.  This class applies automatic type
 * conversion whenever an object is set via put or setValue.  It uses ConvertType
 * to do automatic type conversion.
 */

public class MapWithAutoTypeConversion extends AbstractMap implements Serializable  
{
	
	public MapWithAutoTypeConversion(Map adaptedMap, TypeInfo typeInfo)
	{
		this.adaptedMap = adaptedMap;
		this.typeInfo = typeInfo;
	}
	
	/**
	 * Returns a set of wrapped entries that do automatic type conversion
	 * when modifying the entry.
	 */
	public Set entrySet()
	{
		// Every call builds a new snapshot, and AbstractMap methods such as get and containsKey
		// call entrySet, so each of those walks a freshly built array.
		m_EntrySet = new WrappedEntrySet(adaptedMap.entrySet(),this.typeInfo);
		return m_EntrySet;
	}
	
	public Object put(Object key, Object value)
	{
		// A non-String key throws ClassCastException here before anything is stored.
		Class targetType = typeInfo.getType((String)key);
		Object convertValue = ConvertType.convert(null,value,targetType);
		return adaptedMap.put(key,convertValue);
	}

	private static class WrappedEntrySet extends AbstractSet
	{
		WrappedEntrySet(Set entries, TypeInfo typeInfo)
		{
			// The array is sized once, so later additions to the wrapped map do not appear in this
			// set.
			wrappedEntries = new WrappedEntry[entries.size()];
			
			Iterator iter = entries.iterator();
			int i = 0;
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				wrappedEntries[i] = new WrappedEntry(entry,typeInfo);
				i++;
			}
		}
		
		public Iterator iterator()
		{
			return new WrappedEntrySetIterator(wrappedEntries);
		}
		
		public int size()
		{
			return wrappedEntries.length;
		}
		
		WrappedEntry wrappedEntries[];
		private TypeInfo typeInfo;
	}
	
	private static class WrappedEntrySetIterator implements Iterator
	{
		
		WrappedEntrySetIterator(WrappedEntry entries[])
		{
			this.entries = entries;
		}

		public boolean hasNext()
		{
			return this.m_Cursor < this.entries.length;
		}

        public Object next()
		{
			return this.entries[this.m_Cursor++];
		}

		public void remove()
		{
			// Removal is unsupported, so AbstractMap operations that remove through the entry-set
			// iterator throw UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}

		WrappedEntry entries[];
		int m_Cursor;
	}
	
	
	private static class WrappedEntry implements Map.Entry
	{
		
		WrappedEntry(Map.Entry entry, TypeInfo typeInfo)
		{
			wrappedEntry = entry;
			this.typeInfo = typeInfo;
		}
		
		public Object getKey()
		{
		    return wrappedEntry.getKey();
		}

		public Object getValue()
		{
		    return wrappedEntry.getValue();
		}

		public Object setValue(Object value)
		{
			// Converts the value the same way put does, keyed by this entry's key.
			Class targetType = typeInfo.getType((String)getKey());
			Object convertValue = ConvertType.convert(null,value,targetType);
			return wrappedEntry.setValue(convertValue);
		}
		
		private TypeInfo typeInfo;
		Map.Entry wrappedEntry;
	}

	/**
	 * Transient, so it is not serialized; it only holds the most recent snapshot returned by
	 * entrySet.
	 */
	transient WrappedEntrySet m_EntrySet;
    private Map adaptedMap;
    private TypeInfo typeInfo;
    static private final long serialVersionUID = 1L;
}
