package com.ibm.ejs.sm.active;

/**
 * The running security settings: whether security is enabled, how long
 * security caches keep entries, in seconds, and the authentication
 * mechanism, such as "LTPA".
 */
public class ActiveSecurityConfigConfig extends ActiveObjectConfig
{
    private static final long serialVersionUID = 1L;

    private int pluginCacheTimeout = 600;
    private String authenticationMechanism;
    private boolean securityEnabled;

    public boolean isSecurityEnabled()
    {
        return securityEnabled;
    }

    public void setSecurityEnabled(boolean enabled)
    {
        securityEnabled = enabled;
    }

    public int getPluginCacheTimeout()
    {
        return pluginCacheTimeout;
    }

    public void setPluginCacheTimeout(int seconds)
    {
        pluginCacheTimeout = seconds;
    }

    public String getAuthenticationMechanism()
    {
        return authenticationMechanism;
    }

    public void setAuthenticationMechanism(String mechanism)
    {
        authenticationMechanism = mechanism;
    }
}
