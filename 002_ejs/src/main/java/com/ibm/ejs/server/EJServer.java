package com.ibm.ejs.server;

import com.ibm.ejs.EJSException;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.active.ActiveEJBContainerConfig;
import com.ibm.ejs.sm.active.ActiveEJBServerConfig;
import com.ibm.ejs.sm.active.ActiveEnterpriseBeanConfig;
import com.ibm.ejs.sm.active.ActiveObjectError;
import com.ibm.ejs.sm.agent.AdminAgent;
import com.ibm.ejs.sm.agent.ContainmentPath;
import com.ibm.ejs.sm.agent.ContainmentPathElem;
import com.ibm.ejs.sm.agent.ParamList;
import com.ibm.ejs.sm.server.ManagedServer;
import com.ibm.ejs.sm.server.RuntimeConfig;
import com.ibm.ejs.sm.util.Utils;
import com.ibm.ejs.util.PortableDeploymentDescriptor;
import com.ibm.ejs.util.jar.EJBJar;
import com.ibm.ejs.util.jar.EJBJarManager;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

public class EJServer extends ManagedServer
{
    private static final TraceComponent tc = Tr.register(EJServer.class);

  // the set of properties that are passed to the server
  protected Properties configProps;

  // all the valid property names
  static final String BOOTSTRAP_PORT = "bootstrapPort";
  static final String CACHE_SIZE = "cacheSize";
  static final String CACHE_SOFT_LIMIT = "cacheSoftLimit";
  static final String CACHE_HARD_LIMIT = "cacheHardLimit";
  static final String CACHE_SWEEP_INTERVAL = "cacheSweepInterval";
  static final String CLIENT_INACTIVITY_TIMEOUT = "clientInactivityTimeout";
  static final String CONTAINERS = "containers";
  static final String CONNECTION_POOL_SIZE = "connectionPoolSize";
  static final String DB_DRIVER = "dbDriver";
  static final String DB_PASSWORD = "dbPassword";
  static final String DB_SCHEMA = "dbSchema";
  static final String DB_URL = "dbUrl";
  static final String DB_USER = "dbUser";
  static final String FIND_FOR_UPDATE = "findForUpdate";
  static final String EXCLUSIVE_PERSISTENT_STORE = "exclusivePersistentStore";
  static final String JAR_FILES = "jarFiles";
  static final String JAR_FILE_DIRECTORY = "jarFileDirectory";
  static final String LISTENER_PORT = "listenerPort";
  static final String LOG_FILES = "logFiles";
  static final String LSD_HOSTNAME = "lsdHostname";
  static final String LSD_PORT = "lsdPort";
  static final String NAME = "name";
  static final String NAME_SERVER_NAME = "IBMCosNamingService";
  static final String PASSIVATION_DIR = "passivationDir";
  static final String SECURITY_COLLABORATOR_CLASS_NAME = "securityCollaboratorClassName";
  static final String SECURITY_FILE = "securityFile";
  static final String SERVER_TRAN_TIMEOUT = "serverTranTimeout";
  static final String TRACE_STRING = "traceString";
  static final String TRACE_LISTENER = "traceListener";
  static final String TRACE_INITIALIZED = "traceInitializedKey";
  static final String TRAN_LOG_DIRECTORY = "tranLogDirectory";

  // server UUID property
  static final String UUID = "uuid";

  public EJServer(String[] args, Properties p)
  {
    super(args);
    configProps = p;
  }

  // parse the server properties, configure them into the runtime,
  // bind UserTransaction, and export the server util
  public void start() throws EJSException
  {
    // convert the properties for the entire server into an array of
    // properties for the server runtime, one for each container
    Properties[] props = ConfigFileProcessor.process(configProps);
    Properties serverProps = props[0];

    // retrieve the name of the server
    String serverName = (String)getProp(serverProps, NAME);

    // prepare jdbc by registering a database driver ...
    String dbDriver = (String)serverProps.get(DB_DRIVER);
    // ... with a default value if one isn't set
    if(dbDriver == null) {
      dbDriver = "COM.ibm.db2.jdbc.app.DB2Driver";

    }
    try {
      // Loading the class lets a JDBC driver register itself with DriverManager. A failure only
      // logs a warning, and startup continues.
      Class.forName(dbDriver);
    } 
    catch(Exception ex) {
      Tr.warning(tc, "Could not load database driver {0}", new Object[] { ex });
    }

    // determine the bootstrap port from the property file, or the default
    int bootstrapPort = 900;
    String portNum = (String)serverProps.get(BOOTSTRAP_PORT);
    if(portNum != null) {
      // A non-numeric port throws NumberFormatException here, outside the try below, so it leaves
      // start unwrapped.
      bootstrapPort = Integer.parseInt(portNum);
    }

    // configure the hostname and port of the Location Service Daemon
    // and the mode it is used in
    String lsdHost = null;
    int lsdPort = 0;
    int lsdMode = 0;
    // Host and port give mode 1. A port alone gives mode 3. Neither gives mode 0 with port 0 and
    // no host. A host without a port stops startup.
    if((lsdHost = (String)serverProps.get(LSD_HOSTNAME)) != null) {
      String port = (String)serverProps.get(LSD_PORT);
      if(port == null) {
        throw new RuntimeException("lsdPort property not set");
      } else {
        lsdPort = Integer.parseInt(port);
      }
      lsdMode = 1;
    } else if((serverProps.get(LSD_PORT)) != null) {
      lsdPort = Integer.parseInt((String)serverProps.get(LSD_PORT));
      lsdMode = 3;
    }

    // create a runtime configuration object and create the runtime from it.
    // if something goes wrong, the exception will propagate up to main
    // where the exception is logged.
    try {
      RuntimeConfig runtimeConfig = new RuntimeConfig();
      runtimeConfig.setServerName(serverName);
      runtimeConfig.setTraceSpec((String)serverProps.get(TRACE_STRING));
      runtimeConfig.setTraceListener((String)serverProps.get(TRACE_LISTENER));
      runtimeConfig.setLogFileSpec((String)serverProps.get(LOG_FILES));
      runtimeConfig.setTranLogDirectory((String)serverProps.get(TRAN_LOG_DIRECTORY));
      runtimeConfig.setSecurityFile((String)serverProps.get(SECURITY_FILE));
      runtimeConfig.setIsNameServer(false);
      // Only an exact, case-sensitive match makes this the name server. Only then are the database
      // settings passed to the runtime and UserTransaction exported.
      if(serverName.equals(NAME_SERVER_NAME)) {
        runtimeConfig.setIsNameServer(true);
        runtimeConfig.setNameServerDbUrl((String)serverProps.get(DB_URL));
        // without a schema the naming tables take their plain names
        runtimeConfig.setNameServerDbSchema(serverProps.getProperty(DB_SCHEMA, ""));
        runtimeConfig.setDbUser((String)serverProps.get(DB_USER));
        runtimeConfig.setDbPassword((String)serverProps.get(DB_PASSWORD));
      }
      runtimeConfig.setLsdMode(lsdMode);
      runtimeConfig.setLsdPort(lsdPort);
      runtimeConfig.setLsdHost(lsdHost);
      runtimeConfig.setBootstrapPort(bootstrapPort);
      // a fixed ORB port lets the references in the transaction log reach this server after a restart
      if(serverProps.get(LISTENER_PORT) != null)
        runtimeConfig.setListenerPort(Integer.parseInt((String)serverProps.get(LISTENER_PORT)));

      // if server UUID is set, set it into runtime config and enable
      // administration. if no UUID, disable administration.
      String serverUuid = null;
      try {
        // A missing uuid makes parseLong throw NumberFormatException too. So a server without a
        // uuid skips setting the uuid and exporting the admin interface.
        long id = Long.parseLong((String)serverProps.get(UUID));
        serverUuid = Utils.getUuid(id);
        runtimeConfig.setServerUuid(serverUuid);
      } catch(NumberFormatException nfe) {
        // no valid UUID, administration stays disabled
      }

      // configure the runtime per the configuration
      initializeRuntime(runtimeConfig);
      configRuntime(props);

      // if administering, prepare to respond to admin API requests
      if(serverUuid != null) {
        Tr.event(tc, "Exporting admin interface");
        exportServerUtil(serverName, serverUuid);
      }

      // bind the UserTransaction, only if the server is the name server
      if(runtimeConfig.getIsNameServer()) {
        exportUserTx();
      }

      // all done with initialization
      Tr.uncondEvent(tc, "Server open for business.");
    } catch(com.ibm.ejs.EJSException ex){
      // EJSException is rethrown as is so it is not wrapped again. Anything else is wrapped with
      // an empty message.
      throw ex;
    } catch (Exception ex) {
      throw new EJSException("", ex);
    }
  }

  // stop the server - just pass call through to ManagedServer
  public void shutdown(int interval) throws EJSException
  {
    // The interval is ignored.
    this.stop();
  }

  // start up a server from a property file named on the command line
  // and wait for some other program to issue stop
  public static void main(String[] argv)
  {
    Tr.entry(tc, "main");

    // load DriverManager and Current before the server is started
      Class driverManagerClass	= java.sql.DriverManager.class;
      Class currentClass 		= com.ibm.ejs.jts.jts.Current.class;

    EJServer ejs = null;
    try {
      Properties props = ConfigFileProcessor.getServerProps(argv);

// ***** BEGIN JSRAS***** //
      props.put(TRACE_INITIALIZED, "");
// ***** END JSRAS***** //

      ejs = new EJServer(argv, props);

      ejs.start();

      // The main thread blocks on the server object and only continues when something calls notify
      // on that same object.
      synchronized(ejs) {
        ejs.wait();
      }
    } catch (Exception ex) {
      // Any failure in loading the file or in start ends here. It is logged, and main returns.
      Tr.fatal(tc, "Failed to start EJS server: {0}", new Object[] { ex });
      // release what the start made, so that the process can end
      if (ejs != null) {
        try {
          ejs.stop();
        } catch (EJSException sx) {
          Tr.event(tc, "stop after failed start", sx);
        }
      }
    }

    Tr.exit(tc, "main");
  }

  private void configRuntime(Properties[] props)
     throws Exception
  {
    // ContainmentPath initial id number
    int objId = 1;

    // build a containment path from the server property
    // and create the server config object
    ActiveEJBServerConfig serverConfig = new ActiveEJBServerConfig();
    ContainmentPath serverPath = new ContainmentPath();
    // objId keeps counting across the server, containers and beans, so every path element gets a
    // distinct id. With two containers of two beans each, the server is 1, the first container 2,
    // its beans 3 and 4, the second container 5, and its beans 6 and 7.
    serverPath.addElement(new ContainmentPathElem(new Long(objId++), "ActiveEJBServer", "EJSServer", 0));
    serverConfig.setName(serverPath);
    serverConfig.disableWLM();

    // retrieve the server properties
    Properties serverProps = props[0];

    // get the schema name
    String dbSchema = (String)serverProps.get(DB_SCHEMA);
	
    // if there is no schema defined, use the default
    if(dbSchema == null) {
	// Only the server's dbSchema is read. Every container and bean gets this same schema.
	dbSchema = "EJB.";
    }
	
    // loop over all the containers defined for the server
    for(int i = 1; i < props.length; i++) {
      // retrieve the container properties
      Properties containerProps = props[i];

      // create a containment path entry for the container
      String containerName = (String)getProp(containerProps, EJServer.NAME);
      ActiveEJBContainerConfig containerConfig = new ActiveEJBContainerConfig();
      ContainmentPath containerPath = new ContainmentPath(serverPath);
      ContainmentPathElem tmpElem = new ContainmentPathElem(new Long(objId++), "ActiveEJBContainer", containerName, 0);
      containerPath.addElement(tmpElem);
      containerConfig.setName(containerPath);
      containerConfig.setImplClass("com.ibm.ejs.container.EJSContainer");

      // look up the database information for the container
      containerConfig.setSmDbUrl((String)containerProps.get(DB_URL));

      // look up the database user information for the container. if no
      // container property is found, use the server property
      containerConfig.setUserName((String)containerProps.get(DB_USER));
      // The container value is set first and replaced by the server value only when the container
      // has none.
      if(containerProps.get(DB_USER) == null) {
        containerConfig.setUserName((String)serverProps.get(DB_USER));
      }

      // look up the password information for the container. if no
      // container property is found, use the server property
      containerConfig.setPassword((String)containerProps.get(DB_PASSWORD));
      if(containerProps.get(DB_PASSWORD) == null) {
        containerConfig.setPassword((String)serverProps.get(DB_PASSWORD));
      }

      // set the connection pool size for the container if it has one
      String cPoolSize = null;
      if((cPoolSize = (String)containerProps.get(CONNECTION_POOL_SIZE)) != null) {
	containerConfig.setConnectionPoolSize(Integer.parseInt(cPoolSize));
      }

      // set the schema name
      containerConfig.setSchemaName(dbSchema);

      // add the configured container to the server config
      serverConfig.addContainedConfig(containerConfig);

      // security
      String securityCollaboratorClassName = (String)containerProps.get(SECURITY_COLLABORATOR_CLASS_NAME);
      if(securityCollaboratorClassName != null) {
	containerConfig.setSecurityCollaboratorClassName(securityCollaboratorClassName);
      }

      // if the property is present at all, the beans of the container
      // are configured for find-for-update
      boolean findForUpdate = false;
      // Presence alone enables find-for-update, so even a value of "false" turns it on.
      if(containerProps.get(FIND_FOR_UPDATE) != null) {
        findForUpdate = true;
      }

      // if the size of the LRU cache has been set for the container
      // then record the new value
      if(containerProps.get(CACHE_SIZE) != null) {
        containerConfig.setCacheSize(Integer.parseInt((String)containerProps.get(CACHE_SIZE)));
      }
      // if the soft limit on the size of the LRU cache has been set for the container
      // then record the new value
      if(containerProps.get(CACHE_SOFT_LIMIT) != null) {
        containerConfig.setCacheSoftLimit(Integer.parseInt((String)containerProps.get(CACHE_SOFT_LIMIT)));
      }
      // if the hard limit on the size of the LRU cache has been set for the container
      // then record the new value
      if(containerProps.get(CACHE_HARD_LIMIT) != null) {
        containerConfig.setCacheHardLimit(Integer.parseInt((String)containerProps.get(CACHE_HARD_LIMIT)));
      }
      // if the cache sweep interval for the container has been set 
      // then record the new value
      if(containerProps.get(CACHE_SWEEP_INTERVAL) != null) {
        containerConfig.setCacheSweepInterval(Long.parseLong((String)containerProps.get(CACHE_SWEEP_INTERVAL)));
      }
      // if the passivation directory has been set for the container
      // then record the new value
      if(containerProps.get(PASSIVATION_DIR) != null) {
        containerConfig.setPassivationDir((String)containerProps.get(PASSIVATION_DIR));
      }
      // if the transaction timeout has been set for the container
      // then record the new value
      String serverTranTimeoutVal = null;
      if((serverTranTimeoutVal = (String)containerProps.get(SERVER_TRAN_TIMEOUT)) != null) {
        containerConfig.setServerTranTimeout(Integer.parseInt(serverTranTimeoutVal));
      }
      // if the client inactivity timeout has been set for the container
      // then record the new value
      String clientInactivityTimeoutVal = null;
      if((clientInactivityTimeoutVal = (String)containerProps.get(CLIENT_INACTIVITY_TIMEOUT)) != null) {
        containerConfig.setClientInactivityTimeout(Integer.parseInt(clientInactivityTimeoutVal));
      }

      // get the directory where the jar files are located
      String jarFileDirectory = (String)containerProps.get(JAR_FILE_DIRECTORY);
      // This is the String[] that ConfigFileProcessor.process stored in place of the
      // comma-separated string.
      String[] jarFiles = (String[])containerProps.get(JAR_FILES);

      // if there are jarFiles, test each against the file system
      // - if the jarFile doesn't correspond to an existing file, try prepending
      //   the jarFileDirectory
      // - if no action is possible, just let the SM complain later
      if( jarFiles != null ) {
        // test for existence of each jarFile, prepend jarFileDirectory
        // if it doesn't exist
        if(jarFileDirectory != null) {
          for(int k = 0; k < jarFiles.length; k++) {
            File tmpFile = new File(jarFiles[k]);
            if(!tmpFile.exists()) {
              // This rewrites the array held in containerProps in place. Existence is checked
              // against the path as given, relative to the working directory. With directory
              // "/opt/jars", "a.jar" becomes "/opt/jars/a.jar". A name still missing after this is
              // passed on unchanged.
              jarFiles[k] = jarFileDirectory + "/" + jarFiles[k];
            }
          }
        }

        // iterate through each of the jar files for the container,
        // create an entry for each file in the container name space
        for(int j = 0; j < jarFiles.length; j++) {
          // retrieve the name of the current jar file
          String jarFile = jarFiles[j];

          // load the Jar file and find all the enterprise beans packed
          // into it. create a bean config for every one of the
          // beans
          EJBJar ejbJar = EJBJarManager.get().addJarFile(jarFile);
          Enumeration descriptors = ejbJar.getDeploymentDescriptors();
          while(descriptors.hasMoreElements()) {
            // each bean in the jar file has a deployment descriptor
            PortableDeploymentDescriptor dd =
                    (PortableDeploymentDescriptor)descriptors.nextElement();
            String jndiName = dd.getBeanHomeName().toString();

            // initialize the exlusive access mode flag
            boolean exclusivePersistentStore = false;

            // if there is a property of the form: beanName.exclusivePersistentStore,
            // set the value for the bean
            String key = jndiName + "." + EXCLUSIVE_PERSISTENT_STORE;
            // The key is the bean home name plus the suffix, e.g.
            // "MyHome.exclusivePersistentStore". In the file it is written after the container
            // prefix, as "c1.MyHome.exclusivePersistentStore", because only the container prefix
            // is stripped. Boolean.valueOf yields true only for "true", ignoring case.
            if(containerProps.get(key) != null) {
              exclusivePersistentStore = Boolean.valueOf((String)containerProps.get(key)).booleanValue();
            }

            // construct the bean object level  configuration
            ActiveEnterpriseBeanConfig beanConfig = new ActiveEnterpriseBeanConfig();

            // build the name of the bean in the container
            ContainmentPath beanPath = new ContainmentPath(containerPath);
            ContainmentPathElem beanElem = new ContainmentPathElem(new Long(objId++), "ActiveEnterpriseBean", jndiName, 0);
            beanPath.addElement(beanElem);
            beanConfig.setName(beanPath);

            // set the jarFile and schema names
            beanConfig.setJarFile(jarFile);
            beanConfig.setSchemaName(dbSchema);

            // set the exclusive access flag
            beanConfig.setExclusivePersistentStore(exclusivePersistentStore);

            // serialize the deployment descriptor into the bean config
            byte[] ddBytes = Utils.serializeObject(dd);
            beanConfig.setDeploymentDescriptor(ddBytes);

            beanConfig.setFindForUpdate(findForUpdate);

            // add bean config object to the container config
            containerConfig.addContainedConfig(beanConfig);
          } // while descriptors.hasMoreElements()
        } // for (int j = 0; j < jarFiles.length; j++)
      }  // if( jarFiles != null )
    } // for(int i = 1; i < props.length; i++)

    // send request to the server to start itself (and rest of runtime)
    AdminAgent adminAgent = this.getAdminAgent();
    ParamList params = new ParamList(2);
    params.addElement(0);
    params.addElement(serverConfig);
    try {
      // The start request carries the whole server, container and bean configuration tree built
      // above.
      adminAgent.invokeActiveObject(serverConfig.getName(), "start", params);
    } catch (com.ibm.ejs.sm.exception.ActiveObjectException ex) {
      Enumeration errors = ex.getErrors();
      Tr.event(tc, "runtime initialization failed with the following errors");
      int i = 1;
      while(errors.hasMoreElements()) {
        ActiveObjectError err = (ActiveObjectError)errors.nextElement();
        // Each collected error is logged with its own number starting at 1, and then the original
        // exception is rethrown.
        Tr.event(tc, "sub-exception " + i++, err.getException());
      }
      throw ex;
    }
  }

  /**
   * A missing key throws an unchecked RuntimeException with no message.
   */
  public Object getProp(Properties p, String key)
  {
    Object result = p.get(key);
    if(result == null) {
      throw new RuntimeException();
    }
    return result;
  }
}
