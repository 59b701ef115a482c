package mellano.epi.management.load;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.io.Serializable;

/**
 * Holds the load balancing data to represent a destination within a service.
 */
public class BalanceTarget implements Serializable, Comparable {

	/**
	 * Fixed serial version so that serialized targets stay readable when this class is recompiled.
	 */
	static final long serialVersionUID = -7187574709198660298L;
	
	/**
	 * Constructor. Receives the load balancing data.
	 *
	 * @param destination
	 * @param load
	 */
    public BalanceTarget(String destination, int load) {
		this.destination = destination;
		this.load = load;
	}

	/**
	 * Gets the destination address.
	 *
	 * @return
	 */
	public String getDestination() {
		return destination;
	}

	/**
	 * Gets the load.
	 *
	 * @return
	 */
	public int getLoad() {
		return load;
	}

	/**
	 * Sets a new load.
	 *
	 * @param newLoad new load to be set
	 */
	public void setLoad(int newLoad) {
		// The load is part of the sort key used by compareTo, so a target held in a sorted set
		// must be removed before this call and added back afterwards.
		load = newLoad;
	}
	
	/**
	 * return whether destination is enabled or not.
	 *
	 * @return true if enabled, otherwise false
	 */
	public boolean isEnabled() {
		return bEnabled;
	}
	
	/**
	 * enable or disable current destination's state
	 *
	 * @param bEnabled <tt>true</tt> if enable, otherwise disable
	 */
	public void setEnabled(boolean bEnabled) {
		this.bEnabled = bEnabled;
	}
	
    /**
     * Sort order: enabled targets come before disabled ones, then lower load first, then by
     * toString. In a TreeSet this makes first() the least loaded enabled target.
     */
    public int compareTo(Object o) {
		if (log.canLogDebug())
			log.debug("BalanceTarget comparing '" + this.toString() + "' with '" + o.toString() + "'");	
		BalanceTarget balanceTarget = (BalanceTarget) o;
		if (this.isEnabled() != balanceTarget.isEnabled())
			return isEnabled()? -1 : 1;
		if (this.load < balanceTarget.load)
			return -1;
		if (this.load > balanceTarget.load)
			return 1;
		// Equal loads are ordered by "destination (load)", so different destinations are not
		// dropped as duplicates. Two targets with the same destination and the same load compare
		// as equal.
		return this.toString().compareTo(o.toString());
	}
	
	public String toString() {
		return getDestination() + " (" + load + ")";
	}
	
	
	/**
	 * Empty array passed to toArray to type the result.
	 */
	public static final BalanceTarget[] EMPTY_ARRAY = new BalanceTarget[0];

	/** Holds the destination. */
	private String destination;

	/**
	 * Holds the current load of this destination.
	 */
	private int load;
	
	/** whether this destination is enabled or not */
	private boolean bEnabled = true;
	
	private static Log log = LogManagerFactory.get().find(BalanceTarget.class);
}
