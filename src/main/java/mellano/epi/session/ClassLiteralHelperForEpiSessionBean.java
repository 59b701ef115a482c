/*
 * Holds the EpiSessionBean class object in a package-private static constant.
 */
package mellano.epi.session;

class ClassLiteralHelperForEpiSessionBean
{
    static final Class clazz = EpiSessionBean.class;
}
