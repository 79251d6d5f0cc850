/*
 * The root tree node of an enterprise archive. Having no parent, it ends every getRoot walk, and
 * its model object is the archive.
 */
package com.ibm.ejs.assembly.gui.object;

import com.ibm.etools.commonarchive.EARFile;

/**
 * The root node of an enterprise archive.
 */
public class EARInstance extends UIObject {

    private EARFile earFile;

    public EARInstance(EARFile earFile) {
        super(null);
        this.earFile = earFile;
    }

    public EARFile getEARFile() { return earFile; }

    public Object getMOFObject() { return earFile; }
}
