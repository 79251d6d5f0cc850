package com.ibm.CORBA.iiop;

import com.ibm.CORBA.iiop.ssl.SSLSecurity;
import com.ibm.CORBA.iiop.trace.Trace;
import com.ibm.NamingStringSyntax.StandardSyntaxModel;
import com.ibm.NamingStringSyntax._StandardSyntaxModelImpl;
import com.sun.rmi.MarshalInputStream;
import com.sun.rmi.MarshalOutputStream;
import com.sun.rmi.ServerGIOP;
import com.sun.rmi.ServerRequest;
import com.sun.rmi.ServerResponse;
import com.sun.rmi.ServerSubcontract;
import com.sun.rmi.iiop.Connection;
import com.sun.rmi.iiop.IIOPOutputStream;
import com.sun.rmi.io.FVDCodeBaseDelegate;

import java.applet.Applet;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.rmi.CORBA.LatestORB;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

public class ORB
	extends com.sun.rmi.iiop.ORB
{
	// Instance variables
	private short ourExtendedVersionId = 3024;
	protected com.sun.rmi.ClientGIOP	clientTransport;
	protected ServerGIOP	serverTransport;
	protected PluginRegistry pluginRegistry;
	protected SubcontractInit scInit;

	/**
	 * @serial
	 */
	protected com.ibm.CORBA.iiop.MessageInterceptor messageInterceptor;

	/**
	 * @serial
	 */
	protected _StandardSyntaxModelImpl 	standardSyntaxModel;

	// iioplib's logger, RasLog.
	private ORBRas ras = new ORBRas();	

	// A copy of all orb properties 
	private PropsParserBase propsParser;
	
	/**
	 * @serial The value for property com.ibm.CORBA.Debug.
	 */
	protected boolean debug = false;

	/**
	 * @serial
	 */
	protected ObjectResolver objectResolver;
	protected LocateForwardAssist locateForwardAssist;
	
	/**
	 * @serial Multi-protocol plugin
	 */
	private CommFactory	  commFactory;

	/*
	 *  Default port to access Bootstrap server or applet server depending
	 *  which is used.
	 */
    final static int defaultInitialServicesPort = 900;

	/*
	 *  Default location of Tunnel Agent on applet server
	 */
	private final static String defaultTunnelAgentName = "/servlet/com.ibm.CORBA.services.IIOPTunnelServlet";

	/**
	 * @serial appletPort is set when the ORB is running in an applet.
	 */
	protected int appletPort = -1;
	
	/**
	 * @serial isRunningInApplet is set to true when ORB.set_parameters(Applet, Properties) is called.
	 * Should be false otherwise.
	 */
	protected boolean isRunningInApplet = false;

	/**
	 * @serial
	 */
	protected InitialNamingClient initialNamingClient;

	protected int serverId = -1;
	protected String localHost = "";
	protected SSLSecurity sslSecurityObject;

	private ClientStyleProperties ClientStylePropertiesObject;
	private ThreadPool fThreadPool;
	private Boolean fThreadPoolKey = new Boolean(true);

    public static final int TAG_FIREWALL_TRAVERSAL = 0x49424d03;
    public static final int TAG_SSL_SEC_TRANS = 20;
    public static final int TransactionServerComponent = 0x49424d04;
    
	// forceTunnel is lower-cased and saved here the first time getForceTunnel is called.
	// If it's not "never" or "always" it's forceTunnel is initialized to "whenrequired".
	private String forceTunnel = "whenrequired"; // default value
	private boolean forceTunnelVarSet = false;

	// The security flags are converted to boolean and saved here the first time
	// SSLSecurityIsEnabled/DCESecurityIsEnabled is called.
	private boolean sslSecurityEnabled = false;
	private boolean sslSecurityVarSet = false;

	private boolean dceSecurityEnabled = false;
	private boolean dceSecurityVarSet = false;

	private boolean commTraceEnabled = false;
	private boolean commTraceVarSet = false;

	private boolean applicationOLTEnabled = false;
	private boolean applicationOLTVarSet = false;
	private String applicationOLTHome;
	private boolean applicationOLTHomeVarSet = false;
   
	private static int TIMEOUT_DEFAULT = 180000; // milliseconds (180s = 3m)

	// Request timeout in milliseconds.
	private int requestTimeout = TIMEOUT_DEFAULT;

	private boolean requestTimeoutSet = false;
	
	// Locate request timeout in milliseconds.
	private int locateRequestTimeout = TIMEOUT_DEFAULT;

	private boolean locateRequestTimeoutSet = false;
	
	//table used to store the keys associate with the timetout values
	private Hashtable socketTimeOutTable;

	protected Hashtable currentCreators = new Hashtable();

	protected RIs riHandler = new RIs();

	/**
	 * A vector of IORAccessors that are notified when an IOR is created
	 * or updated.
	 */
	private Vector iorAccessors = new Vector();
	
	// locateRequestModel is set to true by useLocateRequestModel().
	protected boolean locateRequestModel = false; 

	private String principal;

	public ORB()
	{
		super();
		// One GIOPImpl acts as both client and server transport, so the cast on the next line
		// relies on it implementing ServerGIOP.
		clientTransport	=  new GIOPImpl(this, this); // GIOPImpl must be created first.
		serverTransport = (ServerGIOP) clientTransport;
		subcontractRegistry	= new SubcontractRegistry(16);
		initialNamingClient  = new InitialNamingClient(this);
	}

	public final PluginRegistry pluginRegistry() 
	{ 
		return pluginRegistry; 
	}

	public final StandardSyntaxModel getStandardSyntaxModel()
	{
		// Created on first call.
		if (standardSyntaxModel == null) {
			standardSyntaxModel = new _StandardSyntaxModelImpl();
		}
		return standardSyntaxModel;
	}

	public com.sun.rmi.ClientGIOP getClientGIOP()
	{
		return clientTransport;
	}

	public ServerGIOP getServerGIOP()
	{
		return serverTransport;
	}
	
	/**
	 * Export a remote RMI-IIOP implementation to external clients.
	 *
	 * @param obj The object being exported
	 */
	public void connect(org.omg.CORBA.Object obj)
	{
		if( ras.orbTrcLogger.isLogging ) ras.orbTrcLogger.entry (
				256L, this,"ijavaorb", "connect(servant)" );
		
		// The object is exported before the server callback runs.
		internalConnect(obj);
		Utility.serverCallback(obj);
		
		if( ras.orbTrcLogger.isLogging ) ras.orbTrcLogger.exit (
				256L, this,"ijavaorb", "connect(servant)" );
	}

	protected void internalConnect(org.omg.CORBA.Object servant)
	{
		if( ras.orbTrcLogger.isLogging ) ras.orbTrcLogger.entry (
				256L, this,"ijavaorb", "internalConnect(servant)" );

		// Objects are always exported through the generic subcontract. Any failure is printed and
		// reported as OBJ_ADAPTER minor 4, COMPLETED_NO.
		int fvd = scInit.genericSCID();
		try {
			getSubcontractRegistry().getServerSubcontract(fvd).createObjref(null, servant);
		} catch(Exception e) {
			e.printStackTrace();
			throw new OBJ_ADAPTER(4, CompletionStatus.COMPLETED_NO);
		}

		if( ras.orbTrcLogger.isLogging ) ras.orbTrcLogger.exit (
				256L, this,"ijavaorb", "internalConnect(servant)" );
	}
	
	public CommFactory getCommFactory()
	{
		if (commFactory == null) {
			commFactory = new CommFactoryImpl();
		}
		return commFactory;
	}

	// We have to look up this property again and again. Because some properties
	// may have not been set. e.g. ORBServerHost is not set on the server side 
	// before JRBS is initialized if host is in persistetnt structures.
	public String getProperty( String key )
	{
           // A null key returns null without consulting the parser.
           if (key == null)
	      return null;
          else
	      return propsParser.getProperty(key);
	}

	protected void checkAppletPropertyDefaults()
    {
		// if Bootstrap host was not specified in the applet's property, set it to
        // the HTTP host
		String host = propsParser.getProperty("com.ibm.CORBA.BootstrapHost");
		if(host == null || host.equals("")) propsParser.put("com.ibm.CORBA.BootstrapHost", appletHost);

		// if Bootstrap port was not specified in the applet's property, set
		// it to defaultInitialServicesPort
		String port = propsParser.getProperty("com.ibm.CORBA.BootstrapPort");
		if(port == null || port.equals("")) propsParser.put("com.ibm.CORBA.BootstrapPort", String.valueOf(defaultInitialServicesPort));

		// if ListenerHost was not specified in the applet's properties set
		// it to the IP Address.
		String localHost = propsParser.getProperty("com.ibm.CORBA.LocalHost");
		if(localHost == null || localHost.equals("")) 
			propsParser.put("com.ibm.CORBA.LocalHost",Connection.getLocalHost());

		// if TunnelAgentURL does not specify a protocol, host or port, fill
		// in with default values. The trick is to create a URL using the
		// default HTTP host and port, and any information which was
		// specified; the relative file name of the TunnelAgent is extracted
		// and combined with default protocol:host:port information, and then
		// turned into a string which can be returned.
		String tunnelAgent = propsParser.getProperty("com.ibm.CORBA.TunnelAgentURL");
		try {
			if( tunnelAgent != null && tunnelAgent != "") {
				URL u = new URL(new URL("http", appletHost,appletPort,defaultTunnelAgentName),tunnelAgent);
				propsParser.put("com.ibm.CORBA.TunnelAgentURL", u.toExternalForm());
			} else {
				URL u = new URL("http", appletHost,appletPort,defaultTunnelAgentName);
				propsParser.put("com.ibm.CORBA.TunnelAgentURL", u.toExternalForm());
			}
		}
		catch (Throwable e) {
	}
    }

	protected void checkApplicationPropertyDefaults()
	{
		// if Bootstrap host was not specified in the application's properties
		// set it to the local host
		String host = propsParser.getProperty("com.ibm.CORBA.BootstrapHost");
		if(host == null || host.equals("")) propsParser.put("com.ibm.CORBA.BootstrapHost",Connection.getLocalHost());

		// if Bootstrap port was not specified in the application's properties
		// set it to defaultInitialServicesPort
		String port = propsParser.getProperty("com.ibm.CORBA.BootstrapPort");
		if(port == null || port.equals("")) propsParser.put("com.ibm.CORBA.BootstrapPort", String.valueOf(defaultInitialServicesPort));

		// if ListenerHost was not specified in the application's properties set
		// set it to the IP Address
		String localHost = propsParser.getProperty("com.ibm.CORBA.LocalHost");
		if(localHost == null || localHost.equals("")) 
			propsParser.put("com.ibm.CORBA.LocalHost",Connection.getLocalHost());
	}

	protected void parseProperties()
	{

		// enable debug if the property is set
		String aParam = propsParser.getProperty("com.ibm.CORBA.Debug");
		// Presence alone enables debug, whatever the value.
		if( aParam != null ) setDebug(true);

		// store the local and remote server host parameters

		aParam = propsParser.getProperty("com.ibm.CORBA.BootstrapHost");
		if(aParam != null) this.ORBInitialHost = aParam;

		aParam = propsParser.getProperty("com.ibm.CORBA.BootstrapPort");
		// An unparsable port is ignored, and the earlier ORBInitialPort and naming client port are
		// kept.
		if(aParam != null) {
			try {
				ORBInitialPort = Integer.parseInt(aParam);
				initialNamingClient.setInitialServicesPort(ORBInitialPort);
			} catch (NumberFormatException ex) {
				// bad property value
			}
		}

		aParam = propsParser.getProperty("com.ibm.CORBA.LocalHost");
		// When LocalHost is unset, the localHost field keeps its prior value. ORBServerHost falls
		// back to the machine address only if it is still empty.
		if(aParam != null) {
			localHost = aParam;
			ORBServerHost = localHost;
		} else if (ORBServerHost == null || ORBServerHost.equals("")) {
			ORBServerHost = Connection.getLocalHost();
		}

		aParam = propsParser.getProperty("com.ibm.CORBA.InitialReferencesURL");
		if(aParam != null) {
			try {
				initialNamingClient.setServicesURL(new URL(aParam));
			} catch(IOException ex) {
				// bad property value
			}
		}

		aParam = propsParser.getProperty("com.ibm.CORBA.ListenerPort");

		if(aParam != null) {
			try {
				ORBServerPort = Integer.parseInt(aParam);
			} catch (NumberFormatException ex) {
				// bad property value
			}
		}

		// set up the SSL security object
		if( ((aParam = propsParser.getProperty("com.ibm.CORBA.SSLPropertiesURL")) != null) && SSLSecurityIsEnabled() ) {
			try {
				getSSLSecurity().setPropertiesFile(
					new String(aParam));
			} catch(SystemException se) {
				if(debug) {
					dprint(".adjustProcessedORBProperties: unable to read SSL properties from " + aParam);
				}
			}
		}

		// Timeout set for open connection
		String connTimeOutParam = propsParser.getProperty("com.ibm.CORBA.OpenConnectionTimeout");
		if( connTimeOutParam != null){
			setSocketTimeoutTable(connTimeOutParam);
		}
		// set up high and low water marks for inactive connections in the IIOP connection table
		String maxOpenConns = propsParser.getProperty("com.ibm.CORBA.MaxOpenConnections");
		String minOpenConns = propsParser.getProperty("com.ibm.CORBA.MinOpenConnections");
    
		if (maxOpenConns != null || minOpenConns != null) {
	    
			ConnectionTable table = getConnectionTable();
		
			int maxConn = 0;
		
			int minConn = 0;
		
	    
			if (maxOpenConns != null && !maxOpenConns.equals("")) {
				try{
					maxConn = Integer.parseInt(maxOpenConns);
				}catch (NumberFormatException ex){
					maxConn = -1;
					if( ras.orbMsgLogger.isLogging ) ras.orbMsgLogger.exception(4L,"com.ibm.CORBA.iiop.ORB",
					                        "parseProperties.SetMaxOpenConnections", ex);    
				}
			}
		
			if( minOpenConns != null && !minOpenConns.equals("")) {
				try{
					minConn = Integer.parseInt(minOpenConns);
				}catch (NumberFormatException ex){
					minConn = -1;
					if( ras.orbMsgLogger.isLogging ) ras.orbMsgLogger.exception(4L,"com.ibm.CORBA.iiop.ORB",
					                        "parseProperties.SetMinOpenConnections", ex);
				}
			}
	    
			// Both limits apply only as a pair with min < max: min=10 and max=50 sets both, while
			// min=50 and max=10 sets neither. Empty values stay 0 and unparsable ones become -1,
			// so neither passes a positive check.
			if (minConn > 0 && maxConn > 0) {
				if (minConn < maxConn) {  
					table.setLowWaterMark(minConn);
					if( ras.orbTrcLogger.isLogging ) ras.orbTrcLogger.trace( 16L,"com.ibm.CORBA.iiop.ORB", 
											"parseProperties.SetMinOpenConnections", "Setting MinOpenConnections", new Integer(minConn));
					table.setHighWaterMark(maxConn);
					if( ras.orbTrcLogger.isLogging ) ras.orbTrcLogger.trace( 16L,"com.ibm.CORBA.iiop.ORB",
											"parseProperties.SetMaxOpenConnections", "Setting MaxOpenConnections", new Integer(maxConn));
				}
			}else if (maxConn > 0 && maxConn > 100) {
				table.setHighWaterMark(maxConn);
				if( ras.orbTrcLogger.isLogging ) ras.orbTrcLogger.trace( 16L,"com.ibm.CORBA.iiop.ORB", 
											"parseProperties.SetMaxOpenConnections", "Setting MaxOpenConnections", new Integer(maxConn));
			} else if (minConn > 0 && minConn < 240) {
				table.setLowWaterMark(minConn);
				if( ras.orbTrcLogger.isLogging ) ras.orbTrcLogger.trace( 16L,"com.ibm.CORBA.iiop.ORB",
												  "parseProperties.SetMinOpenConnections", "Setting MinOpenConnections", new Integer(minConn));
			}
		}
    
	}

	protected void set_parameters(Applet applet, Properties props)
	{
		// Prereq plugins must load before anything else, because propsParser,
		// ClientStylePropertiesObject and scInit all come from the registry and every later step
		// uses propsParser.
		setPartnerExtended(ourExtendedVersionId);

		pluginRegistry = new PluginRegistry( this );
		initializePrereqPlugins();

		if (applet != null)
		{
		// set the applet's host name and port so it can be used as the default
		appletHost = applet.getCodeBase().getHost();
		appletPort = applet.getCodeBase().getPort();

		// URL.getPort returns -1 when the codebase names no port, so the HTTP default is used.
		if (appletPort == -1) appletPort = 80;
		}

		// Set on this path whether or not an applet was passed.
		isRunningInApplet = true;

		propsParser.findFromProperties(props);

		propsParser.findFromApplet(applet);
 
		String url = propsParser.getProperty("com.ibm.CORBA.ClientStyleImageURL");

		if (url == null)
			url = propsParser.getProperty("com.ibm.CORBA.ConfigURL");

		ClientStylePropertiesObject.init(url);

		// Defaults are filled in before parseProperties so it reads the completed values.
		checkAppletPropertyDefaults();

		parseProperties();

		initializePlugins();

		// Trace ORB properties. 
		if( ras.orbTrcLogger.isLogging ) {
		// The trace copy drops the key ring password so it never reaches the trace. Spaces become
		// newlines for readability.
		Properties temp = (Properties) ((Properties)propsParser).clone();
		temp.remove("com.ibm.CORBA.SSLKeyRingPassword");
		ras.orbTrcLogger.trace( 16L,"com.ibm.CORBA.iiop.ORB",
								"set_parameters", "ORB properties", temp.toString().replace(' ','\n'));
		}

		// Registered last, once properties and plugins are in place.
		LatestORB.set(this);
	}

	protected void set_parameters(String[] args, Properties props)
	{
		setPartnerExtended(ourExtendedVersionId);

		pluginRegistry = new PluginRegistry( this );
		initializePrereqPlugins();

		isRunningInApplet = false;

		// Skip property discovery if the properties have already been found
		if (propsParser != null && propsParser.get("org.omg.CORBA.TCFactoryClass") != null)
		{
			// do nothing in this case
		}
		else
		{
			if (props != null)
				objectResolver = (ObjectResolver) props.remove("com.ibm.CORBA.ObjectResolver");
			// Sources are read in a fixed order: system properties, then the passed Properties,
			// then command-line arguments.
			propsParser.findFromSystem();

			propsParser.findFromProperties(props);

			propsParser.findFromArguments(args);
 
			String url = propsParser.getProperty("com.ibm.CORBA.ClientStyleImageURL");

			if (url == null) 
				url = propsParser.getProperty("com.ibm.CORBA.ConfigURL");

			ClientStylePropertiesObject.init(url);

			checkApplicationPropertyDefaults();

			parseProperties();

			// save the server id
			String aParam = propsParser.getProperty("com.ibm.CORBA.ServerId");
			if (aParam != null)
				serverId = Integer.valueOf(aParam).intValue();
		}
		initializePlugins();

		// Runs after initializePlugins so the server subcontracts it looks up are registered.
		if(objectResolver != null) this.setupObjectResolver();

		// Trace ORB properties.
		if( ras.orbTrcLogger.isLogging ) {
			Properties temp = (Properties) ((Properties)propsParser).clone();
			temp.remove("com.ibm.CORBA.SSLKeyRingPassword");
			ras.orbTrcLogger.trace( 16L,"com.ibm.CORBA.iiop.ORB",
									"set_parameters", "ORB properties", temp.toString().replace(' ','\n'));
		}

		LatestORB.set(this);
	}

	protected void initializePrereqPlugins()
	{
		pluginRegistry.loadPrereqPlugins();
		
		String className = "com.ibm.CORBA.iiop.PropsParser";
		propsParser = (PropsParserBase) pluginRegistry.getElement(className);
		ClientStylePropertiesObject = (ClientStyleProperties)propsParser;
		// A missing PropsParser or SubcontractInit plugin aborts startup with a RuntimeException.
		if (propsParser == null) {
			Throwable e = new ClassNotFoundException(className);
			System.err.println(e);
			throw new RuntimeException(e.toString());
		}
			
		className = "com.ibm.CORBA.iiop.SubcontractInit";
		scInit = (SubcontractInit) pluginRegistry.getElement( className );
		if( scInit == null ) {
			Throwable e = new ClassNotFoundException( className );
			System.err.println( e );
			throw new RuntimeException( e.toString() );
		}	
	}

	protected void initializePlugins()
	 {
		pluginRegistry.loadPlugins();
		// setThreadPool throws NullPointerException if the registry holds no ThreadPool plugin.
		setThreadPool((ThreadPool) pluginRegistry.getElement("com.ibm.CORBA.iiop.ThreadPool"));
	}

	public ConnectionTable getConnectionTable()
	{

		return (ConnectionTable) ((GIOPImpl)getClientGIOP()).getConnectionTable();

	}

	public void setDebug(boolean b) {
		debug = b;
		// The Debug property value selects the log: "trace" or "message" enables one, and anything
		// else enables both.
		setDebug( propsParser.getProperty("com.ibm.CORBA.Debug"), b);
	}

	public void setDebug( String logType, boolean b )
	{	
		if( logType == null ) { 
			ras.orbTrcLogger.isLogging = b;
			ras.orbMsgLogger.isLogging = b;
			System.out.println("trace and message are set to "+b);
			return;
		}
		if( logType.equals("trace")) {
			ras.orbTrcLogger.isLogging = b;
			System.out.println(logType+" is set to "+b);
			return;
		}
		if( logType.equals("message")) {
			ras.orbMsgLogger.isLogging = b;
			System.out.println(logType+" is set to "+b);
			return;
		}
		// If type is not recognized, we'll turn both flags
		// to be on or off.
		ras.orbTrcLogger.isLogging = b;
		ras.orbMsgLogger.isLogging = b;
		System.out.println("trace and message are set to "+b);
		return;
	}
	
	private void dprint(String s)
	{
		com.sun.rmi.util.Utility.dprint(this,s);
	}

	// Return the port number if running in an applet, else -1 is returned
	public final int getAppletPort()
	{
		return appletPort;
	}

	// Return the default host used to find the bootstrap server
	public final String getBootstrapHost()
	{
		return ORBInitialHost;
	}

	// Return the host used by the server
	public final String getLocalHost()
	{
		return localHost;
	}

	// Return the default port used to access the bootstrap server
	public final int getBootstrapPort()
	{
		// Reparsed on every call. A missing value also lands in the catch, since parseInt(null)
		// throws NumberFormatException. 900 is then returned and stored.
		String bootstrapPort = "com.ibm.CORBA.BootstrapPort";
		int port;
		try {
			port = Integer.parseInt( propsParser.getProperty( bootstrapPort ));
		}
		catch(NumberFormatException ex) {
			port = defaultInitialServicesPort;
			if(debug) dprint("caught exception while reading bootstrap server port number " + ex);
			propsParser.put(bootstrapPort, String.valueOf(port));
		}
		return port;
	}

	public final URL getInitialReferencesURL()
	{
           URL url = null;
           String inRef = propsParser.getProperty( "com.ibm.CORBA.InitialReferencesURL" );
           if( inRef != null ){
            try{
              url = new URL( inRef );
            } catch ( MalformedURLException e ) {
               //Should we throw an error if url is bad?
            }
           }
           return url;
	}

	// Return the listener port used by the server ORB.
  	public final synchronized int getListenerPort()
  	{
		// 0, a missing value or an unparsable value makes the server transport supply an endpoint.
		// Its port is written back to the property and ORBServerPort, so later calls reuse it. The
		// method is synchronized so concurrent first callers see that stored port.
		String param = "com.ibm.CORBA.ListenerPort";
  		int port = 0;
  		String portString = propsParser.getProperty(param);
  		if(portString != null) {
  			try {
  				port = Integer.parseInt(portString);
  			}
  			catch(NumberFormatException ex) {
  				port = 0;
  				if(debug) dprint("caught exception while reading listener port number " + ex);
  			}
  		}
  		if(port == 0) {
  			ServerGIOP server = getServerGIOP();
  			port = server.getEndpoint(123, 0, null).getPort();
  			ORBServerPort = port;
  			propsParser.put(param, String.valueOf(port));
  		}
  		return port;
  	}

  	public final String getTunnelAgentURLString() 
	{
	return propsParser.getProperty("com.ibm.CORBA.TunnelAgentURL");
	}

	public final URL getSSLPropertiesURL()
	{
		// A missing property also gives null, because new URL(null) throws MalformedURLException.
		URL url = null;
		try {	 	    
			url = new URL(propsParser.getProperty("com.ibm.CORBA.SSLPropertiesURL"));
		} 
		catch(MalformedURLException e) {
		}
		return url;
	}

	public final URL getDCEPropertiesURL()
	{
		URL url = null;
		try {	 	    
			url = new URL(propsParser.getProperty("com.ibm.CORBA.DCEPropertiesURL"));
		} 
		catch(MalformedURLException e) {
		} 
		return url;
	} 	
        
	public int getServerId()
	{
		return serverId;
	}
  
	public final SSLSecurity getSSLSecurity()
	{
		if(sslSecurityObject == null) {
			sslSecurityObject = new SSLSecurity();
		}
		return sslSecurityObject;
	}

	public final ClientStyleProperties getClientStyleProperties()
	{
		return ClientStylePropertiesObject;
	}

	public final ThreadPool getThreadPool()
	{
		if( fThreadPool == null ) {
			NullPointerException ne = new NullPointerException( Utility.getMessage("ORB.NullgetThreadPool") );
			if( ras.orbMsgLogger.isLogging ) ras.orbMsgLogger.exception( 4L,
								"com.ibm.CORBA.iiop.ORB", "getThreadPool", ne );
			
			throw ne;
		}

		// fThreadPoolKey serves only as the lock guarding fThreadPool.
		synchronized( fThreadPoolKey ) {
			return fThreadPool;
		}
	}

	public final void setThreadPool(ThreadPool p)
	{
		if( p == null ) {
			NullPointerException ne = new NullPointerException( Utility.getMessage("ORB.NullsetThreadPool") );
			if( ras.orbMsgLogger.isLogging ) ras.orbMsgLogger.exception( 4L,
									"com.ibm.CORBA.iiop.ORB", "setThreadPool", ne );
			
			throw ne; 
		}

		synchronized( fThreadPoolKey ) {
			if( ras.orbTrcLogger.isLogging ) ras.orbTrcLogger.trace( 16L,
					"com.ibm.CORBA.iiop.ORB", "setThreadPool", "Setting ThreadPool plugin={0}", p);
				
			// The old pool is cleaned up only when a different pool replaces it.
			if( p != fThreadPool && fThreadPool != null )
				fThreadPool.cleanup();
			fThreadPool = p;
		}
	}

	/**
	 * Only "never" and "always", in any case, survive. Every other value, and absence, becomes
	 * "whenrequired". The result is read once and cached.
	 */
	public final String getForceTunnel()
	{
	       
		// Call propsParser.getProperty only once and save it's result.
	    
		if(!forceTunnelVarSet) {
			forceTunnelVarSet = true;

			String str = (String)propsParser.getProperty("com.ibm.CORBA.ForceTunnel");	

			if(str == null)
				forceTunnel = "whenrequired";
			else {
				forceTunnel = str.toLowerCase();
				if(!forceTunnel.equals("never") && !forceTunnel.equals("always")) {
					forceTunnel = "whenrequired";
				}
			}
		}
	    return forceTunnel;
	}

	/*
	 * Returns a boolean to indicate if SSL Security is being used or not.
	 */
	public final boolean SSLSecurityIsEnabled() 
	{
		// Call propsParser.getProperty only once and save it's result.
		if(!sslSecurityVarSet){
			sslSecurityVarSet = true;

			// Only "true", ignoring case, enables SSL. The first answer is cached, so later
			// property changes are not seen.
			String str = (String)propsParser.getProperty("com.ibm.CORBA.EnableSSLSecurity");
			sslSecurityEnabled = (str == null? false : str.equalsIgnoreCase("true"));
		}
		return sslSecurityEnabled; 
	}

	/*
	 * Returns a boolean to indicate if DCE Security is being used or not.
	 */
	public final boolean DCESecurityIsEnabled() 
	{
		// Call propsParser.getProperty only once and save it's result.
		if(!dceSecurityVarSet){
			dceSecurityVarSet = true;

			String str = (String)propsParser.getProperty("com.ibm.CORBA.EnableDCESecurity");
			dceSecurityEnabled = (str == null? false : str.equalsIgnoreCase("true"));
		}
		return dceSecurityEnabled; 
	}

	/*
	 * Returns a boolean to indicate if communication trace is enabled or not
	 */
	public final boolean CommTraceIsEnabled()
	{
		// Call propsParser.getProperty only once and save it's result.
		if(!commTraceVarSet){
			commTraceVarSet = true;

			String str = (String)propsParser.getProperty("com.ibm.CORBA.CommTrace");
			commTraceEnabled = str == null? false : str.equalsIgnoreCase("true");
			// Any value for CommTraceSplit, even "false", turns splitting on.
			if (propsParser.getProperty("com.ibm.CORBA.CommTraceSplit") != null){
				Trace.split = true;
			}
        	}
        	
		return commTraceEnabled;
	}    

	/*
	 * Enables communication trace
	 */
	public final void enableCommTrace()
	{
		// Marking the flag as set stops a later CommTraceIsEnabled from overriding this with the
		// property.
		commTraceVarSet = true;
		commTraceEnabled = true;
		if (propsParser.getProperty("com.ibm.CORBA.CommTraceSplit") != null){
				Trace.split = true;
		}
	}
	
	/*
	 * Disables communication trace
	 */
	public final void disableCommTrace()
	{
		commTraceVarSet = true;
		commTraceEnabled = false;
	}

	/*
	 * Returns a boolean to indicate whether the ORB is running in an Applet.
	 */
	public final boolean isRunningInApplet() 
	{
		return isRunningInApplet;
	}

	public final boolean ApplicationOLTIsEnabled()
	{
		if( !applicationOLTVarSet ) {	
			applicationOLTVarSet = true;

			String str = (String)propsParser.getProperty("com.ibm.CORBA.EnableApplicationOLT");
			applicationOLTEnabled = (str == null? false : str.equalsIgnoreCase("true"));
		}
		return applicationOLTEnabled;
	}

  	public final String getApplicationOLTHome()
	{
		// A missing property is cached as "", never null.
		if( !applicationOLTHomeVarSet ) {	
			applicationOLTHomeVarSet = true;

			String str = (String)propsParser.getProperty("com.ibm.CORBA.ApplicationOLTHome");
			applicationOLTHome = (str != null ? str : "");
		}
		return applicationOLTHome;
	}
	
	/*
	 * Return request time out value in milliseconds; the property is given in seconds.
	 */
	public final int requestTimeout(){
		// The property is in seconds and is read only on the first call: "30" gives 30000 ms.
		// Unparsable values, negative values and products that wrap negative fall back to 180000.
		if(!requestTimeoutSet){
			requestTimeoutSet = true;
			
			// Call propsParser.getProperty only once and save it's result.
			String sRequestTimeout = (String)propsParser.getProperty("com.ibm.CORBA.requestTimeout");	

			if(sRequestTimeout != null) {
				try {
					requestTimeout = Integer.parseInt(sRequestTimeout) * 1000;	
				} 
				catch (NumberFormatException e) {
					requestTimeout = this.TIMEOUT_DEFAULT;
				}
			}
			if(requestTimeout < 0){
				requestTimeout = this.TIMEOUT_DEFAULT;
			}
			
		}
		return requestTimeout;
	}
	
	public final int locateRequestTimeout(){
		// Same rules as requestTimeout, read from locateRequestTimeout.
		if(!locateRequestTimeoutSet){
			locateRequestTimeoutSet = true;
			
			// Call propsParser.getProperty only once and save it's result.
			String sRequestTimeout = (String)propsParser.getProperty("com.ibm.CORBA.locateRequestTimeout");	

			if(sRequestTimeout != null) {
				try {
					locateRequestTimeout = Integer.parseInt(sRequestTimeout) * 1000;	
				} 
				catch (NumberFormatException e) {
					locateRequestTimeout = this.TIMEOUT_DEFAULT;
				}
			}
			if(locateRequestTimeout < 0){
				locateRequestTimeout = this.TIMEOUT_DEFAULT;
			}
			
		}
		return locateRequestTimeout;
	}

	/*
	 * The value for the com.ibm.CORBA.OpenConnectionTimeout  property should be of the form
	 *	BootstrapPort=timeout
	 *	OR
	 *	BootstrapPort=timeout:ServerPort=timeout:ServerPort=timeout
	 * and storing in a table the ports and the timeout value for them.
	 */
	private void setSocketTimeoutTable(String processedParam)
	{
		// Parses the value as colon-separated port=timeout pairs. For "900=10:2809=20", i=3, j=6
		// and last=6, so the first pass stores "900"->"10". It then continues at 7, finds '=' at
		// 11, and since j was the last colon, the value runs to the end of the string:
		// "2809"->"20". Timeouts stay as text in seconds. Keys stay as written, so a lookup only
		// matches a key spelled the way Integer.toString prints the port. Key "0" serves as the
		// default. An unparsable port or timeout skips only its own pair. Any other exception ends
		// parsing and keeps the pairs already stored.
		try {

			if(processedParam != null && !(processedParam.equals(""))){

				// create a hash table with ports for keys.
				socketTimeOutTable = new Hashtable();

				// As long as "=" was found, parse the timeoutParam string.
				String value, key;
				int timeout, port;
				int timerStart = 0;
				int i = processedParam.indexOf("=");
				int j = processedParam.indexOf(":");
				int last = processedParam.lastIndexOf(":");

				// No colons. 1 port=timeout entry.
				if (j == -1) j = processedParam.length();

				while (i != -1) {

					// get the port number
					key = processedParam.substring(timerStart, i);

					// validate the port vaue
					try {
						port = Integer.parseInt(key);
					} catch (NumberFormatException ex) {
						port = -1;
						if (ras.orbMsgLogger.isLogging) ras.orbMsgLogger.exception( 4L,"com.ibm.CORBA.iiop.ORB",
									"setSocketTimeoutTable.InvalidPort", ex);
					}
					
					if (port != -1) {

						value = processedParam.substring(i+1,j);

						//validate the timeout
						try {
						    	timeout = Integer.parseInt(value);
						} catch (NumberFormatException ex) {
							timeout = -1;
							if (ras.orbMsgLogger.isLogging) ras.orbMsgLogger.exception( 4L,"com.ibm.CORBA.iiop.ORB",
										"setSocketTimeoutTable.InvalidTimeout", ex);
						}

						//store the values in hashtable
						if(timeout != -1 && !(value.equals(""))) {
							socketTimeOutTable.put(key, value);
						}
					}

					timerStart = j + 1;
					if (timerStart < processedParam.length()) {
						i = processedParam.indexOf("=", timerStart);
						if (j != last)
							j = processedParam.indexOf(":", timerStart);
						else
							j = processedParam.length();
					} else {
						i = -1;
					}

				 } //end while
			}
		}// end try
		
		catch (Exception oie) {
			if (ras.orbMsgLogger.isLogging) ras.orbMsgLogger.exception( 4L,"com.ibm.CORBA.iiop.ORB",
						"setSocketTimeoutTable", oie);
		} 
	}
	 
	//returns the  timeout value (converted into milliseconds) saved previously for a
	//specific port in the config props
	public final int getSocketTimeoutValue(int port){

		// Returns 0 when no table was built, or when neither this port nor the "0" default has an
		// entry. With "2809=20", port 2809 gives 20 * 1000 = 20000 ms.
		int timeout = 0;

		if(socketTimeOutTable != null)  {

			//see if a value for this port number was previously defined
			String strPort = Integer.toString(port);
			String strTimeout  = (String)socketTimeOutTable.get(strPort);
			
			if (strTimeout != null) 
			  timeout = Integer.parseInt(strTimeout) * 1000;
			else {
				// read the default if it exisits
				strPort = Integer.toString(0);
				strTimeout  = (String)socketTimeOutTable.get(strPort);
				if (strTimeout != null)
				  timeout = Integer.parseInt(strTimeout) * 1000;
			}
		}
		return timeout;
	  
	 }
	      
	public org.omg.CORBA.Current get_current(String identifier) {

	    CurrentCreator creator = (CurrentCreator)currentCreators.get(identifier);
	    if (creator != null)
		return creator.create_current();
	    else
		return null;
	}

	protected void registerCurrentCreator(String identifier, CurrentCreator creator) {
	    currentCreators.put(identifier, creator);
	}

	public org.omg.CORBA.Object resolve_initial_references(String id)
		throws org.omg.CORBA.ORBPackage.InvalidName {

	    // A registered Current creator shadows the naming client for the same id.
	    org.omg.CORBA.Current current = get_current(id);
	    if (current == null)
		return initialNamingClient.resolve_initial_references(id);
	    else
		return current;
	}

	public String[] list_initial_services() {

	    String[] defaultServices = initialNamingClient.list_initial_services();
	    int knownCount = currentCreators.size();
	    String[] services = new String[defaultServices.length + knownCount];

	    // Current creator ids come first, then the naming client's services, in one array sized
	    // for both.
	    int j = -1;
	    for (Enumeration e = currentCreators.keys(); e.hasMoreElements();) {
		services[++j] = (String)e.nextElement();
	    }

	    for (int i = 0; i < defaultServices.length; i++)
		services[++j] = defaultServices[i];

	    return services;
	}   

	public org.omg.CORBA.Object resolve_initial_references_remote(String id, String[] urls)
    	throws org.omg.CORBA.ORBPackage.InvalidName
	{
		org.omg.CORBA.Object rootNamingContext = null;
		Exception cause = null;
		final String iiop = "iiop://";
		int l_iiop = iiop.length() ;
		
		for (int i = 0; i < urls.length; i++)
		{
			String hostName = null;
			int portNumber;
			Object Url = null;
	    
			try {
				if (!urls[i].substring(0, l_iiop).toLowerCase().equals(iiop))
				cause = new BAD_PARAM();
				else
				{
					Url = urls[i].substring(l_iiop);
		    
					int index = ((String)Url).indexOf(":");
		    
					if (index < 0){
						hostName = (String)Url;
						portNumber = getBootstrapPort(); 
					}
					else if (index == 0){
						hostName = getBootstrapHost();
						portNumber = Integer.parseInt(((String)Url).substring(1));
					}
					else{
						hostName = ((String)Url).substring(0, index);	 
						portNumber = Integer.parseInt(((String)Url).substring(index + 1));
					}
			      
					rootNamingContext = initialNamingClient.resolve_initial_references(id, hostName, portNumber);
					if (rootNamingContext != null)
						break;
				}
			} catch (Exception e) {
				cause = e;
			}
		}
		// The first URL that resolves wins. Otherwise the most recent failure decides: InvalidName
		// and system exceptions are rethrown, and anything else gives null.
		if (rootNamingContext != null)
			return rootNamingContext;
    
		if (cause == null)
			return null;
		if (cause instanceof InvalidName)
			throw (InvalidName)cause;
		if (cause instanceof SystemException)
			throw (SystemException)cause;
    
		return null;
	}
    	   
	public String[] list_initial_services_remote(String[] urls)
	{ 	  

		String[] services = null;                                      
		Exception cause = null;        
		final String iiop = "iiop://";
		int l_iiop = iiop.length() ;
	  
		for (int i = 0; i < urls.length; i++) {
	    
			String hostName = null;
			int portNumber;
			Object Url = null;                                    
	  
			try {
				if (!urls[i].substring(0, l_iiop).toLowerCase().equals(iiop))
				cause = new BAD_PARAM();
				else {
					Url = urls[i].substring(l_iiop);
			            
					int index = ((String)Url).indexOf(":");
			            
					if (index < 0) {
						hostName = (String)Url;
						portNumber = getBootstrapPort();
					}
					else if (index == 0){
						hostName = getBootstrapHost();
						portNumber = Integer.parseInt(((String)Url).substring(1));
					}
					else{
						hostName = ((String)Url).substring(0, index);	 
						portNumber = Integer.parseInt(((String)Url).substring(index + 1));
					}
	    
					services = initialNamingClient.getInitialServices(hostName, portNumber);        
	    
					if (services != null)
						break;
				}
			} catch (Exception e) {
				cause = e;
			}
		}
	  
		if (services != null)
			return services;
	    
		// Unlike the resolve variant, only system exceptions are rethrown here.
		if (cause instanceof SystemException)
			throw (SystemException)cause;
	  
		return null;
	}

	public ThreadGroup threadGroup()
	{
		return threadGroup;
	}

	public void addRequestInterceptor(RequestInterceptor ri, boolean bClient) {

		riHandler.addRequestInterceptor(ri, bClient);
	}

	public void removeRequestInterceptor(RequestInterceptor ri) {

		riHandler.removeRequestInterceptor(ri);
	}

	public RIs riHandler() {

		return riHandler;
	}

	public int getTransientServerId() 
	{
		int serverId = getServerId();
		// serverId stays -1 unless ServerId was set, and a negative value means the inherited
		// transient id is used.
		if (serverId < 0)
			return transientServerId;
		else
			return serverId;
	}
  	
  	public void setupObjectResolver()
  	{
  		try {	
  			((ExtendedServerDelegate)getSubcontractRegistry().getServerSubcontract(
  					18)).
  				setObjectResolver(objectResolver);
  		} catch( Exception ex ) {
  			throw new OBJ_ADAPTER();
  	  	}	
  	}
  	
  	public final ObjectResolver getObjectResolver()
  	{
  		return objectResolver;
  	}
  	
  	public void register(org.omg.CORBA.Object servant) 
  	{
  		// Explicit registration needs an object resolver. Failures from the subcontract surface as
  		// OBJ_ADAPTER minor 4, COMPLETED_NO.
  		if (objectResolver == null) {
  			System.out.println(Utility.getMessage("ORB.noObjectResolver"));
  			throw new OBJ_ADAPTER();
  		}
  		
  		try {
  			((ExtendedServerDelegate)getSubcontractRegistry().getServerSubcontract(
  					18)).
  				createObjectRef(servant);
  		} catch (Exception e) {
  				throw new org.omg.CORBA.OBJ_ADAPTER(4, CompletionStatus.COMPLETED_NO);
  		}
  	}

  	public void register(org.omg.CORBA.Object servant, byte[] objectKey) 
  	{
  		if (objectResolver == null) {
  			System.out.println(Utility.getMessage("ORB.noObjectResolver"));
  			throw new OBJ_ADAPTER();
  		}
  		try {
  			((ExtendedServerDelegate) getSubcontractRegistry().getServerSubcontract(
  				18)).
  				createObjref(objectKey, servant );
			} catch (Exception e) {
    			throw new org.omg.CORBA.OBJ_ADAPTER(4, CompletionStatus.COMPLETED_NO);
  		}
  	}
  	
  	public void unregister(org.omg.CORBA.Object obj) 
  	{
  		try {
  			disconnect(obj);
  		} catch (Exception ex) {
    			throw new org.omg.CORBA.OBJ_ADAPTER(4, CompletionStatus.COMPLETED_MAYBE);
  		}
  	}
  	
  	public void registerLocal(org.omg.CORBA.Object servant) 
  	{
  		if (objectResolver == null) {
  			System.out.println(Utility.getMessage("ORB.noObjectResolver"));
  			throw new OBJ_ADAPTER();
  		}
  		
  		try {
	    	((ExtendedServerDelegate)getSubcontractRegistry().getServerSubcontract(
	    			18)).
	    		createLocalObjectRef(servant);
		} catch (Exception e) {
			throw new org.omg.CORBA.OBJ_ADAPTER(4, CompletionStatus.COMPLETED_NO);
		}
  	}
  	
  	public void registerLocal(org.omg.CORBA.Object servant, byte[] objectKey) 
  	{
  		if (objectResolver == null) {
  			System.out.println(Utility.getMessage("ORB.noObjectResolver"));
  			throw new OBJ_ADAPTER();
  		}
  		
		try {
	    	((ExtendedServerDelegate)getSubcontractRegistry().getServerSubcontract(
				  18)).
				  	createLocalObjref(objectKey, servant);
		} catch (Exception e) {
			throw new org.omg.CORBA.OBJ_ADAPTER(4, CompletionStatus.COMPLETED_NO);
		}
  	}
  	
	public int getLSDPort()
	{
		int port = -1;
		String val = propsParser.getProperty("com.ibm.CORBA.LSDPort");
		// Returns -1 when unset. A non-numeric value throws NumberFormatException.
		if (val != null)
			port = Integer.parseInt(val);
		return port;
	}
	
	public String getLSDHostName()
	{
		return (String) propsParser.getProperty("com.ibm.CORBA.LSDHostName");
	}
	
  	public ServerResponse process(ServerRequest req)
  	{
  		ServerSubcontract sub = (ServerSubcontract)subcontractRegistry.
  			getServerSubcontract(req.getObjectKey());
  	
		// Null means no subcontract claims this object key.
		if (sub == null)
			return null;
		return sub.dispatch(req);
  	}
  	
  	public com.sun.rmi.IOR locate(byte[] objKey)
  	{
  		ServerSubcontract sub = (ServerSubcontract)subcontractRegistry.
				getServerSubcontract(objKey);
				
		// An unknown key yields a fresh IOR built from this ORB rather than null.
		if (sub == null)
			return new IOR(this);
		return sub.locate(objKey);
  	}
  	
  	// Call this method to *add* the given location forward assist.
  	public void addLocateForwardAssist(LocateForwardAssist locateForwardAssist) {

  	    // Only one assist may be registered at a time, and a second add throws BAD_PARAM.
  	    if (this.locateForwardAssist == null)
  		this.locateForwardAssist = locateForwardAssist;
  	    else
  		throw new BAD_PARAM();
  	}

  	// Call this method to *get* the current LocateForwardAssist object.
  	public LocateForwardAssist getLocateForwardAssist() {

  	    return this.locateForwardAssist;
  	}

  	// Call this method to *remove* the given location forward assist. The given
  	// LocateForwardAssist object must be equal to the one currently registered.
  	public void removeLocateForwardAssist(LocateForwardAssist locateForwardAssist)
  	{
  	    // Matched by identity, and any other instance throws BAD_PARAM.
  	    if (this.locateForwardAssist == locateForwardAssist)
  		this.locateForwardAssist = null;
  	    else
  		throw new BAD_PARAM();
  	}



  	public org.omg.CORBA.Object iorToObjRef(IOR ior)
  	{
  	    // first check to see if this is a local or remote object reference
  	    byte objectKey[] = ior.getProfile().getObjectKey();
  	    String host = ior.getProfile().getHost();
  	    org.omg.CORBA.Object retObj = null;
  	    try {
  		// Any exception in this local check, such as a short key or an unresolvable host, is
  		// swallowed, and the reference is built through the client subcontract instead.
  		com.sun.rmi.util.Utility.bytesToInt(objectKey,0);
  		int oboid = com.sun.rmi.util.Utility.bytesToInt(objectKey,8);
  		if (host.equals(this.getLocalHost()) || host.equals(Connection.getLocalHost()) ||
  		    host.equals(java.net.InetAddress.getByName(java.net.InetAddress.getLocalHost().getHostAddress()).getHostName()))  
			if (oboid == getTransientServerId()) {
				ServerSubcontract sub = (ServerSubcontract)subcontractRegistry.getServerSubcontract(objectKey);
				Object servant =  sub.getServant(objectKey);
				if (servant != null) {
					if (servant instanceof javax.rmi.CORBA.Tie) {
						retObj = (org.omg.CORBA.Object)com.sun.rmi.util.Utility.loadStub(
							 (Tie)servant, null, 
						    ior.getCodebase(), false);
					} else if (servant instanceof org.omg.CORBA.Object)
						retObj = (org.omg.CORBA.Object)servant;
				}
				if (retObj != null)
					return retObj;
			}
  	    } catch (Exception ex) {}
  	    
  	    retObj = null;
  	    com.sun.rmi.ClientSubcontract delegate = null;
  	   
  		delegate = (ClientSubcontract)subcontractRegistry.getClientSubcontract(objectKey);
  		
  		delegate.unmarshal(ior);
  		
  		delegate.setOrb(this);
  	
  		try { 
  			return newStub(  
				com.sun.rmi.util.Utility.loadStubClass(
		    		ior.getTypeId(), 
		    		ior.getCodebase(), 
		    		FVDCodeBaseDelegate.singleton, 
		    		null),
  				(Delegate )delegate);
  		} catch (Throwable ex) {
  			// ThreadDeath is rethrown so a stopped thread is not swallowed. Any other failure to
  			// load or build the typed stub yields a generic stub bound to the same delegate.
  			if (ex instanceof ThreadDeath)
				throw (ThreadDeath) ex;
			// fall back to a generic CORBA object stub
			ObjectImpl stub = new ObjectImpl() {
				public String[] _ids() {
				  String[] ids = new String[1];
				  ids[0] = "IDL:omg.org/CORBA/Object:1.0";
				  return ids;
				}
			}; 
			stub._set_delegate((Delegate)delegate);
			return stub;
  		}
  	}
  	
  	/**
  	 * Remote stubs must have a no-argument constructor. Other stubs try that first and, if it
  	 * fails, fall back to a public constructor taking a Delegate.
  	 */
  	protected ObjectImpl newStub(Class stubClass, Delegate delegate)
		throws
		InstantiationException,
		IllegalAccessException,
		NoSuchMethodException,
		InvocationTargetException
  	{

		// check if the stubClass is an implementation of rmi Remote or not..
		if (java.rmi.Remote.class.isAssignableFrom(stubClass)) {
	    	ObjectImpl obj = (ObjectImpl) stubClass.newInstance();
	    	obj._set_delegate(delegate);
	    	return obj;
		} else {
	    	try {
				ObjectImpl obj = (ObjectImpl) stubClass.newInstance();
				obj._set_delegate(delegate);
				return obj;
	    	} catch (Throwable ex) {
				if (ex instanceof ThreadDeath)
		  			throw (ThreadDeath) ex;
				// check to see if the stubClass has a constructor taking Delegate param.
				Class[] classArray = new Class[1];
				classArray[0] = Delegate.class;
		
				Object[] initargs = { delegate };
				Constructor constructor = stubClass.getConstructor(classArray);
				return ((ObjectImpl) constructor.newInstance(initargs));
			}
		}
  	}
  	
  	public OutputStream create_output_stream()
  	{
  	    return new CDROutputStream(this);
  	}
  	
  	public MarshalInputStream newInputStream() {
  		// Starts with a 1024-byte buffer.
  		return new CDRInputStream(this, new byte[1024],1024);
  	}

	public MarshalInputStream newInputStream(byte[] b, int n) {
		return new CDRInputStream(this, b, n);
	}
	
	public MarshalInputStream newInputStream(byte[] b, int n, boolean flag) {
		return new CDRInputStream(this, b, n, flag);
	}
  	
  	public MarshalOutputStream newOutputStream() {
  		return new CDROutputStream(this);
  	}
  	
  	
  	public IIOPOutputStream newOutputStream(Connection c) {
  		return new CommTraceOS(this,c);
  	}
  	
  	public org.omg.CORBA.Object string_to_object(String repid)
  	{
  		org.omg.CORBA.Object ref = null;
  		if (repid == null) throw new BAD_PARAM(1, CompletionStatus.COMPLETED_NO);

		// A stringified reference is "IOR:" followed by hex digit pairs. Since the prefix is 4
		// characters, an odd total length means a dangling digit.
		if (!repid.startsWith("IOR:")) throw new DATA_CONVERSION(3, CompletionStatus.COMPLETED_NO);
  		
  		if ((repid.length() & 1) != 0) throw new DATA_CONVERSION(2, CompletionStatus.COMPLETED_NO);

		// Each pair becomes one byte, high digit first: "IOR:0A1B" gives {0x0A, 0x1B}.
		byte [] bytes = new byte[(repid.length() - 4)/2];
		int idx = 0;
		for (int i = 4; i < repid.length(); i++, idx++) {
	    	bytes[idx] = (byte)((com.sun.rmi.corba.ORB.hexOf(repid.charAt(i)) << 4) & 0xF0);
	    	bytes[idx] |= (byte)(com.sun.rmi.corba.ORB.hexOf(repid.charAt(++i)) & 0x0F);
		}
		com.sun.rmi.iiop.CDRInputStream is = new CDRInputStream(this, bytes, bytes.length);	
        is.consumeEndian();			 
		ref = is.read_Object();		 
		return ref;
  	}

    public void addIORAccessor(IORAccessor iorAccessor)
    {
	iorAccessors.addElement(iorAccessor);
    }

    public void removeIORAccessor(IORAccessor iorAccessor)
    {
	if (iorAccessor != null) {
	    iorAccessors.removeElement(iorAccessor);
	}
    }

    public void iterateIORAccessorCreates(IOR iorObject)
    {
	// Get the elements from the vector and create this as needed within synchronized.
	// If an individual IORAccessor thread is not thread-safe, it must synchronize itself.
	Enumeration accessors = iorAccessors.elements();

	// Locking the IOR keeps the create and update passes made through these methods from
	// interleaving for the same IOR. The enumeration itself is taken before the lock.
	synchronized (iorObject) {
	    while(accessors.hasMoreElements()) {
		((IORAccessor)accessors.nextElement()).create(iorObject);
	    }
	}
    }

    public void iterateIORAccessorUpdates(IOR iorObject)
    {
	// Get the elements from the vector and update this as needed within synchronized.
	// If an individual IORAccessor thread is not thread-safe, it must synchronize itself.
	Enumeration accessors = iorAccessors.elements();

	synchronized (iorObject) {
	    while(accessors.hasMoreElements()) {
		((IORAccessor)accessors.nextElement()).update(iorObject);
	    }
	}
    }

    public void useLocateRequestModel()
    {
	locateRequestModel = true;
    }

    // Sets the principal.
    public void principal(String principalValue)
    {
    	this.principal = principalValue;
    }
    
    // Returns the principal.
    public String principal()
    {
    	return principal;
    }

} // class ORB
