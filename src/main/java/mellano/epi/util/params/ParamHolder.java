package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;

import java.io.Serializable;

/**
 * Holders for parameters.
 */
public interface ParamHolder extends Serializable
{

  /**
   * @return Value stored by this holder
   */
  Object getValue();

  /**
   * @param obj Object to store
   * @throws EpiIllegalArgumentException when object is not supported by this holder
   */
  void setValue(Object obj) throws EpiIllegalArgumentException;

}
