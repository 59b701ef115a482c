package mellano.epi.xml.internal;

/**
 * An XML encoding algorithm that does nothing.
 */
public class DoNothingEncoding extends UTF8Encoding
{
    public DoNothingEncoding() { super(); }
    /**
     * Returns the input unchanged, so marshall output is only filtered.
     */
    public String encode(String val) { return val; }  // do nothing!
}
