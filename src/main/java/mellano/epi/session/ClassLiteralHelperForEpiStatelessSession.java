/*
 * Holds the EpiStatelessSessionBean class object in a package-private static constant.
 */
package mellano.epi.session;

class ClassLiteralHelperForEpiStatelessSession
{
    static final Class clazz = EpiStatelessSessionBean.class;
}
