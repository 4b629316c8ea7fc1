/*
 * Plain holder for connection details: a database type, a schema and a user name. Each getter
 * returns what its setter stored, with no validation or defaults.
 */
package jes.tools;

import jes.pub.runtime.DBType;

/**
 * 数据库连接信息：类型、schema（MySQL/SQL Server 为库名，Oracle/DB2 为模式）、登录用户
 */
public class DatabaseInfo {
	private DBType dbType;
	private String schema;
	private String userName;

	public DBType getDbType() {
		return dbType;
	}

	public void setDbType(DBType dbType) {
		this.dbType = dbType;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
