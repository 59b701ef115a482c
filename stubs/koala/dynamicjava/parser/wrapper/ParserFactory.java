package koala.dynamicjava.parser.wrapper;

/**
 * Stand-in for the DynamicJava interpreter (not served by any registry): the factory of the
 * parsers an interpreter reads its source with. The stand-in interpreter hands parsing to Janino,
 * so a factory only selects that path.
 */
public interface ParserFactory {
}
