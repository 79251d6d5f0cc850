package com.ibm.ejs.sm.active;

// told the security metadata of each bean a container installs
public interface ActiveSecurityCollaborator
{
    public void installMetaData(String homeName, ActiveEnterpriseBean securityMetaData);
}
