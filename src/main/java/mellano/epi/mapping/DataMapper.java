package mellano.epi.mapping;

import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.DataMapService;
import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.MapTracer;
import mellano.epi.datamanager.Side;
import mellano.epi.log.BasicFormatter;
import mellano.epi.log.Formatter;
import mellano.epi.log.LogLevelTranslator;
import mellano.epi.log.LogManagerCls;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.log.StandardOutLogger;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.util.AbstractMessage;
import mellano.epi.util.ClassUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides services to map data from one object to another. This
 * class provides map methods that use either 1 or 2 working objects (the input
 * and the output objects). This class also provides a set of primitive methods
 * that can be called by user-defined predicates or transformers in order to
 * aggregate, adorn, etc. data maps together. As well, this class provides
 * retrieval services for input context objects (passed into the map methods
 * that accept a Map of context objects) which can be retrieved by the user-code
 * implementations of predicates or transformers in order to build sophisticated
 * map definitions.
 * 
 * @stereotype helper
 */
public class DataMapper {

	/**
	 * Only static methods, so instances are never created.
	 */
	private DataMapper() {
	}

	/**
	 * Initialize DataMapper with default location of XML that describes the data
	 * maps. Same as calling
	 * <code>initialize(session, defaultXmlFilesCN, true, true)</code>
	 * 
	 * @param session
	 *            the session for the current thread. Cannot be null.
	 */
	public static void initialize(CoreSession session) {
		initialize(session, defaultXmlFilesCN, true, true);
	}

	/**
	 * Initialize DataMapper with a list of files that describe the data maps.
	 * Same as calling
	 * <code>initialize(session, datamapXmlFileNames, true, true)</code>
	 * 
	 * @param session
	 *            the session for the current thread. Cannot be null.
	 * @param datamapXmlFileNames
	 *            is a list of file names that contain data map descriptions.
	 */
	public static void initialize(CoreSession session,
			String[] datamapXmlFileNames) {
		initialize(session, datamapXmlFileNames, true, true);
	}

	/**
	 * Initialize DataMapper with a list of files that describe the data maps.
	 * 
	 * @param session
	 *            the session for the current thread. Cannot be null.
	 * @param datamapXmlFileNames
	 *            is a list of file names that contain data map descriptions.
	 * @param ignoreUnfoundXml
	 *            passed to the data map service as the IgnoreUnfoundXml
	 *            setting.
	 * @param skipInvalidDataMap
	 *            passed to the data map service as the SkipInvalidDataMap
	 *            setting.
	 */
	public static void initialize(CoreSession session,
			String[] datamapXmlFileNames, boolean ignoreUnfoundXml,
			boolean skipInvalidDataMap) {

		if (session == null) {
			String msg = Msg.def.get(Msg.expInvalidArgCN, "session");
			throw new DataMapperException(msg);
		}

		// reset is true only if this call bound the session. The finally block then clears the
		// binding only for the outermost call, so nested map calls leave the outer session in
		// place.
		boolean reset = setFlags(session);

		try {

			// The log manager is set up here only if none has been set before.
			if (!LogManagerFactory.isSet()) {
				initLog();
			}

			initDataMap(datamapXmlFileNames, ignoreUnfoundXml,
					skipInvalidDataMap);

		} finally {

			if (reset) {
				resetFlags();
			}

		}

	}

	/**
	 * Retrieve the CoreSession for the current thread.
	 * 
	 * @return a CoreSession if found; else null if not running within a
	 *         CoreSession.
	 */
	public static CoreSession getCoreSession() {

		// The thread binding made by setFlags wins. Otherwise the session comes from the current
		// EpiSessionContext, if there is one.
		CoreSession cs = (CoreSession) coreSession.get();

		if (cs == null) {

			if (EpiSessionContext.isSessionSet()) {

				EpiSessionContext esc = EpiSessionContext.getCurrentSession();
				cs = esc.getCoreSession();

			}

		}

		return cs;

	}

	/**
	 * Retrieve a map context object from the current thread. This method is
	 * available only during the invocation of a map call in which the
	 * caller has passed in a valid Map of context objects.
	 * 
	 * @param name
	 *            is the context object name which exists in the passed-in Map.
	 * @return Returns the context object if found; else returns null.
	 */
	public static Object getMapContext(String name) {

		// Null outside a mapWithContext call, or when the name is not in the map.
		Map map = (Map) mapContext.get();

		if (map != null) {

			return map.get(name);

		}

		return null;

	}

	/**
	 * Set map context names for the current thread.
	 * 
	 * 
	 * @param contexts
	 *            is the Map object containing context name objects. If contexts
	 *            is null, it will clear any existing map context beforehand.
	 */
	public static void setMapContexts(Map contexts) {

		// Stored per thread. Passing null removes the current thread's context.
		mapContext.set(contexts);

	}

	/**
	 * Enable or disable data map object validation. By default, this is
	 * disabled.
	 * 
	 * @param enabled
	 *            is true to enable validation; false to disable.
	 */
	public static void setDataMapValidation(boolean enabled) {
		dataMapValidation = enabled;
	}

	/**
	 * Check if data map object validation is enabled.
	 * 
	 * @return return true if validation is enabled; false if not.
	 */
	public static boolean isDataMapValidationEnabled() {
		return dataMapValidation;
	}

	/**
	 * Enable or disable data map attribute validation. By default, this is
	 * disabled.
	 * 
	 * @param enabled
	 *            is true to enable validation; false to disable.
	 */
	public static void setAttributeValidation(boolean enabled) {
		attributeValidation = enabled;
	}

	/**
	 * Check if data map attribute validation is enabled.
	 * 
	 * @return return true if validation is enabled; false if not.
	 */
	public static boolean isAttributeValidationEnabled() {
		return attributeValidation;
	}

	/**
	 * Map data using the working input and output objects as input.
	 */
	public static void map(CoreSession session, String datamap, Object input,
			Object output) {

		if (session == null) {
			String msg = Msg.def.get(Msg.expInvalidArgCN, "session");
			throw new DataMapperException(msg);
		}

		// An empty name is rejected just like a null one.
		if (datamap == null || datamap.length() == 0) {
			String msg = Msg.def.get(Msg.expInvalidArgCN, "datamap");
			throw new DataMapperException(msg);
		}

		if (input == null) {
			String msg = Msg.def.get(Msg.expInvalidArgCN, "input");
			throw new DataMapperException(msg);
		}

		if (output == null) {
			String msg = Msg.def.get(Msg.expInvalidArgCN, "output");
			throw new DataMapperException(msg);
		}

		// look up data map
		DataMap map = DataMap.find(datamap);

		if (map == null) {
			String msg = Msg.def.get(Msg.expNoSuchDataMapCN, datamap);
			throw new DataMapperException(msg);
		}

		// A replaced map is never applied directly. findBetterDatamap then picks the
		// class-specific associate of the chosen map and follows its replacement as well.
		if (map.getReplacement() != null) {
			map = map.getReplacement();
		}

		map = findBetterDatamap(map, input.getClass());

		// apply to the input and output objects
		apply(session, map, input, output);

	}

	/**
	 * Map data using the working input object and creating a new working output
	 * object as input.
	 * 
	 * @return the output object
	 */
	public static Object map(CoreSession session, String datamap, Object input) {

		if (session == null) {
			String msg = Msg.def.get(Msg.expInvalidArgCN, "session");
			throw new DataMapperException(msg);
		}

		if (datamap == null || datamap.length() == 0) {
			String msg = Msg.def.get(Msg.expInvalidArgCN, "datamap");
			throw new DataMapperException(msg);
		}

		if (input == null) {
			String msg = Msg.def.get(Msg.expInvalidArgCN, "input");
			throw new DataMapperException(msg);
		}

		// look up data map
		DataMap map = DataMap.find(datamap);

		if (map == null) {
			String msg = Msg.def.get(Msg.expNoSuchDataMapCN, datamap);
			throw new DataMapperException(msg);
		}

		if (map.getReplacement() != null) {
			map = map.getReplacement();
		}

		map = findBetterDatamap(map, input.getClass());

		// get output object from data map using the "input" object
		Object output = null;

		try {
			output = map.getOrCreate(input);
		}
		catch (DataMapException dme) {
			String msg = Msg.def.get(Msg.expOutputInstFailedCN, map.toString(),
					input.toString());
			throw new DataMapperException(msg, dme);
		}

		// apply to the input and output objects
		apply(session, map, input, output);

		return output;

	}

	/**
	 * Map data by finding a unique data mapping that applies, using the working
	 * input and output objects as input.
	 */
	public static void map(CoreSession session, Object input, Object output) {

		if (session == null) {
			String msg = Msg.def.get(Msg.expInvalidArgCN, "session");
			throw new DataMapperException(msg);
		}

		if (input == null) {
			String msg = Msg.def.get(Msg.expInvalidArgCN, "input");
			throw new DataMapperException(msg);
		}

		if (output == null) {
			String msg = Msg.def.get(Msg.expInvalidArgCN, "output");
			throw new DataMapperException(msg);
		}

		// figure out which map the user wanted to do
		Class inputCls = input.getClass();
		Class outputCls = output.getClass();

		// add up all the maps that have been specified
		Set maps = new HashSet();
		// A map may be registered with the classes either way round, so both orders are collected.
		// The set drops any map found by both lookups.
		maps.addAll(DataMap.getDataMaps(inputCls, outputCls));
		maps.addAll(DataMap.getDataMaps(outputCls, inputCls));

		// only keep those with the appropriate direction
		Set goodMaps = new HashSet();

		for (Iterator it = maps.iterator(); it.hasNext();) {
			DataMap map = (DataMap) it.next();

			Direction dir = map.getDirection();

			// Maps going both ways are accepted without a class check. One-way maps are kept only
			// when input and output fit that map's source and target sides.
			if (dir == Direction.bothCN ||

					((dir == Direction.bizToIntermediateCN
							&& map.getClass(Side.bizCN).isAssignableFrom(
									inputCls) && map.getClass(
							Side.intermediateCN).isAssignableFrom(outputCls)) ||

							(dir == Direction.intermediateToBizCN && map
									.getClass(Side.intermediateCN)
									.isAssignableFrom(inputCls) && map.getClass(
											Side.bizCN).isAssignableFrom(
											outputCls)))) {

				// keep this one !
				if (map.getReplacement() != null) {
					// The replacement is swapped in before adding, so candidates that share a
					// replacement count as one entry.
					map = map.getReplacement();
				}

				goodMaps.add(map);
			}

		}

		// Exactly one candidate must remain. Both none and several throw, and the several case
		// lists the candidates.
		if (goodMaps.isEmpty()) {
			String msg = Msg.def.get(Msg.expNoDataMap2CN, inputCls.getName(),
					outputCls.getName());
			throw new DataMapperException(msg);

		} else if (goodMaps.size() > 1) {
			String msg = Msg.def.get(Msg.expMultipDataMap2CN,
					inputCls.getName(), outputCls.getName(), goodMaps
							.toString());
			throw new DataMapperException(msg);
		}

		DataMap map = (DataMap) goodMaps.iterator().next();

		map = findBetterDatamap(map, inputCls);

		// apply to the input and output objects
		apply(session, map, input, output);

	}

	/**
	 * Map data by finding and applying the one data mapping that matches the
	 * working input object to the correct direction, and extract the created
	 * output object as input.
	 * 
	 * @return the output object
	 */
	public static Object map(CoreSession session, Object input) {

		if (session == null) {
			String msg = Msg.def.get(Msg.expInvalidArgCN, "session");
			throw new DataMapperException(msg);
		}

		if (input == null) {
			String msg = Msg.def.get(Msg.expInvalidArgCN, "input");
			throw new DataMapperException(msg);
		}

		// figure out which map the user wanted to do
		Class inputCls = input.getClass();

		// find all the maps that have been specified
		Set maps = new HashSet();
		maps.addAll(DataMap.getDataMapsForCls(inputCls, Side.bizCN));
		maps.addAll(DataMap.getDataMapsForCls(inputCls, Side.intermediateCN));

		// only keep those with the appropriate direction
		Set goodMaps = new HashSet();

		for (Iterator it = maps.iterator(); it.hasNext();) {
			DataMap map = (DataMap) it.next();

			Direction dir = map.getDirection();

			// Same filter as the two-object form, but only the input class can be checked here.
			if (dir == Direction.bothCN

					|| (dir == Direction.bizToIntermediateCN && map.getClass(
							Side.bizCN).isAssignableFrom(inputCls))

					|| (dir == Direction.intermediateToBizCN && map.getClass(
							Side.intermediateCN).isAssignableFrom(inputCls))) {

				if (map.getReplacement() != null) {
					map = map.getReplacement();
				}

				goodMaps.add(map);
			}

		}

		if (goodMaps.isEmpty()) {
			String msg = Msg.def.get(Msg.expNoDataMapCN, inputCls.getName());
			throw new DataMapperException(msg);

		} else if (goodMaps.size() > 1) {
			String msg = Msg.def.get(Msg.expMultipDataMapCN,
					inputCls.getName(), goodMaps.toString());
			throw new DataMapperException(msg);
		}

		DataMap map = (DataMap) goodMaps.iterator().next();

		map = findBetterDatamap(map, input.getClass());

		// get output object from data map using the "input" object
		Object output = null;

		try {
			output = map.getOrCreate(input);
		}
		catch (DataMapException dme) {
			String msg = Msg.def.get(Msg.expOutputInstFailedCN, map.toString(),
					input.toString());
			throw new DataMapperException(msg, dme);
		}

		// apply to the input and output objects
		apply(session, map, input, output);

		return output;

	}

	/**
	 * Map data using the working input array of objects and creating a new
	 * working output array of objects as input.
	 * 
	 * @return the output array of objects
	 */
	public static Object[] map(CoreSession session, String datamap,
			Object[] input) {

		if (session == null) {
			String msg = Msg.def.get(Msg.expInvalidArgCN, "session");
			throw new DataMapperException(msg);
		}

		if (datamap == null || datamap.length() == 0) {
			String msg = Msg.def.get(Msg.expInvalidArgCN, "datamap");
			throw new DataMapperException(msg);
		}

		// An empty array is rejected, since input[0] picks the direction.
		if (input == null || input.length == 0) {
			String msg = Msg.def.get(Msg.expInvalidArgCN, "input");
			throw new DataMapperException(msg);
		}

		DataMap map = DataMap.find(datamap);

		if (map == null) {
			String msg = Msg.def.get(Msg.expNoSuchDataMapCN, datamap);
			throw new DataMapperException(msg);
		}

		if (map.getReplacement() != null) {
			map = map.getReplacement();
		}

		boolean reset = setFlags(session);

		boolean tracing = LOGGER.isLoggable(LogLevel.DEBUG);

		try {

			// A trace is started and logged only by the outermost call that owns the thread
			// binding. Nested maps add to that trace instead of starting their own.
			if (tracing && reset) {
				MapTracer.startTrace();
			}

			Direction dir = Direction.bizToIntermediateCN;

			// The direction is chosen from the first element only. Every element is then mapped in
			// that same direction.
			if (!(map.getClass(Side.bizCN).isInstance(input[0]))) {
				dir = Direction.intermediateToBizCN;
			}

			int pageSize = 0;
			int pageNum = 0;
			int recSkip = 0;
			int recLimit = 0;

			pageSize = map.getPageSize(dir);
			pageNum = map.getPageNumber(dir);
			// Skip whole pages of matching records. With pageSize 10 and pageNum 2, the first 20
			// matching records are skipped and up to 10 are collected. With pageSize 0, recSkip is
			// 0 and recLimit is the whole array, so every matching record is mapped.
			recSkip = pageNum * pageSize;
			recLimit = pageSize == 0? input.length : pageSize;

			MapTracer.trace(map, input, recLimit, pageNum, false);

			List output = new ArrayList();

			for (int ii = 0; ii < input.length; ii++) {

				boolean rc = map.isPageConditionMet(input[ii], dir);

				MapTracer.trace(input[ii], ii, rc);

				// rc is tested first, so recSkip only counts down on records that meet the page
				// condition. Non-matching records never use up the skip. A record is taken once
				// recSkip was already 0 or less before the decrement.
				if (rc && recSkip-- <= 0) {

					// map the array one element at a time;
					// exceptions will propagate
					DataMap bmap = findBetterDatamap(map, input[ii].getClass());

					Object trg = bmap.getOrCreate(input[ii]);

					callMapAll(bmap, input[ii], trg, dir);

					output.add(trg);

					// stop when the page is full
					if (output.size() == recLimit) {
						// Stop as soon as the page holds recLimit records. The remaining input is
						// not examined.
						break;
					}

				}

			}

			MapTracer.trace(map, input, recLimit, pageNum, true);

			if (tracing && reset) {
				logMsg(session, MapTracer.endTrace(), null);
			}

			return output.toArray();

		}
		catch (DataMapException dme) {
			String msg = Msg.def.get(Msg.expMapPageFailedCN, map.toString());

			// When DEBUG is on, the trace so far is appended to the failure message before it is
			// logged and thrown.
			if (tracing) {
				msg = msg + "\n" + MapTracer.endTrace();
				logMsg(session, msg, dme);
			}

			throw new DataMapperException(msg, dme);
		}

		finally {

			if (reset) {
				resetFlags();
			}

		}
	}

	/**
	 * Map with context map.
	 * 
	 * @param session
	 *            the core session object to use.
	 * @param datamap
	 *            is the name of the datamap to use.
	 * @param input
	 *            is the input object.
	 * @param output
	 *            if the output object.
	 * @param contextMap
	 *            is a Map of context objects that the user-code predicates or
	 *            transformers can use at their discresion to build the output
	 *            object. Access is via the method getMapContext, which is only
	 *            valid during the same call stack.
	 */
	public static void mapWithContext(CoreSession session, String datamap,
			Object input, Object output, Map contextMap) {
		// The context is always cleared in finally, even on failure. This also removes any context
		// set by an enclosing call on the same thread.
		try {
			setMapContexts(contextMap);

			map(session, datamap, input, output);
		} finally {
			setMapContexts(null);
		}
	}

	/**
	 * Map with context and obtain output object.
	 */
	public static Object mapWithContext(CoreSession session, String datamap,
			Object input, Map contextMap) {
		try {
			setMapContexts(contextMap);

			return map(session, datamap, input);
		} finally {
			setMapContexts(null);
		}
	}

	/**
	 * Map with context and page Functionality
	 */
	public static Object[] mapWithContext(CoreSession session, String datamap,
			Object[] input, Map contextMap) {
		try {
			setMapContexts(contextMap);

			return map(session, datamap, input);
		} finally {
			setMapContexts(null);
		}
	}

	/**
	 * Add a trace entry to the map trace.
	 * 
	 * @param userInfo
	 *            is a message to append to the map trace.
	 */
	public static void trace(String userInfo) {

		MapTracer.trace(userInfo);

	}

	/**
	 * Applies the named data map to the input object, creating the output
	 * object.
	 * 
	 * @param datamap
	 *            is the name of the datamap to use.
	 * @param input
	 *            is the input object.
	 * @param direction
	 *            the direction of data map to use.
	 * 
	 * @return the output object
	 */
	public static Object submap(String datamap, Object input, Direction direction)
			throws DataMapException {

		DataMap map = null;

		// A null or unknown name throws the checked DataMapException. This method neither binds a
		// session nor starts a trace, and input must not be null.
		if (datamap != null && (map = DataMap.find(datamap)) != null) {

			if (map.getReplacement() != null) {
				map = map.getReplacement();
			}

			map = findBetterDatamap(map, input.getClass());

			// get output object from data map using the "input" object
			Object output = null;

			// getOrCreate supplies the output object. On failure the error message carries the map
			// and input text.
			try {
				output = map.getOrCreate(input);
			}
			catch (DataMapException dme) {
				String msg = Msg.def.get(Msg.expOutputInstFailedCN, map
						.toString(), input.toString());
				throw new DataMapperException(msg, dme);
			}

			callMapAll(map, input, output, direction);

			return output;

		} else {

			String msg = Msg.def.get(Msg.expNoSuchDataMapCN, datamap);
			throw new DataMapException(msg);

		}
	}

	/**
	 * Applies the named data map to the given input and output objects.
	 * 
	 * @param datamap
	 *            is the name of the datamap to use.
	 * @param input
	 *            is the input object.
	 * @param output
	 *            if the output object.
	 * @param direction
	 *            the direction of data map to use.
	 * 
	 * @return the output object
	 */
	public static Object submap(String datamap, Object input, Object output,
			Direction direction) throws DataMapException {

		DataMap map = null;

		if (datamap != null && (map = DataMap.find(datamap)) != null) {

			if (map.getReplacement() != null) {
				map = map.getReplacement();
			}

			map = findBetterDatamap(map, input.getClass());

			// The caller supplies the output, and it is returned as given.
			callMapAll(map, input, output, direction);
			return output;

		} else {

			String msg = Msg.def.get(Msg.expNoSuchDataMapCN, datamap);
			throw new DataMapException(msg);

		}
	}

	// ----------------------------- //
	// PRIVATE AND HELPER METHODS //
	// ----------------------------- //

	static String getContextNames() {

		// Names are sorted so the message lists them in a stable order.
		Map map = (Map) mapContext.get();

		if (map != null) {

			List sortedNames = new ArrayList(map.keySet());

			Collections.sort(sortedNames);

			return sortedNames.toString();

		}

		return Msg.def.get(Msg.msgNoContextMapCN);
	}

	/**
	 * Find better associated map for a given class.
	 * 
	 * @param map
	 *            the map to start from
	 * @param srcCls
	 *            the source class
	 * @return the associated map, or its replacement
	 */
	private static DataMap findBetterDatamap(DataMap map, Class srcCls) {
		// Maps to the associate for srcCls, then resolves one level of replacement on that result.
		map = map.getAssociateMapForCls(srcCls);

		if (map.getReplacement() != null) {
			map = map.getReplacement();
		}

		return map;
	}

	private static void apply(CoreSession session, DataMap map, Object input,
			Object output) {

		boolean reset = setFlags(session);

		boolean tracing = LOGGER.isLoggable(LogLevel.DEBUG);

		try {

			if (tracing && reset) {
				MapTracer.startTrace();
			}

			// If the input is an instance of the map's biz-side class, data flows biz to
			// intermediate; any other input maps the opposite way.
			Direction dir = Direction.bizToIntermediateCN;

			if (!(map.getClass(Side.bizCN).isInstance(input))) {
				dir = Direction.intermediateToBizCN;
			}

			// apply only ONE map
			callMapAll(map, input, output, dir);

			if (tracing && reset) {
				logMsg(session, MapTracer.endTrace(), null);
			}

		}

		catch (DataMapException dme) {
			String msg = Msg.def.get(Msg.expMapApplyFailedCN, map.toString(),
					input.toString(), output.toString());

			if (tracing) {
				msg = msg + "\n" + MapTracer.endTrace();
				logMsg(session, msg, dme);
			}

			throw new DataMapperException(msg, dme);
		}

		finally {

			if (reset) {
				resetFlags();
			}

		}

	}

	private static void logMsg(CoreSession session, String msg, Throwable t) {
		LOGGER.log(LogLevel.DEBUG, msg, t);
	}
	
	private static void callMapAll(DataMap map, Object input, Object output, Direction direction) throws DataMapException {
		
		MapTracer.trace(map, input.getClass(), output.getClass(), false);
		
		// The side is the target of the direction, meaning the side the output object belongs to.
		Side side = direction == Direction.bizToIntermediateCN? Side.intermediateCN : Side.bizCN;
		
		// Defaults are written into the output before mapAll runs, so mapAll sees and may
		// overwrite them.
		map.applyDefaultValues(output, side);
		
		map.mapAll(input, output, direction);
		
		// Both validations check the output after mapping. The flags are static, so one setting
		// applies to every thread.
		if (isAttributeValidationEnabled()) {
			
			map.validateAttributes(output, side);
			
		}
		
		if (isDataMapValidationEnabled()) {
			
			map.validateObject(output, side);
			
		}
		
		MapTracer.trace(map, null, null, true);		

	}

	/**
	 * Only the first caller on a thread binds its session, and only that caller gets true. Nested
	 * calls keep the outer session and must not clear it.
	 */
	private static boolean setFlags(CoreSession cc) {

		if (coreSession.get() == null) {
			// remember the session for the current thread
			coreSession.set(cc);
			return true;
		}

		return false;

	}

	private static void resetFlags() {

		// clear the session for the current thread
		coreSession.set(null);

	}

	/**
	 * Initialize Log Manager Package manually.
	 */
	private static void initLog() {

		HashMap settings = new HashMap();

		String exceptionLoggingBool = "true";

		// The property only needs to exist; any value turns exception logging off.
		if (System.getProperty(DataMapper.class.getName()
				+ ".suppressExceptionLogging") != null) {
			exceptionLoggingBool = "false";
		}

		settings.put("domainName", DataMappingTopicCN);
		settings.put("description", "Log Manager");
		settings.put("name", "Log Manager");
		settings.put("verbose", Boolean.FALSE);

		settings.put("ExceptionLoggingEnabled", exceptionLoggingBool);

		// default log level
		settings.put("DefaultLogLevel", "error");
		// setting up a specific logger class
		settings.put("DefaultLoggerClassName", CoreSessionLogger.class.getName());
		settings.put("HandleMellanoCoreLogging", Boolean.FALSE);

		try {
			LogManagerCls lm = new LogManagerCls(settings);
			LogManagerFactory.setUnofficially(lm);
		} catch (Exception exp) {
			throw new DataMapperException(Msg.def.get(Msg.expInitCN), exp);
		}

	}

	/**
	 * Initialize Map Manager Package manually.
	 */
	private static void initDataMap(String[] xmlFiles,
			boolean ignoreUnfoundXml, boolean skipInvalidDataMap) {

		HashMap settings = new HashMap();

		settings.put("domainName", DataMappingTopicCN);
		settings.put("description", "DataMap");
		settings.put("name", "DataMap");

		settings.put("verbose", Boolean.FALSE);

		settings.put("XmlFiles", xmlFiles);

		if (ignoreUnfoundXml) {
			settings.put("IgnoreUnfoundXml", Boolean.TRUE);
		} else {
			settings.put("IgnoreUnfoundXml", Boolean.FALSE);
		}

		if (skipInvalidDataMap) {
			settings.put("SkipInvalidDataMap", Boolean.TRUE);
		} else {
			settings.put("SkipInvalidDataMap", Boolean.FALSE);
		}

		try {
			// Building the service is the whole of this step. The instance is not kept here, and
			// any failure is wrapped as an initialization error.
			new DataMapService(settings);
		} catch (Exception exp) {
			throw new DataMapperException(Msg.def.get(Msg.expInitCN), exp);
		}
	}

	public static class CoreSessionLogger implements
			mellano.epi.log.Logger {
		/**
		 * One formatter and one stdout logger are shared by all instances.
		 */
		static Formatter basicFormatter = new BasicFormatter();
		static mellano.epi.log.Logger defaultLogger = new StandardOutLogger(
				basicFormatter);

		private Formatter formatter;

		public CoreSessionLogger() {
			formatter = basicFormatter;
		}

		public void init(HashMap settings, Formatter formatter) {
			setFormatter(formatter);
		}

		public void log(mellano.epi.log.LogLevel filter,
				AbstractMessage msg, Throwable t, boolean pst) {
			log(filter, msg.toString(), t, pst);
		}

		/**
		 * The text is formatted here, then forwarded to the package logger with its level
		 * translated.
		 */
		public void log(mellano.epi.log.LogLevel filter, String msg,
				Throwable t, boolean pst) {
			StringBuffer buf = new StringBuffer();

			formatter.format(buf, filter, msg);

			LOGGER.log(LogLevelTranslator.toMellanoCore(filter), buf.toString(), t);
		}

		public void logThrowable(Throwable t) {
			LOGGER.log(LogLevel.SEVERE, "", t);
		}

		/**
		 * A null formatter falls back to the shared basic formatter, so log never sees null.
		 */
		public void setFormatter(Formatter f) {
			formatter = f;

			if (formatter == null) {
				formatter = basicFormatter;
			}
		}

		public Formatter getFormatter() {
			return formatter;
		}
	}

	/**
	 * Both values are per thread, so concurrent maps on different threads keep separate sessions
	 * and contexts.
	 */
	private static final ThreadLocal coreSession = new ThreadLocal();
	private static final ThreadLocal mapContext = new ThreadLocal();

	//
	// These attributes are ENABLED/DISABLED globally
	//
	private static boolean dataMapValidation = false;
	private static boolean attributeValidation = false;

	static final String LOGGER_NAME = ClassUtil.getPackageName(DataMapper.class);
	private static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);

	private static final String DataMappingTopicCN = "DataMapping";

	public final static String[] defaultXmlFilesCN = { "/xml/datamaps.xml" };

}
