package com.ibm.ejs.assembly.gui.desc;

import com.ibm.ejs.assembly.gui.GenericTableModel;
import com.ibm.ejs.assembly.gui.Loader;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

/**
 * Describes how the windows show an object: its name, icons, help, menus and children.
 */
public interface ObjectDescriptor {

    public Icon getIcon(Object obj);

    public Icon getOpenIcon(Object obj);

    public String getDisplayName(Object obj);

    public Loader getLoader();

    public GenericTableModel getTableModel(Object obj);

    public JPopupMenu getPopupMenu(Object obj);

    public JPopupMenu getChildrenPopupMenu();

    public JPopupMenu getNoSelectionPopupMenu();

    public String getHelpText(Object obj, int tabType);
}
