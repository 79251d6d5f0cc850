// Stands in for the tool model's EJB assembly descriptor (its security roles).
package com.ibm.etools.ejb;

import com.ibm.etools.j2ee.common.SecurityRole;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class AssemblyDescriptor {

    private EList securityRoles = new BasicEList();

    public EList getSecurityRoles() { return securityRoles; }

    public SecurityRole getSecurityRoleNamed(String name) {
        for (int i = 0; i < securityRoles.size(); i++) {
            SecurityRole role = (SecurityRole)securityRoles.get(i);
            if (name.equals(role.getRoleName()))
                return role;
        }
        return null;
    }
}
