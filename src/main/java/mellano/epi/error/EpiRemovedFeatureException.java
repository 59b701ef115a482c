package mellano.epi.error;

/**EXCEPTION: This exception is thrown when one calls a method that supports a feature
 * that has been removed from the APM. This would typically be a deprecated
 * method whose support was removed at some point.*/
public class EpiRemovedFeatureException extends mellano.epi.error.ContractException {static final long serialVersionUID = 1L;

    /**
     * Programmers should use this to complain if an unsupported feature is used.
     * <P>
     * If there is a property set for "mellano.epi.error.ResurectFeature"+<code>idOfRemovedFeature</code>
     * then this method will not throw the exception.  This would allow a system that needs
     * to use an old feature while it is being phased out as well as allowing the calling
     * method to enforce the use of the dated code when removed while retaining support
     * for it as long as it is needed.
     *
     * @param nameOfRemovedFeature The name of the API (such as a method that has been removed) or feature whose support has been removed.
     * @param idOfRemovedFeature A globally unique (and not version specific) ID for the feature.
     */
    public static void complain(String nameOfRemovedFeature,String idOfRemovedFeature) {
        // Any value for the property suppresses the throw; only its absence throws. The id is
        // appended without a separator, so id 42 reads property
        // mellano.epi.error.ResurectFeature42.
        if (System.getProperty("mellano.epi.error.ResurectFeature"+idOfRemovedFeature) == null) {
            throw new EpiRemovedFeatureException(
                Msg.def.get(Msg.expRemovedFeatureCN,nameOfRemovedFeature));
        }
    }
    /**
      *Creates an exception instance.
      *@param msg The message to be thrown.
      */
    private EpiRemovedFeatureException(String msg) {
        // The constructor is private, so complain is the only way to create this exception.
        super(msg);
    }
}
