package com.ibm.ejs.assembly.gui.object;

/**
 * A node of the tool's tree.
 */
public class UIObject {

    protected UIObject parent;
    protected String name = null;

    public UIObject(UIObject parent) {
        this.parent = parent;
    }

    public UIObject getParent() { return parent; }

    public UIObject getRoot() {
        UIObject root = this;
        while (root.getParent() != null)
            root = root.getParent();
        return root;
    }

    // The model object the node shows; none for a plain node
    public Object getMOFObject() { return null; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }
}
