package com.ibm.ejs.assembly.sm.client.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the strings of one resource bundle.
 */
public class NLS {

    private ResourceBundle bundle;

    public NLS(String bundleName) {
        bundle = ResourceBundle.getBundle(bundleName);
    }

    // Throws MissingResourceException when the key is absent.
    public String getString(String key) {
        return bundle.getString(key);
    }

    public String getString(String key, String defaultString) {
        try {
            return bundle.getString(key);
        }
        catch (MissingResourceException e) {
            return defaultString;
        }
    }
}
