/*
 * Creates one tool lazily on first request, under the class lock, so all callers of
 * getSharedInstance share one ActionManager.
 */
package com.ibm.ejs.assembly.gui;

/**
 * The assembly tool shared by its windows.
 */
public class AssemblyTool {

    private static AssemblyTool sharedInstance = null;

    private ActionManager actionManager = new ActionManager();

    public static synchronized AssemblyTool getSharedInstance() {
        if (sharedInstance == null)
            sharedInstance = new AssemblyTool();
        return sharedInstance;
    }

    public ActionManager getActionManager() {
        return actionManager;
    }
}
