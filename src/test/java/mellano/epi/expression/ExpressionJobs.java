/*
 * Tests Expression with both performance kinds, evalFewTimesCN and evalManyTimesCN, and expects
 * both to give the same results. Cases cover a boolean over myObj, named variables, an array as
 * the context type, and a null myObj next to myElement. Broken text is checked through checkSyntax
 * and through ExpressionException at construction or evaluation.
 */
package mellano.epi.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Expression: Java expressions over myObj, interpreted or compiled (run by DataJobsTest). */
public class ExpressionJobs {

    /**
     * Context type; the expressions reach its values only through getQty and getName.
     */
    public static class Item {
        private final int qty;
        private final String name;
        public Item(int qty, String name) { this.qty = qty; this.name = name; }
        public int getQty() { return qty; }
        public String getName() { return name; }
    }

    /**
     * For example, Item(5, "bolt") gives 10 > 7 with a non-matching name, so true, while Item(3,
     * "nut") gives 6 > 7, so false.
     */
    private static final String TEXT = "myObj.getQty() * 2 > 7 && !myObj.getName().equals(\"\")";

    @Test
    public void evaluatesInterpretedAndCompiled() throws Exception {
        // Runs the same inputs through both kinds, and each kind's name prefixes any failure
        // message.
        PerformanceKind[] kinds = {PerformanceKind.evalFewTimesCN, PerformanceKind.evalManyTimesCN};
        for (int i = 0; i < kinds.length; i++) {
            Expression expr = new Expression(TEXT, Item.class, boolean.class, kinds[i]);
            assertEquals(kinds[i].toString(), Boolean.TRUE, expr.evaluate(new Item(5, "bolt")));
            assertEquals(kinds[i].toString(), Boolean.FALSE, expr.evaluate(new Item(3, "nut")));
            assertEquals(kinds[i].toString(), Boolean.FALSE, expr.evaluate(new Item(9, "")));
        }
        // Values are matched to names by position: a is 4 and b is "abc", so 4 + 3 gives 7.
        Expression names = new Expression("a + b.length()", new String[] {"a", "b"},
                new Class[] {Integer.class, String.class}, int.class, PerformanceKind.evalManyTimesCN);
        assertEquals(Integer.valueOf(7), names.evaluate(new Object[] {Integer.valueOf(4), "abc"}));
    }

    @Test
    public void arrayContextIsDeclaredAsArray() throws Exception {
        PerformanceKind[] kinds = {PerformanceKind.evalFewTimesCN, PerformanceKind.evalManyTimesCN};
        for (int i = 0; i < kinds.length; i++) {
            Expression expr = new Expression("myObj.length", String[].class, int.class, kinds[i]);
            // The cast passes the array as one context object instead of as the argument array.
            assertEquals(kinds[i].toString(), Integer.valueOf(2), expr.evaluate((Object) new String[] {"a", "b"}));
        }
    }

    @Test
    public void nullMyObjKeepsMyElementInItsPlace() throws Exception {
        PerformanceKind[] kinds = {PerformanceKind.evalFewTimesCN, PerformanceKind.evalManyTimesCN};
        for (int i = 0; i < kinds.length; i++) {
            // myElement is the second argument. "ab" with qty 5 gives 2 + 5 = 7. With myObj null,
            // the guard adds 0 and gives 2, so myElement stays bound.
            Expression expr = new Expression("myElement.length() + (myObj == null ? 0 : myObj.getQty())",
                    Item.class, String.class, int.class, kinds[i]);
            assertEquals(kinds[i].toString(), Integer.valueOf(7), expr.evaluate(new Item(5, "bolt"), "ab"));
            assertEquals(kinds[i].toString(), Integer.valueOf(2), expr.evaluate(null, "ab"));
        }
    }

    @Test
    public void checkSyntaxReportsOnlyBrokenText() {
        // null means the text is valid. An unbalanced parenthesis and an unknown method each give
        // a non-null report.
        assertNull(Expression.checkSyntax("myObj.getQty() + 1", Item.class, int.class));
        assertNotNull(Expression.checkSyntax("myObj.getQty( + 1", Item.class, int.class));
        assertNotNull(Expression.checkSyntax("myObj.getWeight()", Item.class, int.class));
    }

    @Test
    public void checkSyntaxReportsAnExpressionThatCannotBeBuilt() {
        // Two names but only one type, so the expression cannot be built even though the text "a"
        // is valid.
        assertNotNull(Expression.checkSyntax("a", new String[] {"a", "b"}, new Class[] {int.class}, int.class));
    }

    @Test
    public void brokenExpressionGivesExpressionException() throws Exception {
        try {
            // With evalManyTimesCN the compile failure comes from the constructor as
            // ExpressionException.
            new Expression("myObj.getQty(", Item.class, int.class, PerformanceKind.evalManyTimesCN);
            fail("does not compile");
        } catch (ExpressionException expected) {
        }
        Expression expr = new Expression("myObj.getName().length()", Item.class, int.class,
                PerformanceKind.evalFewTimesCN);
        try {
            // A null name makes length() fail at evaluation, and the failure must reach the caller
            // as ExpressionException.
            expr.evaluate(new Item(1, null));
            fail("the name is null");
        } catch (ExpressionException expected) {
        }
    }
}
