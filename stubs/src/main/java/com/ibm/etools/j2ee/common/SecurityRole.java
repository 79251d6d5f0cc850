// Stands in for the tool model's security role (a role name and a description).
package com.ibm.etools.j2ee.common;

public class SecurityRole {

    private String roleName;
    private String description;

    public String getRoleName() { return roleName; }

    public void setRoleName(String roleName) { this.roleName = roleName; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }
}
