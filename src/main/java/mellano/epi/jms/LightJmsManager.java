/*
 * A final JMS manager that passes its initial settings to JmsManagerCls and adds no behavior of
 * its own.
 */
package mellano.epi.jms;

import mellano.epi.management.ManagementException;

import java.util.HashMap;

/**
 * Lightweight JMS manager implementation.
 */
public final class LightJmsManager extends JmsManagerCls
{
   public LightJmsManager(HashMap initialSettings) throws ManagementException
   {
      super(initialSettings);
   }
}
