package mellano.epi.reflect;

import java.util.regex.Pattern;

/**
 * An object for comparing object instances.
 *
 */

public interface ObjectComparator {
    
    /**
    * This method compares an object with another one to find out the different attributes between them.<br>
    * It should be called on the old instance and the new instance should be given as an argument.
   * @param oldObj The first object instance,from which this method is called
   * @param newObj The second object instance
   * @return ObjectDifferenceSummary
   */
    ObjectDifferenceSummary getDifferences(Object oldObj, Object newObj);

    /**
     * Searches for a certain value (represented by an appropriate <code>Pattern</code> object)
     * within the attributes of an object and returns the attributes that match the search value.
     * 
     * @param searchValue Compiled regular expression to search for.
     * @param targetObject Object to search within.
     * @param uncondensed Search mode flag.
     * @param limitAccess if set to true then only a certain set of nodes will be searched,
     *      false will search all the object's data hierarchy  
     * @return The SearchResultSummary with the results of the search
     */
    SearchResultSummary searchAtrValues( Pattern searchValue, Object targetObject,boolean uncondensed, boolean limitAccess );
     
}
