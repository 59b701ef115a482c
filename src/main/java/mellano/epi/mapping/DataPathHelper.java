package mellano.epi.mapping;

import mellano.core.CoreSession;
import mellano.core.datapath.CoreDataPath;

import java.util.Map;

/**
 * This is a wrapper class around the CoreDataPath utility.
 * The methods here can be used by scriptlets like the preprocess and postprocess methods to programmatically apply
 * a datapath expression to read a value from one object and write it to another.
 *    
 */
public class DataPathHelper {
	
	/**
	 * Reads the item at dPath. inputObj is put into the context map under defaultContextName before reading.
	 * @param coreSession the session
	 * @param contextMap context map which has the value of the dynamic reference
	 * @param defaultContextName context name under which inputObj is stored in contextMap
	 * @param inputObj object from which this method reads the value
	 * @param dPath path of the item to be read
	 * @return returns value of the item
	 */
	public static Object readItem (CoreSession coreSession, Map contextMap, String defaultContextName, Object inputObj, String dPath) {
		// contextMap must not be null. It is changed in place: inputObj replaces any earlier entry
		// under defaultContextName and is still there after return.
		contextMap.put(defaultContextName, inputObj);
		return CoreDataPath.readItem(coreSession, contextMap,defaultContextName, dPath, 0);
	}
	

	/**
	 * Writes valObj to dPath. outPutObj is put into the context map under defaultContextName before writing.
	 * To prepare outPutObj for writing use prepareVoToWrite().
	 * 
	 * @param coreSession the session
	 * @param contextMap from which reference context object are picked.
	 * @param defaultContextName context name under which outPutObj is stored in contextMap
	 * @param outPutObj object on which the value is written
	 * @param dPath path to which value is written
	 * @param valObj value to be written
	 */
	public static void writeItem(CoreSession coreSession, Map contextMap, String defaultContextName, Object outPutObj, String dPath, Object valObj) {
		// As in readItem, contextMap keeps outPutObj under defaultContextName after the call.
		contextMap.put(defaultContextName, outPutObj);
		CoreDataPath.writeItem(coreSession, contextMap, defaultContextName, dPath, valObj, 0);
	}
	
	/**
	 * Prepares the object so that the given datapath can be written.
	 * 
	 * @param coreSession session of the core 
	 * @param Vo object to be formed
	 * @param path dPath to be prepared
	 */
	public static void prepareVoToWrite(CoreSession coreSession, Object Vo, String path) {
		// Run this before writeItem so the objects along path exist to be written.
		CoreDataPath.prepareVoToWrite(coreSession, Vo, path);
	}

}
