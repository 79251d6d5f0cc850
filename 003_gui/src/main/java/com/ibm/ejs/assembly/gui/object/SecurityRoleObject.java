/*
 * Wraps one security role as a node in the assembly GUI tree, exposing its name, description and
 * binding, and keeping deployment descriptors in step when the role is renamed. A rename walks up
 * the parent chain. Each EJB jar or web module met on the way renames the role in its own
 * descriptor. The enclosing EAR then either rolls up its roles again or, if no module was met,
 * renames the role itself. Web app auth constraints are rewritten to the new name along the way.
 * The binding is found lazily in the authorization table, created if absent and cached in a field.
 */
package com.ibm.ejs.assembly.gui.object;

import com.ibm.ejs.assembly.util.MofUtils;
import com.ibm.ejs.models.base.bindings.applicationbnd.AuthorizationTable;
import com.ibm.ejs.models.base.bindings.applicationbnd.RoleAssignment;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.etools.archive.exception.DuplicateObjectException;
import com.ibm.etools.archive.exception.ObjectNotFoundException;
import com.ibm.etools.commonarchive.EARFile;
import com.ibm.etools.commonarchive.EJBJarFile;
import com.ibm.etools.commonarchive.WARFile;
import com.ibm.etools.ejb.EJBJar;
import com.ibm.etools.emf.ecore.utilities.copy.EtoolsCopyUtility;
import com.ibm.etools.j2ee.common.SecurityRole;
import com.ibm.etools.webapplication.AuthConstraint;
import com.ibm.etools.webapplication.SecurityConstraint;
import com.ibm.etools.webapplication.WebApp;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.EList;

public class SecurityRoleObject extends UIObject {

	private  static TraceComponent tc = Tr.register(SecurityRoleObject.class);

    private SecurityRole securityRole;
    /**
     * Cached binding for this role; filled on the first getBinding call that has a table, or set
     * by clone.
     */
    private RoleAssignment roleAssignment = null;
    /**
     * May be null, in which case getBinding returns only what roleAssignment already holds; can be
     * replaced through setBindingList.
     */
    private AuthorizationTable authTable;

    public SecurityRoleObject(SecurityRole secRole, AuthorizationTable authTable, UIObject parent) {
        super(parent);
        securityRole = secRole;
        this.authTable = authTable;
    }

    public SecurityRole getSecurityRole() { return securityRole; }

    public Object getMOFObject() { return securityRole; }

    public String getName() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getName", securityRole);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "getName", securityRole.getRoleName());
        return securityRole.getRoleName();
    }

    public void setName(String newName) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "setName", newName);
        String oldName = getName();
        if (tc.isDebugEnabled())
            Tr.debug(tc, "oldName", oldName);

        // A role with no name yet simply takes the new name; when the tree root is an EARInstance
        // the EAR then rolls up roles so the role shows at application level.
        if (oldName == null) {
            securityRole.setRoleName(newName);
            UIObject root = getRoot();
            if (root instanceof EARInstance) {
                EARFile earFile = ((EARInstance)root).getEARFile();
                earFile.rollUpRoles();
            }
        }
        else {
            // Equal names skip all work, including any roll-up.
            if (!oldName.equals(newName)) {
                boolean renamed = false;
                // Walks from the nearest ancestor upward, so a module instance is met before the
                // EAR that holds it.
                for (UIObject parent = getParent(); parent != null; parent = parent.getParent()) {
                    if (parent instanceof EJBJarInstance) {
                        EJBJarFile ejbjarFile = (EJBJarFile)((EJBJarInstance)parent).getArchiveObject();
                        EJBJar jar = ejbjarFile.getDeploymentDescriptor();
                        // If the module already has a role named newName the rename is skipped,
                        // yet renamed is still set, so the EAR above only rolls up.
                        if ((jar.getAssemblyDescriptor()).getSecurityRoleNamed(newName) == null)
                            jar.renameSecurityRole(oldName, newName);
                        renamed = true;
                    }
                    else if (parent instanceof WARInstance) {
                        WARFile warFile = (WARFile)((WARInstance)parent).getArchiveObject();
                        WebApp webapp = warFile.getDeploymentDescriptor();
                        if (webapp.getSecurityRoleNamed(newName) == null) {
                            webapp.renameSecurityRole(oldName, newName);
                            updateAuthConstraints(webapp, oldName, newName);
                        }
                        renamed = true;
                    }
                    else if (parent instanceof EARInstance) {
                        EARFile earFile = ((EARInstance)parent).getEARFile();
                        // When a module handled the rename, the EAR recomputes its roles from the
                        // modules instead of renaming directly.
                        if (renamed) {
                            earFile.rollUpRoles();
                        }
                        else {
                            // With no module below, the role belongs to the EAR itself; it is
                            // renamed there and in the auth constraints of each WAR in the EAR.
                            try {
                                earFile.renameSecurityRole(oldName, newName);
                                updateAuthConstraints(earFile, oldName, newName);
                            }
                            catch (ObjectNotFoundException ex) {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "ex:" + ex);
                            }
                            catch (DuplicateObjectException ex) {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "ex:" + ex);
                            }
                            renamed = true;
                        }
                    }
                }
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "setName", getName());
    }

    // Replace oldName with newName in the roles of every auth constraint of the web app
    protected void updateAuthConstraints(WebApp webapp, String oldName, String newName) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "updateAuthConstraints", getName());
        EList secConstraints = webapp.getConstraints();
        int numConstraints = secConstraints.size();
        for (int i=0; i<numConstraints; i++) {
            SecurityConstraint secConstraint = (SecurityConstraint)secConstraints.get(i);
            AuthConstraint authConstraint = secConstraint.getAuthConstraint();
            if (authConstraint != null) {
                EList roles = authConstraint.getRoles();
                // Swaps only when the old name is present and the new one absent, so no duplicate
                // is made; renaming admin to manager turns [admin] into [manager] but leaves
                // [admin, manager] as is.
                if (roles.contains(oldName) && !roles.contains(newName)) {
                    roles.add(newName);
                    roles.remove(oldName);
                }
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "updateAuthConstraints", getName());
    }

    /**
     * Applies the web app update to the deployment descriptor of each WAR in the EAR.
     */
    protected void updateAuthConstraints(EARFile earFile, String oldName, String newName) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "updateAuthConstraints", getName());
        List warFiles = earFile.getWARFiles();
        int numWARs = warFiles.size();
        for (int i=0; i<numWARs; i++) {
            WARFile warFile = (WARFile) warFiles.get(i);
            updateAuthConstraints(warFile.getDeploymentDescriptor(), oldName, newName);
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "updateAuthConstraints", getName());
    }


    public String getDescription() { return securityRole.getDescription(); }

    public void setDescription(String desc) { securityRole.setDescription(desc); }

    public Object getBinding() {
        if (authTable != null) {
            // The search runs once; later calls return the cached assignment even if the table has
            // changed since.
            if (roleAssignment == null) {
                List roleAssignments = authTable.getAuthorizations();
                Iterator iter = roleAssignments.iterator();
                while (iter.hasNext()) {
                    RoleAssignment assignment = (RoleAssignment)iter.next();
                    // Matches by object identity, not by role name, so a copied role with the same
                    // name does not match.
                    if (assignment.getRole() == getMOFObject()) {
                        roleAssignment = assignment;
                        break;
                    }
                }
                if (roleAssignment == null) {
                    roleAssignment = MofUtils.getApplicationBndFactory().createRoleAssignment();
                    roleAssignment.setRole(securityRole);

                    // Only add the assignment to the model if the role has been added to the model.
                    // This is not the case for a role added in the GUI to an archive without the role
                    List roleList = (List)super.parent.getMOFObject();
                    if (roleList.contains(securityRole))
                        roleAssignments.add(roleAssignment);
                }
            }
        }
        return roleAssignment;
    }


    public Object clone() {
        // The clone gets no table and no parent; its binding, if any, is a copy pointing at the
        // copied role, so nothing links it to the original model until setBindingList is called.
        SecurityRoleObject cloned = new SecurityRoleObject(
                (SecurityRole)EtoolsCopyUtility.createCopy(securityRole), null, null);

        if (roleAssignment != null) {
            cloned.roleAssignment = (RoleAssignment)EtoolsCopyUtility.createCopy(roleAssignment);
            cloned.roleAssignment.setRole(cloned.securityRole);
        }
        return cloned;
    }

    /**
     * Replaces the table but keeps any cached roleAssignment, so a binding found earlier is still
     * returned.
     */
    void setBindingList(AuthorizationTable authTable) {	
        this.authTable = authTable;
    }
}
