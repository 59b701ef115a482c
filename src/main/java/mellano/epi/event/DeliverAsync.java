/*
 * Delivers events to consumers registered in async mode by submitting one job per event and
 * consumer pair. deliverLater walks each event's type chain, collects the async consumers of each
 * type, and runs a DeliverAsync on the thread pool named by the event manager, under a session
 * chosen by the resolver. Each job's run calls the consumer's eventAvailable and logs any
 * exception instead of passing it on.
 */
package mellano.epi.event;

import mellano.epi.session.JobType;

import java.util.List;

class DeliverAsync implements JobType {
  private static final mellano.epi.log.Log log =
    mellano.epi.log.LogManagerFactory.get().find(DeliverAsync.class);
  private static final EventSessionResolver resolver =
      EventManagerFactory.get().getEventSessionResolver();
  /**
   * These statics are set once at class load from EventManagerFactory.get(), so that manager must
   * also implement EventManagerClsMBean or the cast throws during class initialization.
   */
  private static String threadPool =
        ((EventManagerClsMBean) EventManagerFactory.get()).getThreadPool();
  private Event event;
  private EventConsumer consumer;
  private String jobType;
  private DeliverAsync(Event i_event, EventConsumer i_consumer) {
    event = i_event;
    consumer = i_consumer;
    // The job type text is built once from the event and consumer class names and is returned
    // unchanged by getJobType.
    jobType = mellano.epi.event.Msg.def.get(mellano.epi.event.Msg.msgEventTypeCN,
            event.getClass().getName(), consumer.getClass().getName());
  }
  static void deliverLater(List events, mellano.epi.session.EpiSessionContext session) {
    int n = events.size();
    for (int i = 0; i < n; i++) {
      deliverLater((Event)events.get(i), session);
    }
    if (log.canLogDebug()) {
      log.debug("DeliverAsync.deliverLater: has delivered "+events.size()+
          " async events");
    }
  }
  static void deliverLater(Event event,
                                  mellano.epi.session.EpiSessionContext session) {
    try {
      // Starts at the event's own type and follows getNextEventType until it returns null, so
      // async consumers of every type on that chain each get their own job for the same event.
      for (EventTypeCls type = (EventTypeCls) event.getEventType();
          type != null;
          type = type.getNextEventType()) {
        List consList = type.getConsumersByMode(EventMode.asyncCN);
        int n = consList.size();
        for (int i = 0; i < n; i++) {
          EventConsumer cons = (EventConsumer) consList.get(i);
          try {
            mellano.epi.session.EpiSessionContext.run(
                    threadPool,
                    new DeliverAsync(event, cons),
                    resolver.resolve(event, cons, session));
          } catch (java.lang.Exception e) {
            // A failure submitting one consumer's job is logged and skipped, so the remaining
            // consumers still receive the event.
            if (log.canLogError()) {
              log.error(mellano.epi.event.Msg.def.get(mellano.epi.event.Msg.errUndeferAsyncInterruptedCN), e);
            }
            continue;
          }
          if (log.canLogDebug()) {
            log.debug("DeliverAsync.deliverLater: has delivered the " +
              event + " to the consumer - " + cons + " with the session " +
              session);
          }
        }
      }
    } catch (java.lang.Exception e) {
      // No exception is passed on to the caller. Simply log and return.
      if (log.canLogError()) {
        // A failure walking the type chain ends both loops, so the remaining types are skipped.
        // Nothing is passed on to the caller.
        log.error(mellano.epi.event.Msg.def.get(mellano.epi.event.Msg.errUndeferAsyncInterruptedCN), e);
      }
    }
  } // end of deliverLater
  public void run() {
    try {
      consumer.eventAvailable(event);
    } catch (java.lang.Exception ex) {
      // No exception is passed on to the caller. Simply log and return.
      if (log.canLogError()) {
        log.error(mellano.epi.event.Msg.def.get(mellano.epi.event.Msg.expConsumerDeliveryCN,
                String.valueOf(consumer.getClass().getName()), String.valueOf(event)),
                ex);
      }
    }
  }
  public String getJobType() {
    return jobType;
  }
}
