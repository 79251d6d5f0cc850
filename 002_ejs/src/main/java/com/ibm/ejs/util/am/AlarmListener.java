package com.ibm.ejs.util.am;

/**
 * Called when an alarm goes off, with the context given to AlarmManager.create.
 */
public interface AlarmListener {
    public void alarm(Object context);
}
