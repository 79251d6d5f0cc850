/*
 * A tree node for a web archive under a parent node. The one archive serves as both its archive
 * object and its model object.
 */
package com.ibm.ejs.assembly.gui.object;

import com.ibm.etools.commonarchive.WARFile;

/**
 * The node of a web archive.
 */
public class WARInstance extends UIObject {

    private WARFile archive;

    public WARInstance(WARFile archive, UIObject parent) {
        super(parent);
        this.archive = archive;
    }

    public Object getArchiveObject() { return archive; }

    public Object getMOFObject() { return archive; }
}
