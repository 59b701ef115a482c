package mellano.epi.management.load;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 * LoadBalancerConsoleFactory holds load balancer console
 *
 */
public class LoadBalancerConsoleFactory {
	private static LoadBalancerConsole console = null;
	
	/**
	 * Throws SingletonNotSetException until set has stored a console.
	 */
	static public LoadBalancerConsole get() throws SingletonNotSetException{
	    //need to check if Console is exist. Throw an exception if none
	    if(console == null){
			String svcName = mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.msgLBConsoleCN);
			throw new SingletonNotSetException(mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.errSingletonNotSetForServiceCN, LoadBalancerConsoleFactory.class.getName(), svcName));
	    }
	    
	    return console;
	}
	
	/**
	 * Only the first non-null console is kept. Every later call throws, even one with the same
	 * instance, while passing null leaves the slot open.
	 */
	static public void set(LoadBalancerConsole balancer) throws SingletonAlreadySetException{
	    //exception thrown if console already set
	    if(console == null)
	    	console = balancer;
	    else
	        throw new SingletonAlreadySetException(mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.expImmutableArgCN, "LoadBalancerConsoleFactory.console" ) );
	}
}
