package com.ibm.ejs.sm.active;

import java.util.Properties;

/**
 * The configuration of a server and, contained, its containers.
 */
public class ActiveEJBServerConfig extends ActiveObjectConfig
{
    private static final long serialVersionUID = 1L;

    private boolean wlmEnabled = true;
    private Properties wlmProperties = new Properties();

    // the server takes no part in workload management
    public void disableWLM()
    {
        wlmEnabled = false;
    }

    public boolean isWLMEnabled()
    {
        return wlmEnabled;
    }

    // com.ibm.ejs.wlm.ContainingServerGroup and com.ibm.ejs.wlm.RefreshInterval (seconds)
    public void setWLMProperties(Properties p)
    {
        wlmProperties = p;
    }

    public Properties getWLMProperties()
    {
        return wlmProperties;
    }

}
