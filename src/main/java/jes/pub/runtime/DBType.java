package jes.pub.runtime;

/**
 * 数据库类型。名称即方言标识（toString() 得到 oracle、db2、mysql、sqlserver），用作规则编号等的前缀。
 */
public enum DBType {
	oracle, db2, mysql, sqlserver
}
