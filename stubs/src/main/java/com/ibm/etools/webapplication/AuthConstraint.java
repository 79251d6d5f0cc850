// Stands in for the tool model's web auth constraint (the role names it allows).
package com.ibm.etools.webapplication;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class AuthConstraint {

    private EList roles = new BasicEList();

    public EList getRoles() { return roles; }
}
