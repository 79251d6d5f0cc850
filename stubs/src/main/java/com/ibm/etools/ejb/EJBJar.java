// Stands in for the tool model's EJB deployment descriptor.
package com.ibm.etools.ejb;

import com.ibm.etools.j2ee.common.SecurityRole;

public class EJBJar {

    private AssemblyDescriptor assemblyDescriptor = new AssemblyDescriptor();

    public AssemblyDescriptor getAssemblyDescriptor() { return assemblyDescriptor; }

    public void renameSecurityRole(String oldName, String newName) {
        SecurityRole role = assemblyDescriptor.getSecurityRoleNamed(oldName);
        if (role != null)
            role.setRoleName(newName);
    }
}
