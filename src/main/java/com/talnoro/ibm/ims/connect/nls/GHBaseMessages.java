package com.talnoro.ibm.ims.connect.nls;

import java.util.ResourceBundle;

/**
 * Messages of the IMS Connect message library, read from the GHBaseMessages bundle beside this
 * class.
 */
public class GHBaseMessages {
	private static final String BUNDLE_NAME = "com.talnoro.ibm.ims.connect.nls.GHBaseMessages"; //$NON-NLS-1$
	/**
	 * The bundle is loaded once when the class initialises. A missing bundle fails that
	 * initialisation with MissingResourceException.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);
	private static final GHBaseMessages ghBaseMessages = new GHBaseMessages();

	public static GHBaseMessages getInstance(){
		return ghBaseMessages;
	}

	public String getValue(final String key){
		// An unknown key throws MissingResourceException instead of returning null.
		return resourceBundle.getString(key);
	}
}
