/*
 * Turns a configuration tree held by a ConfigManager into a directory of static HTML pages, one
 * page per container node, with the value-holding nodes shown inline on their parent's page. main
 * parses the flags, builds an AscToHtml that loads either the shared or an independent
 * ConfigManager, and calls generateHtml. generateHtml resolves the start node and walks the tree
 * depth-first with accumulateNodesForFiles. For each page, createFile sorts the children with
 * CNodeChildren and writes summaries and details through AscHtmlWriter, and the stylesheets are
 * then copied from the classpath. The writer reads the filter, start node, start xpath and
 * last-modified date back from its AscToHtml, so setStartingXpath and setHtmlFilter must be called
 * before generateHtml.
 */
package mellano.epi.configuration.util;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.NodeReference;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.util.ConfigUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * @doc-sectionEntry ASC To Static HTML Generation Engine
 * @doc-order
 * @HTML ENGINE
 * DESCRIPTION:
 * This utility generates a set of HTML docs from an ASC configuration
 * export.
 * USAGE:
 *                   -o C:/the/output/html/directory
 *                   -f C:/the/root/ASC/configuration/file
 *              -xpath /the/xpath/to/the/report/node
 */
public class AscToHtml {
  /**
   * @doc-category UTILITY
   * Main method of AscToHtml utility
   * @param args command line input (<br>
   *               -o <output directory><br>
   *               -f <root configuration file><br>
   *               -xpath <xpath to report root node><br>
   *               -filter <package.name of HtmlFilter implementation>)
   */
  public static void main(String args[]) throws Exception {
     Class  filterClass = null;
     String confFile = null;
     String outputDir = null;
     String startingXpath = null;

     try {
        // Each flag takes the argument after it through ++i. A flag with no value throws
        // ArrayIndexOutOfBoundsException, and that, an unknown flag (including -help) or a filter
        // class that cannot be loaded all end in the usage text and a plain return.
        for (int i = 0; i < args.length; i++) {
           if (args[i].equals("-o")) {
              outputDir = args[++i];
           }
           else if (args[i].equals("-f")) {
              confFile = args[++i];
           }
           else if (args[i].equals("-filter")) {
              filterClass = Class.forName(args[++i]);
           }
           else if (args[i].equals("-xpath")) {
              startingXpath = args[++i];
           }
           else {
              usage();
              return;
           }
        }
     } catch(Throwable t) {
        t.printStackTrace();
        usage();
        return;
     }

     // A null confFile selects the shared ConfigManager instance and a null outputDir selects ".";
     // an output directory that does not exist surfaces here as a ConfigException.
     AscToHtml asc2html = new AscToHtml(confFile,outputDir);

     // A null xpath leaves the report starting at the configuration root.
     asc2html.setStartingXpath(startingXpath);

     // If we have a custom HtmlFilter, use it.
     if (filterClass != null) {
        // newInstance needs a no-argument constructor, and a class that is not an HtmlFilter fails
        // the cast with an exception that propagates out of main.
        asc2html.setHtmlFilter((HtmlFilter)filterClass.newInstance());
     }

     File targetFile = asc2html.generateHtml();

     // Normalises the separators for printing: "C:\out\.\index.html" becomes "C:\out\index.html"
     // after the first replace, and then "C:/out/index.html" after the backslashes are turned into
     // forward slashes.
     System.out.println(targetFile.getAbsolutePath()
                                  .replace("\\.\\","\\")
                                  .replace("\\\\","/")
                                  .replace("\\","/"));
  }

  /**
   * Serves both as the separator in output file names and as the display name treated as the bare
   * root when building paths and keywords.
   */
  private static final String SLASH = "/";

  /**
   * Stays null until generateHtml runs; the writer compares each page's node against it to decide
   * whether to add the report keywords.
   */
  private CNode            m_startingNode   = null;
  /**
   * The constructors that take an output directory replace this default through
   * setOutputDirectory, which also checks that the directory exists.
   */
  private String           m_outputDir      = getDefaultOutputDir();
  /**
   * Computed once in the constructor as the newest modification time across the root resource and
   * its includes; every page header prints it.
   */
  private Date             m_lastModifiedDate = null;
  private String           m_startingXpath  = null;
  /**
   * The default filter drops hidden and metadata nodes, both from page generation and from every
   * summary and detail listing.
   */
  private HtmlFilter       m_filter         = new NoHiddenOrMetaDataFilter();
  private final ConfigManager m_configManager;

  /**
   * Copies a classpath resource (the leading slash resolves it from the classpath root) into the
   * directory of targetFile under the same name. For example "/stylesheet.css" with "./index.html"
   * writes "./stylesheet.css", because the parent path "." is joined with the resource name. An
   * existing file is overwritten. A missing resource writes nothing, and write errors are printed
   * rather than thrown, so generation still succeeds.
   */
  private static void saveCssFile(final String fromFile, final File targetFile) {
    InputStream is  = AscToHtml.class
                               .getResourceAsStream(fromFile);
    if (is != null) {
      File parentFile = targetFile.getParentFile();

      if (parentFile != null) {
        File cssFile = new File(parentFile.getPath() + fromFile);

        FileOutputStream fos = null;
        try {
          fos = new FileOutputStream(cssFile);

          fos.write(readStreamAsByteArray(is));

        } catch(Throwable t) {
          t.printStackTrace();
        } finally {
          closeQuietly(fos);
        }
      }
      // The input stream is closed even when targetFile has no parent and nothing was written.
      closeQuietly(is);
    }
  }

  /**
   * Prints a close failure instead of throwing it, so a call inside a finally block cannot replace
   * the exception that is already in flight.
   */
  private static void closeQuietly(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch(IOException ioe) {
        ioe.printStackTrace();
      }
    }
  }

  /**
   * @doc-category CONSTRUCTOR
   * Construct an AscToHtml for use when running as a java application. <br>
   * @param confFile name of the ASC configuration file (main root or snapshot)
   *        to be used for the ASC To HTML report generation. If confFile is
   *        <b>null</b> then the application will use the configuration file
   *        set by the current configuration manager.
   * @param outputDir name of the output directory for the HTML report files.
   */
  public AscToHtml(final String confFile,final String outputDir)
     throws ConfigException
  {
    // readAscFile is static so that the ConfigManager can be built inside the this(...) call,
    // which must be the constructor's first statement.
    this(readAscFile(confFile),outputDir);
  }

  /**
   * @doc-category CONSTRUCTOR
   * Construct an AscToHtml with a specified ConfigManager. <br>
   * @param mgr the ConfigManager to use for the ASC configuration.
   * @param outputDir name of the output directory for the HTML report files.
   */
  public AscToHtml(final ConfigManager mgr, final String outputDir)
     throws ConfigException
  {
    // The delegate rejects a null manager and records the last-modified date before the output
    // directory is validated.
    this(mgr);

    try {
      // The IOException is wrapped so that this constructor only declares ConfigException.
      setOutputDirectory(outputDir);
    } catch(IOException ioe) {
      throw new ConfigException(ioe.getLocalizedMessage(),ioe);
    }
  }

  /**
   * @doc-category CONSTRUCTOR
   * Construct an AscToHtml with a specified ConfigManager. <br>
   * @param mgr the ConfigManager to use for the ASC configuration.
   */
  public AscToHtml(final ConfigManager mgr) throws ConfigException {
    if (mgr == null) {
      throw new ConfigException("Missing ConfigManager");
    }
    m_configManager = mgr;

    // The date is fixed at construction, so files changed later are not reflected in the page
    // headers of this instance.
    m_lastModifiedDate = new Date(getLastModifiedDate(m_configManager));
  }

  /**
   * @doc-category METHOD
   * Generate HTML documentation. <br>
   */
  public File generateHtml() throws Exception {
    // Starting again from the root on every call lets generateHtml be rerun after the starting
    // xpath changes.
    m_startingNode = m_configManager.getRoot();

    if (m_startingXpath != null) {
      // The xpath is resolved against the root; an unresolvable xpath stops generation before any
      // file is written.
      m_startingNode = m_startingNode.getNode(m_startingXpath);

      if (m_startingNode == null) {
        throw new ConfigException("Unable to find xpath : " + m_startingXpath);
      }
    }

    // Writes every page below the start node and returns the start node's own page.
    File targetFile = accumulateNodesForFiles(m_startingNode);

    // The stylesheets are written after the pages, into the output directory that every page links
    // them from (also when the report starts below the root).
    File reportRoot = new File(m_outputDir, "index.html");
    saveCssFile("/stylesheet.css",reportRoot);
    saveCssFile("/document.css",reportRoot);
    saveCssFile("/catalog.css",reportRoot);

    return targetFile;
  }

  /**
   * @doc-category CLASS API
   * Set the xpath beneath which we generate report.
   * @param startingXpath xpath to report root node.
   */
  public void setStartingXpath(final String startingXpath) {
    m_startingXpath = startingXpath;
  }

  /**
   * @doc-category CLASS API
   * Set the output directory.
   * @param outputDir name of the output directory for the HTML report files.
   */
  public void setOutputDirectory(String outputDir) throws IOException {
    // Only existence is tested, so any existing path is accepted; null falls back to ".".
    if (outputDir == null) {
      outputDir = getDefaultOutputDir();
    }

    if (!new File(outputDir).exists()) {
      throw new IOException("The output directory does not exist: " + outputDir);
    }

    m_outputDir = outputDir;
  }

  private static String getDefaultOutputDir() {
    return ".";
  }

  /**
   * @doc-category CLASS API
   * Get the output directory.
   * @return the name of the output directory.
   */
  public String getOutputDirectory() {
    return m_outputDir;
  }

  /**
   * @doc-category CLASS API
   * Specify an alternative HtmlFilter implementation.
   * @param filter an implementation of HtmlFilter.
   */
  public void setHtmlFilter(HtmlFilter filter) {
    // Replacing null with the default keeps m_filter non-null, which the writer relies on in every
    // accept call.
    if (filter == null) {
      filter = new NoHiddenOrMetaDataFilter();
    }
    m_filter = filter;
  }

  /**
   * @doc-category CLASS API
   * Get the HtmlFilter currently in effect.
   * @return the HtmlFilter.
   */
  public HtmlFilter getFilter() {
    return m_filter;
  }

  /**
   * @doc-category CLASS API
   * Get the starting node of the document generation.
   * @return the node corresponding to the starting xpath.
   */
  public CNode getStartingNode() {
    return m_startingNode;
  }

  /**
   * @doc-category CLASS API
   * Retrieve the starting xpath for this HTML generation run.
   * @return starting xpath
   */
  public String getStartingXpath() {
    return m_startingXpath;
  }

  private Date getLastModifiedDate() {
    return m_lastModifiedDate;
  }

  /**
   * A node whose flags cannot be read is treated as visible, so the default filter keeps it.
   */
  private static boolean hiddenNode(CNode node) {
    try {
      return node.isMetadata() ||
             node.isHidden();
    } catch(ConfigException ce) {
      ce.printStackTrace();
      return false;
    }
  }

  /**
   * Reads the unfiltered "md:enum" child and turns each "row" array element into a {val, desc}
   * pair, keeping row order. A null or non-enum node gives an empty list, and a row missing either
   * child gives a null entry in its pair.
   */
  private static List<String[]> getEnum(CNode n) throws ConfigException {
    //
    // Return the enum pairs as String[]{"value","description"}
    //
    if (n == null ||
        !n.isEnum()) {
      return Collections.EMPTY_LIST;
    }

    List allEnums = n.getChildNodeRawNoFilter("md:enum")
                     .getArrayElements("row");

    List<String[]> retval = new ArrayList<String[]>(allEnums.size());

    for (int i=0;i<allEnums.size();i++) {
      CNode   rowNode = (CNode)allEnums.get(i);
      String[] rowPair = new String[2];

      rowPair[0] = rowNode.getChildString("val");
      rowPair[1] = rowNode.getChildString("desc");

      retval.add(rowPair);
    }
    return retval;
  }

  /**
   * Scans the pairs linearly and returns the first matching description. With rows ("1","On") and
   * ("0","Off"), the value "0" yields "Off"; a null value or no match yields null.
   */
  private static String getEnumDescByValue
  (
     CNode  n,
     String value
  )
     throws ConfigException
  {
    if (value == null) {
      return null;
    }

    List allEnums = getEnum(n);

    for (int i=0;i<allEnums.size();i++) {
      String[] rowPair = (String[])allEnums.get(i);

      if (value.equals(rowPair[0])) {
        return rowPair[1];
      }
    }
    return null;
  }

  /**
   * Pre-order walk: a node gets a page only if it is not a value node (parameter, array template
   * or element) and the filter accepts it. Value nodes are rendered on their parent's page
   * instead. A rejected node's whole subtree is skipped, because the recursion stops there. The
   * return value is null for a skipped node and the page file otherwise.
   */
  private File accumulateNodesForFiles(CNode node) throws ConfigException,IOException {
    if (nodeHasValues(node) ||
        !m_filter.accept(node)) {
      return null;
    }

    // The raw child list still holds hidden nodes; the filter check at the top of each recursive
    // call is what excludes them.
    List children = ((NodeImpl)node).getAllChildrenRaw();

    File nodeFile = createFile(node,children);

    int sz = children.size();

    for (int i=0;i<sz;i++) {
      CNode childNode = (CNode)children.get(i);

      accumulateNodesForFiles(childNode);
    }
    return nodeFile;
  }

  /**
   * The page name mirrors the node path: the root maps to index.html and a node at /a/b maps to
   * outDir/a/b.html, which puts it in a subdirectory named after its parent. printLinks and the
   * summary hrefs depend on this layout.
   */
  private File createFile(CNode n,List children) throws IOException,ConfigException {
    String fileName =
       m_outputDir + SLASH +
           (n.getParent() == null ? "index.html" : n.getPath().substring(1) + ".html");

    File htmlFile = new File(fileName);

    // An existing page is deleted and recreated so that stale content from an earlier run never
    // survives.
    if (htmlFile.exists()) {
      htmlFile.delete();
    }
    File htmlDir = htmlFile.getParentFile();

    if (htmlDir != null &&
        !htmlDir.exists()) {
      htmlDir.mkdirs();
    }
    htmlFile.createNewFile();

    AscHtmlWriter w = null;
    try {
      // startHtmlFile has already written the head, title and file header; print(n,true) then adds
      // the breadcrumb for this node.
      w = AscHtmlWriter.startHtmlFile(htmlFile,n,this);
      w.print(n,true);
      int sz = children.size();

      // Passing false drops hidden children from the summaries, even though the raw list includes
      // them.
      CNodeChildren cNodeChildren = new CNodeChildren(children,false);

      // The summary sections appear in a fixed order (parameters, groups, arrays, references,
      // sub-nodes), and an empty category produces no section.
      List parameters = cNodeChildren.getParameters();

      if (!parameters.isEmpty()) {
        w.printParameterSummary(parameters,"Parameter Summary");
        w.br();
      }
      List groupParameters = cNodeChildren.getGroups();

      if (!groupParameters.isEmpty()) {
        w.printGroupParameterSummary(groupParameters,"Group Parameter Summary");
        w.br();
      }
      List arrayList = cNodeChildren.getArrays();

      if (!arrayList.isEmpty()) {
        w.printArraySummary(arrayList);
        w.br();
      }
      List references = cNodeChildren.getReferences();

      if (!references.isEmpty()) {
        // References reuse the parameter layout: a name linked to its anchor, followed by the
        // value.
        w.printParameterSummary(references,"References Summary");
        w.br();
      }
      List subNodesList = cNodeChildren.getNodeHolders();

      if (!subNodesList.isEmpty()) {
        w.printNodeSummary(subNodesList);
        w.br();
      }
      // This detail pass skips array elements, which the template's table already shows. It gives
      // each accepted value node its full block and each container only a header and anchor.
      for (int i=0;i<sz;i++) {
        CNode childNode = (CNode)children.get(i);

        if (!childNode.isArrayElement() &&
            m_filter.accept(childNode)) {
          if (nodeHasValues(childNode)) {
            w.print(childNode);
          }
          else {
            w.printNodeHeader(childNode);
          }
        }
      }
      // endHtmlFile already closes the writer. Closing a PrintWriter a second time has no effect,
      // so the finally block only matters when a step fails partway through.
      w.endHtmlFile();
    } catch(UnsupportedEncodingException e) {
      throw new ConfigException(e.getMessage(),e);
    } finally {
      if (w != null) {
        w.close();
      }
    }
    return htmlFile;
  }

  /**
   * A null name uses the shared ConfigManager. Otherwise the name becomes a file URL and an
   * independent instance is loaded from it. For example "C:\conf\root.conf" becomes
   * "file:/C:/conf/root.conf", "/etc/root.conf" becomes "file:/etc/root.conf", and a name that
   * already starts with "file:/" is kept as it is.
   */
  private static ConfigManager readAscFile(String fileName) throws ConfigException {
    if (fileName == null) {
      // If we fail to get the needed conf file name
      // on the command line, we use the default
      // implementation.
      ConfigManager configManager = ConfigManager.getInstance();
      
      configManager.initialize();
      
      return configManager;
    }
    // Convert the backslashes to forward slashes.
    String urlName = fileName.replaceAll("\\\\","/");

    if (urlName.startsWith(SLASH)) {
      urlName = "file:" + urlName;
    }
    else if (!urlName.startsWith("file:/")) {
      urlName = "file:/" + urlName;
    }

    try {
      URL url = new URL(urlName);

      // Use an independent instance rather than the shared one.
      ConfigManager configManager = ConfigManager.getIndependentInstance();

      configManager.setRootXmlURI(url);

      configManager.initialize();

      return configManager;

    } catch (MalformedURLException urlException) {
      // The URL text becomes the exception message, so the failing name is visible to the caller.
      throw new ConfigException(urlName,urlException);
    }
  }

  /**
   * Returns the largest timestamp across the root resource and every included resource. Any
   * ConfigException yields 0, which the header then shows as the epoch date.
   */
  private static long getLastModifiedDate(ConfigManager mgr) {
    try {
      long maxModifiedDate = mgr.getXmlToResource()
                                .lastModifiedDate();

      Set<XMLToResource> includedResources = mgr.getIncludedResources();

      if (includedResources != null) {
        for (XMLToResource resource : includedResources) {
          maxModifiedDate = Math.max(maxModifiedDate,resource.lastModifiedDate());
        }
      }
      return maxModifiedDate;

    } catch(ConfigException ce) {
      ce.printStackTrace();
      return 0L;
    }
  }

  private static void usage()  {
    System.out.println("\nPlease use the following arguments:");
    System.out.println("        -f      C:/the/root/ASC/configuration/file    [default:  <current-dir>/root.conf ]");
    System.out.println("        -o      C:/the/output/html/directory          [default:  <current-dir>           ]");
    System.out.println("        -xpath  /the/xpath/to/the/report/node         [default:  /                       ]");
    System.out.println("        -help");
    System.out.println("        ");
  }

  /**
   * @doc-category INTERNAL CLASS API
   * Custom HTML page generation filter.
   */
  public static abstract class HtmlFilter {
    /**
     * accept decides whether a node gets its own page and whether it appears in summaries and
     * details. printDescription and printComment only control the DESCRIPTION and COMMENT blocks,
     * and both default to true.
     */
    public abstract boolean accept(CNode n);
    public boolean printComment(CNode n) {
      return true;
    }
    public boolean printDescription(CNode n) {
      return true;
    }
  }

  // Default HtmlFilter implementation:
  private static class NoHiddenOrMetaDataFilter extends HtmlFilter {
    @Override
    public boolean accept(CNode n) {
      // Rejects metadata and hidden nodes; an error while reading the flags counts as visible.
      if (hiddenNode(n)) {
        return false;
      }
      return true;
    }
  }

  /**
   * Decides whether a node is shown inline (true) or gets its own page (false): parameters, array
   * templates and array elements count, unless they are groups. Because an error returns false, an
   * unreadable node is treated as a container and gets a page.
   */
  private static boolean nodeHasValues(CNode node) {
    try {
      return (ConfigUtil.isParameter(node) ||
              node.isArrayTemplate() ||
              node.isArrayElement()) &&
             !node.isGroup();

    } catch(ConfigException ce) {
      ce.printStackTrace();
      return false;
    }
  }

  /**
   * A PrintWriter over one page file. Its small helpers emit raw HTML tags, and the back-reference
   * to AscToHtml supplies the filter, start node, start xpath and modification date.
   */
  private static class AscHtmlWriter extends java.io.PrintWriter {
    private final AscToHtml m_asc2html;

    private AscHtmlWriter(String filename,
                          String docencoding,
                          AscToHtml asc2html)
       throws IOException,
              UnsupportedEncodingException
   {
     // With a null path, genWriter opens filename exactly as given; startHtmlFile passes an
     // absolute path.
     super(genWriter(null,filename,docencoding));
     m_asc2html = asc2html;
   }

   private static java.io.Writer genWriter(String path, String filename, String docencoding)
    throws IOException,java.io.UnsupportedEncodingException
    {
      FileOutputStream fos;

      if (path != null) {
        createDirectory(path);
        fos = new FileOutputStream((path.length() > 0 ? (path+File.separator):"") + filename);
      }
      else {
        fos = new FileOutputStream(filename);
      }

      // A null encoding falls back to the platform default; startHtmlFile always passes "UTF-8",
      // which matches the XML declaration and the meta charset.
      if (docencoding == null) {
        java.io.OutputStreamWriter oswriter = new java.io.OutputStreamWriter(fos);
        docencoding = oswriter.getEncoding();
        return oswriter;
      }
      else {
        return new java.io.OutputStreamWriter(fos,docencoding);
      }
    }

    private void doctype() {
      println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
    }

    private void html() {
      println("<HTML xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">");
    }

    private void htmlEnd() {
      println("</HTML>");
    }

    private void body(String bgcolor) {
      println("<BODY BGCOLOR=\"" + bgcolor + "\">");
    }

    private void bodyEnd() {
      println("</BODY>");
    }

    private void title() {
      println("<TITLE>");
    }

    private void titleEnd() {
      println("</TITLE>");
    }

    private void h3() {
      println("<H3>");
    }
    private void h3(String text) {
      h3();
      println(text);
      h3End();
    }

    private void h3End() {
      println("</H3>");
    }

    private void h5() {
      println("<H5>");
    }

    private void h5End() {
      println("</H5>");
    }

    private void pre() {
      println("<PRE>");
    }

    private void preEnd() {
      println("</PRE>");
    }

    private void hr() {
      println("<HR />");
    }

    private void bold() {
      print("<B>");
    }

    private void boldEnd() {
      print("</B>");
    }

    private void fontEnd() {
      print("</FONT>");
    }

    private String getFontColor(String color) {
      return "<FONT COLOR=\"" + color + "\">";
    }

    private void aName(final String name) {
      print("<A NAME=\"" + name + "\">");
    }

    private void aEnd() {
      print("</A>");
    }

    private void italic() {
      print("<I>");
    }

    private void italicEnd() {
      print("</I>");
    }

    /**
     * The newline comes before the tag so that the break always starts on its own line.
     */
    private void br() {
      println();
      println("<BR />");
    }

    /**
     * The keywords are the parent's and the node's names, plus "ASC config" on the start page.
     * Empty names and "/" are dropped and each word is followed by a space, so a node "pool" under
     * "db" yields "db pool ".
     */
    private void head(CNode n) {
      println("<HEAD>");
      println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
      println("<meta http-equiv=\"Content-Style-Type\" content=\"text/css\" />");

      List<String> keywords = new ArrayList<String>();

      // Identity comparison: only the exact node object resolved by generateHtml gets the extra
      // keywords.
      if (n == m_asc2html.getStartingNode()) {
        keywords.add("ASC");
        keywords.add("config");
      }
      CNode parent = null;

      try {
        parent = n.getParent();
      } catch(ConfigException ce) {
        ce.printStackTrace();
      }

      if (parent != null) {
        keywords.add(parent.getName());
      }
      keywords.add(n.getName());

      StringBuilder buf = new StringBuilder();

      for (String keyword : keywords) {
        if (keyword.length() > 0 &&
            !keyword.equals(SLASH)) {
          buf.append(keyword)
             .append(" ");
        }
      }
      println("<META NAME=\"htdig-keywords\" content=\"" + buf.toString() + "\" />");
    }

    /**
     * Adds one "../" for each level below the first under the root, to reach the stylesheets in
     * the output directory. For /a/b the ancestors are [root, a, b], the loop runs once, and
     * outDir/a/b.html links "../document.css"; for /a there are two ancestors and no prefix.
     */
    private void printLinks(CNode n) {
      //
      // Stylesheets are relative to the report root directory.
      //
      String[] ancestorNames = getAncestors(n,false);
      StringBuilder dots = new StringBuilder();

      for (int i=2;i<ancestorNames.length;i++) {
        dots.append("../");
      }
      println("<link rel=\"StyleSheet\" href=\""+dots.toString()+"document.css\" type=\"text/css\" media=\"all\" />");
      println("<link rel=\"StyleSheet\" href=\""+dots.toString()+"catalog.css\" type=\"text/css\" media=\"all\" />");
      println("<link rel=\"StyleSheet\" href=\""+dots.toString()+"stylesheet.css\" type=\"text/css\" title=\"Style\">");
    }

    private void headEnd() {
      println("</HEAD>");
    }

    private void table(int border,String width) {
     println("\n<TABLE BORDER=\"" + border + "\" WIDTH=\"" + width + "\">");
    }

    private void tableEnd() {
      println("</TABLE>");
    }

    private void td() {
      print("<TD>");
    }

    private void tdEnd() {
      println("</TD>");
    }

    private void trBgcolorStyle(String color,String stylename) {
      println("<TR BGCOLOR=\"" + color + "\" CLASS=\"" + stylename + "\">");
    }

    private void trEnd() {
      println("</TR>");
    }

    private void trAlignVAlign(String align,String valign) {
      println("<TR ALIGN=\"" + align + "\" VALIGN=\"" + valign + "\">");
    }

    /**
     * Returns true only when it created the directory; a null or empty path, an existing directory
     * or a failed mkdirs returns false, and a failure is printed.
     */
    private static boolean createDirectory(final String path) {
      boolean created = false;

      if (path == null ||
          path.length() == 0) {
        return created;
      }
      File dir = new File(path);

      try {
        if (dir.exists()) {
          // Directory exists already so we are done.
          return created;
        }
        if (!dir.mkdirs()) {
          // We failed to create the directory so we are done.
          throw new RuntimeException();
        }
      } catch (Throwable exc) {
        exc.printStackTrace();
        return false;
      }
      created = true;
      return created;
    }

    private void printTextWithBr(final String s) {
      printText(s);
      br();
    }

    private void printText(final String s) {
      print(getSafeString(s));
    }

    /**
     * Escapes only '<' and '>'; null passes through unchanged. For example "a<b" becomes "a&lt;b".
     */
    private static String getSafeString(String s) {
      if (s != null) {
        s = s.replace("<","&lt;")
             .replace(">","&gt;");
      }
      return s;
    }

    /**
     * These switches start as true and are not reassigned in this class. They gate the red
     * missing-doc warning, the array tables and the HR separators.
     */
    private boolean m_highlightMissingDoc = true;
    private boolean m_printTable          = true;
    private boolean m_printSeparator      = true;

    private void print(CNode n) throws ConfigException {
      print(n,false);
    }

    /**
     * Output order: header, then an enclosing table for array templates, description, comment,
     * missing-doc warning and value, then the table is closed. Array elements skip the
     * description, comment and warning, because they appear as table rows.
     */
    private void print(CNode n,boolean isHeader) throws ConfigException {
      if (!m_asc2html.getFilter().accept(n)) {
        return;
      }
      boolean isRow = n.isArrayElement();

      String description = n.getDescription();
      String comment     = n.getComment();

      printNodeHeader(n,isHeader);

      if (m_printTable &&
          n.isArrayTemplate()) {
        table(2,"100%");
        trAlignVAlign("LEFT","TOP");
        td();
      }

      if (description         != null &&
          !isRow                      &&
          m_asc2html.getFilter().printDescription(n)) {
        h5();
        printTextWithBr("DESCRIPTION: " + description);
        h5End();
      }

      if (comment != null &&
          !isRow          &&
          m_asc2html.getFilter().printComment(n)) {
        pre();
        printTextWithBr("COMMENT    : " + comment);
        preEnd();
      }

      if (!isRow                     &&
          highlightMissingDoc(n,isHeader)) {
        h5();
        printTextWithBr("Missing Description");
        h5End();

        endHighlightMissingDoc();
      }

      printValue(n);

      if (m_printTable &&
          n.isArrayTemplate()) {
        tdEnd();
        trEnd();
        tableEnd();
      }

      // A node that has a value type returns here, so only valueless array templates go on to get
      // their column/row table.
      if (n.getValueType() != 0) {
        return;
      }
      if (n.isArrayTemplate()) {
        printTable(n);
        return;
      }
    }

    /**
     * The header row holds one cell per template child that has a value type, each printed in
     * full. The rows are the parent's array elements that share the template's name, and each row
     * cell shows only its value.
     */
    private void printTable(CNode n) throws ConfigException {
      if (!m_printTable) {
        return;
      }

      // Build the array table display:
      table(2,"100%");
      List l = ((NodeImpl)n).getAllChildrenRaw();

      if (l == null) {
       return;
      }
      trAlignVAlign("LEFT","TOP");

      // Print column headers...
      for (int i=0;i<l.size();i++) {
        CNode child = (CNode)l.get(i);

        if (child.getValueType() != 0) {
          td();
          print(child);
          tdEnd();
        }
      }
      trEnd();
      // Print the rows...
      List rows = n.getParent()
                   .getArrayElements(n.getName());

      if (rows != null &&
          rows.size() > 0) {
        for (int i=0;i<rows.size();i++) {
          trAlignVAlign("LEFT","TOP");

          CNode row   = (CNode)rows.get(i);
          List  cells = row.getAllChildren();

          if (cells == null) {
            return;
          }
          for (int j=0;j<cells.size();j++) {
            CNode  cell = (CNode)cells.get(j);

            if (cell.getValueType() != 0) {
              td();
              printValue(cell);
              br();
              tdEnd();
            }
          }
          trEnd();
        }
      }
      tableEnd();
    }

    /**
     * The value is escaped first; enum values are then replaced by the description of the matching
     * row, or null when no row matches. Any failure is printed and treated as null.
     */
    private static String getString(CNode n) throws ConfigException {
      try {
        String val = n.getString();

        if (val != null) {
          val = getSafeString(val);

          if (n.isEnum()) {
            val = getEnumDescByValue(n,val);
          }
        }

        return val;

      } catch(Throwable t) {
        t.printStackTrace();
        return null;
      }
    }

    /**
     * The label depends on the parent. Under an array template the value is a column default and
     * is shown as "DEFAULT VALUE". Under an array element it is a table cell and is shown bare.
     * Under any other parent it is shown as "VALUE". A node with no parent gets no label. Errors
     * are printed and the value is skipped.
     */
    private void printValue(CNode n) {
      try {
        String val = getString(n);

        if (val != null) {
          h3();

          if (n.getParent() != null &&
              n.getParent().isArrayTemplate()) {
            // Print the default text below the parent array
            // in a summary...
            br();
            print("DEFAULT VALUE  : ");
            print(getFontColor("BLUE"));
            println(val);
            fontEnd();
          }
          else {
            if (n.getParent() != null &&
                !n.getParent().isArrayElement()) {
              // Do not print "VALUE      : " when it is a table row...
              print("VALUE      : ");
            }
            print(getFontColor("BLUE"));
            println(val);
            fontEnd();
          }
          h3End();
        }
      } catch(Throwable t) {
        t.printStackTrace();
      }
    }

    private void printNodeHeader(CNode n) throws ConfigException {
      printNodeHeader(n,false);
    }

    /**
     * Array elements get no anchor. Every other node gets an anchor named after the node, which is
     * the target of the "#name" links in the summaries.
     */
    private void printNodeHeader(CNode n,boolean isHeader) throws ConfigException {
      if (!n.isArrayElement()) {
        aName(n.getName());
        aEnd();
      }

      if (isHeader) {
        h3();
      }
      CNode parent = n.getParent();

      // Children of an array template are shown as columns, marked "(col)", with no separator or
      // label.
      if (parent != null &&
          parent.isArrayTemplate()) {
        printText(n.getName());
        italic();
        printText(" (col)");
        italicEnd();
        br();
      }
      else {
        boolean isParam = ConfigUtil.isParameter(n);

        // Page headers get the breadcrumb from getHrefXpath, while non-group parameters get a
        // separator, an ARRAY or PARAMETER label and their own display name.
        if ((isParam && !n.isGroup()) ||
            isHeader) {
          if (m_printSeparator) {
            hr();
          }
          if (isHeader) {
            println(getHrefXpath(n));
          }
          else {
            h3();

            if (n.isArrayTemplate()) {
              printText("ARRAY: ");
            }
            else if (isParam) {
              printText("PARAMETER: ");
            }
            italic();
            println(getForwardHrefXpath(n,null));
            italicEnd();
            h3End();
          }
          br();
        }
      }
      if (isHeader) {
        h3End();
        br();
      }
    }

    //
    // Print a summary table heading...
    //
    private void printSummaryHeader(String label) {
     table(2,"100%");
     trBgcolorStyle("#CCCCFF","TableHeadingColor");
     td();
     bold();
     print(label);
     boldEnd();
     tdEnd();
     trEnd();
     tableEnd();
    }

    /**
     * Only children with a non-zero value type that the filter accepts get a row. An empty value
     * prints &nbsp; so the cell still renders.
     */
    private void printParameterSummary(List children,String label) throws ConfigException {
      printSummaryHeader(label);

      table(2,"100%");

      if (children == null) {
        return;
      }

      for (int i=0;i<children.size();i++) {
        CNode  child     = (CNode)children.get(i);
        String childName = child.getName();

        if (child.getValueType() != 0 &&
            m_asc2html.getFilter().accept(child)) {
          trAlignVAlign("LEFT","TOP");
          td();
          print("<A HREF=\"#" + childName + "\">");
          print(childName);
          aEnd();
          tdEnd();

          td();

          // getString maps enum values to their descriptions, so the summary shows the same text
          // as the detail block.
          String val = getString(child);

          if (val == null ||
              val.length() == 0) {
            val = "&nbsp;";
          }
          print(val);
          tdEnd();
          trEnd();
        }
      }
      tableEnd();
    }

    private boolean highlightMissingDoc(CNode n) {
      return highlightMissingDoc(n,false);
    }

    /**
     * Documentation counts as missing only when both the description and the comment are null;
     * empty strings count as present. A ConfigException is rethrown unchecked because the callers
     * print without checked-exception handling.
     */
    private boolean highlightMissingDoc(CNode n,boolean isHeader) {
      try {
        String description = n.getDescription();
        String comment     = n.getComment();

        boolean hasDoc       = description != null || comment != null;
        boolean highlightDoc = !hasDoc && m_highlightMissingDoc;

        if (highlightDoc) {
          italic();
          print(getFontColor("RED"));
        }
        return highlightDoc;

      } catch(ConfigException ce) {
        throw new RuntimeException(ce.getLocalizedMessage(),ce);
      }
    }

    private void endHighlightMissingDoc() {
      fontEnd();
      italicEnd();
    }

    /**
     * Each row links to the group's own page. The href is prefixed with the parent's name unless
     * the parent is the root: group "pool" under "db" gives "db/pool.html". Seen from
     * outDir/db.html, that resolves to outDir/db/pool.html, where createFile puts it.
     */
    private void printGroupParameterSummary(final List children,String label) throws ConfigException {
      printSummaryHeader(label);
      table(2,"100%");

      if (children == null) {
        return;
      }
      for (int i=0;i<children.size();i++) {
        CNode  child     = (CNode)children.get(i);
        String childName = child.getName();

        if (child.isGroup() &&
            m_asc2html.getFilter().accept(child)) {
          trAlignVAlign("LEFT","TOP");
          td();
          String prefix = child.getParent().getName() + "/";

          if (child.getParent()
                   .getParent() == null) {
            prefix = "";
          }
          println(getForwardHrefXpath(child,prefix+childName));
          tdEnd();

          td();
          if (highlightMissingDoc(child)) {
            printTextWithBr("Missing Description");

            endHighlightMissingDoc();
          }
          else {
            // An empty description falls back to the comment; the text is printed as stored,
            // without escaping.
            String val = child.getDescription();

            if (val == null ||
                val.length() == 0) {
              val = child.getComment();
            }
            print(val);
          }
          tdEnd();
          trEnd();
        }
      }
      tableEnd();
    }

    /**
     * The name links to the array's anchor on this page, and the second cell lists the column
     * names, each followed by "; ".
     */
    private void printArraySummary(List children) throws ConfigException {
      printSummaryHeader("Array Summary");
      table(2,"100%");

      if (children == null) {
        return;
      }
      for (int i=0;i<children.size();i++) {
        CNode  child     = (CNode)children.get(i);
        String childName = child.getName();

        if (child.isArrayTemplate() &&
            m_asc2html.getFilter().accept(child)) {
          trAlignVAlign("LEFT","TOP");
          td();

          print("<A HREF=\"#" + childName + "\">");
          print(childName);
          aEnd();
          tdEnd();

          td();
          List cols = child.getChildren();

          for (Object col : cols) {
            print(((CNode)col).getName() + "; ");
          }
          tdEnd();
          trEnd();
        }
      }
      tableEnd();

    }

    /**
     * Lists every accepted child with a link to its page, built the same way as in the group
     * summary. An undocumented child's link is shown in red italics, and highlightMissingDoc is
     * then called again for the second cell. Each call's tags are closed separately.
     */
    private void printNodeSummary(List children) throws ConfigException {
      printSummaryHeader("Node Summary");
      table(2,"100%");

      if (children == null) {
        return;
      }
      for (int i=0;i<children.size();i++) {
        CNode  child     = (CNode)children.get(i);
        String childName = child.getName();

        if (m_asc2html.getFilter().accept(child)) {
          trAlignVAlign("LEFT","TOP");
          td();

          String prefix = child.getParent().getName() + "/";

          if (child.getParent()
                   .getParent() == null) {
            prefix = "";
          }
          boolean highlightedDoc = highlightMissingDoc(child);

          println(getForwardHrefXpath(child,prefix+childName));

          if (highlightedDoc) {
            endHighlightMissingDoc();
          }
          tdEnd();

          td();
          if (highlightMissingDoc(child)) {
            printTextWithBr("Missing Description");

            endHighlightMissingDoc();
          }
          else {
            String val = child.getDescription();

            if (val == null ||
                val.length() == 0) {
              val = child.getComment();
            }
            println(val);
          }
          tdEnd();
          trEnd();
        }
      }
      tableEnd();
    }

    /**
     * Writes everything up to the start of the body: doctype, HTML tag, head keywords, an escaped
     * title, stylesheet links and a small header with the root XML location and the modification
     * date. The caller writes the body and finishes with endHtmlFile.
     */
    private static AscHtmlWriter startHtmlFile
    (
       File       htmlFile,
       CNode      n,
       AscToHtml  asc2html
    )
       throws IOException,
              UnsupportedEncodingException
    {
      AscHtmlWriter w = new AscHtmlWriter(htmlFile.getAbsolutePath(),
                                          "UTF-8",
                                          asc2html);

      w.doctype();
      w.html();

      w.head(n);
      w.title();

      w.printText("ASC Report - " + getDisplayPath(n));
      w.titleEnd();

      w.printLinks(n);
      w.headEnd();

      w.body("white");

      w.h3("ASC Configuration Report");
      String fileHeader = "File: " + n.getConfigManager().getRootXmlLocation() +
                          " (last modified: " + String.valueOf(asc2html.getLastModifiedDate()) + ")";
      w.print("<span style='font-size:7.5pt;font-family:Arial;color:black'>" + fileHeader + "</span>");
      return w;
    }

    /**
     * Closes the body and HTML tags and then closes the file; the writer cannot be used after
     * this.
     */
    private void endHtmlFile() {
      bodyEnd();
      htmlEnd();
      flush();
      close();
    }

    /**
     * Joins the display names from the root down, skipping empty parts and "/": ["/", "Database",
     * "Pool"] gives "/Database/Pool".
     */
    private static String getDisplayPath(CNode n) {
      StringBuffer buf = new StringBuffer();

      String[] displayPath = getAncestors(n,true);

      for (String pathPart : displayPath) {
        if (pathPart != null &&
            pathPart.length() > 0 &&
            !pathPart.equals(SLASH)) {
          buf.append(SLASH + pathPart);
        }
      }
      return buf.toString();
    }

    private String getHrefXpath(CNode n) {
      return getHrefXpath(n,null);
    }

    /**
     * Uses only the node's own display name (the last ancestor entry), escaped, and wraps it in a
     * link to forwardPath + ".html" when a forward path is given.
     */
    private static String getForwardHrefXpath(CNode n,String forwardPath) {
      StringBuffer buf = new StringBuffer();

      String[] displayPath = getAncestors(n,true);

      int sz = displayPath.length;

      String displayPathPart = getSafeString(displayPath[sz-1]);

      if (forwardPath != null) {
        buf.append("<A HREF=\"" + forwardPath + ".html\" target=\"_self\">")
           .append(displayPathPart)
           .append("</A>");
      }
      else {
        buf.append(displayPathPart);
      }
     return buf.toString();
    }

    /**
     * Builds the breadcrumb, linking every ancestor except the last. For a page at /a/b, the root
     * links to "../index.html", "a" links to "../a.html" and "b" is plain text, each preceded by "
     * / ". The i!=0||j!=i test drops one level for the root, so the root link comes out the same
     * whether the root's display name is empty, "/" or a real name.
     */
    private String getHrefXpath(CNode n,String forwardPath) {
      boolean linkToSelf   = (ConfigUtil.isParameter(n) &&
                              !n.isGroup()) ||
                              forwardPath != null;

      StringBuffer buf = new StringBuffer();

      String[] displayPath  = getAncestors(n,true);
      String[] nodeNamePath = getAncestors(n,false);

      int sz = displayPath.length;

      for (int i=0;i<sz;i++) {
        boolean isLast = false;

        if (i+1 == sz) {
          isLast = true;
        }
        String nodePathPart = nodeNamePath[i];

        if (i == 0) {
          nodePathPart = "index";
        }

        String displayPathPart = getSafeString(displayPath[i]);

        int offset = 0;

        if (displayPathPart != null &&
            displayPathPart.length() > 0 &&
            !displayPathPart.equals(SLASH)) {
           buf.append(" / ");
        }
        else {
          offset = 1;
        }
        String dots = "";

        for (int j=i+offset;j<sz-1;j++) {
          if (!linkToSelf ||
              j+1 < (sz-1)) {
            if (i != 0 ||
                j != i) {
              dots = "../" + dots;
            }
          }
        }
        // The ancestor is looked up with the same relative path used for the link. A lookup
        // failure leaves it null, and then the ancestor stays linked.
        CNode ancestorNode = null;

        try {
          if (i == 0) {
            ancestorNode = n.getRoot();
          }
          else {
            ancestorNode = n.getNode(dots + "../" + nodeNamePath[i]);
          }
        } catch(ConfigException ce) {
          ce.printStackTrace();
        }
        // Ancestors above the starting xpath have no page in this run, so they are written as
        // plain text.
        if (forwardPath             == null                  &&
            m_asc2html.getStartingXpath() != null                  &&
            ancestorNode            != null                  &&
            ConfigUtil.absoluteToRelativeConfig(m_asc2html.getStartingXpath()
                                               ,ancestorNode.getPath())
                      .startsWith("../")) {
          //
          // Do not link above the desired target...
          //
          buf.append(displayPathPart);
        }
        else {
          if (!isLast) {
            buf.append("<A HREF=\"" + dots + nodePathPart + ".html\" target=\"_self\">");
          }
          else if (forwardPath != null) {
            buf.append("<A HREF=\"" + forwardPath + ".html\" target=\"_self\">");
          }
          buf.append(displayPathPart);

          if (!isLast ||
               (isLast &&
                forwardPath != null)) {
            buf.append("</A>");
          }
        }
      }
      return buf.toString();
    }

    /**
     * Collects the names from n up to the root and reverses them so that index 0 is the root. The
     * display name is used when requested, with the node name as the fallback. An error yields an
     * empty array.
     */
    private static String[] getAncestors(CNode n,boolean useDisplayNames) {
      try {
        List<String> l = new ArrayList<String>();

        for (CNode parent = n; parent != null; parent = parent.getParent()) {
          String parentDisplay = parent.getDisplay();

          if (parent.getParent() == null) {
          }
          String nodeName = useDisplayNames?parentDisplay:parent.getName();
          l.add((nodeName != null) ? nodeName
                                   : parent.getName());
        }
        int sz = l.size();

        String[] ancestorNames = new String[sz];

        int j = 0;

        for (int i=sz-1;i>=0;i--) {
          ancestorNames[j++] = l.get(i);
        }
        return ancestorNames;
      } catch(ConfigException ce) {
        ce.printStackTrace();
        return new String[0];
      }
    }
  }

  /**
   * Splits a child list into six categories. The tests run in a fixed order (reference, metadata,
   * array, simple parameter, group) and the first match wins; anything else is a node holder.
   */
  private static class CNodeChildren {
    private final List<CNode> m_parameters;
    private final List<CNode> m_references;
    private final List<CNode> m_groups;
    private final List<CNode> m_arrays;
    private final List<CNode> m_nodeholders;
    private final List<CNode> m_metaData;

    /**
     * The single-argument forms include hidden nodes; createFile uses the list form with false
     * instead.
     */
    private CNodeChildren(CNode parent) {
      this(requireChildren(parent));
    }

    private CNodeChildren(CNode parent,boolean includeHiddenNodes) {
      this(requireChildren(parent),includeHiddenNodes);
    }

    private CNodeChildren(List children) {
      this(children,true);
    }

    private CNodeChildren(List children,boolean includeHiddenNodes) {
      CNode cnode = null;

      int sz = children.size();

      List<CNode> tmp_parameters  = new ArrayList<CNode>(sz);
      List<CNode> tmp_groups      = new ArrayList<CNode>(sz);
      List<CNode> tmp_arrays      = new ArrayList<CNode>(sz);
      List<CNode> tmp_nodeholders = new ArrayList<CNode>(sz);
      List<CNode> tmp_references  = new ArrayList<CNode>(sz);
      List<CNode> tmp_metadata    = new ArrayList<CNode>(sz);

      Iterator i = children.iterator();

      while (i.hasNext()) {
        cnode = (CNode)i.next();
        try {
          // If the hidden flag cannot be read, the error is ignored and the node is classified as
          // visible.
          if (!includeHiddenNodes &&
               cnode.isHidden()) {
            continue;
          }
        }catch(ConfigException ce) {
        }
        if (NodeReference.isIt(cnode)) {
          tmp_references.add(cnode);
        }
        else if (ConfigUtil.isMetadata(cnode)) {
          tmp_metadata.add(cnode);
        }
        else if (ConfigUtil.isArrayParameter(cnode)) {
          tmp_arrays.add(cnode);
        }
        else if (ConfigUtil.isSimpleParameter(cnode)) {
          tmp_parameters.add(cnode);
        }
        else if (ConfigUtil.isGroupParameter(cnode)) {
          tmp_groups.add(cnode);
        }
        else {
          tmp_nodeholders.add(cnode);
        }
      }
      // Now make the content of each collection unmodifiable
      // and either point to it or point to the empty list.
      m_parameters  = (tmp_parameters.size()  > 0)? Collections.unmodifiableList(tmp_parameters):Collections.EMPTY_LIST;
      m_groups      = (tmp_groups.size()      > 0)? Collections.unmodifiableList(tmp_groups):Collections.EMPTY_LIST;
      m_arrays      = (tmp_arrays.size()      > 0)? Collections.unmodifiableList(tmp_arrays):Collections.EMPTY_LIST;
      m_nodeholders = (tmp_nodeholders.size() > 0)? Collections.unmodifiableList(tmp_nodeholders):Collections.EMPTY_LIST;
      m_references  = (tmp_references.size()  > 0)? Collections.unmodifiableList(tmp_references):Collections.EMPTY_LIST;
      m_metaData    = (tmp_metadata.size()    > 0)? Collections.unmodifiableList(tmp_metadata):Collections.EMPTY_LIST;
    }

    private List<CNode> getArrays() {
      return m_arrays;
    }

    private List<CNode> getGroups() {
      return m_groups;
    }

    private List<CNode> getNodeHolders() {
      return m_nodeholders;
    }

    private List<CNode> getParameters() {
      return m_parameters;
    }

    private List<CNode> getReferences() {
      return m_references;
    }

    private List<CNode> getMetaData() {
      return m_metaData;
    }

    /**
     * A null node fails fast, a null child list becomes empty, and a ConfigException is rethrown
     * unchecked with the node's path in the message.
     */
    public static List requireChildren(CNode node) {
      if (node == null) {
        throw new RuntimeException("Missing 'node' argument");
      }
      try {
        List children = node.getChildren();

        if (children == null) {
          children = Collections.EMPTY_LIST;
        }
        return children;

      } catch(ConfigException ce) {
        throw new RuntimeException("Unable to getChildren from: " + node.getPath(),
                                   ce);
      }
    }
  }

  /**
   * Read <code>in</code> into a byte array using a 4K buffer.
   * @throws IOException
   */
  private static byte[] readStreamAsByteArray(InputStream in) throws IOException{
    // The returned array is a separate copy, so closing the buffer afterwards does not affect it.
    ByteArrayOutputStream bStream = getByteArrayStreamFor(in);

    //  build the target
    byte[] retVal = bStream.toByteArray();
    bStream.close();
    return retVal;
  }

  /**
   * Read <code>in</code> into a byte array output stream.
   * @throws IOException
   */
  private static ByteArrayOutputStream getByteArrayStreamFor
  (
      InputStream in
  )
    throws IOException
  {
    // Copies in chunks of up to 4096 bytes until read returns zero or end of stream. For example a
    // 10000-byte resource needs at least three reads. The input stream is left open for the caller
    // to close.
    byte[] b    = new byte[4096];
    int    num;

    if (in == null) {
      return null;
    }
    ByteArrayOutputStream bStream = new ByteArrayOutputStream();

    //  buffer the contents into a byte array
    while ((num = in.read(b))>0) {
      bStream.write(b,0,num);
    }
    return bStream;
  }
}
