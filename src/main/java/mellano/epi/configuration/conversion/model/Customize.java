/*
 * Metadata written as an md:customize child holding a string or an Expression.
 */
package mellano.epi.configuration.conversion.model;

public class Customize extends AbstractMetaData {
    public Customize(String val) {
        super("md:customize", val);
    }

    public Customize(Expression expression) {
        super("md:customize", expression);
    }
}
