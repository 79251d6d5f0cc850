package com.ibm.ejs.assembly.gui;

import com.ibm.ejs.assembly.sm.client.ui.NLS;

import java.util.Collections;
import java.util.List;

public class Utils {

    private static NLS labelNLS = new NLS("com.ibm.ejs.assembly.gui.labels");
    private static NLS iconNLS = new NLS("com.ibm.ejs.assembly.gui.iconfiles");
    private static NLS messageNLS = new NLS("com.ibm.ejs.assembly.gui.messages");

    public static NLS getLabelNLS() { return labelNLS; }

    public static NLS getIconNLS() { return iconNLS; }

    public static NLS getMessageNLS() { return messageNLS; }

    public static List getEmptyList() {
        return Collections.EMPTY_LIST;
    }

    // Calls the public method of obj with the given name and no parameters.
    // Throws NoSuchMethodException when obj has no such method.
    public static Object invokeNoParmMethod(Object obj, String methodName) throws Exception {
        return obj.getClass().getMethod(methodName, new Class[0]).invoke(obj, new Object[0]);
    }
}
