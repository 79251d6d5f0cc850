package com.ibm.ejs.assembly.gui;

import com.ibm.ejs.assembly.sm.client.ui.NLS;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Holds the actions of the main window, by action id.
 */
public class ActionManager {

    // The label key of each main window action; null where an id has no action
    protected static final String[] actionKeys = {
        "action.copy", "action.cut", null, null, "action.paste", "action.properties",
        null, null, null, null, null, null, null, "action.delete" };

    protected Action[] mainWindowActions = new Action[actionKeys.length];

    ActionManager() {
        NLS labels = Utils.getLabelNLS();
        for (int i = 0; i < actionKeys.length; i++) {
            if (actionKeys[i] != null)
                mainWindowActions[i] = new MainWindowAction(labels.getString(actionKeys[i]), actionKeys[i]);
        }
    }

    public Action getMainWindowAction(int id) {
        return mainWindowActions[id];
    }

    static class MainWindowAction extends AbstractAction {

        MainWindowAction(String name, String command) {
            super(name);
            putValue(ACTION_COMMAND_KEY, command);
        }

        // The main window carries out the command; menus only show it.
        public void actionPerformed(ActionEvent e) {
        }
    }
}
