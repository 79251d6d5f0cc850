package com.ibm.ejs.assembly.gui;

import com.ibm.ejs.assembly.gui.object.UIObject;

import java.util.List;

/**
 * Loads the children of a node for the tree and list views.
 */
public interface Loader {

    public List getChildren(UIObject parent);

    public List getNonLeafChildren(UIObject parent);

    public boolean isTreeViewLeaf(UIObject node);

    public boolean isListViewLeaf(UIObject node);
}
