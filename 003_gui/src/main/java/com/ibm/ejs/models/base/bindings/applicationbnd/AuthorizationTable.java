package com.ibm.ejs.models.base.bindings.applicationbnd;

import java.util.ArrayList;
import java.util.List;

/**
 * The role assignments of an application.
 */
public class AuthorizationTable {

    private List authorizations = new ArrayList();

    public List getAuthorizations() { return authorizations; }
}
