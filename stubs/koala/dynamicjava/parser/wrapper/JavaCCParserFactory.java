package koala.dynamicjava.parser.wrapper;

/**
 * Stand-in for the DynamicJava interpreter (not served by any registry): the default parser
 * factory. Parsing is done by Janino inside TreeInterpreter.
 */
public class JavaCCParserFactory implements ParserFactory {
}
