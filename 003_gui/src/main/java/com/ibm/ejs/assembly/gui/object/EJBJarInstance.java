/*
 * A tree node for an EJB jar under a parent node. The one archive serves as both its archive
 * object and its model object.
 */
package com.ibm.ejs.assembly.gui.object;

import com.ibm.etools.commonarchive.EJBJarFile;

/**
 * The node of an EJB jar.
 */
public class EJBJarInstance extends UIObject {

    private EJBJarFile archive;

    public EJBJarInstance(EJBJarFile archive, UIObject parent) {
        super(parent);
        this.archive = archive;
    }

    public Object getArchiveObject() { return archive; }

    public Object getMOFObject() { return archive; }
}
