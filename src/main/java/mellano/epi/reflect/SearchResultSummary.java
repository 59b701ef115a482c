package mellano.epi.reflect;

import mellano.epi.util.TypedList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 SearchResultSummary defines the root of an object's search results,
 holding its details and the child summaries.
 */
public class SearchResultSummary
{
	protected static final String newline = "\n";
	
	private final Object summaryObject;
	
	private Attribute parentAttribute = null;
	
	private Object parentObject = null;		

	private SearchResultSummary parentSearchResultSummary = null;
	
	private final List details = new ArrayList(0);
	
	private final List childSummaries = new ArrayList(0);
	

	/**
	 * No-argument constructor   Not to be used by general code;
	 * used by Xml operations.
	 */
	private SearchResultSummary()
	{
		super();
		// The field is final, so it must be assigned even though Xml loading fills the rest.
		this.summaryObject = null;
	}
	
	public SearchResultSummary(Object obj)
	{
		super();
		
		this.summaryObject = obj;
	}
	
	public SearchResultSummary(Object obj, SearchResultSummary parent)
	{
		super();
		
		this.summaryObject = obj;
		// Does not add this summary to the parent's children. Callers use addChildSummary for
		// that.
		this.parentSearchResultSummary = parent;
	}

	/**
	 * SummaryObject accessor
	 * 
	 * @return Returns the SummaryObject.
	 */
	public Object getSummaryObject()
	{
		return this.summaryObject;
	}

	/**
	 * ParentSearchResultSummary accessor
	 * 
	 * @return Returns the ParentSearchResultSummary.
	 */
	public SearchResultSummary getParentSearchResultSummary()
	{
		return this.parentSearchResultSummary;
	}

	/**
	 * Details (the details collection) accessor.
	 * 
	 * @return Returns the collection of details.
	 */
	public List getDetails()
	{
		return Collections.unmodifiableList(this.details);
	}
	
	/**
	 * ChildSummaries (the child search results collection) accessor
	 * 
	 * @return Returns the collection of child search results.
	 */
	public List getChildSummaries()
	{
		return Collections.unmodifiableList(this.childSummaries);
	}

	/**
	 * Detail adder
	 * 
	 * @return true (always)
	 * (Meant to align with the Collection methods, which all return "true").
	 */
	public boolean addDetails(SearchResultDetail detail)
	{	
		return this.details.add(detail);
	}

	/**
	 * Child summary adder
	 * 
	 * @return true (always)
	 * (Meant to align with the Collection methods, which all return "true").
	 */
	public boolean addChildSummary(SearchResultSummary childSummary)
	{
		return this.childSummaries.add(childSummary);
	}

	/**
	 * True if this summary or any descendant holds a detail. A leaf with no details gives false.
	 */
	public boolean hasMatches()
	{
		return !this.details.isEmpty() || hasMatches(this.childSummaries);
	}

	private boolean hasMatches(List listOfSummaries)
	{
		boolean containsMatches = false;
		
		Iterator i = listOfSummaries.iterator();
		
		while (i.hasNext())
		{
			SearchResultSummary summary = (SearchResultSummary)i.next();
			if (summary.hasMatches())
			{
				containsMatches = true;
				break;
			}
		}
		
		return containsMatches;
	}
	
    /**
     * The initial capacity covers only this summary's own details. The list grows as child details
     * are added.
     */
    public TypedList getAllDetails()
    {
        TypedList allDetails = 
            new TypedList(SearchResultDetail.class, this.details.size());
        
        getAllDetails(allDetails);
        
        return allDetails;
    }
    
	private void getAllDetails(TypedList listOfDetails)
	{
		boolean containsMatches = false;
		// Own details come first, then each child's subtree in order, giving a depth-first
		// listing.
		listOfDetails.addAll(getDetails());
		
		Iterator i = getChildSummaries().iterator();
		
		while (i.hasNext())
		{
			SearchResultSummary summary = (SearchResultSummary)i.next();
			listOfDetails.addAll(summary.getAllDetails());
		}
		
		return;
	}

	
	/**
	 * ParentAttribute accessor
	 * 
	 * @return Returns the ParentAttribute.
	 */
	public Attribute getParentAttribute()
	{
		return this.parentAttribute;
	}
	
	/**
	 * ParentAttribute mutator
	 */
	public void setParentAttribute(Attribute atr)
	{
		this.parentAttribute = atr;
	}
	
	/**
	 * ParentObject accessor
	 * 
	 * @return Returns the ParentObject.
	 */
	public Object getParentObject()
	{
		return this.parentObject;
	}
	
	/**
	 * ParentObject mutator
	 */
	public void setParentObject(Object parentObject)
	{
		this.parentObject = parentObject;
	}	
	
	public String getMessage()
	{
		StringBuffer buf = new StringBuffer();
		
		String summObj = String.valueOf(this.summaryObject);

		// A subtree with no details yields an empty string. Each detail line ends with a newline.
		if (hasMatches())
		{
			Iterator i = this.details.iterator();
			
			while (i.hasNext())
			{
				SearchResultDetail detail = (SearchResultDetail)i.next();
				buf.append(detail.getMessage());
				buf.append(newline);
			}

			Iterator i2 = this.childSummaries.iterator();
			
			while (i2.hasNext())
			{
				SearchResultSummary summary = (SearchResultSummary)i2.next();				
				buf.append(summary.getMessage());
			}
		}		
		
		return buf.toString();
	}
}
