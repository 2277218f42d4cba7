/*
 * Builds a DataSource by reading the JNDI name ORACLE_JNDI from system properties, then from
 * db.properties, and looking it up in the naming context.
 */
package properties.data;

import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.apache.log4j.Logger;

public class DataSourceFactory {
    
	private static Logger log = Logger.getLogger(DataSourceFactory.class);

	public static DataSource getOracleDataSource(){
		DataSource ds = null;
        try {
        	CompositeConfiguration config = new CompositeConfiguration();
        	// System properties are added first, so they take precedence over db.properties for
        	// the same key.
        	config.addConfiguration(new SystemConfiguration());
        	config.addConfiguration(new PropertiesConfiguration("db.properties"));
        	// If the JNDI lookup fails, this unconfigured OracleDataSource is returned; a
        	// configuration or SQL error returns null instead.
        	ds = new OracleDataSource();
        	InitialContext ct = null;
			try {
				ct = new InitialContext();
				ds = (DataSource)ct.lookup(config.getString("ORACLE_JNDI"));
			} catch (NamingException e) {
				log.error("[DataSourceFactory.getOracleDataSource] Error NamingException: " + e.getMessage());
			}
        } catch (SQLException e) {
        	log.error("[DataSourceFactory.getOracleDataSource] Error SQLException: " + e.getMessage());
        } catch (ConfigurationException e) {
        	log.error("[DataSourceFactory.getOracleDataSource] Error ConfigurationException: " + e.getMessage());
		}
        return ds;
    }
}
