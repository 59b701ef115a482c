package koala.dynamicjava.parser;

/**
 * Stand-in for the DynamicJava interpreter (not served by any registry): holds the switch that
 * makes the interpreter print each text it evaluates (to System.err).
 */
public class Parser {

    private static volatile boolean traceExpressionEvaluation = false;

    public static void traceExpressionEvaluation(boolean flag) {
        traceExpressionEvaluation = flag;
    }

    public static boolean isTraceExpressionEvaluation() {
        return traceExpressionEvaluation;
    }
}
