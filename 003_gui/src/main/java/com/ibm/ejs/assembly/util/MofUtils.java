/*
 * Holds one application binding factory, created when the class loads and shared by every caller
 * of the getter.
 */
package com.ibm.ejs.assembly.util;

import com.ibm.ejs.models.base.bindings.applicationbnd.ApplicationbndFactory;

public class MofUtils {

    private static ApplicationbndFactory applicationBndFactory = new ApplicationbndFactory();

    public static ApplicationbndFactory getApplicationBndFactory() {
        return applicationBndFactory;
    }
}
