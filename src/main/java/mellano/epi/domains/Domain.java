package mellano.epi.domains;

/**  Interface implemented by all EPI Domain classes.  Domains
 *   define a set of allowed values and automatically enforce
 *   allowable value rules.
 */
public interface Domain {

    /** Test if a value is valid according to this domain (defined by the sub-types) */
    boolean isValid(Object value);

    /** Set the default value of this domain. */
    void setDefaultValue(Object v);

    /** Get the default value of this domain. */
    Object getDefaultValue();

}
