package mellano.epi.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * ProcessNameConverter is a command line tool for renaming & reGUIDing process models.
 * The program crawls through all the .BPM files under a source directory and renames
 * the process whenever it comes across a matching process in the names file.<br><br>
 * Syntax:<br>
 * java -cp &ltclasspath&gt mellano.epi.util.ProcessNameConverter -srcdir &ltsrc-dir&gt -trgdir &lttrgdir&gt -names &ltproc-names-file&gt [-quite]<br><br>
 * The ProcNameFile should be formatted in the following way:<br>
 * <code>"MyOrigin/MyProcess","MyDestination/MyNewProcess"</code>
 */
public class ProcessNameConverter {

    /**
     * Progress state for the one file being converted. reportNewFile sets it, and reportProgress
     * and reportFileComplete read it.
     */
    private static long currentFileStart = 0;
    private static String currentFileName = null;
    private static long currentFileSize = 0;
    private static int currentFilePercentage = 0;
    private static boolean quite = false;

    /**
	 * Command line entry point into ProcessNameConverter.
	 * Usage is detailed via error messages.
     * @param args list of program arguments as described thru the class
     * @throws Exception any exception thrown while converting
	 */
    public static void main(String[] args) throws Exception {
        Map nameMap = new HashMap();
        String srcdir = null;
        String trgdir = null;
        // Every option except -quite takes the next argument as its value, so an option given last
        // with no value throws ArrayIndexOutOfBoundsException. Several -names options fill the
        // same map, and later entries overwrite earlier keys.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-srcdir")) {
                srcdir = args[++i];
            } else if (args[i].equals("-trgdir")) {
                trgdir = args[++i];
            } else if (args[i].equals("-names")) {
                extractProcNames(nameMap, new File(args[++i]));
            } else if (args[i].equals("-quite")) {
                quite = true;
            }
        }
        // displayUsage exits the JVM, so the code below always has a source, a target and at least
        // one rename.
        if (srcdir == null || trgdir == null || nameMap.isEmpty()) {
            displayUsage();
        }
        File trg = new File(trgdir);
        File src = new File(srcdir);

        // Renamed models are read from the source tree and written as new files under the target
        // tree, so the two must differ.
        if (trg.equals(src)) {
            displayUsage();
        }

        // convert process names to acceptable file names:
        Map fileNameMap = generateFileNameMap(nameMap);

        List bpmFiles = listBpmFiles(src);
        int bpmCount = bpmFiles.size();

        // iterate on all the models found under the source directory:
        for (int i = 0; i < bpmCount; i++) {
            File srcBpm = (File)bpmFiles.get(i);
            String srcPath = src.getAbsolutePath();
            String bpmPath = srcBpm.getAbsolutePath();
            // remove root path:
            String relBpmFileName = bpmPath.substring(srcPath.length()+1);
            // remove the .bpm suffix:
            String mangledFileName = relBpmFileName.substring(0, relBpmFileName.length()-4);
            // get the mangled file name for this model if its moved:
            mangledFileName = getMangledNameFor(mangledFileName);
            if (!fileNameMap.containsKey(mangledFileName)) {
                // the model file doesnt have to be moved - ignore.
                continue;
            }

            // find out starts of last name section of the new process name:
            String newName = getNewNameFor(nameMap, mangledFileName);
            int st = newName.lastIndexOf('/') + 1;

            mangledFileName = (String)fileNameMap.get(mangledFileName);
            // Characters before st come from the folder part of the new name and the rest from the
            // mangled new name. Example: new name "y/q" gives "y/" + "q" + ".bpm".
            mangledFileName = newName.substring(0, st).replace('/', File.separatorChar) + mangledFileName.substring(st) + ".bpm";
            File trgBpm = new File(trg, mangledFileName);
            reportNewFile(relBpmFileName, srcBpm.length());
            // Contents are rewritten with the raw names from the names file, not the mangled ones.
            processBpmFile(srcBpm, trgBpm, nameMap);
            reportFileComplete();
        }
    }

    private static void reportNewFile(String fileName, long size) {
        currentFileStart = System.currentTimeMillis();
        currentFileName = fileName;
        currentFileSize = size;
        // -1 can never equal a computed percentage, so the 0% line always prints for a new file.
        currentFilePercentage = -1;
        reportProgress(0);
    }

    private static void reportProgress(long bytesProcessed) {
        if (quite) {
            return;
        }
        // Progress counts characters per line without line terminators, against the length in
        // bytes. For an empty file 0*100d/0 is NaN, and casting it to int gives 0.
        int percentage = (int)((bytesProcessed*100d)/currentFileSize);
        if (percentage != currentFilePercentage) {
            currentFilePercentage = percentage;
            // The leading "\r" rewrites the same console line at each step.
            System.out.print("\r"+Msg.def.get(Msg.processingCN, currentFileName, String.valueOf(currentFilePercentage)+"%"));
        }
    }

    private static void reportFileComplete() {
        if (quite) {
            return;
        }
        String done = Msg.def.get(Msg.processingDoneCN);
        System.out.println("\r"+Msg.def.get(Msg.processingCN, currentFileName, done));
    }

    /**
     * Copies lines until the first line that trims to "%", writes a "%" line, and drops anything
     * after it. idMap is new for each file: an old id gets the same new id everywhere in one file,
     * and other files get fresh ids.
     */
    private static void processBpmFile(File bpmFile, File trgFile, Map nameMap) {
        Map idMap = new HashMap();
        FileWriter fw = null;
        FileReader fr = null;
        try {
            // FileWriter needs the target's parent directories to exist.
            trgFile.getParentFile().mkdirs();
            fw = new FileWriter(trgFile);
            fr = new FileReader(bpmFile);
            PrintWriter pw = new PrintWriter(fw);
            BufferedReader br = new BufferedReader(fr);
            String line = null;
            long processed = 0;
            while ((line = br.readLine()) != null && !line.trim().equals("%")) {
                StringBuffer sb = new StringBuffer(line);
                // Ids are collected before replacing, so the line that declares an id already gets
                // the new one.
                extractObjids(line, idMap);
                doReplaceId(sb, idMap);
                doReplaceName(sb, nameMap);
                pw.println(sb.toString());
                reportProgress(processed += line.length());
            }
            pw.println("%");
            // Closing the PrintWriter flushes its buffer before the finally block closes fw.
            pw.close();
        } catch (IOException e) {
            System.out.print(Msg.def.get(Msg.errConversionCN, bpmFile.toString()));
            System.out.print(Msg.def.get(Msg.errProcessConverterCN, e.toString()));
            // Any read or write failure ends the program. A partly written target file may remain.
            displayUsage();
        } finally {
            if (fr != null) {
                try { fr.close(); } catch (Exception e) { }
            }
            if (fw != null) {
                try { fw.close(); } catch (Exception e) { }
            }
        }
    }

    private static void doReplaceId(StringBuffer sb, Map map) {
        doReplace_QuoteIdQuote(sb, map);
        doReplace_ColonColonId(sb, map);
    }

    /**
     * Replaces a known 19-character id that starts right after a quote and is followed by '"' or
     * '#'. After checking, idx jumps to the closing quote, so that quote is never taken as the
     * opening quote of the next string.
     */
    private static void doReplace_QuoteIdQuote(StringBuffer sb, Map map) {
        int idx = 0;
        for (; (idx = sb.indexOf("\"", idx)) >= 0; idx++) {
            idx++;
            if (sb.length() > idx+19) {
                char c = sb.charAt(idx+19);
                if (c == '"' || c == '#') {
                    // replace
                    String key = sb.substring(idx, idx+19);
                    String to = (String)map.get(key);
                    if (to != null) {
                        sb.replace(idx, idx+19, to);
                    }
                }
            }
            int nextQuote = sb.indexOf("\"", idx);
            if (nextQuote <= 0) {
                break;
            } else {
                idx = nextQuote;
            }
        }
    }

    /**
     * Replaces a known 19-character id that follows "::". At least one more character must follow
     * the id.
     */
    private static void doReplace_ColonColonId(StringBuffer sb, Map map) {
        int idx = 0;
        while ((idx = sb.indexOf("::", idx)) >= 0) {
            idx += 2;
            if (sb.length() > idx+19) {
                // replace
                String key = sb.substring(idx, idx+19);
                String to = (String)map.get(key);
                if (to != null) {
                    sb.replace(idx, idx+19, to);
                    // Searching resumes after the replaced id. When no replacement is made, the
                    // search continues just past the "::".
                    idx += 19;
                }
            }
        }
    }

    /**
     * A process name is replaced only when a quote comes directly before it and a quote, '_' or
     * '-' comes directly after, or when it is wrapped in escaped quotes, as in \"A/B\". Each entry
     * of the map scans the line as the previous entries left it.
     */
    private static void doReplaceName(StringBuffer sb, Map map) {
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry)it.next();
            String from = (String)me.getKey();
            String to = (String)me.getValue();
            int idx = 0;
            int length;
            for (; (idx = sb.indexOf(from, idx)) > 0; idx += length) {
                length = from.length();
                boolean doReplace = false;
                char l = sb.charAt(idx - 1);
                char r = idx + length < sb.length() ? sb.charAt(idx + length) : '\0';
                char l0 = idx > 2 ? sb.charAt(idx - 2) : '\0';
                char r0 = (idx + length + 1) < sb.length() ? sb.charAt(idx + length + 1) : '\0';
                if (l == '"'
                        && (r == '"'
                            || r == '_'
                                || r == '-'
                                    || (l0 == '\\'
                                        && r == '\\'
                                            && r0 == '"'))) {
                    doReplace = true;
                    // Any match after a ".Name" token on the same line keeps its old text.
                    int iName = sb.indexOf(".Name");
                    if (iName > 0 && iName < idx) {
                        doReplace = false;
                    }
                }
                if (doReplace) {
                    sb.replace(idx, idx + length, to);
                    // The search skips past the new text, so a replacement is never scanned again
                    // for the same name.
                    length = to.length();
                }
            }
        }
    }

    /**
     * Records the 19-character id declared on this line and gives it a fresh id the first time it
     * is seen. A ".Id " line takes the id after the next quote. A BusinessProcessIde member takes
     * the id after the second "::". The listed addmember types take the id after the first quote.
     * Other lines record nothing.
     */
    private static void extractObjids(String line, Map idMap) {
        int idxIdValue = -1;
        int idxId = line.indexOf(".Id ");
        if (idxId > 0) {
            idxIdValue = line.indexOf('"',idxId) + 1;
        } else if (line.startsWith("addmember BusinessProcessIde, \"::")) {
            // find start of subprocess id:
            idxIdValue = line.indexOf("::")+2;
            // skip to owner process id:
            idxIdValue = line.indexOf("::", idxIdValue)+2;
        } else if (line.startsWith("addmember MethodCall, ") || line.startsWith("addmember FlowIde, ") || line.startsWith("addmember JunctionIde, ") ||
                line.startsWith("addmember Location, ") || line.startsWith("addmember Flow, ") || line.startsWith("addmember WriteContextMapping, ") ||
                line.startsWith("addmember ReadContextMapping, ") || line.startsWith("addmember ContextObject, ") || line.startsWith("addmember Showpage, ") ||
                line.startsWith("addmember DataAssignment, ") || line.startsWith("addmember Alarm, ") || line.startsWith("addmember IfElseIde, ") ||
                line.startsWith("addmember ServiceCall, ") || line.startsWith("addmember RootContextMapping, ") || line.startsWith("addmember RemoteProcessCall, ") ||
                line.startsWith("addmember FaultResolver, ") || line.startsWith("addmember DependentField, ") || line.startsWith("addmember CancelHandler, ") ||
                line.startsWith("addmember ActivationField, ") || line.startsWith("addmember PromptInfo, ") || line.startsWith("addmember Prompt, ") ||
                line.startsWith("addmember ResponseChoice, ") || line.startsWith("addmember ChoiceResponseControl, ") ||
                line.startsWith("addmember PromptResponseControl, ") || line.startsWith("addmember DatabaseQuery, ") || line.startsWith("addmember WhereClause, ") ||
                line.startsWith("addmember DatabaseReadInfo, ") || line.startsWith("addmember SubprocessContextMap, ") || line.startsWith("addmember JavaBodyInfo, ") ||
                line.startsWith("addmember TextBoxResponseControl, ") || line.startsWith("addmember ThrowException, ") || line.startsWith("addmember CreateAdHocAlarm, ") ||
                line.startsWith("addmember ThrowFaultAlarm, ") || line.startsWith("addmember BusProcAlarm, ") || line.startsWith("addmember IOverdueAlarm, ") ||
                line.startsWith("addmember CommentIde, ") || line.startsWith("addmember CatchException, ")) {
            idxIdValue = line.indexOf('"')+1;
        }
        if (idxIdValue >= 0) {
            // substring throws when fewer than 19 characters remain after the id start.
            String id = line.substring(idxIdValue, idxIdValue+19);
            if (!idMap.containsKey(id)) {
                String newId = generateNewId();
                idMap.put(id, newId);
            }
        }
    }

	/**
	 * Crawl through the file system beneath a given directory and build a list of .bpm files in the entire tree.
	 * @param dir The directory in which to being the crawl search.
	 * @return a list of all the .bpm files under the dir. directory
	 */
    private static List listBpmFiles(File dir) {
        List bpms = new ArrayList();
        // dir must be a readable directory: otherwise listFiles returns null and the loop throws.
        // The ".bpm" suffix match is case-sensitive.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                bpms.addAll(listBpmFiles(files[i]));
            } else {
                // a file
                if (files[i].getName().endsWith(".bpm")) {
                    bpms.add(files[i]);
                }
            }
        }
        return bpms;
    }

	/**
	 * Read all the name renaming data into a map.
	 * @param nameMap the map to fill in with new and old process names.
	 * @param renameFile the file to take the rename information from.
	 */
    private static void extractProcNames(Map nameMap, File renameFile) {
        FileReader fr = null;
        try {
            fr = new FileReader(renameFile);
            BufferedReader br = new BufferedReader(fr);
            String line = null;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    // extract lhs, rhs:
                    StringTokenizer st = new StringTokenizer(line, "\"");
                    String from = st.nextToken();
                    st.nextToken();
                    String to = st.nextToken();
                    nameMap.put(from, to);
                }
            }
        } catch (Exception e) {
            System.out.print(Msg.def.get(Msg.errNameConvertFileCN, renameFile.toString()));
            System.out.print(Msg.def.get(Msg.errProcessConverterCN, e.toString()));
            displayUsage();
        } finally {
            if (fr != null) {
                try { fr.close(); } catch (Exception e) { }
            }
        }
    }

	/**
	 * Simply call for a new unique id.
	 * @return a guid.
	 */
    private static String generateNewId() {
        return IdGen.uniqueId();
    }

    private static String getNewNameFor(Map nameMap, String mangledOldName) {
        String newName = null;
        Iterator it = nameMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry)it.next();
            if (getMangledNameFor((String)me.getKey()).equals(mangledOldName)) {
                newName = (String)me.getValue();
            }
        }
        return newName;
    }


	/**
	 * Modify process names to file names using simple strategy.<br>
	 * The strategy is to replace every character that is not a letter
	 * or digit with the underscore ('_') character.
	 * The mapping is one way.
	 * @param name the process name to mangle
	 * @return the mangled file name for the process name as described above.
	 */
	public static String getMangledNameFor(String name) {
		// Different names can mangle to the same result: "A/B" and "A-B" both become "A_B".
		StringBuffer procName = new StringBuffer(name);
		for (int i = 0; i < procName.length(); i++) {
			if (!Character.isLetterOrDigit(procName.charAt(i))) {
				procName.setCharAt(i, '_');
			}
		}
		return procName.toString();
	}

	/**
	 * Generate a new map that maps simplified process names to file friendly ones.
	 * @param map a map of the renamed processes
	 * @return a map for converting between mangled file names (containing no
	 * prohibited characters) and the corresponding mangled names.
	 */
    private static Map generateFileNameMap(Map map) {
        Map fileMap = new HashMap(map.size());
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry)it.next();
            String key = (String)me.getKey();
            String value = (String)me.getValue();
            // When two old names mangle to the same key, the entry iterated last wins.
            fileMap.put(getMangledNameFor(key), getMangledNameFor(value));
        }
        return fileMap;
    }

	/**
	 * Display invocation usage and exit with an error code.
	 */
    private static void displayUsage() {
        // Every caller relies on this method never returning.
        System.out.print(Msg.def.get(Msg.processConverterUsageCN));
        System.exit(1);
    }

}
