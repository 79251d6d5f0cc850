package com.ibm.ejs.sm.active;

/**
 * The configuration of a server and, contained, its containers.
 */
public class ActiveEJBServerConfig extends ActiveObjectConfig
{
    private static final long serialVersionUID = 1L;

    private boolean wlmEnabled = true;

    // the server takes no part in workload management
    public void disableWLM()
    {
        wlmEnabled = false;
    }

}
