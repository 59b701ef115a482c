package mellano.epi.util;

import java.util.Collections;

/**
 * Shared collection constants.
 */
public class EpiCollections
{
  /**
   * An empty ListSet that cannot be changed; every change throws UnsupportedOperationException.
   */
  public static final ListSet EMPTY_LISTSET = new EmptyListSet();

  private static final class EmptyListSet extends ListDelegator implements ListSet
  {
    static final long serialVersionUID = 1L;

    EmptyListSet()
    {
      super(Collections.EMPTY_LIST);
    }
  }

  private EpiCollections() {}
}
