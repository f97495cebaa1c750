/*
 * Implements the JDBC driver entry point. It registers itself with DriverManager when the class
 * loads, accepts URLs that start with jdbc:rdp: or jdbc:rdp1:, turns them into connection
 * Properties, and opens a connection through RdpJdbcUtils.initial or JdbcConnection. In connect,
 * parseUnified first strips any connector= parameter and records the mode in the caller's info.
 * parseURL then uses nextToken to split the URL into a host list, a port list, up to three path
 * names and ?/& key=value options, and defaults, the caller's info and environment credentials are
 * layered on top. parseURL resets and sets the static flags fedSet, catSet and schSet, which
 * chkDuplicateKey reads later in the same parse. getPropertyInfo reuses parseURL and describes
 * each name listed in the Driver.properties resource.
 */
package com.galrilor.jdbcdriver;

import com.google.common.net.InetAddresses;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class Driver implements java.sql.Driver
{
 
    
    /**
     * Both parseURL and connect rewrite the rdp1 form to this prefix, so the parsing below only
     * ever sees jdbc:rdp:.
     */
    private static String driverPrefix = "jdbc:rdp:";
    /**
     * Chooses the JdbcConnection branch in connect; otherwise it is parsed exactly like
     * driverPrefix.
     */
    private static String driverPrefix1 = "jdbc:rdp1:";
    private static String defaultHost = "localhost";
    /**
     * Kept as a string because it is appended directly into the comma-separated port list.
     */
    private static String defaultPort = "4333";
    /**
     * Used as the federation when the URL path has one or two names; chkDuplicateKey lets a
     * federation query parameter replace this value.
     */
    private static String defaultFed = "DEFAULTFED";
    public static final int RDP10 = 0x00000001;
    // set once federation, catalog or schema are taken from the URL path
    private static boolean fedSet = false;
    private static boolean catSet = false;
    private static boolean schSet = false;

    /**
     * Property keys are lowercase because parseURL lowercases query parameter names, so a key read
     * from the URL matches these constants.
     */
    public static final String APPNAME = "appname";
    public static final String AUTOCOMMIT = "autocommit";
    public static final String BINDADDRESS = "bindaddress";
    public static final String BUFFERDIR = "bufferdir";
    public static final String BUFFERMAXMEMORY = "buffermaxmemory";
    public static final String BUFFERMINPACKETS = "bufferminpackets";
    public static final String CACHEMETA = "cachemetadata";
    public static final String CHARSET = "charset";
    public static final String CLIENT_KRB_PRINC = "clientkrbprincipal";
    public static final String FEDERATION = "federation";
    public static final String CATALOGNAME = "catalogname";
    public static final String DATABASENAME = "databasename";
    public static final String DOMAIN = "domain";
    public static final String INSTANCE = "instance";
    public static final String KEYTAB = "keytab";
    public static final String LANGUAGE = "language";
    public static final String LASTUPDATECOUNT = "lastupdatecount";
    public static final String LOBBUFFER = "lobbuffer";
    public static final String LOGFILE = "logfile";
    public static final String LOGINTIMEOUT = "logintimeout";
    public static final String MACADDRESS = "macaddress";
    public static final String MAXSTATEMENTS = "maxstatements";
    public static final String NAMEDPIPE = "namedpipe";
    public static final String PASSWORD = "password";
    public static final String PORTNUMBER = "portnumber";
    public static final String PROGNAME = "progname";
    public static final String SERVERNAME = "servername";
    public static final String SOTIMEOUT = "sotimeout";
    public static final String SOKEEPALIVE = "sokeepalive";
    public static final String TCPNODELAY = "tcpnodelay";
    public static final String RDP = "rdp";
    public static final String RDP_KRB_PRINC = "rdpkrbprincipal";
    public static final String USECURSORS = "usecursors";
    public static final String USEJCIFS = "usejcifs";
    public static final String USENTLMV2 = "usentlmv2";
    public static final String USELOBS = "uselobs";
    public static final String USER = "user";
    public static final String SENDSTRINGPARAMETERSASUNICODE = "useunicode";
    public static final String WSID = "wsid";
    public static final String XAEMULATION = "xaemulation";
    
    static {
        // Loading the class is enough to register the driver; a registration failure becomes a
        // RuntimeException, so class initialization fails.
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new RuntimeException("Can't register driver!");
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Driver#getMajorVersion()
     */
    @Override
    public int getMajorVersion()
    {
        return _getMajorVersion();
    }
    
    /**
     * The static forms let callers read the version without an instance; both delegate to
     * DriverVersion.
     */
    public static int _getMajorVersion()
    {
        return DriverVersion.getMajorVersion();
    }

    /* (non-Javadoc)
     * @see java.sql.Driver#getMinorVersion()
     */
    @Override
    public int getMinorVersion() {
        return _getMinorVersion();
    }
    
    public static int _getMinorVersion()
    {
        return DriverVersion.getMinorVersion();
    }

 


    public static final String getVersion()
    {
        return DriverVersion.getVersion();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "com.galrilor.jdbcdriver.Driver " + getVersion();
    }

    /* (non-Javadoc)
     * @see java.sql.Driver#jdbcCompliant()
     */
    @Override
    public boolean jdbcCompliant() {
        // Tools that inspect the driver are told it does not claim full JDBC compliance.
        return false;
    }

    /* (non-Javadoc)
     * @see java.sql.Driver#acceptsURL(java.lang.String)
     */
    @Override
    public boolean acceptsURL(String url) throws SQLException
    {
        // parseURL calls startsWith on the string and reads its last character, so null or empty
        // input must be turned away here.
        if (url == null || url.isEmpty()) {
            return false;
        }
        // A URL is accepted only if the whole parse succeeds, not merely the prefix check; the
        // parse also resets and sets the static path flags as a side effect.
        Properties properties = parseURL(url, null);
        return properties != null;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        boolean rdpDriver = false;
        // A URL this driver does not handle raises an exception here instead of the null return
        // that java.sql.Driver allows.
        if (url == null || (! url.startsWith(driverPrefix) && ! url.startsWith(driverPrefix1)))
            throw new SQLException("BAD Connection URL: " + url);


        if (url.startsWith(driverPrefix1)) {
            rdpDriver = true;
            url = url.replace(":rdp1:", ":rdp:");
        }

       
        
        Properties props = setupConnectProperties(url, info);
        if (!rdpDriver) {
            return RdpJdbcUtils.initial(url,props);
        } else {
            return new JdbcConnection(url, props);
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties props) throws SQLException {
        Properties parsedProps = parseURL(url, props == null ? new Properties() : props);
        // These two settings go into the caller's object only; parsedProps is a separate object
        // and does not receive them.
        if (props != null) {
            props.setProperty(SOTIMEOUT, "0");
            props.setProperty(SOKEEPALIVE, "true");
        }
        if (parsedProps == null)
            throw new SQLException("error.driver.badurl", "08001");

        parsedProps = DefaultProperties.addDefaultProperties(parsedProps);
        
        Map propertyMap = new HashMap();
        Map descriptionMap = new HashMap();
        Map choicesMap = createChoicesMap();
        Map requiredTrueMap = createRequiredTrueMap();
        Properties descriptions = new Properties();
        // The names and descriptions come from the Driver.properties resource next to this class,
        // so the result lists exactly the names in that file, not the constants above.
        try (InputStream in = Driver.class.getResourceAsStream("Driver.properties")) {
            descriptions.load(in);
        } catch (IOException e) {
            throw new SQLException("error.driver.properties", e);
        }
        // Each name maps to itself, so the key and value read in the loop below are the same
        // string.
        for (String name : descriptions.stringPropertyNames()) {
            propertyMap.put(name, name);
            descriptionMap.put(name, descriptions.getProperty(name));
        }

        // One entry per description; the order follows HashMap iteration, which is unspecified.
        DriverPropertyInfo[] dpi = new DriverPropertyInfo[propertyMap.size()];
        int i = 0;
        for (Iterator iter = propertyMap.entrySet().iterator(); iter.hasNext(); i++) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            String name = (String) entry.getValue();
            DriverPropertyInfo info = new DriverPropertyInfo(name, parsedProps.getProperty(name));
            info.description = (String) descriptionMap.get(key);
            // Only servername is marked required; its map value is null, which is why containsKey
            // is used.
            info.required = requiredTrueMap.containsKey(name);
            // Choices are offered only for the boolean flags registered in createChoicesMap.
            if (choicesMap.containsKey(name))
                    info.choices =  (String[]) choicesMap.get(name);
            dpi[i] = info;
        }

        return dpi;
    }

    /**
     * Builds properties in layers: values parsed from the URL, a fixed login timeout, the result
     * of DefaultProperties.addDefaultProperties, then the caller's info over all of these, and
     * finally environment credentials, which only fill a user or password that is missing or
     * empty.
     */
    private Properties setupConnectProperties(String url, Properties info) throws SQLException {
        url = parseUnified(url, info);
        Properties props = parseURL(url, info);

        if (props == null) {
            throw new SQLException("error.driver.badurl", "08001");
        }

        // A logintimeout given in the URL is overwritten with 30 here, but one given in info still
        // wins because putAll runs later.
        props.setProperty(LOGINTIMEOUT, Integer.toString(30));
        props = DefaultProperties.addDefaultProperties(props);

        // Caller entries, including MODE and DEFAULTCONNECTOR added by parseUnified, replace URL
        // values under the same key; info keys are matched case-sensitively, while URL keys were
        // lowercased.
        if (info != null)
            props.putAll(info);

        String username = System.getenv("RDP_USERNAME");
        String password = System.getenv("RDP_PASSWORD");
        if (username != null && (!props.containsKey(USER) || props.getProperty(USER).isEmpty())) {
            // A quoted environment username keeps its case and loses its quotes, while an unquoted
            // one is uppercased: 'Admin' gives Admin, admin gives ADMIN.
            if (username.startsWith("'") && username.endsWith("'"))
                username = unquote(username);
            else if (username.startsWith("\"") && username.endsWith("\"")) {
                username = unquote(username);
            } else
                username = username.toUpperCase();
            props.setProperty(USER, username);
        }
        if (password != null && (!props.containsKey(PASSWORD) || props.getProperty(PASSWORD).isEmpty())) {
            // The password is never case-folded; unquote removes quotes only when they wrap the
            // whole value.
            password = unquote(password);
            props.setProperty(PASSWORD, password);
        }

        return props;
    }

    /*
     * Removes the connector= part from the URL and records
     * the connection mode (and connector) in info
     */
    private String parseUnified(final String url, Properties info) {
    	String strippedUrl = url;
    	String unifiedUrl = "connector=";
    	if(url.toLowerCase().contains(unifiedUrl)) {
    		int unified_index = url.toLowerCase().indexOf(unifiedUrl);
    		int slash = url.length();
    		String tail = "";
    		for (int i = unified_index; i < url.length(); i++) {
				if(url.charAt(i)==('/') || url.charAt(i)==('&')) {
					slash = i;
					tail = String.valueOf(url.charAt(i));
					break;
				}
			}
    		
    		String connectorParam = url.substring(unified_index,slash);
    		strippedUrl = url.replace(connectorParam+tail, "");
    		if(connectorParam.contains("=")){
    			// split drops trailing empty strings, so connector= with nothing after it yields a
    			// single element and is rejected with an IllegalArgumentException rather than a
    			// SQLException.
    			if(connectorParam.split("=").length==1) {
    				throw new IllegalArgumentException(" Content after connector= cannot be empty\n");
    			}else {
    				
    				// Only the text between the first and second '=' is kept, with '?' and '&'
    				// removed; MODE and the connector go into info and reach the final properties
    				// through putAll in setupConnectProperties.
    				String connector = connectorParam.split("=")[1].replace("?","").replace("&","");
    				info.setProperty("MODE", RdpJdbcUtils.RDP_MODE.NATIVE+"");
    				info.setProperty("DEFAULTCONNECTOR", connector);

    			}
    		}else {
    			info.setProperty("MODE",RdpJdbcUtils.RDP_MODE.ANALYTICS+"");
    		}
    		
    	
    	}
    	if(strippedUrl.endsWith("/")||strippedUrl.endsWith("?")||strippedUrl.endsWith("&")) {
    		if(!strippedUrl.endsWith("//") && !strippedUrl.endsWith("/?") && !strippedUrl.endsWith("/&")) {

    			strippedUrl = strippedUrl.substring(0, strippedUrl.length()-1);
    		}
    	}  
    	if ((strippedUrl.endsWith("/?")||strippedUrl.endsWith("/&"))&&(!strippedUrl.endsWith("//"))) {
    		strippedUrl = strippedUrl.substring(0, strippedUrl.length()-2);
    	}
		return strippedUrl;
    }

    private static Map createChoicesMap() {
        HashMap choicesMap = new HashMap();
         
        String[] booleanChoices = { "true", "false" };
        choicesMap.put(CACHEMETA, booleanChoices);
        choicesMap.put(LASTUPDATECOUNT, booleanChoices);
        choicesMap.put(NAMEDPIPE, booleanChoices);
        choicesMap.put(TCPNODELAY, booleanChoices);
        choicesMap.put(SENDSTRINGPARAMETERSASUNICODE, booleanChoices);
        choicesMap.put(USECURSORS, booleanChoices);
        choicesMap.put(USELOBS, booleanChoices);
        choicesMap.put(XAEMULATION, booleanChoices);
        return choicesMap;
    }

    private static Map createRequiredTrueMap() {
        HashMap requiredTrueMap = new HashMap();
        requiredTrueMap.put(SERVERNAME, null);
        return requiredTrueMap;
    }

    /**
     * Returns null on any rejection instead of throwing, and callers turn that into false or a
     * SQLException. The accepted forms are jdbc:rdp: followed either by //hosts with optional
     * :port entries or by a single /name, then up to three slash-separated names, then
     * ?key=value&... options.
     */
    private static Properties parseURL(String url, Properties info)
    {
        Properties props = new Properties();
        int validSquareBracket = 0;
        String name1 = null;
        String name2 = null;
        String name3 = null;
        StringBuilder token = new StringBuilder(16);
        // The flags are reset on every parse because chkDuplicateKey checks them against this
        // URL's query options.
        fedSet = catSet = schSet = false;
        if (url.startsWith(driverPrefix1))
            url = url.replace(":rdp1:", ":rdp:");
        if (!url.startsWith(driverPrefix))
            return null;
        
        // Collapsing ", " lets a host list such as a, b split cleanly on ','.
        url = url.replaceAll(", ", ",");
        
        if (url.contains("\\") || url.contains("\\\\")) {
        	return null;
        }
        if (url.contains("/?") || url.contains("?/")) {
        	return null;
        }
        // A URL ending in '/', '=', '?' or '&' is rejected; the URL cannot be empty here because
        // it already passed the prefix check.
        int tmpPos = url.length()-1;
        if (url.charAt(tmpPos) == '/' || url.charAt(tmpPos) == '=' || url.charAt(tmpPos) == '?' || url.charAt(tmpPos) == '&') {
        	return null;
        }
        
        int pos = 0;
        // nextToken stops at ':', so the first two tokens must be exactly jdbc and rdp.
        pos = nextToken(url, pos, token);
        if (!"jdbc".equals(token.toString()))
            return null;

        pos = nextToken(url, pos,token);
        if (!"rdp".equals(token.toString()))
            return null;
        if (pos > url.length() || url.charAt(pos-1) != ':')
            return null;
        // Two slashes introduce a host list; a single slash means the first path name follows
        // directly, e.g. jdbc:rdp:/cat sets catalog cat with the default host and port.
        int cntSlash = 0;
        if (pos < url.length() && url.charAt(pos) == '/') {
            cntSlash++;
            if (pos+1  < url.length() && url.charAt(pos+1) == '/')
                cntSlash++;
        }
        
        if (cntSlash > 0) {
            pos = nextToken(url, pos, token);
        	
        	if(token.length()>0) {
        		return null;
        	}
        	
        	
            // 1 means only one kind of bracket appears in the URL, which is rejected; 2 means both
            // appear, which switches host checking below to IP literals.
            validSquareBracket = verifySquareBracket(url);
            if (validSquareBracket == 1){ 
            	return null;
        	}
        
            pos = nextToken(url, pos, token);
            String host = null;
            if (cntSlash == 2) {
                host = token.toString();
  
            } else if (cntSlash == 1) {
                // In the single-slash form this token is the first path name, and any name
                // containing localhost is rejected.
                name1 = token.toString();
              if (name1.contains("localhost"))
                  return null;
            }
            // The host list is read again from the raw text after "//", up to the next '/', rather
            // than from the tokens.
            String urlServer = url.substring(driverPrefix.length());
            
              if (urlServer.startsWith("//")) {
            	  
            	  urlServer = urlServer.substring(2);
                  int slash = urlServer.indexOf('/');
  				if (slash == -1)
  					slash = urlServer.length();

  				
  				
  				String[] addresses = urlServer.substring(0, slash).split(",");
                StringBuilder hosts= new StringBuilder();
                StringBuilder ports= new StringBuilder();

                int index = 0;
                
                
                for (int addr = 0; addr < addresses.length; addr++) {

  					String address = addresses[addr];

  					int portIdx = address.lastIndexOf(':');
  					// Comparing with the last ']' separates a port colon from IPv6 colons:
  					// [::1]:4000 gives port 4000, while [::1] has its last ':' before ']' and gets
  					// the default port.
  					if (portIdx != -1 && address.lastIndexOf(']') < portIdx) {
  						String portStr = address.substring(portIdx + 1);
  							index = 0;
        				   // With no '/' after the host list, the address runs into the query
        				   // part, so the port is cut at '?' or '/'; for example 1?a=b gives 1.
        				   if (portStr.contains("?")) {
        					 index = portStr.indexOf('?');
        				   }
        				   else if (portStr.contains("/")) {
        					index = portStr.indexOf('/');
        				   }
        				   if (index > 0) {
        					   portStr = portStr.substring(0, index);
        				   }
        				   int port = 0;
      					try {
      						// The port must be an integer from 1 to 65535; anything else rejects
      						// the URL.
      						port = Integer.parseInt(portStr);
      						if (!(port > 0 && port <= 65535))
      							return null;
      					} catch (NumberFormatException ex) {
      						return null;
      					}
      					host = address.substring(0, portIdx);
      					ports.append(portStr);
  					} else {
  						// A default port is added for every host without one, so the port list
  						// stays aligned with the host list by position.
  						ports.append(defaultPort);
  						host = address;
  					}
  					index =0;
  					// The same cut at '?' or '/' applies to a host without a port, e.g. h?a=b
  					// gives h.
  					if (host.contains("?")) {
       					 index = host.indexOf('?');
       				   }
       				   else if (host.contains("/")) {
       					index = host.indexOf('/');
       				   }
       				   if (index > 0) {
       					   host = host.substring(0, index);
       				   }
  					if (host==null || host.length() == 0)
  						host = defaultHost;
  					else if (host.matches("[?$!@#%*()+<>,;\\\\|=\\-/&]")) {
  						return null;   
  					} else
  						if (host.contains(" ")) {
  							return null;   
  							}

					// The bracket result covers the whole URL, so a bracket anywhere makes every
					// host stripped of brackets and required to be an IP literal; otherwise
					// verifyHost applies.
					if (validSquareBracket >= 2) {
						host = host.replace("[", " ");
						host = host.replace("]", " ");
						host = host.trim();
						if (!InetAddresses.isInetAddress(host))
							return null;
					} else if (!verifyHost(host))
						return null;

  					
  					if (host.contains("//"))
  						return null;
  					
  				  hosts.append(host);
                  ports.append(',');
                  hosts.append(',');
  				}
                
                // Removes the trailing commas. For example a:1,b gives servername a,b and
                // portnumber 1,4333.
                ports.setLength(ports.length() - 1);
                hosts.setLength(hosts.length() - 1);
                props.setProperty(PORTNUMBER, ports.toString());
				props.setProperty(SERVERNAME, hosts.toString());
                
  			} else {
  				props.setProperty(PORTNUMBER, defaultPort);
  				props.setProperty(SERVERNAME, defaultHost);
  				 	
  			}
            // Steps over the port token so that pos reaches the path separator.
            if (url.charAt(pos-1) == ':' && pos < url.length()) {
                pos = nextToken(url, pos,token);
  			
  			}

            // Reads up to three path segments; nextToken stops after a '/', so a '/' just before
            // pos means another segment follows.
            if (url.charAt(pos-1) == '/' && pos < url.length()) {
                pos = nextToken(url, pos,token);
                name1 = token.toString();

                if (name1 == null || name1.isEmpty())
                    return null;
                if (url.charAt(pos-1) == '/' && pos < url.length()) {
                    pos = nextToken(url, pos,token);
                    name2 = token.toString();
                    if (url.charAt(pos-1) == '/' && pos < url.length()) {
                        pos = nextToken(url, pos,token);
                        name3 = token.toString();
                    }
                }
            }
            if (pos == url.length() && url.charAt(pos-1) == '/') {
            	return null;
            }
            
            // Three names give federation, catalog and database; two give the default federation
            // plus catalog and database; one gives the default federation plus catalog. The flags
            // record which of these came from the path.
            if(name1!=null && name2!=null && name3!=null) {
            	
            	// A fourth path segment is rejected.
            	if (url.charAt(pos-1) == '/' && pos < url.length()) {
                	return null;
                }
            	
            	props.setProperty(FEDERATION, name1);
                props.setProperty(CATALOGNAME, name2);
                props.setProperty(DATABASENAME, name3);
                schSet = true;
                catSet =true;
                fedSet =true;
            } else if (name1!=null && name2 != null) {
                    props.setProperty(FEDERATION, defaultFed);
                    props.setProperty(CATALOGNAME, name1);
                    props.setProperty(DATABASENAME, name2);
                    schSet = true;
                    catSet =true;
            } else if (name1 !=null && !name1.isEmpty()) {
            		
            		props.setProperty(FEDERATION, defaultFed);
            		props.setProperty(CATALOGNAME, name1);
            		catSet =true;
            }
            
            if (pos == url.length() && (url.charAt(pos-1) == '/'  || url.charAt(pos-1) == '='))
            	return null;
            
        } else {
           // Without slashes, this read only consumes the next delimiter, e.g. jdbc:rdp:?a=1 moves
           // past '?' so the option loop reads a=1.
           pos = nextToken(url, pos,token);
            props.setProperty(PORTNUMBER, defaultPort);
            props.setProperty(SERVERNAME, defaultHost);

        }
        // The loop runs only while the token just read ended at '&' or '?', so a ';' or ':'
        // delimiter ends option parsing.
        while (url.charAt(pos-1) == '&' ||  url.charAt(pos-1) == '?'  ) {
            if (pos >= url.length())
                break;
            pos = nextToken(url, pos,token);
            String tmp = token.toString();
            if (tmp.isEmpty())
                continue;
            // An '=' inside quotes is not a split point. The key and the value must both be
            // non-empty; otherwise the whole token becomes a key with an empty value, e.g. ssl
            // gives ssl="".
            int index = findInQuotedString(tmp, '=');
            if (index > 0 && index < tmp.length()-1 ) {
                // Keys are lowercased and values keep their case.
                String key = unquote(tmp.substring(0, index).toLowerCase());
                String val = unquote(tmp.substring(index + 1));
                // A repeated key normally keeps the last value; only federation, catalog and
                // database conflicts with the path are rejected. Example: /c?catalogname=x fails
                // because catSet is true, while one path name plus federation=x is allowed because
                // the existing value is the default federation.
                String existingVal = props.getProperty(key);
                if (existingVal != null && chkDuplicateKey(key,existingVal))
                	return null;
                
                
                props.setProperty(key, val);

            } else {
                props.setProperty(unquote(tmp.toLowerCase()), "");
            }
            if (pos == url.length() && (url.charAt(pos-1) == '&'  || url.charAt(pos-1) == '='))
            	return null;
            
        }
       return props;
    }

    /**
     * Reads from pos up to an unquoted ':', ';', '?', '&' or '/' and returns the index after that
     * delimiter, or after both slashes for "//". The delimiter is left out of the token, but quote
     * and bracket characters are kept. Example: [::1]:5 yields the token [::1], with pos just past
     * the following ':'.
     */
    private static int nextToken(String url, int pos, StringBuilder token) {
        token.setLength(0);
        boolean inQuote = false;
        char quoteChar = '\"';
        while (pos < url.length()) {
            char ch = url.charAt(pos++);
           
            if (!inQuote) {
                if (ch == ':' || ch == ';' || ch == '?' || ch == '&')
                    return pos;
                if (ch == '/') {
                    if(pos < url.length() && url.charAt(pos) == '/')
                         pos++;
                    return pos;
                }
            }
            // '[' opens a group closed by ']', so IPv6 colons do not end the token.
            if (ch == '[') {
                inQuote = true;
                quoteChar = ']';
                token.append(ch);
                continue;
            }
            if (!inQuote && (ch == '\"'|| ch == '\'')) {
                inQuote = true;
                quoteChar = ch;
                token.append(ch);
                continue;
            }
            if (ch == quoteChar) {
                inQuote = false;
            }
            token.append(ch);

        }
        return pos;
    }

    /**
     * Returns the index of the first ch outside a '...' or "..." section, or -1; for a='x=y' it
     * returns 1.
     */
    private static int findInQuotedString(String s, char ch)
    {
        boolean inQuotes = false;
        char quoteChar = '\'';
        for (int i = 0; i < s.length(); i++) {
            char currentChar = s.charAt(i);
            if (currentChar  == '\'' || currentChar  == '\"') {
                if (inQuotes == false) {
                    inQuotes = true;
                    quoteChar = currentChar;
                } else if (currentChar == quoteChar ) {
                    inQuotes = false;
                }
                    
            }
            else if (inQuotes == false && currentChar == ch)
                return   i;

        }
        return -1;
    }

    /**
     * Removes one matching outer pair of quotes and collapses doubled quotes of the other kind,
     * e.g. 'a""b' becomes a"b.
     */
    private static String unquote(String s)
    {
        if (s.startsWith("'") && s.endsWith("'")) {
            return s.substring(1, s.length()-1).replace("\"\"", "\"");
        }
        if (s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length()-1).replace("''", "\'");
        }
        return s;
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Driver-level logging through java.util.logging is not supported.
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
    
    /*
     * validate the host name 
     * must be an IP address or start with a letter
     */
    private static Boolean verifyHost(String host) {
    	
    		
        // A name that is not an IP literal and starts with a digit or symbol is rejected, e.g.
        // 1host; the result is a boxed Boolean.
        if (host == null)
          return false;      
        if (host.isEmpty())
          return false;
        if (InetAddresses.isInetAddress(host))
          return true;
        if (Character.isLetter(host.charAt(0)))
            return true;
        
        return false;
    }
    
    /*
     * Verify the square brackets if
     * they are in pairs
     */
    private static int verifySquareBracket(String url) {
    	
    	// Only checks whether each bracket character appears; order and count are not checked, so
    	// ]x[ also gives 2.
    	if (url.contains("[") ){
    		if (url.contains("]"))
    			return 2; 
    		else 
    			return 1;
    	} else if (url.contains("]") )
    		return 1;
    	return 0;
    }
    
    /*
     * verify the multiple federation, db and 
     * schema are not allowed. 
     */
    private static Boolean chkDuplicateKey(String key, String existingVal) {
    	// Matching uses contains, so any key containing these names counts. The result depends on
    	// flags that parseURL set earlier in the same parse.
    	if (key.contains(Driver.FEDERATION) && !existingVal.equals(defaultFed) && fedSet)
    		return true;
    	else if (key.contains(Driver.CATALOGNAME) && catSet)
    		return true;
    	else if (key.contains(Driver.DATABASENAME) && schSet)
    		return true;
      return false;
    }
}
