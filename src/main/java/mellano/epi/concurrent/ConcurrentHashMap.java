package mellano.epi.concurrent;

import java.util.Hashtable;

/**
 * A map that many threads may use at once: every operation is synchronized,
 * and null keys and values are refused.
 */
public class ConcurrentHashMap extends Hashtable
{
    static final long serialVersionUID = 1L;
}
