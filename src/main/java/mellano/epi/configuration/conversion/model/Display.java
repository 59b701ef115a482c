/*
 * Metadata written as an md:display child holding a string or an Expression.
 */
package mellano.epi.configuration.conversion.model;

public class Display extends AbstractMetaData {
    public Display(String val) {
        super("md:display", val);
    }

    public Display(Expression expression) {
        super("md:display", expression);
    }
}
