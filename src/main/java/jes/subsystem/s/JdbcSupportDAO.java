package jes.subsystem.s;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import jes.pub.runtime.DBType;
import jes.tools.DatabaseInfo;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;

/**
 * JDBC access shared by the whole program. The bean is built on the one DataSource (the one MyBatis
 * and the transaction manager use) and fills the static JdbcTemplate, DBType and DatabaseInfo at
 * start-up, so that objects not made by Spring can reach them statically.
 */
@Service
public class JdbcSupportDAO {
	private static final Logger logger = Logger.getLogger(JdbcSupportDAO.class);

	private static JdbcTemplate jdbcTemplate;
	private static DBType dbType;
	private static DatabaseInfo databaseInfo;

	@Autowired
	public JdbcSupportDAO(DataSource dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		jdbcTemplate.execute(new ConnectionCallback<Object>() {
			@Override
			public Object doInConnection(Connection con) throws SQLException {
				DatabaseMetaData md = con.getMetaData();
				String product = md.getDatabaseProductName().toLowerCase();
				DBType type = DBType.mysql;
				if (product.contains("oracle")) {
					type = DBType.oracle;
				} else if (product.contains("db2")) {
					type = DBType.db2;
				} else if (product.contains("sql server")) {
					type = DBType.sqlserver;
				}
				DatabaseInfo info = new DatabaseInfo();
				info.setDbType(type);
				info.setUserName(md.getUserName());
				// MySQL/MariaDB and SQL Server name tables by database (catalog), Oracle and DB2 by schema
				String schema = (type == DBType.mysql || type == DBType.sqlserver) ? con.getCatalog() : con.getSchema();
				info.setSchema(schema == null ? md.getUserName() : schema);
				dbType = type;
				databaseInfo = info;
				logger.info("数据库类型：" + type + "，schema：" + info.getSchema());
				return null;
			}
		});
	}

	public static JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public static DBType getDbType() {
		return dbType;
	}

	public static DatabaseInfo getDatabaseInfo() {
		return databaseInfo;
	}

	/**
	 * Result column labels of a query, in select-list order; they equal the row-map keys of
	 * getJdbcTemplate().queryForList(sql). The query is prepared, not run.
	 */
	public static List<String> getFieldName(String sql) {
		Map<String, String> map = getFieldNameAndAlias(sql);
		return map == null ? null : new ArrayList<String>(map.values());
	}

	/**
	 * Ordered map of the result column labels of a query (label to label: on MariaDB the label is
	 * the alias, which callers read both as the key and as the row-map key).
	 */
	public static Map<String, String> getFieldNameAndAlias(final String sql) {
		if (sql == null || sql.trim().length() == 0) {
			return null;
		}
		return jdbcTemplate.execute(new ConnectionCallback<Map<String, String>>() {
			@Override
			public Map<String, String> doInConnection(Connection con) throws SQLException {
				PreparedStatement ps = con.prepareStatement(sql);
				try {
					ResultSetMetaData md = ps.getMetaData();
					if (md != null) {
						return labels(md);
					}
					ps.setMaxRows(1);
					ResultSet rs = ps.executeQuery();
					try {
						return labels(rs.getMetaData());
					} finally {
						rs.close();
					}
				} finally {
					ps.close();
				}
			}
		});
	}

	private static Map<String, String> labels(ResultSetMetaData md) throws SQLException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			map.put(md.getColumnLabel(i), md.getColumnLabel(i));
		}
		return map;
	}

	/**
	 * Column name (upper case) to column type name of a table. Throws when the table does not exist.
	 */
	public static Map<String, String> getFieldType(String tableName) {
		return jdbcTemplate.query("SELECT * FROM " + tableName + " where (1=0)", new ResultSetExtractor<Map<String, String>>() {
			@Override
			public Map<String, String> extractData(ResultSet rs) throws SQLException {
				ResultSetMetaData md = rs.getMetaData();
				Map<String, String> map = new LinkedHashMap<String, String>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					map.put(md.getColumnName(i).toUpperCase(), md.getColumnTypeName(i));
				}
				return map;
			}
		});
	}

	public List<Map<String, Object>> queryForList(String sql) {
		return jdbcTemplate.queryForList(sql);
	}

	public List<Map<String, Object>> queryForList(String sql, Object[] args) {
		return jdbcTemplate.queryForList(sql, args);
	}

	/**
	 * The single numeric value of a query such as count(*).
	 */
	public int queryForObject(String sql, Object[] args) {
		Integer value = jdbcTemplate.queryForObject(sql, args, Integer.class);
		return value == null ? 0 : value;
	}
}
