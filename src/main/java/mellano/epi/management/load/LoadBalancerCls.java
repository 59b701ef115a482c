package mellano.epi.management.load;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

/**
 * Simple Load balancer with balance target.
 * 
 */
public class LoadBalancerCls implements LoadBalancer {


	/**
	 * @see mellano.epi.management.load.LoadBalancer#getNextDestination()
	 */
	public String  getNextDestination(){
		// Hands out the least loaded enabled destination and counts one more request against it.
		// An empty string means no destination is available or an error occurred.
		if (log.canLogDebug())
			log.debug("LoadBalancerCls.getNextDestination() called");
		
		try {
			BalanceTarget   target      = null;
			synchronized(treeSet) {
				// Disabled targets sort last, so if the first one is disabled then all are. An
				// empty set throws NoSuchElementException here, and the catch below turns it into
				// "".
				target = (BalanceTarget) treeSet.first();

				if (target == null || ! target.isEnabled()) {
					if (log.canLogWarning())
						log.warning(Msg.def.get(Msg.wrnNoEnabledDestCN, svcName));
					
					return ""; //all destinations are disabled
				}

				//we need to remove target and re-add it to get balance
				treeSet.remove(target);
	
				// The TreeSet position depends on the load, so the target is taken out before the
				// increment and re-added after it. Example: A(2), B(2), C(5) gives A, which
				// becomes A(3), so the next call gives B.
				target.setLoad(target.getLoad() + 1);
	
				treeSet.add(target);
			}
			
			return target.getDestination();


		} catch (Exception ex) {
		    if (log.canLogError())
		        log.error(ex.getLocalizedMessage(), ex);
		    
			return ""; // an empty destination indicates the error
		}
	}


	/**
	 * @see mellano.epi.management.load.LoadBalancer#updateTargets(BalanceTarget[])
	 */
	public void updateTargets(BalanceTarget[] targets) {
		// Replaces all targets. Disabled names are kept only for destinations that are still
		// present, and those incoming targets are marked disabled.
		synchronized(treeSet){
			treeSet.clear();
			ArrayList   newDest = new ArrayList(targets.length);
			for (int i=0; i< targets.length; i++) {
				newDest.add(targets[i].getDestination().toUpperCase());
			}
			
			// Copied to an array so that disabledSet can be changed inside the loop without a
			// ConcurrentModificationException.
			String [] disabledDest = (String []) disabledSet.toArray(emptyStringAr);
			
			for (int i=0; i< disabledDest.length; i++) {
				// Both sides are upper-case, so the match ignores case.
				if (!newDest.contains(disabledDest[i])){
					disabledSet.remove(disabledDest[i]);
				}
				
			}
			
			for (int i = 0, max = targets.length; i < max; i++) {
				//check if the disabled set contains a destination
				if(disabledSet.contains(targets[i].getDestination().toUpperCase()))
					targets[i].setEnabled(false);
				
				treeSet.add(targets[i]);
			}
		}
	}
	
	/**
	 * @see mellano.epi.management.load.LoadBalancer#getAllTargets()
	 */
	public BalanceTarget[] getAllTargets(){
		BalanceTarget[] targets;
		
		synchronized(treeSet){
			// A new array in sort order, but it holds the same BalanceTarget objects that are in
			// the set.
			targets = (BalanceTarget[]) treeSet.toArray(new BalanceTarget[0]);
		}
		
		return targets;
	}


	/**
	 * @see mellano.epi.management.load.LoadBalancer#setServiceName(String)
	 */
	public void setServiceName(String svcName) {
		this.svcName = svcName;
	}

	public String getServiceName() {
		return svcName;
	}
	
	/**
	 * enable destination with specified destination address
	 * 
	 * @param destination destination string
	 * @return <tt>true</tt> in case enabled successfully, otherwise false
	 */
	public boolean enableDestination(String destination){
		// Matches ignoring case and acts on the first match only. Returns false when no target
		// matches or the target is already enabled.
		synchronized (treeSet) {
			BalanceTarget [] targets = (BalanceTarget[]) treeSet.toArray(BalanceTarget.EMPTY_ARRAY);
			for(int i = 0; i < targets.length; ++i){
				if(targets[i].getDestination().equalsIgnoreCase(destination)){
					if(targets[i].isEnabled()){
						return false;
					}else{
						// The enabled flag is part of the sort key, so the target is removed
						// before the flag changes and re-added after it.
						treeSet.remove(targets[i]);
						targets[i].setEnabled(true);
						disabledSet.remove(destination.toUpperCase());
						treeSet.add(targets[i]);
						return true;
					}
					
				}
			}
			
			return false;
		}
			
	}
	
	/**
	 * disable destination with specified destination address
	 * 
	 * @param destination disabled destination string
	 * @return <tt>true</tt> in case disabled successfully, otherwise false
	 */
	public boolean disableDestination(String destination){
		synchronized (treeSet) {
			BalanceTarget [] targets = (BalanceTarget[]) treeSet.toArray(BalanceTarget.EMPTY_ARRAY);
			for(int i = 0; i < targets.length; ++i){
				if(targets[i].getDestination().equalsIgnoreCase(destination)){
					// disabledSet keeps upper-case names, the same form that updateTargets
					// compares against.
					destination = destination.toUpperCase();
					// Returns false only when the target is disabled and already recorded.
					// Otherwise the target is removed, disabled, recorded and re-added, so its
					// sort position stays correct.
					if(!targets[i].isEnabled() && disabledSet.contains(destination)){
						return false;
					}else{
						treeSet.remove(targets[i]);
						targets[i].setEnabled(false);
						disabledSet.add(destination);
						treeSet.add(targets[i]);
						return true;
					}
				}
			}
			
			return false;
		}
	}
	

	private static final String[]  emptyStringAr = new String[0];

	/**
	 * Sorted by BalanceTarget.compareTo. It is also the lock that guards disabledSet.
	 */
	private TreeSet treeSet = new TreeSet();
	
	/**
	 * disabled set which keep disabled destinations
	 */
	private HashSet disabledSet = new HashSet();

	/**
	 * Service name
	 */
	private String  svcName;

	private static Log log = LogManagerFactory.get().find(LoadBalancerCls.class);
}
