package properties.utilities;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.apache.log4j.Logger;

import properties.data.DataSourceFactory;
import properties.data.PropertyDatabaseConfiguration;

public class PropertyConfig {
	
	private static Map<String, String> propertiesMap;
	private static DataSource dataSource;
	private static String table;
	private static String groupColumn;
	private static String keyColumn;
	private static String valueColumn;
	
	private static Logger log = Logger.getLogger(PropertyConfig.class);

	public static synchronized Map<String, String> getPropertiesMap() {

		if (propertiesMap == null) {
			getAllProperties(true);
		}
		return propertiesMap;
	}
	
	private static void init() {
    	try {
        	CompositeConfiguration propertiesConfDB = new CompositeConfiguration();
        	propertiesConfDB.addConfiguration(new SystemConfiguration());
        	propertiesConfDB.addConfiguration(new PropertiesConfiguration("db.properties"));
        	table = propertiesConfDB.getString("TABLE_NAME");
        	groupColumn = propertiesConfDB.getString("GROUP_COLUMN");
        	keyColumn = propertiesConfDB.getString("KEY_COLUMN");
        	valueColumn = propertiesConfDB.getString("VALUE_COLUMN");
			propertiesMap = getAllProperties(true);
		} catch (ConfigurationException e) {
			log.error("[Property.init] Error: " + e.getMessage());
		}
    }
	
	public static PropertyDatabaseConfiguration getConfig() {
		return getConfig("");
	}
    public static PropertyDatabaseConfiguration getConfig(String grup) {
    	if(table == null 
    	|| groupColumn == null 
    	|| keyColumn == null 
    	|| valueColumn == null) {
    		init();
    	}
        PropertyDatabaseConfiguration config = new PropertyDatabaseConfiguration(dataSourceSingleton(), table, groupColumn, keyColumn, valueColumn, grup, true);
        return config;
    }
    
    private static DataSource dataSourceSingleton() {
    	if(dataSource == null) {
    		dataSource = DataSourceFactory.getOracleDataSource();
    	}
    	return dataSource;
    }
    
	/**
	 * Guarda una propiedad
	 * @param property
	 * @param value
	 * @param actualitza indica que debe actualizar la property en la BBDD. En caso contrario, se guardará en el Mapa
	 * @return
	 */
	public static boolean saveProperty (String property, String value, boolean actualitza) {
		String grup = property.substring(0, property.lastIndexOf("."));
		String key = property.substring(property.lastIndexOf(".") + 1, property.length());
		PropertyDatabaseConfiguration config = getConfig(grup);
		return saveProperty(config, grup, key, value, actualitza);
	}
	
	/**
	 * Guarda una property con el grupo y key informados
	 * @param grup
	 * @param key
	 * @param value
	 * @param actualitza indica que debe actualizar la property en la BBDD. En caso contrario, se guardará en el Mapa
	 * @return
	 */
	public static boolean saveProperty (String grup, String key, String value, boolean actualitza) {
		PropertyDatabaseConfiguration config = getConfig(grup);
		return saveProperty(config, grup, key, value, actualitza);
	}
	
	/**
	 * Guarda una property, pudiendo hacerlo tanto en la BBDD como en el Mapa.
	 * @param config
	 * @param grup
	 * @param key
	 * @param value
	 * @param actualitza indica que debe actualizar la property en la BBDD. En caso contrario, se guardará en el Mapa
	 * @return
	 */
	public static synchronized boolean saveProperty (PropertyDatabaseConfiguration config, String grup, String key, String value, boolean actualitza) {
		boolean result = false;
		try {
			if(actualitza) {
				if(config.containsKey(key)) {
					config.clearProperty(key);
				}
				config.addProperty(key, value);
				result = config.containsKey(key);
				if(result) {
					getAllProperties(actualitza);
				}
			}else {
				String keyTemp = grup + "." + key;
				if(getPropertiesMap().containsKey(keyTemp)) {
					getPropertiesMap().remove(keyTemp);
				}
				getPropertiesMap().put(keyTemp, value);
				result = getPropertiesMap().containsKey(keyTemp);
			}
		} catch (Exception e) {
			String error = "Error al guardar la property " + key + ": " + e.getMessage();
			log.error("[Property.saveProperty] " + error);
		}
		
		return result;
	}

	/**
	 * Retorna el valor de la property indicada (mirarà en el Mapa porque es millor per als accessos)
	 * @param property
	 * @return
	 * @throws Exception
	 */
	public static synchronized String getProperty(String property) throws Exception {

		String result = "";

		boolean exists = getPropertiesMap().containsKey(property);
		if (exists) {
			result = getResultProperty(property);
		}else {
			propertiesMap = getAllProperties(true);
			exists = getPropertiesMap().containsKey(property);
			if(!exists) {
				String error = "La variable " + property + " no existe";
				log.warn("[Property.getProperty] " + error);
				throw new Exception("************ " + error + " ************");
			}else {
				result = getResultProperty(property);
			}
		}
		return result;
	}
	
	/**
	 * Recupera el valor de la property (o error si falla)
	 * @param property
	 * @return
	 * @throws Exception
	 */
	private static String getResultProperty(String property) throws Exception {
		String result = "";

		if (getPropertiesMap().get(property) != null && !getPropertiesMap().get(property).equals("")) {
			result = getPropertiesMap().get(property);
		}else {
			String error = "La variable " + property + " no tiene valor";
			log.warn("[Property.getResultProperty] " + error);
			throw new Exception("************ " + error + " ************");
		}
		return result;
	}
	
	/**
	 * Retorna el valor de la property en formato Long
	 * @param property
	 * @return Long
	 * @throws Exception
	 */
	public static Long getPropertyLong(String property) throws Exception {
		Long result = new Long(-1);
		String propertyValue = getProperty(property);
		if(!propertyValue.equals("") && Util.isNumber(propertyValue)) {
			result = new Long(propertyValue);
		}else {
			String error = "La variable " + property + " no es un Long (valor: " + propertyValue + ")";
			log.warn("[Property.getPropertyLong] " + error);
			throw new Exception("************ " + error + " ************");
		}

		return result;
	}
	
	/**
	 * Retorna el valor de la property en formato Integer
	 * @param property
	 * @return Integer
	 * @throws Exception
	 */
	public static Integer getPropertyInteger(String property) throws Exception {
		Integer result = new Integer(-1);
		String propertyValue = getProperty(property);
		if(!propertyValue.equals("") && Util.isNumber(propertyValue)) {
			result = new Integer(propertyValue);
		}else {
			String error = "La variable " + property + " no es un Integer (valor: " + propertyValue + ")";
			log.warn("[Property.getPropertyLong] " + error);
			throw new Exception("************ " + error + " ************");
		}

		return result;
	}
	
	/**
	 * Retorna el valor de la property en formato Boolean
	 * @param property
	 * @return Boolean
	 * @throws Exception
	 */
	public static Boolean getPropertyBoolean(String property) throws Exception {
		Boolean result = new Boolean(false);
		String propertyValue = getProperty(property);
		if(!propertyValue.equals("") && (propertyValue.equalsIgnoreCase("true") || propertyValue.equalsIgnoreCase("false")) ) {
			result = new Boolean(propertyValue);
		}else {
			String error = "La variable " + property + " no es un Boolean (valor: " + propertyValue + ")";
			log.warn("[Property.getPropertyBoolean] " + error);
			throw new Exception("************ " + error + " ************");
		}
		return result;
	}
	
	/**
	 * Obtiene todas las properties de un grupo (sin acotar 'grupo' del nombre de la propiedad) retornandolas en un set
	 * @param grup
	 * @return
	 */
	public static synchronized Set<String> getPropertiesByGroup(String grup){
		Set<String> propertiesGroup = new HashSet<String>();
		if (getPropertiesMap() != null && !getPropertiesMap().isEmpty() && !getPropertiesMap().keySet().isEmpty()) {
			for (String property : propertiesMap.keySet()) {
				if (property.substring(0, property.lastIndexOf(".")).equals(grup)) {
					String propertyGroup = property.replace(grup + ".", "");
					propertiesGroup.add(propertyGroup);
				}
			}
		}
		return propertiesGroup;
	}
	
	/**
	 * Obtiene el mapa de propiedades. En caso de indicar que debe actualizarlo, indica que desde el origen (BBDD)
	 * @param actualitza representa que debe actualizar los datos desde la BBDD
	 * @return
	 */
	public static synchronized Map<String, String> getAllProperties (boolean actualitza) {
		if(actualitza) {
			propertiesMap = getConfig().getAllProperties();
		}
		return propertiesMap;
	}
}
