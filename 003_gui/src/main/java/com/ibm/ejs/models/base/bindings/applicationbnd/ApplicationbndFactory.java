package com.ibm.ejs.models.base.bindings.applicationbnd;

/**
 * Creates the application binding objects.
 */
public class ApplicationbndFactory {

    public RoleAssignment createRoleAssignment() {
        return new RoleAssignment();
    }
}
