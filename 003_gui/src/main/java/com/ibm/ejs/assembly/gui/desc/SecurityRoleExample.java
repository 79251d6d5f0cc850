/*
 * Builds an application in memory: a web module whose security constraint names the role manager,
 * and an EJB jar that declares the same role. It then renames role nodes, binds a role and clones
 * it, printing the role lists after each step. Finally it asks a BaseObjectDescriptor for a role's
 * popup menu, display names, icons and help.
 */
package com.ibm.ejs.assembly.gui.desc;

import com.ibm.ejs.assembly.gui.object.EARInstance;
import com.ibm.ejs.assembly.gui.object.SecurityRoleObject;
import com.ibm.ejs.assembly.gui.object.UIObject;
import com.ibm.ejs.assembly.gui.object.WARInstance;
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

import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Renames a role shared by a web module and an EJB module, binds and clones it, and shows
 * what a descriptor gives the windows. Run with -Djava.awt.headless=true.
 */
public class SecurityRoleExample {

    // A folder node that shows a list of roles
    static class RoleFolder extends UIObject {
        List roles;
        RoleFolder(List roles, UIObject parent) { super(parent); this.roles = roles; }
        /**
         * A caller asking the folder for its model object gets the role list itself.
         */
        public Object getMOFObject() { return roles; }
    }

    /**
     * Each call makes a new object, so the two modules hold distinct roles with equal names.
     */
    static SecurityRole role(String name) {
        SecurityRole role = new SecurityRole();
        role.setRoleName(name);
        return role;
    }

    /**
     * Joins the names with commas inside brackets: roles manager and boss give [manager,boss], and
     * an empty list gives [].
     */
    static String names(List roles) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < roles.size(); i++)
            sb.append(i == 0 ? "" : ",").append(((SecurityRole)roles.get(i)).getRoleName());
        return "[" + sb + "]";
    }

    /**
     * Keeps the description after its last '/', so a/b/role.gif gives role.gif; with no '/',
     * lastIndexOf gives -1 and the whole string is kept.
     */
    static String iconName(javax.swing.Icon icon) {
        String d = ((ImageIcon)icon).getDescription();
        return d.substring(d.lastIndexOf('/') + 1);
    }

    public static void main(String[] args) {
        WebApp webApp = new WebApp();
        webApp.getSecurityRoles().add(role("manager"));
        AuthConstraint authConstraint = new AuthConstraint();
        // The constraint holds the role's name as a string, not the role object, and is printed
        // after each rename.
        authConstraint.getRoles().add("manager");
        webApp.getConstraints().add(new SecurityConstraint(authConstraint));
        EJBJar ejbJar = new EJBJar();
        ejbJar.getAssemblyDescriptor().getSecurityRoles().add(role("manager"));
        EARFile earFile = new EARFile();
        earFile.getWARFiles().add(new WARFile(webApp));
        earFile.getEJBJarFiles().add(new EJBJarFile(ejbJar));
        // Called before the first printout, so the start line shows the EAR's role list as this
        // call leaves it.
        earFile.rollUpRoles();
        System.out.println("start:  ear=" + names(earFile.getSecurityRoles()) + " war=" + names(webApp.getSecurityRoles())
                + " jar=" + names(ejbJar.getAssemblyDescriptor().getSecurityRoles()) + " constraint=" + authConstraint.getRoles());

        EARInstance ear = new EARInstance(earFile);
        WARInstance war = new WARInstance((WARFile)earFile.getWARFiles().get(0), ear);
        // This node has no authorization table. Its folder sits under the WAR node, whose parent
        // is the EAR node, so getRoot ends at the EAR node.
        SecurityRoleObject warRole = new SecurityRoleObject((SecurityRole)webApp.getSecurityRoles().get(0), null,
                new RoleFolder(webApp.getSecurityRoles(), war));
        warRole.setName("boss");
        System.out.println("war rename manager->boss: ear=" + names(earFile.getSecurityRoles()) + " war=" + names(webApp.getSecurityRoles())
                + " jar=" + names(ejbJar.getAssemblyDescriptor().getSecurityRoles()) + " constraint=" + authConstraint.getRoles());

        AuthorizationTable authTable = new AuthorizationTable();
        // Unlike the web role, this node gets an authorization table, and the binding line below
        // prints that table's size.
        SecurityRoleObject earRole = new SecurityRoleObject((SecurityRole)earFile.getSecurityRoles().get(0), authTable,
                new RoleFolder(earFile.getSecurityRoles(), ear));
        earRole.setName("chief");
        System.out.println("ear rename manager->chief: ear=" + names(earFile.getSecurityRoles()) + " war=" + names(webApp.getSecurityRoles())
                + " jar=" + names(ejbJar.getAssemblyDescriptor().getSecurityRoles()) + " constraint=" + authConstraint.getRoles());

        RoleAssignment binding = (RoleAssignment)earRole.getBinding();
        System.out.println("binding: role=" + binding.getRole().getRoleName() + " assignments=" + authTable.getAuthorizations().size());
        SecurityRoleObject cloned = (SecurityRoleObject)earRole.clone();
        RoleAssignment clonedBinding = (RoleAssignment)cloned.getBinding();
        // Both comparisons use ==, so they test object identity, not equal names.
        System.out.println("clone: name=" + cloned.getName() + " new role=" + (cloned.getSecurityRole() != earRole.getSecurityRole())
                + " binding to clone=" + (clonedBinding.getRole() == cloned.getSecurityRole()));

        BaseObjectDescriptor desc = new BaseObjectDescriptor();
        JPopupMenu popup = desc.getPopupMenu(earRole);
        StringBuffer items = new StringBuffer();
        for (int i = 0; i < popup.getComponentCount(); i++)
            items.append(i == 0 ? "" : " | ").append(popup.getComponent(i) instanceof JMenuItem ? ((JMenuItem)popup.getComponent(i)).getText() : "-");
        System.out.println("popup: " + items);
        // The second node wraps a role whose name was never set, with no table and no parent.
        System.out.println("display names: " + desc.getDisplayName(earRole) + ", " + desc.getDisplayName(new SecurityRoleObject(new SecurityRole(), null, null)));
        System.out.println("icons: role=" + iconName(desc.getIcon(earRole)) + " war=" + iconName(desc.getIcon(war))
                + " ear open=" + iconName(desc.getOpenIcon(ear)));
        // The same role is asked for help under two tab types, so the two lines show how the text
        // depends on the tab.
        System.out.println("help: " + desc.getHelpText(earRole, BaseObjectDescriptor.GENERAL_TAB));
        System.out.println("help (security tab): " + desc.getHelpText(earRole, BaseObjectDescriptor.SECURITY_TAB));
    }
}
