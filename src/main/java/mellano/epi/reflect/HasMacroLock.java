package mellano.epi.reflect;

/**
 * Interface for objects that participate in macrolocks.
 */
public interface HasMacroLock
{
  /**
   * get the macrolock associated with this object.
   * @return macrolock This might be null.
   */
  Persistent getMacroLock();

  /**
   * set the macrolock on this object.
   * @param macrolock The macrolock be set into this object.
   */
  void setMacroLock( Persistent macrolock );
}
