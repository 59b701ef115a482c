/*
 * Holds the EpiMessageDrivenBean class object in a package-private static constant.
 */
package mellano.epi.session;

class ClassLiteralHelperForEpiMessageDriven
{
    static final Class clazz = EpiMessageDrivenBean.class;
}
