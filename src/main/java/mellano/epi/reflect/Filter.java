package mellano.epi.reflect;

/**
 * A user implemented Filter monitors and controls a traversal.
 * This base implementation does nothing and can be overridden.
 */
public class Filter
{
  
  /**
   * Callback invoked for each value. 
   * If the action flag returned is:
   * <ul>
   * <li> FilterAction.continueCN will continue on to the next value of this object.</li>
   * <li> FilterAction.skipCN will continue with the next instance in the enumeration.</li>
   * <li> FilterAction.quitCN will stop the entire walk. </li>
   * </ul>
   * @param traversal Traversal (not used here)
   * @param schema Schema for which the walk is taken
   * @param obj Object being walked.
   * @param accessor AttributeAccessor of the current attribute
   */
  public FilterAction valueCb( Traversal traversal,Schema schema,
                               Object obj, AttributeAccessor accessor)
  {
    // The default never prunes or stops a walk. Subclasses override only the callbacks they need.
    return FilterAction.continueCN;
  }

  /**
   * Callback invoked when new object is encountered
   * @param traversal Traversal (not used here)
   * @param schema Schema for which the walk is taken
   * @param obj Object encountered
   */
  public FilterAction newObjectCb(Traversal traversal,Schema schema, Object obj)
  {
    return FilterAction.continueCN;
  }

  /**
   * Callback invoked when an object is started. It is bracketed
   * by matching finishObjectCb for the same object. 
   * @param traversal Traversal (not used here)
   * @param schema Schema for which the walk is taken
   * @param obj Object being walked
   */
  public FilterAction startObjectCb(Traversal traversal,Schema schema, Object obj)
  {
    // Each start is paired with a finishObjectCb for the same object, so per-object state opened
    // here can be closed there.
    return FilterAction.continueCN;
  }

  /**
   * Callback invoked after an object is completely walked through
   * @param traversal Traversal (not used here)
   * @param schema Schema for which the walk is taken
   * @param obj Object being walked
   */
  public FilterAction finishObjectCb( Traversal traversal,Schema schema, Object obj)
  {
    return FilterAction.continueCN;
  }
} // Filter
