/*
 * Serves a single GET endpoint that reads, saves and lists configuration properties held by
 * PropertyConfig, and renders the outcome as an HTML page. Each request first works out this
 * server's host name, read from a JVM system property named by the weblogic.Name property, and its
 * IP. It rejects the operation unless the ip and host parameters, which default to those values,
 * match. The numeric m parameter selects the operation. Saves and full listings can then be
 * repeated on the servers listed in ws.servers by actualitzaServers, which re-issues the same
 * request to each server.
 */
package properties.controller;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import properties.utilities.Crypto;
import properties.utilities.PropertyConfig;
import properties.utilities.Util;

public class PropertiesController extends HttpServlet {
	
	private static final Logger logger = Logger.getLogger(PropertiesController.class.getName());
	
	/**
	 * Names of the query parameters read by doGet; actualitzaServers leaves actServers, ip and
	 * host out of the parameters it forwards.
	 */
	private static final String methodReq = "m";
	
	private static final String propertyReq = "property";
	
	private static final String valueReq = "value";
	
	private static final String groupReq = "group";
	
	private static final String actReq = "act";
	
	private static final String actServersReq = "actServers";
	
	private static final String ipReq = "ip";
	
	private static final String hostReq = "host";
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Values of the m parameter; any other value, including the 0 kept when m is missing or not
	 * numeric, falls to the default branch.
	 */
	private static final int GET_PROPERTY_BD = 1;
	private static final int SAVE_PROPERTY_BD = 2;
	private static final int VIEW_PROPERTIES_BY_GROUP_BD = 3;
	private static final int VIEW_ALL_PROPERTIES = 4;
	
	/**
	 * Keys looked up in PropertyConfig; the value of weblogic.Name is the name of a system
	 * property, not the host itself.
	 */
	private static final String propertyHost = "ws.host";
	private static final String propertyPass = "ws.pass";
	private static final String propertyServers = "ws.servers";
	private static final String propertyWeblogicName = "weblogic.Name";

	@Override
	public void init() {
		PropertyConfig.getPropertiesMap();
	}

    @Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    	String res = "";
    	int opcio = 0;
    	// If the lookup below throws, the key itself is used as the system property name, so host
    	// comes from System.getProperty("weblogic.Name").
    	String webName = propertyWeblogicName;
		
		try {
			webName = PropertyConfig.getProperty(propertyWeblogicName);
		} catch (Exception e) {
			logger.info("[gestorProperties] [doGet] " + e.getMessage());
		}
		String host = "";
		
		// A null or empty name leaves host empty, and a missing system property is also turned
		// into an empty string.
		if (webName != null && webName.length() > 0) {
			host = System.getProperty(webName);
			if (host == null) {
				host = "";
			}
		}
		
		// m must be present, non-empty and numeric according to Util.isNumber, otherwise opcio
		// stays 0.
		if (req.getParameter(methodReq) != null 
		&& !req.getParameter(methodReq).equals("") 
		&& Util.isNumber(req.getParameter(methodReq))) {
			opcio = Integer.parseInt(req.getParameter(methodReq));
		}
		
		String property = req.getParameter(propertyReq);
		String value = req.getParameter(valueReq);
		String group = req.getParameter(groupReq);
		
		// new Boolean(String) is true only for a case-insensitive "true"; null or any other text
		// gives false.
		Boolean actualitza = new Boolean(req.getParameter(actReq));
		Boolean actualitzaRestaServers = new Boolean(req.getParameter(actServersReq));
		String ip = getIpAdress();
		String ipTarget = req.getParameter(ipReq);
		String hostTarget = req.getParameter(hostReq);
		
		//si no existeix valor informat per ip o host, agafarà el del servidor
		if(ipTarget == null  || (ipTarget != null && ipTarget.equals(""))) {
			ipTarget = ip;
		}
		if(hostTarget == null || (hostTarget != null && hostTarget.equals(""))) {
			hostTarget = host;
		}
		// Returns ws.host, first storing host under that key in the in-memory map when ws.host is
		// missing or empty.
		String hostInMap = actualitzaHostname(host);
		
    	// Usage text for every operation plus this server's host and IP; it is printed above every
    	// result.
    	String resMenu = "Opciones:<br>- Recuperar property: " + methodReq + "=1, informar " + propertyReq + ". [Opcionales] " + ipReq + ", " + hostReq + "<br>"
				+ "- Guardar property: " + methodReq + "=2, informar " + propertyReq + ", " + valueReq + ". [Opcionales] " + actReq + " (boolean: true/false), " + actServersReq + " (boolean: true/false), " + ipReq + ", " + hostReq + "<br>"
				+ "- Recuperar listado de properties: " + methodReq + "=3 e informar " + groupReq + ". [Opcionales] " + ipReq + ", " + hostReq + "<br>"
				+ "- Recuperar/actualiza el listado de todas las properties: " + methodReq + "=4. [Opcionales] " + actReq + " (boolean true/false), " + actServersReq + " (boolean: true/false), " + ipReq + ", " + hostReq + "<br>"
				+ "<br>Nota: <br>- El formato de property es [grupo]." + "[propiedad]"
				+ "<br>- '" + actReq + "' permite actualizar los datos del mapa con los datos de la BBDD. Valores validos (true/false)"
				+ "<br>- '" + actServersReq + "' permite actualizar los datos de los otros servidores. Valores validos (true/false)"
				+ "<br>- En caso de no informar " + actReq + ", el valor por defecto es true (para " + methodReq + "=2) y " + actServersReq + " es false."
				+ "<br><br>---------------------------<br>Servidor: " + host + " - " + ip + "<br>---------------------------<br><br>";

    	// ipTarget must equal this server's IP and hostTarget must equal hostInMap; an omitted
    	// host defaults to host, so the check passes only when ws.host holds that same value.
    	if(!ipTarget.equals(ip) || !hostInMap.equals(hostTarget)) {
    		res = "La ip o el host indicados no coinciden";
    	}else {
			switch (opcio) {
				case GET_PROPERTY_BD:
					res = "No existe la propiedad o no tiene valor: " + escapeHtml(property);
					String myProperty = null;
					// Only names containing a dot are looked up; getProperty throws for unknown or
					// empty values, leaving myProperty null and the exception message in res.
					if(property != null && !property.equals("") && property.contains(".")) {
						
						try {	
							myProperty = PropertyConfig.getProperty(property);
						}catch (Exception e) {
							logger.warn("[gestorProperties] [doGet] Error al recuperar la property: " + e.getMessage());
							res = "Error al recuperar la property: <br>" + escapeHtml(e.getMessage());
						}
						
						if(myProperty != null) {
							res = "Property: " + escapeHtml(property) + " tiene el valor: " + escapeHtml(myProperty);
							logger.info("[gestorProperties] [doGet] " + res);
						}
					}else {
						logger.warn("[gestorProperties] [doGet] " + res);
					}
					break;
				case SAVE_PROPERTY_BD:
					boolean result = false;
					String grup;
					String key;
					
					// For saves a missing or empty act means true, so the value is written to the
					// database; act=false writes only to the in-memory map.
					if(req.getParameter(actReq) == null 
					|| (req.getParameter(actReq) != null && req.getParameter(actReq).equals("")) ) {
						actualitza = true;
					}
					
					if(property != null && !property.equals("") && property.contains(".")) {
						// Splits at the last dot: a.b.c gives group a.b and key c.
						grup = property.substring(0, property.lastIndexOf("."));
						key = property.substring(property.lastIndexOf(".") + 1, property.length());
						// Only ws.pass is encrypted with Crypto before storing; an empty value is
						// stored unencrypted.
						if(property.equals(propertyPass) && value != null && !value.equals("")) {
							value = Crypto.EncryptText(value);
						}
						result = PropertyConfig.saveProperty(grup, key, value, actualitza);
					}
					
					res = "Error al guardar la propiedad: " + escapeHtml(property);
					
					if(result) {
						// saved keeps the raw text for the log, while res carries the escaped form
						// for the page.
						String saved = "Se ha guardado la propiedad: " + property + " tiene el valor: " + value;
						res = "Se ha guardado la propiedad: " + escapeHtml(property) + " tiene el valor: " + escapeHtml(value);
						res += "<br>";
						logger.info("[PropertyConfig.doGet] " + saved + " -- ¿guardada en BBDD? (true BBDD/false Mapa) " + actualitza);
						if(actualitza) {
							res += "<p style=\"color:#4CAF50;\">En la BBDD</p>";
						}else {
							res += "<p style=\"color:#0000cd;\">En el Mapa</p>";
						}
						
	    				// Other servers are updated only after a successful local save.
	    				if(actualitzaRestaServers) {
	        				res = actualitzaServers(req, res, SAVE_PROPERTY_BD);
	        			}
					}else {
						logger.warn("[gestorProperties] [doGet] " + res);
					}
					break;
				case VIEW_PROPERTIES_BY_GROUP_BD:
			    	
					res = "No existe este grupo de propiedades";
			    	
			    	// getPropertiesByGroup returns the key suffixes whose part before the last dot
			    	// equals group; an empty set keeps the not-found message.
			    	if(group != null) {
			        	Set<String> properties = PropertyConfig.getPropertiesByGroup(group);
			    		if(!properties.isEmpty()) {
			    			res = "<h3>Listado de propiedades del grupo " + escapeHtml(group) + ":</h3><br>";
			    			for(String prop : properties) {
			    				res += "- " + escapeHtml(prop) + "<br>";
			    			}
			    		}
			    	}
			    	break;
				case VIEW_ALL_PROPERTIES:
			    	res = "No existe ninguna propiedad";
			        // With act=true the map is reloaded from the database first; unlike a save, a
			        // missing act stays false here, so the cached map is listed.
			        Map<String, String> propertiesMap = PropertyConfig.getAllProperties(actualitza);
			    	
			        if(propertiesMap != null && !propertiesMap.isEmpty()) {
			        	res = "<h3>Listado de propiedades:</h3><br>";
			        	if(actualitza) {
			        		res += "<p style=\"color:#4CAF50;\">Actualizado de la BBDD</p><br>";
			        	}else {
			        		res += "<p style=\"color:#0000cd;\">Datos del Mapa</p><br>";
			        	}
			    		// The TreeSet sorts the keys so the listing is alphabetical.
			    		Set<String> ts = new TreeSet<String>(propertiesMap.keySet());
			    		
			        	for(String prop : ts) {
			        		res += "- <b>" + escapeHtml(prop) + "</b> => <b>" + escapeHtml(propertiesMap.get(prop)) + "</b><br>";
			        	}
			        	
			        	if(actualitzaRestaServers) {
			        		res = actualitzaServers(req, res, VIEW_ALL_PROPERTIES);
			        	}
			        }
			    	break;
				default:
					// res is still empty on this path, so += yields just this message.
					res += "Opcion no valida: " + opcio;
					break;
			}
    	}

    	// The usage menu is prefixed whatever the outcome.
    	String html = "<html><body>" + resMenu + res + "<br></body></html>";
    	resp.setContentType("text/html");
    	
    	ServletOutputStream out = resp.getOutputStream();
		out.println(html);
		
		out.flush();
		out.close();
	}
    
    /**
     * Actualiza los demás servidores que tienen instalada una instancia del WS.
     * Para cada uno accede al servicio en rest y se actualiza. Luego se retorna con la respuesta
     * @param req
     * @param res
     * @param method
     * @return
     */
    private String actualitzaServers(HttpServletRequest req, String res, int method) {
    	
    	// Declared outside the try so the catch can log the server list it used.
    	String servers = null;
    	try {
    		servers = PropertyConfig.getProperty(propertyServers);
    		String[] serversArray = null;
    		// ws.servers is a semicolon-separated list of base URLs, and each entry is prefixed to
    		// this request's URI.
    		if(servers.contains(";")) {
    			serversArray = servers.split(";");
    		}else {
    			serversArray= new String[] { servers };
    		}
    		for(String server : serversArray) {
    			Map<String, String[]> params = req.getParameterMap();
    			int i = 0;
    			String strParams = "";
    			for (String key : params.keySet()) {
    				// actServers, ip and host are dropped so that each remote server checks
    				// against its own address and does not forward the request again; only the
    				// first value of each parameter is sent.
    				if(!key.equals(actServersReq) && !key.equals(ipReq) && !key.equals(hostReq)) {
    					if(i == 0) {
    						strParams += "?";
    					}else {
    						strParams += "&";
    					}
    					String val = params.get(key)[0];
    					// Example: m=2, property=a.b, value=x y gives ?m=2&property=a.b&value=x+y,
    					// in the parameter map's iteration order.
    					strParams += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(val, "UTF-8");
    					i++;
    				}
    			}
    			String strUrl = server + req.getRequestURI() + strParams;
    			URL url = new URL(strUrl);
    			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    			
    			// getResponseCode sends the GET; the body is never read, and only the status code
    			// is reported.
    			res += "<br>Server: " + escapeHtml(server) + " ==> respuesta: " + conn.getResponseCode();
    			res += "<br>URL: " + escapeHtml(strUrl);
    			conn.disconnect();
    		}
    	} catch (Exception e) {
    		// Any failure, such as a missing ws.servers or an unreachable server, ends the loop
    		// and appends one error line, while servers already reached keep their lines.
    		String metodo = "";
    		if(method == VIEW_ALL_PROPERTIES) {
    			metodo = "[Cargar todas las properties]";
    		}else if(method == SAVE_PROPERTY_BD){
    			metodo = "[Guardar property]";
    		}
    		res += "<br><p style=\"color:red;\">Error: " + escapeHtml(e.getMessage()) + "</p>";
    		logger.error("[gestorProperties] " + metodo + " Error: " + e.getMessage() + " - Servers: " + servers);
    	}
    	
    	return res;
    }
    
    /**
     * Recupera la IP del servidor
     * @return
     */
    public static String getIpAdress() {
    	String ip = null;
    	try {
    		// Returns null if the local host address cannot be resolved.
    		ip = InetAddress.getLocalHost().getHostAddress();
    	} catch (Exception e) {
    		logger.error("[getIpAdress] Error al recuperar IP: " + e.getMessage());
    	}
    	return ip;
    }
    
    /**
     * Replaces the five HTML-special characters with entities, so "<b>" becomes "&lt;b&gt;"; null
     * is returned as null, which concatenation prints as "null".
     */
    private static String escapeHtml(String text) {
    	if (text == null) {
    		return null;
    	}
    	StringBuilder sb = new StringBuilder(text.length());
    	for (char c : text.toCharArray()) {
    		switch (c) {
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '&': sb.append("&amp;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c); break;
    		}
    	}
    	return sb.toString();
    }
    
	/**
	 * Recupera el hostname del servidor 
	 * @param host
	 * @return
	 */
	private String actualitzaHostname(String host) {
		String valuehostProperty = null;
		try {
			valuehostProperty = PropertyConfig.getProperty(propertyHost);
		} catch (Exception e) {
			logger.info("[gestorProperties] [actualitzaHostname] " + e.getMessage());
		}
		
		// The detected host is stored with actualitza false, so it goes only into the in-memory
		// map under group ws and key host, and later calls find it there.
		if (valuehostProperty == null || (valuehostProperty != null && valuehostProperty.equals(""))) {
			valuehostProperty = host;
			PropertyConfig.saveProperty(propertyHost, valuehostProperty, false);
		}
		
		return valuehostProperty;
	}

}
