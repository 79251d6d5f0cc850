// Stands in for the archive model's enterprise archive file: its roles and its modules.
package com.ibm.etools.commonarchive;

import com.ibm.etools.archive.exception.DuplicateObjectException;
import com.ibm.etools.archive.exception.ObjectNotFoundException;
import com.ibm.etools.j2ee.common.SecurityRole;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class EARFile {

    private EList securityRoles = new BasicEList();
    private List warFiles = new ArrayList();
    private List ejbJarFiles = new ArrayList();

    public EList getSecurityRoles() { return securityRoles; }

    public List getWARFiles() { return warFiles; }

    public List getEJBJarFiles() { return ejbJarFiles; }

    private SecurityRole getSecurityRoleNamed(String name) {
        for (int i = 0; i < securityRoles.size(); i++) {
            SecurityRole role = (SecurityRole)securityRoles.get(i);
            if (name.equals(role.getRoleName()))
                return role;
        }
        return null;
    }

    // Adds a copy of every module role whose name the application does not have yet.
    public void rollUpRoles() {
        List moduleRoles = new ArrayList();
        for (int i = 0; i < ejbJarFiles.size(); i++)
            moduleRoles.addAll(((EJBJarFile)ejbJarFiles.get(i)).getDeploymentDescriptor().getAssemblyDescriptor().getSecurityRoles());
        for (int i = 0; i < warFiles.size(); i++)
            moduleRoles.addAll(((WARFile)warFiles.get(i)).getDeploymentDescriptor().getSecurityRoles());
        for (int i = 0; i < moduleRoles.size(); i++) {
            SecurityRole role = (SecurityRole)moduleRoles.get(i);
            if (role.getRoleName() != null && getSecurityRoleNamed(role.getRoleName()) == null) {
                SecurityRole copy = new SecurityRole();
                copy.setRoleName(role.getRoleName());
                copy.setDescription(role.getDescription());
                securityRoles.add(copy);
            }
        }
    }

    // Renames the application role and the role of that name in every module.
    public void renameSecurityRole(String oldName, String newName) throws ObjectNotFoundException, DuplicateObjectException {
        SecurityRole role = getSecurityRoleNamed(oldName);
        if (role == null)
            throw new ObjectNotFoundException(oldName);
        if (getSecurityRoleNamed(newName) != null)
            throw new DuplicateObjectException(newName);
        role.setRoleName(newName);
        for (int i = 0; i < ejbJarFiles.size(); i++)
            ((EJBJarFile)ejbJarFiles.get(i)).getDeploymentDescriptor().renameSecurityRole(oldName, newName);
        for (int i = 0; i < warFiles.size(); i++)
            ((WARFile)warFiles.get(i)).getDeploymentDescriptor().renameSecurityRole(oldName, newName);
    }
}
