/*
 * Checks that the Apache regexp and Java regex matcher factories take a literal node name as plain
 * text: parentheses and dots carry no pattern meaning, so the name matches itself and a near
 * variant does not.
 */
package mellano.epi.configuration.processor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A node name taken as a literal matches itself only, whatever characters it holds.
 */
public class ApacheRegexpStringMatcherFactoryTest {

    @Test
    public void literalNodeNameMatchesOnlyItself() {
        StringMatcherFactory f = new ApacheRegexpStringMatcherFactory();
        assertTrue(f.getMatcherForLiteral("node(1)").matches("node(1)"));
        // In a pattern the dot would match the dash, so this fails only if the name is taken
        // character for character.
        assertFalse(f.getMatcherForLiteral("host1.example.com").matches("host1-example.com"));
    }

    @Test
    public void javaRegexLiteralNodeNameMatchesOnlyItself() {
        StringMatcherFactory f = new JavaRegexStringMatcherFactory();
        assertTrue(f.getMatcherForLiteral("node(1").matches("node(1"));
        assertFalse(f.getMatcherForLiteral("host1.example.com").matches("host1-example.com"));
    }
}
