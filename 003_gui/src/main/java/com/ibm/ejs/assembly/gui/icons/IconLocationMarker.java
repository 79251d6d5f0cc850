package com.ibm.ejs.assembly.gui.icons;

/**
 * Marks the location of the icon images.
 */
public class IconLocationMarker {
}
