package com.ibm.zaldarex.logging.jul;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;

public class LoggingConfig {
	final static String LOGGING_BASE_DIR_PROPERTY = "logging.base.dir";
	private final static String ECLIPSE_HOME_LOCATION_PROPERTY = "eclipse.home.location";
	private static final String ECLIPSE_PRODUCT_PROPERTY = "eclipse.product";
	private static final String ECLIPSE_APPLICATION_PROPERTY = "eclipse.application";
	private static final String JUL_CONFIG_FILE_PROPERTY = "java.util.logging.config.file";
	private static final String AGENT_PREFIX = "agent.";
	private static final String ENGINE_PREFIX = "engine.";
	private static final String BASE_DIR_PATTERN_COMPONENT = "%b";
	private static final String DEBUG = "com.ibm.greenat.logging.config.debug";
	static final String HANDLERS_PROPERTY = "handlers";
	static final String CONSOLE_HANDLER = "java.util.logging.ConsoleHandler";
	static final String FILE_HANDLER = "java.util.logging.FileHandler";
	static final String FILE_HANDLER_PATTERN_PROPERTY = "java.util.logging.FileHandler.pattern";
	static final String FILE_HANDLER_FORMATTER = "java.util.logging.FileHandler.formatter";
	static final String CONSOLE_HANDLER_FORMATTER = "java.util.logging.ConsoleHandler.formatter";
	static final String SIMPLE_FORMATTER = "java.util.logging.SimpleFormatter";
	static final String PRODUCT_PACKAGES_LEVEL_PROPERTY = "product_packages.level";
	static final String RUNTESTS_LOG_LEVEL_ENV_PROPERTY = "RUNTESTS_LOG_LEVEL";
	static final String RUNTESTS_LOG_LEVEL_VM_ARG = "runtests.log.level";
	static final String CONSOLE_HANDLER_LEVEL_PROPERTY = "java.util.logging.ConsoleHandler.level";
	static final String FILE_HANDLER_LEVEL_PROPERTY = "java.util.logging.FileHandler.level";
	static final String COM_GHC_LEVEL_PROPERTY = "com.talnoro.level";
	static final String COM_IBM_RATIONAL_LEVEL_PROPERTY = "com.ibm.rational.level";
	static final String COM_IBM_ZALDAREX_LEVEL_PROPERTY = "com.ibm.zaldarex.level";
	static final String COM_ZALDAREX_LEVEL_PROPERTY = "com.zaldarex.level";


	/**
	 * Only written by updateProperties, and only when a FileHandler with a pattern is configured;
	 * otherwise it stays null.
	 */
	private static String logsDirectory;

	
	public LoggingConfig() {
		processConfiguration(null);
	}

	/**
	 * Get the location of the logging properties file.
	 * Params: baseDir – the base directory from which relative file locations are resolved to be relative.
	 *                   this will only be used if relative file locations are used and this is not null.
	 *         debug – whether to dump logging diagnostics to System.err.
	 * Returns: The logging properties file.
	 */
	public static File getLoggingFileLocation(File baseDir, boolean debug) {
		File loggingProps = null;
		// With no java.util.logging.config.file property, the result is null and no
		// reconfiguration happens.
		String propsLocation = System.getProperty(JUL_CONFIG_FILE_PROPERTY);
		if (debug)
			System.err.println("[LoggingConfig] Properties location = " + propsLocation);

		if (propsLocation == null) {
			return null;
		}

		loggingProps = new File(propsLocation);
		// handle a relative properties (file) location
		if (!loggingProps.isAbsolute()) {
			if (baseDir == null ) {
			    baseDir = getBaseDir(debug);
			}
			// The base-relative file wins only if it exists; otherwise the relative path is kept
			// as given, which resolves against the working directory.
			File loggingPropsFromBase = new File(baseDir, propsLocation);
			if (loggingPropsFromBase.exists()) {
				loggingProps = loggingPropsFromBase;
			} else if (debug) {
				System.err.println("[LoggingConfig] " + loggingPropsFromBase + " does not exist");
			}
		}
		return loggingProps;
	}

	public static synchronized String getLogsDirectory() {
		return logsDirectory;
	}
	
	/**
	 * Reconfigure the file logging level after VM startup.
	 * 
	 * @param fileLogLevel
	 *            logging level for file based logging
	 */
	static public void setLevelForLoggingToFiles(final Level fileLogLevel) {
		processConfiguration(fileLogLevel);
	}

	/**
	 * Synchronized so that concurrent reconfigurations do not interleave the LogManager reset with
	 * the logsDirectory update.
	 */
	private static synchronized void processConfiguration(Level fileLogLevel/* may be null */) {
		try {
			boolean debug = "true".equals(System.getProperty(DEBUG));

			File baseDir = getBaseDir(debug);

			File loggingProps = getLoggingFileLocation(baseDir, debug);
			if (loggingProps == null) {
				return;
			}

			Properties props = new Properties();
			// The file is always reread from disk, so each call starts from the file's settings
			// rather than from earlier changes.
			props.load(new FileInputStream(loggingProps));

			String application = System.getProperty(ECLIPSE_APPLICATION_PROPERTY);
			String product = System.getProperty(ECLIPSE_PRODUCT_PROPERTY);

			boolean isAgentApp = false;
			boolean isEngineApp = false;
			
			// The Eclipse application id decides the role, and engine is checked first. The agent
			// is recognised by application or by product id; anything else gets no prefix
			// overrides.
			if ("com.talnoro.ghTester.commandLine.application.application".equals(application) ||
				"com.talnoro.ghTester.engine.application.application".equals(application) ||
				"com.talnoro.ghTester.probe.application.application".equals(application)) {
				isEngineApp = true;
			} else if ("com.talnoro.ghTester.agent.application.application".equals(application)
					|| "com.talnoro.ghTester.agent.application.product".equals(product)) {
				isAgentApp = true;
			}
			
			updateProperties(props, baseDir, isAgentApp, isEngineApp, fileLogLevel, debug);
			if (debug) {
				System.err.println("[LoggingConfig] Updated configuration is:\n" + props);
			}
			// The edited properties are written back through a stream because
			// LogManager.readConfiguration only accepts an InputStream. This resets all existing
			// logger configuration.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			props.store(bout, "");
			byte[] data = bout.toByteArray();
			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			LogManager.getLogManager().readConfiguration(bin);
		} catch (Exception e) {
			System.err.println("Unable to read logging configuration due to exception: " + e);
		}
	}

	static void updateProperties(Properties props, File baseDir, boolean isAgentApp, boolean isEngineApp, Level fileLogLevel/* may be null */, boolean debug) throws Exception {

		if (debug)
			System.err.println("[LoggingConfig] isAgent: " + isAgentApp + " isEngine: " + isEngineApp);

		Map<String, String> toAdd = new HashMap<String, String>();

		String currentAppPrefix = null;
		if (isAgentApp) {
			currentAppPrefix = AGENT_PREFIX;
		} else if (isEngineApp) {
			currentAppPrefix = ENGINE_PREFIX;
		}

		// Find all keys with 'agent.' or 'engine.' prefix
		Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Object, Object> e = it.next();
			String key = (String) e.getKey();
			String value = (String) e.getValue();
			// Every prefixed key is removed, even for other roles, so "agent." keys never reach
			// the LogManager as literal logger names.
			if (key.startsWith(AGENT_PREFIX) || key.startsWith(ENGINE_PREFIX)) {
				it.remove();
			}

			if (currentAppPrefix != null && key.startsWith(currentAppPrefix)) {
				// Example: for the engine, "engine.handlers=X" becomes "handlers=X". Overrides are
				// applied only after the loop, since adding during iteration would break the
				// iterator.
				toAdd.put(key.substring(currentAppPrefix.length(), key.length()), value);
			}
		}

		// Set any of the above 'agent.' or 'engine.' keys as the actual key
		// values - overriding default values
		for (Map.Entry<String, String> entry : toAdd.entrySet()) {
			props.put(entry.getKey(), entry.getValue());
		}
		// Resolve base directory patterns
		String pattern = (String) props.get(FILE_HANDLER_PATTERN_PROPERTY);
		// %b is only expanded at the very start of the pattern. replace() swaps every occurrence,
		// though.
		if (pattern != null && pattern.startsWith(BASE_DIR_PATTERN_COMPONENT)) {
			pattern = pattern.replace(BASE_DIR_PATTERN_COMPONENT, baseDir.getCanonicalPath());
			props.setProperty(FILE_HANDLER_PATTERN_PROPERTY, pattern);
		}

		/* Make sure logging levels are consistent with configuration */

		// pick up the packages level (if set)
		String packagesLevelString = (String) props.remove(PRODUCT_PACKAGES_LEVEL_PROPERTY);
		Level packagesLevel = null;
		if (packagesLevelString != null) {
			try {
				// An unparsable product_packages.level is ignored and leaves no package level.
				packagesLevel = Level.parse(packagesLevelString);
			} catch (Exception e) {
				// do nothing
			}
		}

		// A trace level test run will set a log level for products that
		// will override any other level settings.
		boolean matchFileHandlerToPackages = false;
		boolean matchConsoleHandlerToPackages = false;
		if (isEngineApp) {
			// Locate the configured log level.
			// The VM property is preferred over the env variable.
			String runTestsLogLevel = System.getProperty(RUNTESTS_LOG_LEVEL_VM_ARG);
			if (runTestsLogLevel == null)
				runTestsLogLevel = System.getenv(RUNTESTS_LOG_LEVEL_ENV_PROPERTY);

			// Any value forces both handlers to follow the package level. An unrecognised value
			// keeps the level from the file, which may be null.
			if (runTestsLogLevel != null) {
				matchFileHandlerToPackages = true;
				matchConsoleHandlerToPackages = true;
				if ("DEBUG".equalsIgnoreCase(runTestsLogLevel))
					packagesLevel = Level.FINEST;
				else if ("INFO".equalsIgnoreCase(runTestsLogLevel))
					packagesLevel = Level.INFO;
				else if ("WARN".equalsIgnoreCase(runTestsLogLevel))
					packagesLevel = Level.WARNING;
				else if ("ERROR".equalsIgnoreCase(runTestsLogLevel))
					packagesLevel = Level.SEVERE;
			}
		}

		// Set file level if option is enabled (and logging to file)
		if (fileLogLevel != null) {
			// An explicit file level overrides both the configured and the test-run package
			// levels.
			packagesLevel = fileLogLevel;
			if (debug)
				System.err.println("[LoggingConfig] Logging to file has been set to level " + packagesLevel.getName());
			// if logging to file has been turned on at a certain level then
			// ensure that all file handlers are set to this
			// level - unless they have been set to something more verbose
			matchFileHandlerToPackages = true;
		}

		// set the logging levels for product packages if it has been set and is
		// more verbose than any other settings
		if (packagesLevel != null) {

			if (matchConsoleHandlerToPackages) {
				String existingConsoleString = props.getProperty(CONSOLE_HANDLER_LEVEL_PROPERTY);
				Level existingConsoleLevel = Level.OFF;
				if (existingConsoleString != null) {
					try {
						existingConsoleLevel = Level.parse(existingConsoleString);
					} catch (Exception e) {
					} // safe to ignore
				}
				// Lower intValue means more verbose. A handler is only made more verbose, never
				// quieter. A missing or bad existing level counts as OFF, so it is always
				// replaced.
				if (packagesLevel.intValue() < existingConsoleLevel.intValue())
					props.setProperty(CONSOLE_HANDLER_LEVEL_PROPERTY, packagesLevel.getName());
			}

			if (matchFileHandlerToPackages) {
				String existingFileString = props.getProperty(FILE_HANDLER_LEVEL_PROPERTY);
				Level existingFileLevel = Level.OFF;
				if (existingFileString != null) {
					try {
						existingFileLevel = Level.parse(existingFileString);
					} catch (Exception e) {
					} // safe to ignore
				}
				if (packagesLevel.intValue() < existingFileLevel.intValue())
					props.setProperty(FILE_HANDLER_LEVEL_PROPERTY, packagesLevel.getName());
			}

			// set specific package logging levels to allow for tracing
			props.setProperty(COM_GHC_LEVEL_PROPERTY, packagesLevel.getName());
			props.setProperty(COM_IBM_RATIONAL_LEVEL_PROPERTY, packagesLevel.getName());
			props.setProperty(COM_IBM_ZALDAREX_LEVEL_PROPERTY, packagesLevel.getName());
			props.setProperty(COM_ZALDAREX_LEVEL_PROPERTY, packagesLevel.getName());
		}

		// default VFS2 logging to WARNING unless configured
		if (!props.containsKey("org.apache.commons.vfs2.level")) {
			props.setProperty("org.apache.commons.vfs2.level", "WARNING");
		}

		// default licensing key logging to WARNING unless configured
		if (!props.containsKey("com.hcl.products.test.common.licensing.key.level")) {
			props.setProperty("com.hcl.products.test.common.licensing.key.level", "WARNING");
		}

		// an engine spawned by the agent logs warnings to the console
		if (isEngineApp && "true".equals(System.getProperty("agent.spawned"))) {
			String handlers = props.getProperty(HANDLERS_PROPERTY);
			if (handlers == null || handlers.trim().isEmpty()) {
				handlers = CONSOLE_HANDLER;
			} else {
				// A substring check, so a handler whose name contains ConsoleHandler also counts
				// as present.
				if (!handlers.contains(CONSOLE_HANDLER))
					handlers = handlers.trim() + ", " + CONSOLE_HANDLER;
			}
			props.setProperty(CONSOLE_HANDLER_LEVEL_PROPERTY, Level.WARNING.getName());
			props.setProperty(HANDLERS_PROPERTY, handlers);
			if (debug)
				System.err.println("[LoggingConfig] Configured agent spawned engine console logging");
		}

		// default to non-XML formatting if not specified
		if (props.getProperty(FILE_HANDLER_FORMATTER) == null) {
			props.setProperty(FILE_HANDLER_FORMATTER, SIMPLE_FORMATTER);
		}
		if (props.getProperty(CONSOLE_HANDLER_FORMATTER) == null) {
			props.setProperty(CONSOLE_HANDLER_FORMATTER, SIMPLE_FORMATTER);
		}

		// Only computed if a FileHandler is active, so logsDirectory keeps any earlier value
		// otherwise.
		String handlers = (String) props.get(HANDLERS_PROPERTY);
		if (handlers != null && handlers.contains(FILE_HANDLER)) {
			String filePattern = (String) props.get(FILE_HANDLER_PATTERN_PROPERTY);
			if (filePattern != null) {
				logsDirectory = determineLogsDirectory(filePattern, debug);
			}

		}

	}
	
	

	/**
	 * Order is logging.base.dir, then the eclipse.home.location URL path, then ".". A malformed
	 * Eclipse URL prints a trace and falls through.
	 */
	private static File getBaseDir(boolean debug) {
		File baseDir = null;
		{
			// Try using the logging property first.
			String loggingBaseDir = System.getProperty(LOGGING_BASE_DIR_PROPERTY);
			if (debug)
				System.err.println("[LoggingConfig] Logging base directory = " + loggingBaseDir);
			if (loggingBaseDir != null) {
				baseDir = new File(loggingBaseDir);
			}
		}

		if (baseDir == null) {
			// Otherwise fall back on the eclipse home location
			String eclipseHome = System.getProperty(ECLIPSE_HOME_LOCATION_PROPERTY);
			if (debug)
				System.err.println("[LoggingConfig] Eclipse home directory = " + eclipseHome);
			if (eclipseHome != null) {
				try {
					URL url = new URL(eclipseHome);
					// Only the URL's path is used, so percent-encoded characters such as %20 stay
					// encoded in the file name.
					String path = url.getPath();
					baseDir = new File(path);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
		if (baseDir == null) {
			// never fully expect to reach here, but with no better alternative,
			// use "." as a base path
			baseDir = new File(".");
		}
		return baseDir;
	}

	/**
	 * From FileHandler javadoc:
	 * 
	 * The naming of files is controlled by a pattern string. The special substrings are replaced as follows:
	 * 
	 * /: The local pathname separator character used on the platform. %: A literal % sign, which is required to represent %d (date) substitutions.
	 * %g: The generation number to distinguish rotated logs. %h: The value of the "user.home" system property. %t: The system temporary directory. %u: A unique number to resolve conflicts. %U: A
	 * unique number to resolve conflicts. This number is guaranteed to be on the system, across processes (processes cooperating by designed, not necessary by system).
	 * 
	 * Further interpretation is applied to … separator characters: If %t, %h or %U appears then the separator is converted to a forward slash. If none of %t, %h, or %U appears, the separator is literal
	 * and is not converted.
	 * 
	 * @param pattern the FileHandler file name pattern
	 * @param debug whether to dump logging diagnostics to System.err
	 * @return the canonical path of the logs directory, or null if it cannot be determined
	 */
	static String determineLogsDirectory(String pattern, boolean debug) {
		if (pattern == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// The substitutions only need to give a plausible file name so its parent directory
			// can be found. Example: "%h/logs/app%g.log" gives "<user.home>/logs/app1.log", whose
			// parent is "<user.home>/logs".
			if (c == '%') {
				if (i + 1 < pattern.length()) {
					i++;
					char c2 = pattern.charAt(i);
					switch (c2) {
					case '%':
						sb.append("%");
						break; // Literal %
					case 'g':
						sb.append("1");
						break; // generation
					case 'u':
						sb.append("2");
						break; // unique
					case 't':
						// %t and %h discard what came before, since they name an absolute root.
						sb.delete(0, sb.length());
						String tmp = System.getProperty("java.io.tmpdir");
						if (tmp != null) {
							sb.append(tmp);
							break;
						}
						// Falls back to user.home when java.io.tmpdir is unset.
						sb.append(System.getProperty("user.home"));
						break;
					case 'h':
						sb.delete(0, sb.length());
						sb.append(System.getProperty("user.home"));
						break;
					default:
						// unknown param - treat as a literal
						sb.append(c2);						
					}
				} else {
					// unexpected % at end of string so break loop
					break;
				}
			} else {
				sb.append(c);
			}
		}

		// The pattern is written with '/', converted here to the platform separator.
		String resolved = sb.toString().replace('/', File.separatorChar);

		// A bare file name has no parent, which yields null rather than the working directory.
		File dir = new File(resolved).getParentFile();
		if (dir != null) {
			try {
				return dir.getCanonicalPath();
			} catch (IOException e) {
				if (debug)
					System.err.println("[LoggingConfig] Failed to resolve logs location due to exception: " + e);
				return null;
			}
		} else {
			return null;
		}
	}

}
