/*
 * Holds the EpiStatefulSessionBean class object in a package-private static constant.
 */
package mellano.epi.session;

class ClassLiteralHelperForEpiStatefulSession
{
    static final Class clazz = EpiStatefulSessionBean.class;
}
