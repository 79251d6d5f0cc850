/*
 * Tests how SecurityRoleObject renames a role at WAR, EJB jar or EAR level and carries the new
 * name into the module role lists, the WAR's authorization constraints and the EAR's rolled-up
 * list. Renames to a name the owning list already has are refused. Other tests cover finding or
 * creating the role's binding in an authorization table and cloning a role with its binding. setUp
 * builds a fresh EAR before every test, and each helper wraps a role in a SecurityRoleObject under
 * a RoleFolder whose parent is the WAR, jar or EAR instance.
 */
package com.ibm.ejs.assembly.gui.object;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ejs.models.base.bindings.applicationbnd.AuthorizationTable;
import com.ibm.ejs.models.base.bindings.applicationbnd.RoleAssignment;
import com.ibm.etools.commonarchive.EARFile;
import com.ibm.etools.commonarchive.EJBJarFile;
import com.ibm.etools.commonarchive.WARFile;
import com.ibm.etools.ejb.EJBJar;
import com.ibm.etools.j2ee.common.SecurityRole;
import com.ibm.etools.webapplication.AuthConstraint;
import com.ibm.etools.webapplication.SecurityConstraint;
import com.ibm.etools.webapplication.WebApp;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SecurityRoleObjectTest {

    /**
     * Folder node whose model object is the list holding the role and whose parent is the module
     * or EAR node.
     */
    static class RoleFolder extends UIObject {
        List roles;
        RoleFolder(List roles, UIObject parent) { super(parent); this.roles = roles; }
        public Object getMOFObject() { return roles; }
    }

    WebApp webApp;
    AuthConstraint open, both;
    EJBJar jar;
    EARFile earFile;
    EARInstance ear;

    static SecurityRole role(String name) {
        SecurityRole r = new SecurityRole();
        r.setRoleName(name);
        return r;
    }

    /**
     * Role names in list order, so role lists can be compared with Arrays.asList.
     */
    static List names(List roles) {
        String[] n = new String[roles.size()];
        for (int i = 0; i < n.length; i++)
            n[i] = ((SecurityRole)roles.get(i)).getRoleName();
        return Arrays.asList(n);
    }

    // An EAR with a WAR and an EJB jar that share the role "manager"; the WAR also has "clerk"
    @BeforeEach
    void setUp() {
        webApp = new WebApp();
        webApp.getSecurityRoles().add(role("manager"));
        webApp.getSecurityRoles().add(role("clerk"));
        // open allows only "manager"; both also names "boss", a role no module declares; the third
        // constraint has no auth constraint at all.
        open = new AuthConstraint();
        open.getRoles().add("manager");
        both = new AuthConstraint();
        both.getRoles().addAll(Arrays.asList(new String[] { "manager", "boss" }));
        webApp.getConstraints().add(new SecurityConstraint(open));
        webApp.getConstraints().add(new SecurityConstraint(both));
        webApp.getConstraints().add(new SecurityConstraint(null));
        jar = new EJBJar();
        jar.getAssemblyDescriptor().getSecurityRoles().add(role("manager"));
        earFile = new EARFile();
        earFile.getWARFiles().add(new WARFile(webApp));
        earFile.getEJBJarFiles().add(new EJBJarFile(jar));
        // Rolls the module roles up into the EAR before the EAR node is built; the roll-up merges
        // by name, so the EAR starts as manager, clerk.
        earFile.rollUpRoles();
        ear = new EARInstance(earFile);
    }

    SecurityRoleObject warRole(int i) {
        // A new WAR node is built on each call; role i is taken from the WebApp's own list.
        WARInstance war = new WARInstance((WARFile)earFile.getWARFiles().get(0), ear);
        return new SecurityRoleObject((SecurityRole)webApp.getSecurityRoles().get(i), null, new RoleFolder(webApp.getSecurityRoles(), war));
    }

    SecurityRoleObject jarRole(AuthorizationTable table) {
        EJBJarInstance jarNode = new EJBJarInstance((EJBJarFile)earFile.getEJBJarFiles().get(0), ear);
        List roles = jar.getAssemblyDescriptor().getSecurityRoles();
        return new SecurityRoleObject((SecurityRole)roles.get(0), table, new RoleFolder(roles, jarNode));
    }

    SecurityRoleObject earRole(AuthorizationTable table) {
        // Wraps the EAR's first rolled-up role, which is "manager".
        return new SecurityRoleObject((SecurityRole)earFile.getSecurityRoles().get(0), table, new RoleFolder(earFile.getSecurityRoles(), ear));
    }

    @Test
    void warRenameFixesConstraintsAndRollsUpToEar() {
        // Renaming the WAR's manager to boss: the WAR list becomes boss, clerk; open's manager
        // becomes boss; both already lists boss, so it stays manager, boss; the jar keeps manager;
        // and the EAR keeps manager and gets boss appended.
        warRole(0).setName("boss");
        assertEquals(Arrays.asList(new String[] { "boss", "clerk" }), names(webApp.getSecurityRoles()));
        assertEquals(Arrays.asList(new String[] { "boss" }), open.getRoles());
        assertEquals(Arrays.asList(new String[] { "manager", "boss" }), both.getRoles());
        assertEquals(Arrays.asList(new String[] { "manager" }), names(jar.getAssemblyDescriptor().getSecurityRoles()));
        assertEquals(Arrays.asList(new String[] { "manager", "clerk", "boss" }), names(earFile.getSecurityRoles()));

        // A name the WAR already has is not taken, and the EAR is not renamed either
        warRole(1).setName("boss");
        assertEquals(Arrays.asList(new String[] { "boss", "clerk" }), names(webApp.getSecurityRoles()));
        assertEquals(Arrays.asList(new String[] { "manager", "clerk", "boss" }), names(earFile.getSecurityRoles()));
    }

    @Test
    void jarRenameSkipsANameTheJarHas() {
        // A jar rename leaves the WAR alone and appends the new name to the EAR: manager, clerk,
        // chief.
        jarRole(null).setName("chief");
        assertEquals(Arrays.asList(new String[] { "chief" }), names(jar.getAssemblyDescriptor().getSecurityRoles()));
        assertEquals(Arrays.asList(new String[] { "manager", "clerk" }), names(webApp.getSecurityRoles()));
        assertEquals(Arrays.asList(new String[] { "manager", "clerk", "chief" }), names(earFile.getSecurityRoles()));

        // Gives the jar a "clerk" role, so renaming its first role to clerk is refused and the
        // list stays chief, clerk.
        jar.getAssemblyDescriptor().getSecurityRoles().add(role("clerk"));
        jarRole(null).setName("clerk");
        assertEquals(Arrays.asList(new String[] { "chief", "clerk" }), names(jar.getAssemblyDescriptor().getSecurityRoles()));
    }

    @Test
    void earRenameRenamesModulesAndConstraints() {
        // The EAR rename reaches both modules and both constraints; in both, manager becomes chief
        // after boss, so the old name is removed and the new one added at the end, not replaced in
        // place.
        earRole(null).setName("chief");
        assertEquals(Arrays.asList(new String[] { "chief", "clerk" }), names(earFile.getSecurityRoles()));
        assertEquals(Arrays.asList(new String[] { "chief", "clerk" }), names(webApp.getSecurityRoles()));
        assertEquals(Arrays.asList(new String[] { "chief" }), names(jar.getAssemblyDescriptor().getSecurityRoles()));
        assertEquals(Arrays.asList(new String[] { "chief" }), open.getRoles());
        assertEquals(Arrays.asList(new String[] { "boss", "chief" }), both.getRoles());

        // A duplicate name leaves everything as it was
        earRole(null).setName("clerk");
        assertEquals(Arrays.asList(new String[] { "chief", "clerk" }), names(earFile.getSecurityRoles()));
        assertEquals(Arrays.asList(new String[] { "chief" }), open.getRoles());
    }

    @Test
    void unnamedRoleIsNamedInPlaceAndRolledUp() {
        // The added role has no name; naming it changes no constraint, since no old name is
        // listed, and the EAR gains auditor.
        webApp.getSecurityRoles().add(new SecurityRole());
        warRole(2).setName("auditor");
        assertEquals(Arrays.asList(new String[] { "manager", "clerk", "auditor" }), names(webApp.getSecurityRoles()));
        assertEquals(Arrays.asList(new String[] { "manager" }), open.getRoles());
        assertEquals(Arrays.asList(new String[] { "manager", "clerk", "auditor" }), names(earFile.getSecurityRoles()));
    }

    @Test
    void bindingIsFoundByIdentityOrCreated() {
        // The table holds an assignment for a different role object that has the same name;
        // because the lookup is by identity, getBinding creates and adds a new assignment for the
        // EAR's own role, making two, and a second wrapper of that role finds the new one.
        AuthorizationTable table = new AuthorizationTable();
        RoleAssignment sameName = new RoleAssignment();
        sameName.setRole(role("manager"));
        table.getAuthorizations().add(sameName);
        SecurityRoleObject ro = earRole(table);
        RoleAssignment created = (RoleAssignment)ro.getBinding();
        assertNotSame(sameName, created);
        assertSame(ro.getSecurityRole(), created.getRole());
        assertEquals(2, table.getAuthorizations().size());
        assertSame(created, earRole(table).getBinding());

        // A role not in its folder's list gets an assignment that stays out of the table
        SecurityRoleObject loose = new SecurityRoleObject(role("guest"), table, new RoleFolder(webApp.getSecurityRoles(), ear));
        assertNotNull(loose.getBinding());
        assertEquals(2, table.getAuthorizations().size());
        assertNull(earRole(null).getBinding());
    }

    @Test
    void cloneCopiesRoleAndBinding() {
        // The clone gets its own copy of the role, with name and description, and a copied binding
        // that points at the copied role while the original binding keeps the original role; a
        // clone without a table has no binding.
        SecurityRoleObject ro = earRole(new AuthorizationTable());
        ro.setDescription("runs the shop");
        RoleAssignment binding = (RoleAssignment)ro.getBinding();
        SecurityRoleObject copy = (SecurityRoleObject)ro.clone();
        assertNotSame(ro.getSecurityRole(), copy.getSecurityRole());
        assertEquals("manager", copy.getName());
        assertEquals("runs the shop", copy.getDescription());
        RoleAssignment copied = (RoleAssignment)copy.getBinding();
        assertNotSame(binding, copied);
        assertSame(copy.getSecurityRole(), copied.getRole());
        assertSame(ro.getSecurityRole(), binding.getRole());
        assertNull(((SecurityRoleObject)earRole(null).clone()).getBinding());
    }
}
