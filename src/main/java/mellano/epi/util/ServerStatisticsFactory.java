package mellano.epi.util;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 * Maintains the singleton ServerStatistics instance.
 */
public class ServerStatisticsFactory {

   private static ServerStatistics manager = null;

   /**
    * Get the ServerStatistics singleton instance.
    * @return A ServerStatistics object.
    * @throws SingletonNotSetException Thrown if the singleton has
    * not been set.
    */
   public static ServerStatistics get () {

      // Fails instead of returning null until set has been called.
      if (manager == null) {
         throw new SingletonNotSetException(Msg.def
                                            .get(Msg.expNullArgCN));
      }

      return manager;
   }

   /**
    * Sets the ServerStatistics singleton instance.
    * @param manager A ServerStatistics object.
    * @throws SingletonAlreadySetException Thrown if the singleton instance
    * has already been set.
    */
   public synchronized static void set (ServerStatistics manager)
     throws SingletonAlreadySetException {

      // The instance can be set only once; a second call throws even with the same object, and
      // setting null leaves it unset.
      if (ServerStatisticsFactory.manager != null) {
         throw new SingletonAlreadySetException(Msg.def
                                                .get(Msg.expImmutableArgCN,
                                                     "ServerStatisticsFactory.manager"));
      }

      ServerStatisticsFactory.manager = manager;
   }

   /**
    * Called to determine if the singleton is set
    * @return true is the singleton is set, false otherwise
    */
   public static boolean isSet () {

      return manager != null;
   }
}
