package mellano.epi.management;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Map calls to fetch "EpiApplication" DTDs or Schemas to local resources.
 */
public class EpiEntityResolver implements EntityResolver
{
    public EpiEntityResolver() {
    }

    public InputSource resolveEntity(String publicId, String systemId)
    {
        // Only system ids containing "EpiApplication" are served locally. Returning null makes the
        // parser use its default resolution.
        if (systemId != null && systemId.indexOf("EpiApplication") >= 0) {
            // Map to local DTD
            int lastSlashIdx = systemId.lastIndexOf('/');
            // Only the text after the last slash is kept; when there is no slash, the whole id is
            // used.
            String fileTail = systemId.substring(lastSlashIdx+1);
            Class clazz = this.getClass();
            InputStream in = clazz.getResourceAsStream(
                                    "/mellano/epi/management/" + fileTail);
            if(in == null) {
                // Not found
                return null;
            }
            else {
                // Found
                return new InputSource(in);
            }
        } else {
           // Wrong document ... not "EpiApplication"
           return null;
        }
    }
}
