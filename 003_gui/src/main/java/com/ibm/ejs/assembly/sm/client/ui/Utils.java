package com.ibm.ejs.assembly.sm.client.ui;

import java.awt.MediaTracker;
import java.io.FileNotFoundException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Utils {

    // Loads the image resource named relative to the class. Throws when it is absent or does not load.
    public static Icon makeIcon(Class c, String name) throws FileNotFoundException {
        URL url = c.getResource(name);
        if (url == null)
            throw new FileNotFoundException(name);
        ImageIcon icon = new ImageIcon(url);
        if (icon.getImageLoadStatus() != MediaTracker.COMPLETE)
            throw new FileNotFoundException(name);
        return icon;
    }
}
