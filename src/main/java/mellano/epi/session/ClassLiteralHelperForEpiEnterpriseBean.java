/*
 * Holds the EpiEnterpriseBean class object in a package-private static constant.
 */
package mellano.epi.session;

class ClassLiteralHelperForEpiEnterpriseBean
{
    static final Class clazz = EpiEnterpriseBean.class;
}
