package mellano.epi.configuration.conversion;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Collection;

/**
 * Command line tool that upgrades out of date ASC configuration files.
 */
public class AscUpgradeTool
{
    //================================================================================
    // Private & protected fields
    //================================================================================
    private static final Log log =
    LogManagerFactory.get().find(AscUpgradeTool.class);

    /**
     * Main routine...
     */
    public static void main(String[] args) throws Exception
    {
        String  targetFileName = null;
        boolean doPrint = false;

        for (int ndx=0; ndx < args.length; ndx++)
        {
            if (args[ndx].equals("-f"))
            {
                // "-f" consumes the next argument. When "-f" is the last argument, the usage
                // text is printed and nothing is upgraded.
                if (ndx + 1 >= args.length)
                {
                    showUsage();
                    return;
                }
                ndx += 1;
                targetFileName = args[ndx];
            }
            else if (args[ndx].equals("-doPrint"))
            {
                doPrint = true;
            }
            else
            {
                // An unknown argument logs an error, prints the usage text and returns without
                // upgrading anything.
                log.error("*** ERROR: Unknown argument: " + args[ndx]);
                showUsage();
                return;
            }
        }

        // Without "-f", the usage text is printed and nothing is upgraded.
        if (targetFileName == null)
        {
            showUsage();
            return;
        }

        // Get the conf dir from the root.conf file...
        File   rootFile = new File( targetFileName );
        // A bare name such as "root.conf" has no parent, so configDir becomes null.
        String configDir = rootFile.getParent();

        String inputDir = System.getenv("MELLANO_PM_HOME");
        if (inputDir == null)
        {
            throw new RuntimeException("Missing MELLANO_PM_HOME environment " +
                "variable.  Please set this variable so that we can copy " +
                "ASC template files from the $MELLANO_PM_HOME/tools/templates " +
                "directory");
        }
        // For example, "/opt/pm" becomes "/opt/pm/tools/templates".
        inputDir += "/tools/templates";

        AscUpgrade  upgradeObj = new AscUpgrade( configDir, inputDir );
        Collection outOfDateFiles = upgradeObj.getOutOfDateFiles();
        // The upgrade runs only when at least one file is out of date.
        if (outOfDateFiles != null && outOfDateFiles.size() > 0)
        {
            upgradeObj.performUpgrade( outOfDateFiles );
        }

        if (doPrint)
        {
            printConfigFiles(targetFileName);
        }
    }

    /**
     * Simple routine to describe various needed inputs.
     */
    private static String showUsage()
    {
        PrintStream ps = System.out;
        ps.println("Usage:");

        String msg = "\nAscUpgradeTool -f <apm-root-conf-filename>";

        ps.println(msg);
        return msg;
    }

    /**
     * Prints the created configuration files to the standard out stream.
     */
    private static void printConfigFiles(String rootFileName)
    {
        try
        {
            // '/' and the platform separator are searched for. For example, "conf/root.conf"
            // gives "conf". With no separator, the current directory is used.
            int slashNdx = Math.max(rootFileName.lastIndexOf('/'),
                rootFileName.lastIndexOf(File.separatorChar));
            String dirName = slashNdx < 0 ? "." :
                rootFileName.substring(0, slashNdx);

            printFile(rootFileName);
            printFile(dirName + "/ApmProject.conf");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Prints out the file contents.
     */
    private static void printFile(String fileName)
    {
        try
        {
            // Prints to the standard out stream...
            StringBuffer confBuffer = null;
            File file = new File( fileName );
            FileInputStream istream = new FileInputStream( file );
            confBuffer = loadFile(istream);
            System.out.println(confBuffer.toString());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reads all available from the passed stream
     */
    private static StringBuffer loadFile(InputStream istream)
        throws IOException
    {
        // available() only gives an initial size estimate; the buffer grows as needed.
        StringBuffer buf = new StringBuffer(istream.available());

        // The file is decoded with the platform default charset.
        InputStreamReader isr = new InputStreamReader(istream);

        int len = 0;
        char[] buffer = new char[1024];
        // The stream is read in 1024-char chunks until read returns -1.
        while ((len = isr.read(buffer, 0, buffer.length))!= -1)
        {
            buf.append(buffer, 0, len);
        }

        isr.close();

        return buf;
    }
}
