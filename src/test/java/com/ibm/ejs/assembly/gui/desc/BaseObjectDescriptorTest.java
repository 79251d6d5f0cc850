/*
 * Checks what BaseObjectDescriptor derives for tree nodes: the display name, chosen through a
 * chain of fallbacks, the closed and open icons, the help text for each property tab, the default
 * popup menu and the default child loader. Nodes are UIObject subclasses whose model object is set
 * directly, so each fallback can be reached by choosing which names are null or empty. Icons are
 * compared by file name only, and one check shows they are shared between descriptor instances.
 */
package com.ibm.ejs.assembly.gui.desc;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ejs.assembly.gui.icons.IconLocationMarker;
import com.ibm.ejs.assembly.gui.object.EARInstance;
import com.ibm.ejs.assembly.gui.object.SecurityRoleObject;
import com.ibm.ejs.assembly.gui.object.UIObject;
import com.ibm.ejs.assembly.gui.object.WARInstance;
import com.ibm.ejs.assembly.sm.client.ui.Utils;
import com.ibm.etools.j2ee.common.SecurityRole;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;

class BaseObjectDescriptorTest {

    static {
        // Set in the static initializer, before any test builds menus or icons, so they can be
        // created with no display.
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Model object offering both a display name and a name, so the tests can see which one the
     * descriptor prefers.
     */
    public static class Model {
        String displayName, name;
        Model(String displayName, String name) { this.displayName = displayName; this.name = name; }
        public String getDisplayName() { return displayName; }
        public String getName() { return name; }
    }

    /**
     * A UIObject with no parent whose name field and model object are set directly.
     */
    static class Node extends UIObject {
        Object mof;
        Node(String name, Object mof) { super(null); this.name = name; this.mof = mof; }
        public Object getMOFObject() { return mof; }
    }

    BaseObjectDescriptor desc = new BaseObjectDescriptor();

    /**
     * Keeps the part of the icon description after the last slash, e.g. "…/16x16/ear.gif" gives
     * "ear.gif"; with no slash, lastIndexOf returns -1 and the whole description is kept.
     */
    static String file(Icon icon) {
        String d = ((ImageIcon)icon).getDescription();
        return d.substring(d.lastIndexOf('/') + 1);
    }

    @Test
    void displayNameFallbacks() {
        // Fallback order: a non-empty model display name wins; an empty one falls back to the node
        // name; with no node name, the model's name is used; a model without these getters yields
        // the node name; an empty name with no model gives the placeholder text.
        assertEquals("Shown", desc.getDisplayName(new Node("node", new Model("Shown", "model"))));
        assertEquals("node", desc.getDisplayName(new Node("node", new Model("", "model"))));
        assertEquals("model", desc.getDisplayName(new Node(null, new Model(null, "model"))));
        assertEquals("node", desc.getDisplayName(new Node("node", new Object())));
        assertEquals("<name not specified>", desc.getDisplayName(new Node("", null)));
        SecurityRole role = new SecurityRole();
        role.setRoleName("boss");
        // A security role node is named by its role name.
        assertEquals("boss", desc.getDisplayName(new SecurityRoleObject(role, null, null)));
        assertNull(desc.getDisplayName(null));
    }

    @Test
    void iconsComeFromTheClassKeyOrTheFolderIcon() throws Exception {
        EARInstance ear = new EARInstance(null);
        // An EAR uses ear.gif both closed and open; a node of no known class gets the folder
        // icons.
        assertEquals("ear.gif", file(desc.getIcon(ear)));
        assertEquals("ear.gif", file(desc.getOpenIcon(ear)));
        assertEquals("war.gif", file(desc.getIcon(new WARInstance(null, ear))));
        assertEquals("objectfolder.gif", file(desc.getIcon(new Node("n", null))));
        assertEquals("openfolder.gif", file(desc.getOpenIcon(new UIObject(null))));
        // The same Icon object comes from a new descriptor, so icons are shared between instances.
        assertSame(desc.getIcon(ear), new BaseObjectDescriptor().getIcon(ear));
        // A missing icon resource raises an exception rather than yielding an empty icon.
        assertThrows(Exception.class, () -> Utils.makeIcon(IconLocationMarker.class, "16x16/absent.gif"));
    }

    @Test
    void helpTexts() {
        SecurityRoleObject ro = new SecurityRoleObject(new SecurityRole(), null, null);
        // The authentication tab has a shared sentence, a tab without text for this node gets the
        // default sentence, and a node with no help at all yields null.
        assertTrue(desc.getHelpText(ro, BaseObjectDescriptor.GENERAL_TAB).startsWith("A security role"));
        assertEquals("The security settings of the object.", desc.getHelpText(ro, BaseObjectDescriptor.AUTHENTICATION_TAB));
        assertEquals("No description is available for this page.", desc.getHelpText(ro, BaseObjectDescriptor.REL_ROLE1_TAB));
        // Maps tab number 42 to the binding key, so it must get exactly the text BINDING_TAB gets.
        BaseObjectDescriptor.addTabKey(42, "binding");
        assertEquals(desc.getHelpText(ro, BaseObjectDescriptor.BINDING_TAB), desc.getHelpText(ro, 42));
        assertNull(desc.getHelpText(new Node("n", null), BaseObjectDescriptor.GENERAL_TAB));
    }

    @Test
    void popupMenuAndDefaultLoader() {
        JPopupMenu popup = desc.getPopupMenu(null);
        Component[] items = popup.getComponents();
        // Null entries stand for the separators, which are not JMenuItems.
        String[] expected = { "Cut", "Copy", "Paste", null, "Delete", null, "Properties" };
        assertEquals(expected.length, items.length);
        for (int i = 0; i < items.length; i++)
            assertEquals(expected[i], items[i] instanceof JMenuItem ? ((JMenuItem)items[i]).getText() : null);
        // With a null node, the default loader reports a leaf with no children.
        assertTrue(desc.getLoader().isTreeViewLeaf(null) && desc.getLoader().getChildren(null).isEmpty());
    }
}
