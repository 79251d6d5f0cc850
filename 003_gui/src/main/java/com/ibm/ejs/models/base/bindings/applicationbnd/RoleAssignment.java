package com.ibm.ejs.models.base.bindings.applicationbnd;

import com.ibm.etools.j2ee.common.SecurityRole;

/**
 * Binds a security role of the application.
 */
public class RoleAssignment {

    private SecurityRole role;

    public SecurityRole getRole() { return role; }

    public void setRole(SecurityRole role) { this.role = role; }
}
