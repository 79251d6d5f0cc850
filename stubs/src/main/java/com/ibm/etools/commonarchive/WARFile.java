// Stands in for the archive model's web archive file.
package com.ibm.etools.commonarchive;

import com.ibm.etools.webapplication.WebApp;

public class WARFile {

    private WebApp deploymentDescriptor;

    public WARFile(WebApp deploymentDescriptor) {
        this.deploymentDescriptor = deploymentDescriptor;
    }

    public WebApp getDeploymentDescriptor() { return deploymentDescriptor; }
}
