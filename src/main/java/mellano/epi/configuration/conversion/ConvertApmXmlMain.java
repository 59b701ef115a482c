/*
 * Command-line entry point that turns option and value pairs into a ConversionRequest, runs its
 * conversion to the target format, then validates the resulting configuration tree and logs the
 * outcome. Arguments are parsed into locals first and checked (-f and -appName are required, and
 * exactly one of -templateApmUrl and -parentXpath must be given) before any request state is set.
 * After conversion, a failure carried by the result is rethrown so validation is skipped.
 * Validation errors, the result check and the final SUCCESS or ERROR line all go to the request's
 * log stream. A log file opened for -log is closed in the finally block.
 */
package mellano.epi.configuration.conversion;

import mellano.epi.configuration.util.MiscUtility;

import com.mellano.config.ConfigManager;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * A class that wraps other classes so that this can be started with the "java"
 * command 
 */
public class ConvertApmXmlMain
{
    /**
     * Options that consume the next argument as their value; the parse loop uses this list only to
     * reject such an option in last position before args[++ndx] would run past the array.
     */
    private static final List<String> VALUE_OPTIONS = Arrays.asList(
        "-f", "-dep", "-o", "-log", "-appName", "-parentXpath",
        "-templateXpath", "-templateUrl", "-templateApmUrl");

    /**
     * No instances are needed; all work happens in the static methods.
     */
    private ConvertApmXmlMain()
    {
    }

    public static void main(String[] args)
    {
        // Parse the command line args
        String apmXmlFile = null;
        String targetFileName = null;
        String logFileName = null;
        String applicationName = null;
        String deploymentName = null;
        String parentXpath = null;
        boolean doCreateDeployment = false;
        String templateXpath = null;
        String templateUrlStr = null;
        String templateApmUrlStr = null;
        // A value-taking option advances ndx with ++ndx so its value is not parsed again as an
        // option; for example, with "-f a.xml -createDeployment", ndx goes 0 to 1 on the value,
        // and the loop then moves to 2.
        for (int ndx = 0; ndx < args.length; ndx++)
        {
            // The check happens before any option is matched, so a trailing "-o" prints this error
            // rather than throwing ArrayIndexOutOfBoundsException.
            if ((ndx + 1 >= args.length) && VALUE_OPTIONS.contains(args[ndx]))
            {
                System.out.println("*** ERROR: Missing value for argument: " + args[ndx]);
                showUsage();
                return;
            }
            if (args[ndx].equals("-f"))
                apmXmlFile = args[++ndx];
            else if (args[ndx].equals("-dep"))
                deploymentName = args[++ndx];
            else if (args[ndx].equals("-o"))
                targetFileName = args[++ndx];
            else if (args[ndx].equals("-log"))
                logFileName = args[++ndx];
            else if (args[ndx].equals("-appName"))
                applicationName = args[++ndx];
            else if (args[ndx].equals("-parentXpath"))
                parentXpath = args[++ndx];
            else if (args[ndx].equals("-templateXpath"))
                templateXpath = args[++ndx];
            else if (args[ndx].equals("-templateUrl"))
                templateUrlStr = args[++ndx];
            else if (args[ndx].equals("-templateApmUrl"))
                templateApmUrlStr = args[++ndx];
            else if (args[ndx].equals("-createDeployment"))
                doCreateDeployment = true;
            else
            {
                // Any token not matched above stops the run, including a value given without its
                // option.
                System.out.println("*** ERROR: Unknown argument: " + args[ndx]);
                showUsage();
                return;
            }
        }

        // A missing required argument prints only the usage text, with no error line.
        if (apmXmlFile == null)
        {
            showUsage();
            return;
        }

        if (applicationName == null)
        {
            showUsage();
            return;
        }

        // Passes only when exactly one of the two is supplied; giving neither or both is rejected.
        if ( ((templateApmUrlStr == null) && (parentXpath == null))
        ||   ((templateApmUrlStr != null) && (parentXpath != null)))
        {
            System.out.println("-templateApmUrl && -parentXpath are mutually exclusive");
            showUsage();
            return;
        }

        // The request is created outside the try so the finally block can reach its log stream
        // even when an exception occurs.
        ConversionRequest request = new ConversionRequest();
        try
        {
            File apmFile = new File(apmXmlFile);
            URL apmUrl = apmFile.toURL();
            request.setSourceUrl(apmUrl);
            // Without -o, the target sits next to the source with its extension replaced by
            // ".conf".
            if (targetFileName == null)
                request.setTargetUrl(getDefaultTargetUrl(apmUrl));
            else
            {
                File targetFile = new File(targetFileName);
                request.setTargetUrl(targetFile.toURL());
            }

            request.setApplicationName(applicationName);
            request.setDeploymentName(deploymentName);
            // The log defaults to System.out; a log file opened here is closed in the finally
            // block.
            if (logFileName == null)
                request.setLogStream(System.out);
            else
            {
                File logFile = new File(logFileName);
                request.setLogStream(new FileOutputStream(logFile));
            }

            if (parentXpath != null)
                request.setCustomizedParentXpath(parentXpath);

            request.setTemplateXpath(templateXpath);
            request.setTemplateUrlStr(templateUrlStr);
            request.setTemplateApmUrlStr(templateApmUrlStr);
            request.setDoCreateDeployment(doCreateDeployment);

            // Conversion failures come back inside the result rather than being thrown; wrapping
            // and rethrowing sends them to the catch block and skips validation and reporting.
            ConversionResult result = request.convertToAscFormat();
            Throwable resultThrowable = result.getThrowable();
            if (resultThrowable != null)
            {
                throw new RuntimeException(
                    resultThrowable.getLocalizedMessage(),
                    resultThrowable
                );
            }
            // Validation starts from the root of the configuration tree that the request holds
            // after conversion, and its errors are written to the same log stream as the
            // conversion output.
            Validator validator = new Validator();
            ConfigManager configManager = request.getConfigManager();
            FixableErrorList list = validator.validate(configManager.getRoot(), 0);
            MiscUtility.printValidationErrorList(request.getLogStream(), list);
            printResult(result);
            String msg = (result.wasSuccessful())
                         ? "+++ End conversion:  SUCCESS "
                         : "+++ End conversion:  ERROR ";
            request.println(msg + " [" + request.getTargetUrl().toString() + "]");
        }
        catch (Throwable t)
        {
            // Every failure, including the rethrown conversion error, is only printed; main then
            // returns normally.
            t.printStackTrace();
        }
        finally
        {
            // Only a FileOutputStream is closed, so System.out stays open when no -log was given.
            OutputStream outStream = request.getLogStream();
            if (outStream instanceof FileOutputStream)
                try { outStream.close();} catch (Throwable t) { t.printStackTrace();}
        }
    }

    private static void showUsage()
    {
        PrintStream ps = System.out;
        ps.println("Usage:");
        ps.println("\tConvertApmConfigFile -f <filename> -appName <application_name>");
        ps.println("OPTIONAL ARGS:");
        ps.println("\t\t-dep <deploymentName>");
        ps.println("\t\t-o <outputFileName>");
        ps.println("\t\t-log <logFileName>");
        ps.println("\t\t-uams <UAMS_Home_Dir>");
        ps.println("\t\t-createDeployment: flag to indicate that the deployment structure should be created");
        ps.println("\t\t-templateXpath : the absolute xpath of the parent node of the template (e.g. /mellanoCommon");
        ps.println("\t\t-templateUrl : the url where the template file is to be saved");
        ps.println("\t\t-templateApmUrl : the url where the APM template file is to be saved");
        ps.println("\t\t-parentXpath <xpath to the node which will be the parent>");
    }

    /**
     * Reports only a missing converted URL, plus the result's stack trace if one is present; a
     * result with a URL prints nothing here.
     */
    private static void printResult(ConversionResult result)
    throws IOException
    {
        if (result == null)
            System.out.println("ERROR: ConversionResult == null");
        else
        {
            ConversionRequest request = result.getRequest();
            URL convertedUrl = result.getConvertedUrl();
            if (convertedUrl == null)
            {
                request.println("ERROR: ConversionResult.getConvertedUrl() == null");
                Throwable t = result.getThrowable();
                if (t != null)
                    t.printStackTrace();
            }
        }
    }

    /**
     * Keeps everything up to and including the last slash and replaces the text after the file
     * name's last dot with ".conf"; for example, "file:/data/app.apm.xml" gives
     * "file:/data/app.apm.conf". A file name with no dot makes lastIndexOf return -1, so the
     * substring call throws, and main's catch then prints the stack trace.
     */
    private static URL getDefaultTargetUrl(URL sourceUrl)
    throws MalformedURLException
    {
        String fileUrlStr = sourceUrl.toString();
        int lastSlashPos = fileUrlStr.lastIndexOf("/");
        String dir = fileUrlStr.substring(0, lastSlashPos + 1); // Keep last slash
        String fileTail = fileUrlStr.substring(lastSlashPos + 1);
        fileTail = fileTail.substring(0, fileTail.lastIndexOf("."));
        fileTail = fileTail + ".conf";

        return new URL(dir + fileTail);
    }
}
