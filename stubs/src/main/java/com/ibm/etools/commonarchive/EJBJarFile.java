// Stands in for the archive model's EJB jar file.
package com.ibm.etools.commonarchive;

import com.ibm.etools.ejb.EJBJar;

public class EJBJarFile {

    private EJBJar deploymentDescriptor;

    public EJBJarFile(EJBJar deploymentDescriptor) {
        this.deploymentDescriptor = deploymentDescriptor;
    }

    public EJBJar getDeploymentDescriptor() { return deploymentDescriptor; }
}
