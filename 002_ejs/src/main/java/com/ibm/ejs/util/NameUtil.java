package com.ibm.ejs.util;

/**
 * The names of the deployed classes of a bean. They stand in the bean
 * class's package: for bean a.FooBean, remote a.Foo and home a.FooHome
 * they are a.EJSRemoteFoo (remote impl), a.EJSRemoteFooHome (home remote
 * impl), a.EJSFooHome (home bean) and a.EJSJDBCPersisterFooBean (persister).
 */
public class NameUtil
{
    private String pkg;
    private String beanName;
    private String remoteName;
    private String homeName;

    public NameUtil(String beanClassName, String remoteInterfaceName, String homeInterfaceName)
    {
        int dot = beanClassName.lastIndexOf('.');
        pkg = beanClassName.substring(0, dot + 1);
        beanName = beanClassName.substring(dot + 1);
        remoteName = remoteInterfaceName.substring(remoteInterfaceName.lastIndexOf('.') + 1);
        homeName = homeInterfaceName.substring(homeInterfaceName.lastIndexOf('.') + 1);
    }

    public String getRemoteImplClassName()
    {
        return pkg + "EJSRemote" + remoteName;
    }

    public String getHomeRemoteImplClassName()
    {
        return pkg + "EJSRemote" + homeName;
    }

    public String getHomeBeanClassName()
    {
        return pkg + "EJS" + homeName;
    }

    public String getDeployedPersisterClassName()
    {
        return pkg + "EJSJDBCPersister" + beanName;
    }
}
