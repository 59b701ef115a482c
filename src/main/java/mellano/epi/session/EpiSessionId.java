/*
 * Serializable, comparable session identifier whose equality, hash code and ordering use the
 * integer id alone. Each instance also copies the cluster server cached at construction, and later
 * setClusterServer calls leave existing ids unchanged. One sentinel id, used by the default
 * constructor and the shared pooled marker, is reported by isUseNewSessionId.
 */
package mellano.epi.session;

import java.io.Serializable;

/**
 * Identifies a session.
 *
 */

public class EpiSessionId implements Serializable, Comparable {
    static final long serialVersionUID = -1974402712370101868L;

    private static final int useNewValCN                  = -1742;

    /**
     * Shared marker returned by getPooledSessionId; it equals any other id built with the sentinel
     * value.
     */
    private static EpiSessionId   usePoolSessionIdCN	  = new EpiSessionId(useNewValCN);

    /**
     * Two EpiSessionIds are equal if their identifiers are equal.
     */
    public boolean equals(Object obj){
          EpiSessionId aId = null;
          if (obj instanceof EpiSessionId) {
              aId = (EpiSessionId) obj;
              return (aId.identifier == identifier);
           }
           else
              return false;
    }

    
    public int compareTo(Object o) {                      
        // A non-EpiSessionId argument raises ClassCastException here.
        EpiSessionId compObj = (EpiSessionId) o;            
        if (identifier < compObj.identifier)
           return -1;
        else if (identifier > compObj.identifier)
           return 1;
        else
           return 0;                      
    }

    /**
     * Returns a hash code for this Object.
     */
    public int hashCode() {
       return identifier;
    }

    public int getId(){
        return identifier;
    }

    public String toString(){
        return "EpiSessionId("+Integer.toString(identifier)+")";
    }

    public EpiSessionId() {
        this(useNewValCN);
    }

    public String getClusterServer(){
        return clusterServer;
    }

    public EpiSessionId(int id){
        identifier = id;
    }

    public static EpiSessionId getPooledSessionId(){
        return usePoolSessionIdCN;
    }

    public boolean isUseNewSessionId(){
        return ( identifier == useNewValCN );
    }

    public static void setClusterServer(String clusterServer) {
        cachedClusterServer = clusterServer;
    }

    private static int counter;
    private static String cachedClusterServer;
    /**
     * Field initializer, so the value is captured when each instance is built.
     */
    private String clusterServer = cachedClusterServer;
    private int identifier;

    static int getCounter() {
        return counter;
    }

}
