/*
 * Resolves plain file names, either absolute or relative to the working directory. It opens the
 * file directly and reports the file's URL form back to the caller.
 */
package mellano.epi.configuration;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.management.ManagementException;
import mellano.epi.util.params.StringHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

class FileAppConfigUrlResolver
	extends AbstractAppConfigUrlResolver
{
	public FileAppConfigUrlResolver()
	{
	}

	public boolean matches( final String urlString )
	{
		// Matches only while the file exists and is readable; otherwise the name falls through to
		// the resolvers tried after this one.
		File apmFile = new File(urlString);
		return apmFile.canRead();
	}

	public InputStream openInputStream(String urlString, StringHolder o_newUrlString ) throws ManagementException 
	{
		try {
			File apmFile = new File(urlString);
			// The caller receives the URL form before the stream opens, e.g. the relative name
			// "conf/apm.xml" becomes an absolute file: URL.
			o_newUrlString.value = apmFile.toURL().toString();
			return new FileInputStream(apmFile);
		} catch( Exception e )
		{
			// Failures in URL conversion or in opening the file are both wrapped, and the message
			// names the original string.
			String msg = Msg.def.get(Msg.expFailedToResolveAppConfigUrlCN, urlString );
			throw new ManagementException( msg, e );
		}
	}

	public String translateCustomUrlIntoOfficialUrl(String customUrlString)
	{
		try {
			File apmFile = new File(customUrlString);
			return apmFile.toURL().toString();
		} catch( Exception e )
		{
			String msg = Msg.def.get( Msg.expIllegalUrlForResolverCN, customUrlString );
			throw new EpiIllegalArgumentException( msg, e );
		}
	}
} // class FileAppConfigUrlResolver
