// Stands in for the IDE's remote session code generator.
package com.ibm.ivj.ejb.tools.codeGenerator;

/**
 * Names the generated remote impl by the rule of com.ibm.ejs.util.NameUtil.
 */
public class EJBGenRemoteSession extends EJBGenerator
{
    public static String getEJSClassName(String remoteInterfaceName)
    {
        return "EJSRemote" + remoteInterfaceName.substring(remoteInterfaceName.lastIndexOf('.') + 1);
    }
}
