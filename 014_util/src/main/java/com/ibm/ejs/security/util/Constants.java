package com.ibm.ejs.security.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Shared constants of the security code, and its message catalog.
 */
public class Constants
{
    public static final NLS nls = new NLS("com.ibm.ejs.security.util.messages");

    /**
     * Messages by key; a key the catalog lacks gives the default text.
     */
    public static class NLS
    {
        private ResourceBundle bundle;

        public NLS(String name)
        {
            try {
                bundle = ResourceBundle.getBundle(name);
            } catch (MissingResourceException e) {
                bundle = null;
            }
        }

        public String getString(String key, String defaultString)
        {
            try {
                if (bundle != null)
                    return bundle.getString(key);
            } catch (MissingResourceException e) {
            }
            return defaultString;
        }

        public String getFormattedMessage(String key, Object[] args, String defaultString)
        {
            return MessageFormat.format(getString(key, defaultString), args);
        }
    }
}
