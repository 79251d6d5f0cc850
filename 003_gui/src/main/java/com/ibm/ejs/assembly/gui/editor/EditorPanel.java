package com.ibm.ejs.assembly.gui.editor;

public class EditorPanel {

    private static final String basePackage = "com.ibm.ejs.assembly.gui.";

    // The class name relative to the tool's package, e.g. "object.EARInstance"
    public static String relativeName(String className) {
        if (className.startsWith(basePackage))
            return className.substring(basePackage.length());
        return className;
    }
}
