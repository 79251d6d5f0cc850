package com.ibm.ejs.assembly.gui;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * A table of rows (Object[]) under named columns.
 */
public class GenericTableModel extends AbstractTableModel {

    private static GenericTableModel defaultTableModel = new GenericTableModel(new String[0]);

    protected String[] columnNames;
    protected Vector rows = new Vector();

    public GenericTableModel(String[] columnNames) {
        this.columnNames = columnNames;
    }

    // The empty table shown for objects with no table of their own
    public static GenericTableModel getDefaultTableModel() {
        return defaultTableModel;
    }

    public int getRowCount() { return rows.size(); }

    public int getColumnCount() { return columnNames.length; }

    public String getColumnName(int column) { return columnNames[column]; }

    public Object getValueAt(int row, int column) {
        return ((Object[])rows.elementAt(row))[column];
    }
}
