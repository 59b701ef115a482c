package mellano.epi.configuration.processor;

/**
 * Encapsulates a string-matching algorithm.
 * Gets created from StringMatcherFactory.
 * See JavaRegexStringMatcherFactory and ApacheRegexpStringMatcherFactory
 */

public interface StringMatcher 
{

    // Public methods

    /**
     * Determines whether the given string meets all criteria that this
     * instance represents.
     *
     * @param textToSearch string to search
     * @return boolean - <code>true<code> if the <code>textToSearch</code>
     * meets criteria represented by this object, <code>false<code> otherwise.
     */
    public boolean matches(String textToSearch);
}
