/*
 * Holds the ExecutionSessionBean class object in a package-private static constant.
 */
package mellano.epi.session;

class ClassLiteralHelperForExecutionSession
{
    static final Class clazz = ExecutionSessionBean.class;
}
