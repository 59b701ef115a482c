/*
 * Builds a tree of comparison results: each node pairs an old and a new object, holds its own
 * difference details, and links down to child nodes for nested comparisons and up to its parent.
 * Callers add details and child summaries as they compare two object graphs. The queries then
 * recurse through the whole subtree: hasDifferences and getMessage visit the children, and
 * getAllDetails flattens every detail into one list. The old and new parent objects stored here
 * are read by ObjectDifferenceDetail.findClassObject as it climbs the parent chain.
 */
package mellano.epi.reflect;

import mellano.epi.util.TypedList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ObjectDifferenceSummary {

	protected static final String newline = "\n";

	private final Object oldSummaryObject;
	private final Object newSummaryObject;

	/**
	 * Null for a root summary; set only through the three-argument constructor and fixed
	 * afterwards.
	 */
	private final ObjectDifferenceSummary parentSummary;

	private Attribute parentAttribute = null;

	private Object oldParent = null;
	private Object newParent = null;
	
	/*
	 * List of the object differences from this detail level ...
	 */	
	private final List details = new ArrayList(0);
	
	/*
	 * List of the ObjectDifferenceSummary child entities of this object comparison
	 */
	private final List childSummaries = new ArrayList(0);

	/**
	 * Private, so outside code must always supply the compared objects.
	 */
	private ObjectDifferenceSummary()
	{
		oldSummaryObject = null;
		newSummaryObject = null;

		parentSummary = null;
	}
	
	public ObjectDifferenceSummary(Object oldObj, Object newObj)
	{
		this(oldObj, newObj, null);
	}
	
	public ObjectDifferenceSummary(Object oldObj, Object newObj, ObjectDifferenceSummary parent)		
	{
		oldSummaryObject = oldObj;
		newSummaryObject = newObj;
	
		parentSummary = parent;
	}
	
	public ObjectDifferenceSummary getParentSummary()
	{
		return parentSummary;
	}

	public Object getOldSummaryObject()
	{
		return oldSummaryObject;
	}

	public Object getNewSummaryObject()
	{
		return newSummaryObject;
	}
	
	/**
	 * Read-only view; new details must go through addDetails.
	 */
	public List getDetails()
	{
		return Collections.unmodifiableList(details);
	}

	public List getChildSummaries()
	{
		return Collections.unmodifiableList(childSummaries);
	}

	public boolean addDetails(ObjectDifferenceDetail detail)
	{
		return details.add(detail);
	}
	
	public boolean addChildSummary(ObjectDifferenceSummary childSummary)
	{
		return childSummaries.add(childSummary);
	}
	
	/**
	 * True if this node has a detail or any descendant does; a tree whose nodes all have empty
	 * detail lists yields false even when children exist.
	 */
	public boolean hasDifferences()
	{
		return !details.isEmpty() || hasDifferences(childSummaries);
	}

	private boolean hasDifferences(List listOfSummaries)
	{
		boolean containsDifferences = false;
		
		Iterator i = listOfSummaries.iterator();
		while(i.hasNext())
		{
			ObjectDifferenceSummary summary = 
				(ObjectDifferenceSummary)i.next();
			
			if(summary.hasDifferences())
			{
				containsDifferences = true;
				break;
			}
		}
		return containsDifferences;
	}
	
	public TypedList getAllDetails()
	{
		// Create a list collecting the details of this and all child summaries
		TypedList allDetails = new TypedList(ObjectDifferenceDetail.class, details.size());
		getAllDetails(allDetails);
		return allDetails;
	}
	
	/**
	 * Depth-first order: this node's details first, then each child's full list in insertion
	 * order. Each child builds its own TypedList through the public method, and that list is
	 * copied into this one.
	 */
	private void getAllDetails(TypedList listOfDetails)
	{
		boolean containsMatches = false; 
		
		listOfDetails.addAll(getDetails());

		Iterator i = getChildSummaries().iterator();
		while(i.hasNext())
		{
			ObjectDifferenceSummary summary = (ObjectDifferenceSummary)i.next();
			listOfDetails.addAll(summary.getAllDetails());
		}
	}

	public Attribute getParentAttribute()
	{
		return parentAttribute;
	}
	public void setParentAttribute(Attribute atr)
	{
		parentAttribute = atr;
	}

	/**
	 * Read by ObjectDifferenceDetail.findClassObject when it walks up from a detail looking for an
	 * object of a requested class; old side here, new side below.
	 */
	public Object getOldParent()
	{
		return oldParent;
	}
	public void setOldParent(Object oldParentObject)
	{
		oldParent = oldParentObject;
	}

	public Object getNewParent()
	{
		return newParent;
	}
	public void setNewParent(Object newParentObject)
	{
		newParent = newParentObject;
	}
	
	/**
	 * Returns an empty string when nothing differs in this subtree. Otherwise each detail message
	 * ends with a newline, and each child's text follows, so one child's subtree stays together.
	 * Example: two details here plus one child with one detail give three lines.
	 */
	public String getMessage()
	{
		StringBuffer buf = new StringBuffer();

		String oldSummaryMsg = String.valueOf(oldSummaryObject);
		String newSummaryMsg = String.valueOf(newSummaryObject);

		if(hasDifferences())
		{
			// First loop through all the details
			Iterator i = details.iterator();
			while(i.hasNext())
			{
				ObjectDifferenceDetail detail = (ObjectDifferenceDetail)i.next();
				buf.append(detail.getMessage());
				buf.append(newline);
			}
			
			// Now loop through all the summary objects
			Iterator i1 = childSummaries.iterator();
			while(i1.hasNext())
			{
				ObjectDifferenceSummary summary = (ObjectDifferenceSummary)i1.next();
				buf.append(summary.getMessage());
			} 
		} // hasDifferences
		
		return buf.toString();
	}
}
