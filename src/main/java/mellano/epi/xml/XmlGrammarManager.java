package mellano.epi.xml;

/**
 * This interface is used to manage a set of Grammar objects.
 *
 */
public interface XmlGrammarManager
{
  /**
   * Store the grammar in the grammar manager storage
   *
   * @param aGrammar The grammar to store
   * @return Returns true if the grammar was stored or false if not
   */
  boolean add( Grammar aGrammar );

  /**
   * Store the grammar in the grammar manager storage using the given key
   *
   * @param key the key used to store this grammar
   * @param aGrammar The grammar to store
   * @return Returns true if the grammar was stored or false if not
   */
  public boolean add( String key, Grammar aGrammar );

  /**
   * Remove the grammar from the grammar manager storage
   *
   * @param aGrammar The grammar to remove
   */
  public void remove( Grammar aGrammar );

  /**
   * Remove the grammar stored using given key
   *
   * @param key the key
   */
  public void remove( String key );

  /**
   * Retrieve the grammar from storage using a key
   *
   * @param key The key used to retrieve the grammar
   * @return Grammar the grammar
   */
  Grammar find( String key );

  /**
   * Returns the time zone policy.
   * @return the time zone policy. 
   */
  TimeZonePolicy getTimeZonePolicy();

  /**
   * Sets the time zone policy.
   * @param timeZonePolicy the time zone policy.
   */
  void setTimeZonePolicy(TimeZonePolicy timeZonePolicy);
}
