/*
 * Looks up message strings by key from one resource bundle, which is loaded once when the shared
 * instance is created during class initialization.
 */
package com.zaldarex.vie.comms.proxy.util.nls;

import java.util.ResourceBundle;

public class GHMessages {
	private static final String BUNDLE_NAME = "com.zaldarex.vie.comms.proxy.util.nls.GHMessages"; //$NON-NLS-1$
	private static ResourceBundle resourceBundle;
	private static final GHMessages ghMessages = new GHMessages();
	
	private GHMessages(){
		resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);
	}

	public static GHMessages getInstance(){
		return ghMessages;
	}
	
	public String getValue(final String key){
		// A key missing from the bundle throws MissingResourceException instead of returning null.
		return resourceBundle.getString(key);
	}
}
