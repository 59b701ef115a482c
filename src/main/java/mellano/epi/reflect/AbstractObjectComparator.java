/*
 * Compares two object graphs by reflection into a tree of ObjectDifferenceSummary nodes, and
 * searches one object graph for values whose text matches a regular expression into a tree of
 * SearchResultSummary nodes. Both walks follow the same path: handle null, recurse element by
 * element through collections, treat Comparable values as leaves, and otherwise read each
 * attribute through AttributeAccessor. An attribute value is recursed into when it is a collection
 * or a configured comparable class. Subclasses supply key-based element pairing, primary keys for
 * the recorded details, the comparable class list and the attribute names excluded from search.
 * Equal pairs and non-matches leave no detail, so only differences and matches are stored.
 */
package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.TypedCollection;
import mellano.epi.util.TypedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* Provides base logic for comparing two objects to determine their deltas. 
*/

public abstract class AbstractObjectComparator implements ObjectComparator {
    /**
     * Builds a root summary holding both objects and lets generateDifferences fill it with details
     * and child summaries. The same summary is returned, so callers read the whole tree from it.
     */
    @Override
    public ObjectDifferenceSummary getDifferences (Object oldObject, 
                                                   Object newObject) {
        ObjectDifferenceSummary summary = 
            new ObjectDifferenceSummary (oldObject, newObject);
        generateDifferences (summary, oldObject, newObject);
        return summary;
    }

    /**
     * Decides, by element class, whether collection elements are paired through findMatchingObject
     * instead of by position.
     */
    public abstract boolean doPrimaryKeyMatching (Class clazz);

    /**
     * Supplies the identifier stored in each difference or search detail for an owning object. It
     * is also called with summary parents, which a root summary never has set.
     */
    public abstract Object getObjectPrimaryKey (Object value);

    /**
     * Must return the element of compareTo that pairs with value, or null when none does. The
     * returned element is later removed from that list by equals, and if that removal fails an
     * exception is thrown.
     */
    public abstract Object findMatchingObject (Object value, 
                                               Collection compareTo);

    /**
     * Classes whose attribute values are recursed into, like collections, instead of being
     * compared with equals. isComparableClass also accepts subclasses of these.
     */
    public abstract TypedList getComparableClasses();

    /**
     * Classifies the pair and either records one detail on summary or adds child summaries and
     * recurses into them. Null pairs and equal pairs produce no detail.
     */
    void generateDifferences (ObjectDifferenceSummary summary, 
                              Object oldObject, Object newObject) {
        // Equal or equivalent; First handle null values
        if (oldObject == null && newObject == null) {
            recordEquality (summary, 
                            ObjectDifferenceType.equalCN, 
                            oldObject, newObject);
            return;
        }
        // Only old is null, so the object exists only in the new graph and is reported as added;
        // the next case mirrors this as removed.
        if (oldObject == null) {
            recordEquality (summary, 
                            ObjectDifferenceType.addedCN, oldObject, newObject);
            return;
        }
        if (newObject == null) {
            recordEquality (summary, 
                            ObjectDifferenceType.removedCN, 
                            oldObject, newObject);
            return;
        }

        // Now, neither are null; check if they have the same class (or equiv)
        Class oldClass = oldObject.getClass(); 
        Class newClass = newObject.getClass();
        // Two TypedCollections of the same class can still hold different content types. For
        // example, a TypedList of Integer against a TypedList of String is reported as
        // differentClasses here, although the class check below would pass them.
        if (TypedCollection.class.isAssignableFrom (oldClass) &&
            TypedCollection.class.isAssignableFrom (newClass)) {
            Class oldContentType = ((TypedCollection)oldObject).getContentType();
            Class newContentType = ((TypedCollection)newObject).getContentType();
            if (oldContentType != newContentType) {
                recordEquality (summary, 
                                ObjectDifferenceType.differentClassesCN, 
                                oldObject, newObject);
                return;
            }
        }
        // Different runtime classes end the comparison with a single detail, and no attributes are
        // compared.
        if (!oldClass.equals (newClass)) {
            recordEquality (summary, 
                            ObjectDifferenceType.differentClassesCN, 
                            oldObject, newObject);
            return;
        }

        // Now, neither are null and they have the same class;
        // If Collection, compare to each other; even if same classes, actual 
        // objects could still be different (e.g. vector of integer to Vector of String)
        if (Collection.class.isAssignableFrom (oldClass)) {
            // Element arrays give index access for positional pairing below.
            Object[] oldObjects = ((Collection)oldObject).toArray();
            Object[] newObjects = ((Collection)newObject).toArray();

            // An empty side is reported once for the whole collection, with no children. For
            // example, old [] against new [a, b] yields one added detail, not two.
            if (oldObjects.length==0 && newObjects.length==0) {
                recordEquality (summary, 
                                ObjectDifferenceType.equalCN, 
                                oldObject, newObject);
            } else if (oldObjects.length==0) {
                recordEquality (summary, 
                                ObjectDifferenceType.addedCN, 
                                oldObject, newObject);
            } else if (newObjects.length==0) {
                recordEquality (summary, 
                                ObjectDifferenceType.removedCN, 
                                oldObject, newObject);
            } else {
                // use a copy of the new list as we want to remove all the 
                // matched new objects from the list so that at the end we
                // recording any new objects that were not matched (as adds)
                List addedObjects = new ArrayList ((Collection)newObject); 

                // recurse through old and new collection objects and let
                // recursive routine decide if real differences exist; one 
                // exception is for objects with primary keys, we use 
                // primary key matching logic and only recurse if the 
                // pair of objects are matchable
                for (int i=0; i<oldObjects.length; i++) {
                    Object oldCollectionObject = oldObjects[i];
                    Object newCollectionObject = null;
                    // Keyed pairing: with old [A, B] and new [B2, C], where B and B2 share a key,
                    // A finds no partner and becomes a removed child. B pairs with B2 and is
                    // recursed into, and C is left over and becomes an added child.
                    if (doPrimaryKeyMatching (oldCollectionObject.getClass())) {
                        newCollectionObject = 
                            findMatchingObject (oldCollectionObject, addedObjects);
                    } else {
                        // Positional pairing: old [x, y, z] against new [x] pairs x with x, and
                        // pairs y and z with null, which the recursion reports as removed.
                        if (i<newObjects.length) {
                            newCollectionObject = newObjects[i];
                        }
                    }

                    if (newCollectionObject != null) {
                        // Removing the partner from the copy marks it as consumed, so the leftover
                        // loop does not report it again. remove compares by equals and drops the
                        // first equal element.
                        if (addedObjects.remove (newCollectionObject) == false) {
                            String msg = Msg.def.get (Msg.expNullArgCN, 
                                                      "addedObjects" +
                                                      ".remove( newCollectionObject)");
                            throw new EpiIllegalArgumentException (msg);
                        }
                    }

                    // at least one of the old/new collection items would be
                    // non-null here
                    ObjectDifferenceSummary collectionObjectsDiff = 
                        new ObjectDifferenceSummary (oldCollectionObject, 
                                                     newCollectionObject, summary);
                    summary.addChildSummary (collectionObjectsDiff);
                    // Element summaries copy the collection summary's parent attribute and owning
                    // objects, so details found for an element name the object that holds the
                    // collection.
                    collectionObjectsDiff.setParentAttribute (summary.getParentAttribute());
                    collectionObjectsDiff.setOldParent (summary.getOldParent());
                    collectionObjectsDiff.setNewParent (summary.getNewParent());

                    // The recursion decides whether the paired elements really differ; a null
                    // partner becomes an added or removed detail on the child.
                    generateDifferences (collectionObjectsDiff, 
                                         oldCollectionObject, newCollectionObject);
                }

                // whats remaining in addedObjects was not matched for new
                // objects; record these as added objects in this object
                // difference summary's collection
                Iterator iterator = addedObjects.iterator();
                // Each new element that nothing paired with gets its own child summary with a null
                // old side.
                while (iterator.hasNext()) {
                    Object newCollectionObject = iterator.next();
                    ObjectDifferenceSummary collectionObjectsDiff = 
                        new ObjectDifferenceSummary (null, newCollectionObject, summary);
                    summary.addChildSummary (collectionObjectsDiff);
                    collectionObjectsDiff.setParentAttribute (summary.getParentAttribute());
                    collectionObjectsDiff.setOldParent (summary.getOldParent());
                    collectionObjectsDiff.setNewParent (summary.getNewParent());

                    // With old null, the recursion records an added detail built from this child's
                    // own objects.
                    generateDifferences (collectionObjectsDiff, 
                                         null, newCollectionObject);
                }
            }
        } else if (oldObject instanceof Comparable) {
            // this is not a collection but is comparable, use this to determine 
            // if objects are same or not
            int compareResult = (((Comparable)oldObject).compareTo (newObject));
            // compareTo, not equals, decides equality here, so for example BigDecimal 1.0 and 1.00
            // count as equal.
            if (compareResult == 0) {
                recordEquality (summary, 
                                ObjectDifferenceType.equalCN, 
                                oldObject, newObject);
            } else {
                recordEquality (summary, 
                                ObjectDifferenceType.differCN, 
                                oldObject, newObject);
            }
        } else {
            // not comparable or collection, get all attribute accesssor for this 
            // object, interogate the values of the pair of objects and compare them.
            Collection accessors = 
                AttributeAccessor.findAttributes (oldObject.getClass());

            // Accessors are looked up for the old object's class, which at this point equals the
            // new object's class.
            if (accessors.isEmpty()) {
                // this object has no attribute accessors, so fall back
                // to equals() for comparing it to the other object
                if (oldObject.equals (newObject)) {
                    recordEquality (summary, 
                                    ObjectDifferenceType.equalCN, 
                                    oldObject, newObject);
                } else {
                    recordEquality (summary, 
                                    ObjectDifferenceType.differCN, 
                                    oldObject, newObject);
                }
            } else {
                Iterator i = accessors.iterator();
                while (i.hasNext()) {
                    AttributeAccessor accessor = (AttributeAccessor) i.next();
                    Attribute attribute = accessor.getAttribute();
                    // Both objects are read with the same accessor. The outcome is recorded on
                    // this summary together with the attribute, or it goes into a child summary.
                    Object oldValue = accessor.get (oldObject);
                    Object newValue = accessor.get (newObject);

                    // Null values follow the same rules as whole objects: both null is equal, a
                    // null on one side only is added or removed.
                    if(oldValue==null && newValue==null){
                    	recordEquality(summary, 
                    			ObjectDifferenceType.equalCN, 
                    			oldObject, 
                    			newObject, attribute, oldValue, newValue);
                    } else if(oldValue==null){
                    	recordEquality(summary, 
                    			ObjectDifferenceType.addedCN, 
                    			oldObject, 
                    			newObject, attribute, oldValue, newValue);
                    } else if(newValue == null){
                    	recordEquality(summary, 
                    			ObjectDifferenceType.removedCN, 
                    			oldObject, 
                    			newObject, attribute, oldValue, newValue);
                    } else if (oldValue instanceof Comparable) {
                        // this is not a collection but is comparable, use this to determine 
                        // if objects are same or not
                        int compareResult = (((Comparable)oldValue).compareTo (newValue));
                        if (compareResult == 0) {
                            recordEquality (summary, 
                                            ObjectDifferenceType.equalCN, 
                                            oldObject, newObject, attribute, 
                                            oldValue, newValue);
                        } else {
                            recordEquality (summary, 
                                            ObjectDifferenceType.differCN, 
                                            oldObject, newObject, attribute, 
                                            oldValue, newValue);
                        }
                    } else if (oldValue instanceof Collection ||
                               // oldClass is one of the comparable classes
                               isComparableClass(oldClass)) {
                        // A child summary for a nested value records the attribute and both owning
                        // objects, so that details found inside it can report them through
                        // recordEquality's summary form.
                        ObjectDifferenceSummary childSummary = 
                            new ObjectDifferenceSummary (oldValue, newValue, summary);
                        summary.addChildSummary (childSummary);
                        
                        // store parent and attribute in child summary
                        childSummary.setParentAttribute (attribute);
                        childSummary.setOldParent (oldObject);
                        childSummary.setNewParent (newObject);
                        
                        generateDifferences (childSummary, oldValue, newValue);
                    } else {
                        // Values that are not Comparable, not collections and not recursed into
                        // are compared with equals.
                        if (oldValue.equals (newValue)) {
                            recordEquality (summary, 
                                            ObjectDifferenceType.equalCN, 
                                            oldObject, newObject, attribute, 
                                            oldValue, newValue);
                        } else {
                            recordEquality (summary, 
                                            ObjectDifferenceType.differCN, 
                                            oldObject, newObject, attribute, 
                                            oldValue, newValue);
                        }
                    }
                }
            }
        }
    }

    /**
        Records the difference detail of the summary's objects
        unless they are equal
    */
    void recordEquality (ObjectDifferenceSummary summary, 
                         ObjectDifferenceType diffType, Object oldObject, 
                         Object newObject) {
        // Equal outcomes leave no detail. The detail takes its attribute and parents from the
        // summary and its values from the summary's own objects; the oldObject and newObject
        // arguments are not read.
        if (diffType != ObjectDifferenceType.equalCN) {
            Object oldParentId = getObjectPrimaryKey (summary.getOldParent());
            Object newParentId = getObjectPrimaryKey (summary.getNewParent());
            
            summary.addDetails (new ObjectDifferenceDetail (summary, 
                                                            diffType,
                                                            summary.getParentAttribute(), 
                                                            summary.getOldParent(), 
                                                            oldParentId, 
                                                            summary.getOldSummaryObject(), 
                                                            summary.getNewParent(), 
                                                            newParentId, 
                                                            summary.getNewSummaryObject()));
        }
    }
    
    /**
        Records the difference detail of an attribute's values
        unless they are equal
    */
    void recordEquality (ObjectDifferenceSummary summary, 
                         ObjectDifferenceType diffType, Object oldObject, 
                         Object newObject, Attribute atr, Object oldValue,
                           Object newValue) {
        // In this attribute-level form the detail names the objects that own the attribute, their
        // primary keys and the two attribute values.
        if (diffType != ObjectDifferenceType.equalCN) {
            Object oldObjectId = getObjectPrimaryKey (oldObject);
            Object newObjectId = getObjectPrimaryKey (newObject);

            summary.addDetails (new ObjectDifferenceDetail (summary, 
                                                            diffType, 
                                                            atr, 
                                                            oldObject, 
                                                            oldObjectId,
                                                            oldValue,
                                                            newObject, 
                                                            newObjectId, 
                                                            newValue));
        }
    }


    protected boolean isComparableClass (Class clazz) {
        // A null class is rejected with an exception and never treated as non-comparable.
        if (clazz == null) {
            String msg = Msg.def.get (Msg.expNullArgCN, "clazz");
            throw new EpiIllegalArgumentException (msg);
        }

        boolean retval = false;
        // Each configured class is tested with isAssignableFrom, so a subclass of a listed class
        // qualifies: with Number listed, Integer qualifies. A null list means that no class
        // qualifies.
        List classes = getComparableClasses();
        if (classes != null) {
            Iterator i = classes.iterator();
            while (i.hasNext()) {
                Class comparableClass = (Class) i.next();
                if (comparableClass.isAssignableFrom (clazz)) {
                    retval = true;
                    break;
                }
            }
        }
        return retval;
    }
    
    /**
     * This form passes matchNullValue for both flags, so null values and empty collections are
     * either both flagged or both ignored.
     */
    public SearchResultSummary searchAtrValues (Pattern matchingRE , 
    											Object rootObject, boolean matchNullValue) {
    	SearchResultSummary results = 
    		new SearchResultSummary (rootObject);
    	generateSearchResults (results, matchingRE,
    						   rootObject, matchNullValue, matchNullValue);
    	return results;
    }
    
    @Override
    public SearchResultSummary searchAtrValues (Pattern matchingRE , 
			Object rootObject, boolean matchNullValue, boolean matchEmptyCollection) {
		// Builds a root summary for the searched object, fills it recursively and returns it.
		SearchResultSummary results = 
			new SearchResultSummary (rootObject);
		generateSearchResults (results, matchingRE,
			   rootObject, matchNullValue, matchEmptyCollection);
		return results;
	}
    
    /**
     * Internal method for recursively searching attributes of given object trees
     */
    private void generateSearchResults (SearchResultSummary summaryResults , 
    										Pattern matchingRE, Object rootObject, 
    											boolean matchNullValue, boolean matchEmptyCollection) {
    	// First handle null values
    	SearchResultMatchType matchType = SearchResultMatchType.noMatchCN;
        // A null root is recorded as isNull only when matchNullValue is set. Otherwise it stays
        // noMatch, and recordMatch then adds nothing.
        if (rootObject == null) {
        	// Record a null match and return
        	if(matchNullValue){
        		matchType = SearchResultMatchType.isNullCN;
        	}
            recordMatch (summaryResults, matchType , rootObject);
            return;
        }

        Class rootClass = rootObject.getClass();
        
        // Collections are searched element by element. An empty collection is flagged only when
        // matchEmptyCollection is set.
        if(Collection.class.isAssignableFrom(rootClass)) {
            Object[] rootObjects = ((Collection)rootObject).toArray();
            if (rootObjects.length==0){
            	if(matchEmptyCollection){
                	matchType = SearchResultMatchType.isEmptyCollectionCN;
                }
            	recordMatch (summaryResults, matchType , rootObject);
            }else {
                // recurse through the collection objects
                for (int i=0; i<rootObjects.length; i++) {
                    Object rootCollectionObject = rootObjects[i];
                    
                    // Element summaries copy the parent attribute and parent object of the
                    // collection's summary, so matches inside an element point at the object that
                    // holds the collection.
                    SearchResultSummary collectionMatchSummary = 
                        new SearchResultSummary (rootCollectionObject, summaryResults);
                    summaryResults.addChildSummary (collectionMatchSummary);
                    collectionMatchSummary.setParentAttribute (summaryResults.getParentAttribute());
                    collectionMatchSummary.setParentObject (summaryResults.getParentObject());
                    
                    generateSearchResults (collectionMatchSummary, 
                    					   matchingRE, rootCollectionObject, matchNullValue, matchEmptyCollection);
                }
            }
        } else if (rootObject instanceof Comparable) {
        	// matches() requires the whole string to match. The pattern ab does not match the
        	// value abc, while .*ab.* does.
        	Matcher m = matchingRE.matcher((rootObject.toString()));
	        if (m.matches()){
	        	matchType = SearchResultMatchType.yesMatchCN;
	        } 
	        recordMatch (summaryResults, matchType , rootObject);
        } else {
        	// not comparable object, get all attribute accesssor for this 
            // object, interogate the values of the object and match them
            // to the regexp passed
            Collection accessors = 
	            AttributeAccessor.findAttributes (rootObject.getClass());

	        // An object without accessors has no attributes to descend into, so its toString text
	        // is matched directly.
	        if (accessors.isEmpty()) {
	            // this object has no attribute accessors,
	        	// Hence it will not have child objects to process further
	        	// Hence treat this object as a non compariable object
	        	// and match it to the regex value passed.
	        	Matcher m = matchingRE.matcher((rootObject.toString()));
	        	if (m.matches()){
	            	matchType = SearchResultMatchType.yesMatchCN;
	            } 
	            recordMatch (summaryResults, matchType , rootObject);
	        } else {
	            Iterator i = accessors.iterator();
	            while (i.hasNext()) {
	                AttributeAccessor accessor = (AttributeAccessor) i.next();
	                Attribute attribute = accessor.getAttribute();
	                Object rootValue = accessor.get (rootObject);
	                // matchType is reset for each attribute. Without the reset, a match on one
	                // attribute would carry over to the next attribute.
	                matchType = SearchResultMatchType.noMatchCN; 
	                if(rootValue==null){
	                	if(matchNullValue){
	                		matchType = SearchResultMatchType.isNullCN;
	                	}
	                	recordMatch (summaryResults, matchType , rootObject, attribute, rootValue);
	                } else if (rootValue instanceof Comparable) {
	                	Matcher m = matchingRE.matcher((rootValue.toString()));
	                	if (m.matches()){
	                		matchType = SearchResultMatchType.yesMatchCN;
	                	} 
	                	recordMatch (summaryResults, matchType , rootObject, attribute, rootValue);
	                } else if (rootValue instanceof Collection ||
	                           // the value's class is one of the comparable classes
	                           isComparableClass(rootValue.getClass())) {
	                    // Unlike the comparison walk, this branch tests the value's own class
	                    // against the comparable classes. The child summary records the attribute
	                    // and owning object for matches found inside.
	                    SearchResultSummary childSummary = 
	                        new SearchResultSummary (rootValue, summaryResults);
	                    summaryResults.addChildSummary (childSummary);
	                    
	                    // store parent and attribute in child summary
	                    childSummary.setParentAttribute (attribute);
	                    childSummary.setParentObject (rootObject);
	                    
	                    generateSearchResults (childSummary, 
	                				matchingRE , rootValue, matchNullValue, matchEmptyCollection);
	                } else {
	                	// Any other value is matched by its toString text.
	                	Matcher m = matchingRE.matcher((rootValue.toString()));
	                	if (m.matches()){
	                		matchType = SearchResultMatchType.yesMatchCN;
	                	}
	                    recordMatch (summaryResults, matchType , rootObject, attribute, rootValue);
	                }
	            }
	        }
        }
    }
    
    protected void recordMatch (SearchResultSummary summary, 
            SearchResultMatchType diffType, Object oldObject) {
    	// Exclusion uses the name of the summary's parent attribute, so matches under an excluded
    	// attribute are dropped, including matches on elements of a collection it holds. For
    	// example, with excluded names [password], a match on the password value records nothing.
    	if((summary.getParentAttribute()!=null) && (getExcludedSearchAtrNames() != null) && (getExcludedSearchAtrNames().contains(summary.getParentAttribute().getName()))){
    		return;
    	}
    	// Only real matches become details. The detail names the summary's parent object, that
    	// object's key and the summary object; the oldObject argument is not read.
    	if (diffType != SearchResultMatchType.noMatchCN) {
			Object oldParentId = getObjectPrimaryKey (summary.getParentObject());
			summary.addDetails (new SearchResultDetail(summary, 
					diffType,
					summary.getParentAttribute(), 
					summary.getParentObject(), 
					oldParentId,
					summary.getSummaryObject()));
		}
    }
    
    protected void recordMatch (SearchResultSummary summary, 
            SearchResultMatchType diffType, Object oldObject,
            Attribute atr, Object oldValue) {
    	// Exclusion uses this attribute's own name; a null attribute is never excluded.
    	if((atr!=null) && (getExcludedSearchAtrNames() != null) && (getExcludedSearchAtrNames().contains(atr.getName()))){
    		return;
    	}
    	// The detail records the owning object, its primary key and the attribute value that
    	// matched or was null.
    	if (diffType != SearchResultMatchType.noMatchCN) {
    		Object oldObjectId = getObjectPrimaryKey (oldObject);
    		summary.addDetails (new SearchResultDetail(summary, 
    				diffType,
    				atr, 
    				oldObject, 
    				oldObjectId,
    				oldValue));
    	}
    }

    /**
     * Attribute names whose matches recordMatch skips; a null list disables exclusion.
     */
    public abstract TypedList getExcludedSearchAtrNames();
}
