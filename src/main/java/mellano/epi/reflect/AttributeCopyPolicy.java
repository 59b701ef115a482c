/*
 * Decides what happens on a concurrent update during an attribute copy; subclasses can override
 * onConcurrentUpdate, while the shared instance throws with both objects' string forms.
 */
package mellano.epi.reflect;

import mellano.epi.error.EpiConcurrentModificationException;

public class AttributeCopyPolicy {

  public static final AttributeCopyPolicy s_Instance = new AttributeCopyPolicy();

  protected AttributeCopyPolicy() {
  }

  public void onConcurrentUpdate(BusinessObject copySource,
      BusinessObject copyTarget) {

    // The default policy rejects concurrent updates.

    String m = Msg.def.get(Msg.errConcurrentModificationDuringAtrCopyCN, String.valueOf(copySource),
        String.valueOf(copyTarget), AttributeCopyPolicy.class. getName());
    throw new EpiConcurrentModificationException(m);
  }
}
