package jes.utils;

import jes.pub.runtime.DBType;
import jes.subsystem.s.JdbcSupportDAO;

/**
 * 按当前数据库类型生成 SQL 函数表达式
 */
public class FuncJdbcUtil {

	/**
	 * 字符串长度函数：SQL Server 为 LEN，其余为 LENGTH
	 */
	public static String length(String expr) {
		return (DBType.sqlserver.equals(JdbcSupportDAO.getDbType()) ? "LEN(" : "LENGTH(") + expr + ")";
	}
}
