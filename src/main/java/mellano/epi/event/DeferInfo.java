package mellano.epi.event;

import java.util.ArrayList;
import java.util.List;

/**
 * There is one of these per session object that has undeferred (i.e. immediate)
 * and or async Events hanging around.
 */
class DeferInfo {
  /**
   * This is the net count of defers. deltaNumDefers returns the new value, so a count of 1 with
   * delta -1 gives 0.
   */
  private int numDefers = 0;
  /**
   * Both lists start as the shared immutable EMPTY_LIST. The add methods test for it by identity
   * and swap in an ArrayList before the first add.
   */
  private List asyncEvents = java.util.Collections.EMPTY_LIST;
  private List deferredEvents = java.util.Collections.EMPTY_LIST;
  DeferInfo(mellano.epi.session.EpiSessionContext session) {
    // squirrel away this so that DeferInfo.get(session) will return it.
    java.util.Map sessionMap = session.getSessionLocalStorage();
    // The entry is keyed by the class, so a session holds one instance; a second constructor call
    // replaces the first.
    sessionMap.put(DeferInfo.class, this);
  }
  static DeferInfo get(mellano.epi.session.EpiSessionContext session) {
    java.util.Map sessionMap = session.getSessionLocalStorage();
    return (DeferInfo)sessionMap.get(DeferInfo.class);
  }
  static DeferInfo getOrCreate(mellano.epi.session.EpiSessionContext session) {
    DeferInfo retval = get(session);
    if (retval == null) {
      retval = new DeferInfo(session);
    }
    return retval;
  }
  int deltaNumDefers(int delta) {
    return numDefers += delta;
  }
  int getNumDefers() {
    return numDefers;
  }
  void addAsyncEvent(Event event) {
    if (asyncEvents == java.util.Collections.EMPTY_LIST) {
      asyncEvents = new ArrayList();
    }
    asyncEvents.add(event);
  }
  void addDeferredEvent(Event event) {
    if (deferredEvents == java.util.Collections.EMPTY_LIST) {
      deferredEvents = new ArrayList();
    }
    deferredEvents.add(event);
  }
  List getAsyncEvents() { return asyncEvents; }
  List getDeferredEvents() { return deferredEvents; }
  /**
   * keep the empty Lists for asyncEvents and deferredEvents if they are
   * alredy that way but clear them if they have things in hem.
   */
  void clearEvents() {
    // Clearing EMPTY_LIST does nothing. An allocated ArrayList is emptied but kept for reuse.
    asyncEvents.clear();
    deferredEvents.clear();
  }
  /**
   * Remove this info from the caller's session
   */
  void remove(mellano.epi.session.EpiSessionContext session) {
    java.util.Map sessionMap = session.getSessionLocalStorage();
    sessionMap.remove(DeferInfo.class);
  }
}
