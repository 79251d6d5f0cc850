// Stands in for the tool model's web deployment descriptor.
package com.ibm.etools.webapplication;

import com.ibm.etools.j2ee.common.SecurityRole;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class WebApp {

    private EList securityRoles = new BasicEList();
    private EList constraints = new BasicEList();

    public EList getSecurityRoles() { return securityRoles; }

    public EList getConstraints() { return constraints; }

    public SecurityRole getSecurityRoleNamed(String name) {
        for (int i = 0; i < securityRoles.size(); i++) {
            SecurityRole role = (SecurityRole)securityRoles.get(i);
            if (name.equals(role.getRoleName()))
                return role;
        }
        return null;
    }

    // Renames the role only; auth constraints keep the names they list.
    public void renameSecurityRole(String oldName, String newName) {
        SecurityRole role = getSecurityRoleNamed(oldName);
        if (role != null)
            role.setRoleName(newName);
    }
}
