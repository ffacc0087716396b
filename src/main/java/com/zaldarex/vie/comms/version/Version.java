package com.zaldarex.vie.comms.version;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Contains version specific constants
 *
 */
public class Version {
	
	private static final Logger logger = LoggerFactory.getLogger(Version.class);
	
	/**
	 * Build ID property name
	 */
	public static final String BUILD_ID_KEY = "buildID";
	/**
	 * Version major property name
	 */
	public static final String VERSION_MAJOR = "major";
	/**
	 * Version minor property name
	 */
	public static final String VERSION_MINOR = "minor";
	/**
	 * Version point property name
	 */
	public static final String VERSION_POINT = "point";
	/**
	 * Version release property name
	 */
	public static final String VERSION_RELEASE = "release";
	
	/**
	 * Version year property name
	 */
	public static final String VERSION_YEAR = "year";
	
	/**
	 * Version string read from the build info property file, or "unknown" if not available.
	 */
	public static final String CURRENT_VERSION = getVersionFromBuildInfo();
	
	/**
	 * Build ID. Set if the build info property file was loaded, null otherwise.
	 */
	public static String BUILD_ID;

	public static final String CLIENT_VERSION_HEADER_NAME = "X-ClientVersion";
	
	public static final String PROPERTY_FILE_NAME = "build-info.properties";

	//versions defined as constants
	public static final String VERSION_5_4_0 = "5.4.0";

	/**
	 * Provides the version of vie, as specified by the build-info.properties or another active property file
	 * @return version string, or unknown if not available
	 */
	private static String getVersionFromBuildInfo() {
		// Runs during class initialisation because CURRENT_VERSION is initialised from it, so
		// BUILD_ID is assigned here before the field's own (absent) initialiser could reset it.
		Properties props = new Properties();
		// The context class loader is tried first so a container's own resource wins; this class's
		// loader is only the fallback.
		InputStream inStream = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(PROPERTY_FILE_NAME);
		if (inStream == null) {
			inStream = Version.class.getClassLoader().getResourceAsStream(
					PROPERTY_FILE_NAME);
		}
		if (inStream != null) {
			try {
				props.load(inStream);
				// BUILD_ID stays null when the file is missing or fails to load, and becomes "DEV"
				// when the file loads but has no buildID entry.
				BUILD_ID = props.getProperty(BUILD_ID_KEY, "DEV");
				final String major = props.getProperty(VERSION_MAJOR,
						"@MAJ@");
				final String minor = props.getProperty(VERSION_MINOR,
						"@MIN@");
				final String point = props.getProperty(VERSION_POINT,
						"@PNT@");
				final String release = props.getProperty(VERSION_RELEASE,
						null);

				String releaseVersion = major + "." + minor + "." + point;
				if (release != null && release.length() != 0) {
					releaseVersion += "." + release;
				}
				return releaseVersion;
			} catch (IOException e) {
				logger.log(Level.ERROR, e, "IOException loading '%s' from classpath", PROPERTY_FILE_NAME);
			}
		} else {
			logger.log(Level.ERROR, "property file '%s' not found in the classpath",
					PROPERTY_FILE_NAME);
		}
		// Reached both when the file is absent and when loading it throws.
		return "unknown";
	}
}
