package mellano.epi.security;

import java.util.TimerTask;

/**
 * This class is an implementation of the TimerTask class.
 * 
 * When the default Entity cache has too many members then it is
 * scheduled on the SharedTimer to prune the cache.
 *
 * @see EntityProfileManager
 */

class EntityPurger extends TimerTask {

 protected EntityPurger() {
 }

/**
 * Method that is fired by the timer thread
 *
 */

 public void run() {
    // The pruning itself runs under EntityProfileManager's lock, and a purger that finds no
    // overflow does nothing.
    EntityProfileManager cacheManager = EntityProfileManager.instance();
    if(cacheManager != null) {
       cacheManager.pruneExcess();
    }
 }
}
