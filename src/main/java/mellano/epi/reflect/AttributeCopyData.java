/*
 * Pairs an array of copied attribute values with a last-update time in milliseconds; the array is
 * stored and returned as given, without copying.
 */
package mellano.epi.reflect;

public class AttributeCopyData {

  public AttributeCopyData(Object [] copiesForAllAtrs, long lastUpdateMillis){
    m_CopiesForAllAtrs = copiesForAllAtrs;
    m_LastUpdateMillis = lastUpdateMillis;
  }

  public Object [] getCopiesForAllAtrs(){
    return m_CopiesForAllAtrs;
  }

  public long getLastUpdateMillis(){
    return m_LastUpdateMillis;
  }

  private Object [] m_CopiesForAllAtrs;
  private long m_LastUpdateMillis;
}
