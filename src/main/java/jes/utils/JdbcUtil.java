/*
 * Builds SQL text for several database types: filter conditions from request parameters, paging
 * and count wrappers, and catalog queries for tables and columns. It also classifies JDBC types
 * and updates large-object columns. Filter values and catalog names are embedded as quoted
 * literals through literal, while column names, table names and extra conditions are inserted as
 * given. Only hasTable and blobUpdate run statements: hasTable through JdbcSupportDAO's template,
 * blobUpdate through a template over the given DataSource. Any database type other than Oracle,
 * DB2 and SQL Server gets the MySQL-style form.
 */
package jes.utils;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;

import jes.pub.runtime.DBType;
import jes.subsystem.s.JdbcSupportDAO;

/**
 * SQL 拼装工具：请求过滤条件、分页、计数、数据字典查询（按数据库类型）
 */
public class JdbcUtil {
	/**
	 * Placeholder that makeSqlCondition replaces with the built " and ..." clauses.
	 */
	private static final String CONDITION = "${condition}";

	/** 末尾的 ORDER BY（其后无括号与引号） */
	private static final Pattern TAIL_ORDER_BY = Pattern.compile("(?is)\\border\\s+by\\b[^()']*$");

	/**
	 * 由 params 中形如 f.[别名.]列名:操作符 的过滤项生成条件（每项为 " and ..."），
	 * 替换 sql 中的 ${condition}，无占位符时追加到 sql 末尾。操作符：eq like in ge le gt lt，空值忽略
	 */
	public static String makeSqlCondition(Map<String, ?> params, String sql) {
		String condition = buildCondition(params);
		// Without the placeholder the clauses are appended, so sql must already end in a WHERE
		// clause such as "where 1=1". E.g. {"f.name:like": "ab"} appends " and name like '%ab%'".
		if (sql.contains(CONDITION)) {
			return sql.replace(CONDITION, condition);
		}
		return sql + condition;
	}

	/**
	 * wrap 为 true 时，无 ${condition} 的 sql 作为子查询（别名 t）再加过滤条件
	 */
	public static String makeSqlCondition(Map<String, ?> params, String sql, boolean wrap) {
		// A sql that carries the placeholder gets the plain treatment even when wrap is true.
		if (!wrap || sql.contains(CONDITION)) {
			return makeSqlCondition(params, sql);
		}
		String condition = buildCondition(params);
		// With no usable filters the sql comes back unwrapped, so no empty subquery is added.
		if (condition.length() == 0) {
			return sql;
		}
		// Wrapping lets filters refer to the inner query's output columns, and "where 1=1" gives
		// every " and ..." clause something to follow.
		return "select * from (" + sql + ") t where 1=1" + condition;
	}

	private static String buildCondition(Map<String, ?> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		for (Map.Entry<?, ?> e : params.entrySet()) {
			String key = String.valueOf(e.getKey());
			// lastIndexOf takes the operator after the last colon, so "f.t.AMT:ge" gives column
			// "t.AMT" and operator "ge". Keys without the "f." prefix or a colon, and null values,
			// are skipped.
			int colon = key.lastIndexOf(':');
			if (!key.startsWith("f.") || colon < 0 || e.getValue() == null) {
				continue;
			}
			String value = String.valueOf(e.getValue()).trim();
			String column = key.substring(2, colon);
			// The operator is lower-cased, so "EQ" works too; an operator outside the listed ones
			// adds nothing.
			String op = key.substring(colon + 1).toLowerCase();
			// Values are trimmed first, so blank form fields add no condition.
			if (value.length() == 0) {
				continue;
			}
			if ("eq".equals(op)) {
				sb.append(" and ").append(column).append(" = ").append(literal(value));
			} else if ("like".equals(op)) {
				// The value is wrapped in % on both sides for a contains match.
				sb.append(" and ").append(column).append(" like ").append(literal("%" + value + "%"));
			} else if ("ge".equals(op)) {
				sb.append(" and ").append(column).append(" >= ").append(literal(value));
			} else if ("le".equals(op)) {
				sb.append(" and ").append(column).append(" <= ").append(literal(value));
			} else if ("gt".equals(op)) {
				sb.append(" and ").append(column).append(" > ").append(literal(value));
			} else if ("lt".equals(op)) {
				sb.append(" and ").append(column).append(" < ").append(literal(value));
			} else if ("in".equals(op)) {
				StringBuilder items = new StringBuilder();
				// Items are split on commas, trimmed, and empty ones dropped: "A, ,B" gives in
				// ('A','B'). If nothing remains, no clause is added.
				for (String item : value.split(",")) {
					if (item.trim().length() > 0) {
						items.append(items.length() == 0 ? "" : ",").append(literal(item.trim()));
					}
				}
				if (items.length() > 0) {
					sb.append(" and ").append(column).append(" in (").append(items).append(")");
				}
			}
		}
		return sb.toString();
	}

	private static String literal(String value) {
		// Doubles each single quote inside single quotes, e.g. O'Brien becomes 'O''Brien'.
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * 分页 SQL：start 为起始行偏移，limit 为行数；不增加绑定参数
	 */
	public static String getPagingSQL(DBType dbType, String sql, int start, int limit) {
		// end is computed as a long so that start + limit cannot overflow int; e.g. start 20,
		// limit 10 gives end 30, which selects rows 21 to 30.
		long end = (long) start + limit;
		if (DBType.oracle.equals(dbType)) {
			// rownum is assigned as rows are returned, so the upper bound is applied inside. The
			// lower bound is then applied outside, on the materialized rn_.
			return "select * from (select a_.*, rownum rn_ from (" + sql + ") a_ where rownum <= " + end + ") where rn_ > " + start;
		}
		if (DBType.db2.equals(dbType)) {
			// DB2 numbers the rows with rownumber() over() and keeps rn_ in the range (start,
			// end].
			return "select * from (select a_.*, rownumber() over() rn_ from (" + sql + ") a_) b_ where rn_ > " + start + " and rn_ <= " + end;
		}
		if (DBType.sqlserver.equals(dbType)) {
			// SQL Server's OFFSET/FETCH needs an ORDER BY; if the sql lacks a trailing one, "order
			// by (select null)" supplies one without imposing an order. An ORDER BY followed by
			// parentheses or quotes, as inside a subquery, is not taken as trailing.
			String ordered = TAIL_ORDER_BY.matcher(sql).find() ? sql : sql + " order by (select null)";
			return ordered + " offset " + start + " rows fetch next " + limit + " rows only";
		}
		// MySQL-style "limit offset,count": start 20, limit 10 gives "limit 20,10".
		return sql + " limit " + start + "," + limit;
	}

	/**
	 * 计数 SQL：去掉末尾 ORDER BY，派生表带别名
	 */
	public static String getCountSql(String sql) {
		// A trailing ORDER BY is dropped because it does not change the count, and the derived
		// table is named, as MySQL and SQL Server require. E.g. "select * from a order by id"
		// becomes "select count(*) from (select * from a ) count_t".
		return "select count(*) from (" + TAIL_ORDER_BY.matcher(sql).replaceFirst("") + ") count_t";
	}

	/**
	 * 表是否存在（忽略大小写），存在返回 1，否则 0
	 */
	public static int hasTable(DBType dbType, String schema, String tableName) {
		String sql;
		if (DBType.oracle.equals(dbType)) {
			// Oracle and DB2 store unquoted names in upper case, so both bound values are
			// upper-cased. SQL Server and MySQL compare table names through upper() but the schema
			// as given.
			sql = "select count(*) from ALL_TABLES where OWNER = upper(?) and TABLE_NAME = upper(?)";
		} else if (DBType.db2.equals(dbType)) {
			sql = "select count(*) from SYSCAT.TABLES where TABSCHEMA = upper(?) and TABNAME = upper(?)";
		} else if (DBType.sqlserver.equals(dbType)) {
			sql = "select count(*) from INFORMATION_SCHEMA.TABLES where TABLE_CATALOG = ? and upper(TABLE_NAME) = upper(?)";
		} else {
			// ifnull falls back to the current database when schema is null.
			sql = "select count(*) from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = ifnull(?, database()) and upper(TABLE_NAME) = upper(?)";
		}
		// Here schema and table name are bound parameters; a count above zero maps to 1.
		Integer count = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, Integer.class, schema, tableName);
		return count != null && count > 0 ? 1 : 0;
	}

	/**
	 * 查询 schema 下表的 SQL，以 WHERE 条件结尾，可追加 extraCondition（DB2 的表名列为 TABNAME，其余为 TABLE_NAME）
	 */
	public static String getTablesSql(DBType dbType, String schema, String extraCondition) {
		String sql;
		if (DBType.oracle.equals(dbType)) {
			// upper turns a null schema into "", so the literal becomes ''.
			sql = "SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER = " + literal(upper(schema));
		} else if (DBType.db2.equals(dbType)) {
			sql = "SELECT TABNAME FROM SYSCAT.TABLES WHERE TABSCHEMA = " + literal(upper(schema));
		} else if (DBType.sqlserver.equals(dbType)) {
			sql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_CATALOG = " + literal(schema);
		} else {
			sql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = " + literal(schema);
		}
		// extraCondition is appended directly, so it must bring its own leading " AND ". For DB2
		// the table-name column to filter on is TABNAME.
		return extraCondition == null ? sql : sql + extraCondition;
	}

	/**
	 * 查询表的列（COLUMN_NAME、DATA_TYPE）的 SQL，extraCondition 可为 null
	 */
	public static String getColumnsSql(DBType dbType, String schema, String tableName, String extraCondition) {
		String sql;
		String order;
		if (DBType.oracle.equals(dbType)) {
			sql = "SELECT COLUMN_NAME, DATA_TYPE FROM ALL_TAB_COLUMNS WHERE OWNER = " + literal(upper(schema))
					+ " AND TABLE_NAME = " + literal(upper(tableName));
			order = " ORDER BY COLUMN_ID";
		} else if (DBType.db2.equals(dbType)) {
			// DB2 columns are aliased to COLUMN_NAME and DATA_TYPE, so rows read the same as on
			// the other databases.
			sql = "SELECT COLNAME AS COLUMN_NAME, TYPENAME AS DATA_TYPE FROM SYSCAT.COLUMNS WHERE TABSCHEMA = "
					+ literal(upper(schema)) + " AND TABNAME = " + literal(upper(tableName));
			order = " ORDER BY COLNO";
		} else {
			// SQL Server matches the schema against TABLE_CATALOG, the database name; every other
			// remaining type uses TABLE_SCHEMA.
			boolean mysql = !DBType.sqlserver.equals(dbType);
			sql = "SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE " + (mysql ? "TABLE_SCHEMA" : "TABLE_CATALOG")
					+ " = " + literal(schema) + " AND TABLE_NAME = " + literal(tableName);
			order = " ORDER BY ORDINAL_POSITION";
		}
		// extraCondition sits between the WHERE clause and the ORDER BY, so columns stay in table
		// order: COLUMN_ID, COLNO or ORDINAL_POSITION.
		return sql + (extraCondition == null ? "" : extraCondition) + order;
	}

	private static String upper(String s) {
		return s == null ? "" : s.toUpperCase();
	}

	/**
	 * 数值类型（java.sql.Types）
	 */
	public static boolean isIntType(int sqlType) {
		// Returns true for integer, fixed-point and floating-point types alike, e.g. Types.DECIMAL
		// and Types.DOUBLE.
		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * 字符类型（java.sql.Types）
	 */
	public static boolean isStringType(int sqlType) {
		// Covers the large character types CLOB and NCLOB as well as the fixed and variable ones.
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return true;
		default:
			return false;
		}
	}

	/**
	 * 更新大字段：lob 含 NAME（列名）、TYPE（CLOB/BLOB）、VALUE，执行 UPDATE table SET NAME = ? WHERE whereSql
	 */
	public static int blobUpdate(DataSource ds, String table, String whereSql, Map<String, String> lob) {
		final String value = lob.get("VALUE");
		final String type = lob.get("TYPE");
		// Table, column name and whereSql are joined as given; only the value is bound, as
		// parameter 1.
		String sql = "UPDATE " + table + " SET " + lob.get("NAME") + " = ? WHERE " + whereSql;
		return new JdbcTemplate(ds).update(sql, new PreparedStatementSetter() {
			public void setValues(PreparedStatement ps) throws SQLException {
				if (value == null) {
					// A null VALUE sets SQL NULL typed as BLOB or CLOB; any TYPE other than BLOB
					// is treated as CLOB.
					ps.setNull(1, "BLOB".equalsIgnoreCase(type) ? Types.BLOB : Types.CLOB);
				} else if ("BLOB".equalsIgnoreCase(type)) {
					// BLOB content is the UTF-8 bytes of the string.
					ps.setBytes(1, value.getBytes(StandardCharsets.UTF_8));
				} else {
					// CLOB content is streamed as characters, with its char count as the length.
					ps.setCharacterStream(1, new StringReader(value), value.length());
				}
			}
		});
	}
}

