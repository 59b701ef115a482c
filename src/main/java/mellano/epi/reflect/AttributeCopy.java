/*
 * Copies augmented attribute values from a business object, optionally limited to listed
 * attributes or governed by a copy policy.
 */
package mellano.epi.reflect;

import java.util.List;

public interface AttributeCopy {

  void setAugmentedAtrsFrom(BusinessObject source, AttributeCopyPolicy policy, List atrs);

  void setAugmentedAtrsFrom(BusinessObject source, List atrs);

  void setAugmentedAtrsFrom(BusinessObject source, AttributeCopyPolicy policy);

  void setAugmentedAtrsFrom(BusinessObject source);

}
