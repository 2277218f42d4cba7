/*
 * Reads the property table through the DataSource held by the commons-configuration parent, and
 * adds a read of every row across all groups, keyed as group.key. The table and column names are
 * kept in fields as well as passed to the parent because getAllProperties builds its own query
 * from them.
 */
package properties.data;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.configuration.DatabaseConfiguration;
import org.apache.log4j.Logger;

public class PropertyDatabaseConfiguration extends DatabaseConfiguration {

	private static Logger log = Logger.getLogger(PropertyDatabaseConfiguration.class);

	private final String table;
	private final String groupColumn;
	private final String keyColumn;
	private final String valueColumn;

	public PropertyDatabaseConfiguration(DataSource datasource, String table, String groupColumn, String keyColumn, String valueColumn, String group, boolean commitChanges) {
		super(datasource, table, groupColumn, keyColumn, valueColumn, group, commitChanges);
		this.table = table;
		this.groupColumn = groupColumn;
		this.keyColumn = keyColumn;
		this.valueColumn = valueColumn;
	}

	/**
	 * Recupera todas las properties de la tabla, de todos los grupos
	 * @return mapa de [grupo].[propiedad] => valor
	 */
	public Map<String, String> getAllProperties() {
		Map<String, String> properties = new HashMap<String, String>();
		// There is no WHERE on the group column, so rows from every group come back, not just the
		// group given to the constructor.
		String sql = "SELECT " + groupColumn + ", " + keyColumn + ", " + valueColumn + " FROM " + table;
		try (Connection conn = getDatasource().getConnection();
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next()) {
				// A row (ws, pass, x) becomes "ws.pass" => "x"; a later row with the same group
				// and key overwrites the earlier one.
				properties.put(rs.getString(1) + "." + rs.getString(2), rs.getString(3));
			}
		} catch (SQLException e) {
			// The error is only logged, so on failure callers get an empty or partly filled map
			// instead of an exception.
			log.error("[PropertyDatabaseConfiguration.getAllProperties] Error SQLException: " + e.getMessage());
		}
		return properties;
	}
}
