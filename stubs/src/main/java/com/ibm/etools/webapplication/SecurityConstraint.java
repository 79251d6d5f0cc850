// Stands in for the tool model's web security constraint.
package com.ibm.etools.webapplication;

public class SecurityConstraint {

    private AuthConstraint authConstraint;

    public SecurityConstraint(AuthConstraint authConstraint) {
        this.authConstraint = authConstraint;
    }

    public AuthConstraint getAuthConstraint() { return authConstraint; }
}
