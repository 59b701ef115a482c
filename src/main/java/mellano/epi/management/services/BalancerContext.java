/*
 * Keeps the balancing targets of one service, one per agent, and feeds them to a LoadBalancer
 * created from a supplied class. addTarget and removeTarget change the agent-to-target map under
 * its own monitor and push the current non-null targets to the balancer. A background refresh task
 * started by the constructor repeatedly asks each agent for a fresh target over its request/reply
 * channel, then republishes the list. removeAll stops that task and clears the map, which is the
 * state shared between callers and the refresh thread.
 */
package mellano.epi.management.services;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ManagementException;
import mellano.epi.management.load.BalanceTarget;
import mellano.epi.management.load.LoadBalancer;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Data for balancing of Agents catching particular service
 *
 */
public class BalancerContext
{
  private static final Log log = LogManagerCls.findLog(BalancerContext.class);

  /**
   * Map of AgentContext => BalanceTarget
   */
  private HashMap targets       = new HashMap();
  private String svcName;
  private LoadBalancer loadBalancer;
  private RefreshThread refreshThread;

  /**
   * lbClass needs an accessible no-argument constructor and must produce a LoadBalancer; any
   * failure there is wrapped in ManagementException before the refresh thread is created.
   * refreshInterval is the sleep between refresh passes, in milliseconds.
   */
  BalancerContext(String svcName, Class lbClass, int refreshInterval) throws ManagementException
  {
    this.svcName = svcName;
    try
    {
      loadBalancer = (LoadBalancer) lbClass.newInstance();
      loadBalancer.setServiceName(svcName);
    }
    catch (Exception e)
    {
      throw new ManagementException(Msg.def.get(Msg.expLBCreateCN, lbClass.getName(), this.svcName), e);
    }

    //start background data refresh thread
    refreshThread = new RefreshThread(this, refreshInterval);
    Thread thrd = new Thread(refreshThread);
    thrd.start();
  }

  void addTarget(AgentContext agentCtx, BalanceTarget target)
  {
    synchronized (targets)
    {
      targets.put(agentCtx, target);

      //pre-save current enable state
      boolean bEnabled = target.isEnabled();

      // The enabled flag is read before the balancer gets the new list; a disabled target is then
      // also disabled in the balancer by its destination.
      loadBalancer.updateTargets(getAllTargets());

      if (!bEnabled)
        loadBalancer.disableDestination(target.getDestination());
    }
  }

  void removeTarget(AgentContext agentCtx)
  {
    BalanceTarget[] updatedTargets;

    synchronized (targets)
    {
      targets.remove(agentCtx);
      updatedTargets = getAllTargets();
    }

    // The snapshot is taken under the lock, but the balancer call runs outside it.
    loadBalancer.updateTargets(updatedTargets);
  }

  String getSvcName()
  {
    return svcName;
  }

  /**
   * Agents whose refresh produced no target keep a null entry, and those are skipped here. This
   * method takes no lock itself; every caller in this class holds the targets monitor.
   */
  BalanceTarget[] getAllTargets()
  {
    ArrayList allTargets = new ArrayList(targets.values().size());
    Iterator iter = targets.values().iterator();
    while (iter.hasNext())
    {
      BalanceTarget targ = (BalanceTarget) iter.next();
      if (targ != null)
        allTargets.add(targ);
    }
    return (BalanceTarget[]) allTargets.toArray(BalanceTarget.EMPTY_ARRAY);
  }

  LoadBalancer getLoadBalancer()
  {
    return loadBalancer;
  }

  void removeAll()
  {
    //stop a refresh thread
    refreshThread.stop();

    synchronized (targets)
    {
      targets.clear();
    }
  }

  private static class RefreshThread implements Runnable
  {
    private boolean bRunning = true;
    private BalancerContext ctx;
    private int refreshInterval;

    RefreshThread(BalancerContext ctx, int refreshInterval)
    {
      this.ctx = ctx;
      this.refreshInterval = refreshInterval;
    }

    public void stop()
    {
      // The loop checks this flag only at the top, so the current pass and its sleep finish before
      // the task ends.
      bRunning = false;
      synchronized (this)
      {
        notifyAll();
      }
    }

    public void run()
    {
      BalanceTarget[] allTargets = null;
      while (bRunning)
      {
        try
        {
          if (log.canLogDebug())
            log.debug("BalancerContext.RefreshThread.run() refreshing balancing data started");

          HashMap targets = ctx.targets;
          synchronized (targets)
          {
            allTargets = null;

            // Works on a copy of the keys so that removeTarget, called on an IO failure below, can
            // change the map during the loop.
            AgentContext[] agentArray = (AgentContext[]) targets.keySet().toArray(new AgentContext[0]);
            int max = agentArray.length;
            for (int i = 0; i < max; i++)
            {
              RegistryRequest.RefreshBalanceTargetRequest req = new RegistryRequest.RefreshBalanceTargetRequest();
              req.svcName = ctx.svcName;

              try
              {
                // Each send/receive pair runs with the agent locked, and the finally block unlocks
                // it on every path.
                agentArray[i].lock();
                agentArray[i].send(req);
                RegistryRequest.RefreshBalanceTargetReply reply = (RegistryRequest.RefreshBalanceTargetReply) agentArray[i].receive();
                // The reply's target is stored whether or not the reply reports an error.
                targets.put(agentArray[i], reply.balanceTarget);

                if (reply.getMgmtException() == null)
                {
                  if (log.canLogDebug())
                    log.debug("BalancerContext.RefreshThread.run() adding balanceTarget for agent: " + agentArray[i].getName());
                }
                else
                {
                  if (log.canLogDebug())
                    log.debug("BalancerContext.RefreshThread.run() received error: for agent: " + agentArray[i].getName(), reply.getMgmtException());
                }
              }
              catch (ObjectStreamException ose)
              {
                if (log.canLogError())
                  log.error(Msg.def.get(Msg.errBalTargetObjStmCN, agentArray[i].getName(), ose.getLocalizedMessage()), ose);
              }
              catch (IOException ioe)
              {
                if (log.canLogWarning())
                  log.warning(Msg.def.get(Msg.msgBalTargetIOExCN, agentArray[i].getName(), ioe.getLocalizedMessage()), ioe);

                //remove this agent from this balancer context
                ctx.removeTarget(agentArray[i]);
              }
              catch (ClassCastException cce)
              {
                if (log.canLogError())
                  log.error(cce.getLocalizedMessage(), cce);
              }
              catch (ManagementException me)
              {
                if (log.canLogDebug())
                  log.debug(me.getLocalizedMessage(), me);
              }
              finally
              {
                agentArray[i].unlock();
              }
            }

            // allTargets stays null unless the whole pass finishes, and the balancer update below
            // runs outside the lock.
            allTargets = ctx.getAllTargets();
          }

          //update targets in loadBalancer
          if (allTargets != null)
          {
            ctx.loadBalancer.updateTargets(allTargets);
          }

          if (log.canLogDebug())
            log.debug("BalancerContext.RefreshThread.run() refreshing balancing data completed");

          // An interrupt only cuts the sleep short; the loop then checks the flag again.
          Thread.sleep(refreshInterval);
        }
        catch (InterruptedException e)
        {
        }
      }
    }
  }
}
