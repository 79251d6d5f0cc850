package com.ibm.ejs.server;

import com.ibm.ejs.EJSException;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.StrUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class ConfigFileProcessor
{
    private static final TraceComponent tc = Tr.register(ConfigFileProcessor.class);

  private ConfigFileProcessor()
  { // prevent client from creating an instance
  }

  // convert the properties for the entire server into an array
  // of properties for the server and all the containers
  public static Properties[] process(Properties config) throws EJSException
  {
    // get the name of the server
    Properties serverProps = new Properties();
    String prop = (String)config.get(EJServer.NAME);
    if(prop == null) {
      // The server name is the only required property.
      throw new InitializationException("missing required configuration property - \"" + EJServer.NAME + "\"");
    }
    serverProps.put(EJServer.NAME, prop);

    // look up the list of containers used by the server
    prop = (String)config.get(EJServer.CONTAINERS);
    Properties[] result;
    if(prop != null) {

      // get the list of containers and use it to initialize the
      // result
      serverProps.put(EJServer.CONTAINERS, prop);
      String[] containerNames = StrUtils.split(prop, ',');
      // Slot 0 always holds the server properties. Slot i+1 holds container i, in the order the
      // containers are listed.
      result = new Properties[containerNames.length + 1];
      result[0] = serverProps;

      // if the spec contains a list of containers, iterate through the
      // list of properties and store a reference to each one in a
      // hash table, keyed by container name
      Hashtable containerPropTable = new Hashtable();
      for(int i = 0; i < containerNames.length; i++) {
        result[i + 1] = new Properties();
        // If a container name is listed twice, the later entry replaces the earlier one here. The
        // earlier entry then receives only its name.
        containerPropTable.put(containerNames[i], result[i + 1]);
        // This loop runs before the configuration keys are copied, so a "c1.name" key would later
        // replace this name.
        result[i + 1].put(EJServer.NAME, containerNames[i]);
      }

      // iterate through each of the properties in the configuration. if there is no 
      // period in the name then it is a server property.  if there is a period in the
      // name then it is a property of a container named to the left of the period
      Enumeration enumeration = config.keys();
      while(enumeration.hasMoreElements()) {
        // if there is no period in the name, it is not a per-container property
        String key = (String)enumeration.nextElement();
        // Keys without a period are server properties. A key such as "c1.dbUrl" goes to container
        // "c1" as "dbUrl". Only the text before the first period picks the container, so "c1.H.x"
        // is stored as "H.x". Keys whose prefix is not a listed container are dropped.
        String[] components = StrUtils.split(key, '.');
        if(components.length == 1) {
          serverProps.put(key, config.get(key));
        } else {
          // get a reference to a container
          Properties tmpProp = (Properties)containerPropTable.get(components[0]);

          // if it is a valid name, process the property name and value
          if(tmpProp != null) {
            // extract the sans container name and store with the relevent
            // property table
            int index = key.indexOf('.');
            tmpProp.put(key.substring(index + 1), config.get(key));
          }
        }
      }

      // convert the jarfile string for each container
      // based on the delimiter. use the results to assign a
      // String array to the jarFiles property.
      for(int i=0; i<containerNames.length; i++) {
        Properties cProp = result[i + 1];
        String jarFiles = (String)cProp.get(EJServer.JAR_FILES);
        // From here on, jarFiles holds a String[] and not a String. Readers must cast it
        // accordingly.
        if (jarFiles != null)
          cProp.put(EJServer.JAR_FILES, StrUtils.split(jarFiles, ','));
      }
    } // if containers != null

    // there were no containers specified, so only the server
    // properties are returned
    else {
      Enumeration enumeration = config.keys();
      while(enumeration.hasMoreElements()) {
        String key = (String)enumeration.nextElement();
        if(key.indexOf('.') < 0) {
          serverProps.put(key, config.get(key));
        }
      }
      result = new Properties[1];
      result[0] = serverProps;
    }

    Tr.exit(tc, "process");
    return result;
  }

  // a java2 configuration file is a Java properties file defined
  // by the command line switch -file, followed by the file name
  private static String getConfigFileName(String[] args)
       throws EJSException 
  {
    Tr.entry(tc, "getConfigFileName");
    String result = null;
    for(int i = 0; i < args.length; i++) { 
      if(args[i].equals("-file")) { 
	// The first "-file" wins, and it must not be the last argument.
	if(i + 1 >= args.length) { 
	  throw new InitializationException("no config file name supplied");
	} else {
	  Tr.exit(tc, "getConfigFileName");
	  return args[i + 1];
        }
      }
    }

    throw new InitializationException("no config file name supplied");
  }

  // retrieve the server properties specified by the command line
  public static Properties getServerProps(String[] args)
       throws EJSException, 
	      IOException 
  { 
    Tr.entry(tc, "getServerProps: ", args);

    // parse out the file name
    String fileName = getConfigFileName(args);

    // create a set of Properties from the file name
    Properties p = new Properties();
    FileInputStream in = new FileInputStream(fileName);
    try {
      p.load(in);
    } finally {
      in.close();
    }
    return p;
  }
}
