package jes.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jes.pub.runtime.DBType;
import jes.subsystem.s.JdbcSupportDAO;

class JdbcUtilTest {

	/** JdbcSupportDAO takes the DB type from the connection's product name; here a MariaDB that answers nothing else */
	@BeforeAll
	static void mariadb() {
		new JdbcSupportDAO((DataSource) fake(DataSource.class));
	}

	private static Object fake(Class<?> type) {
		return Proxy.newProxyInstance(JdbcUtilTest.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			switch (m.getName()) {
			case "getConnection": return fake(Connection.class);
			case "getMetaData": return fake(DatabaseMetaData.class);
			case "getDatabaseProductName": return "MariaDB";
			case "hashCode": return System.identityHashCode(p);
			case "equals": return p == a[0];
			default: return null;
			}
		});
	}

	private static Map<String, String> filters(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	void operatorsQuoteValuesTheMysqlWay() {
		assertEquals(DBType.mysql, JdbcSupportDAO.getDbType());
		Map<String, String> f = filters("f.t.A:eq", "O'K\\", "f.B:like", "a\\b", "f.C:in", "x, y,", "f.D:ge", "1",
				"f.E:le", "2", "f.F:gt", "3", "f.G:lt", "4");
		assertEquals("where 1=1 and t.A = 'O''K\\\\' and B like '%a\\\\\\\\b%' and C in ('x','y')"
				+ " and D >= '1' and E <= '2' and F > '3' and G < '4'", JdbcUtil.makeSqlCondition(f, "where 1=1"));
	}

	@Test
	void nonFiltersEmptyValuesBadColumnsAndUnknownOperatorsAreSkipped() {
		Map<String, String> f = filters("f", "x.DIS0201", "g.A:eq", "1", "f.A:eq", " ", "f.B:in", ",",
				"f.C=1 or 1:eq", "1", "f.D:ne", "1");
		assertEquals("select * from T where 1=1", JdbcUtil.makeSqlCondition(f, "select * from T where 1=1"));
	}

	@Test
	void conditionGoesIntoTheSlotElseAtTheEndElseAroundTheWrappedSql() {
		Map<String, String> f = filters("f.t.A:eq", "1");
		assertEquals("select * from (select * from T where 1=1 and t.A = '1') s where 2=2",
				JdbcUtil.makeSqlCondition(f, "select * from (select * from T where 1=1${condition}) s where 2=2"));
		assertEquals("select * from T where 1=1", JdbcUtil.makeSqlCondition(filters(), "select * from T where 1=1${condition}"));
		assertEquals("select * from T where 1=1 and t.A = '1'", JdbcUtil.makeSqlCondition(f, "select * from T where 1=1"));
		assertEquals("select * from (select A from T group by A) t where 1=1 and t.A = '1'",
				JdbcUtil.makeSqlCondition(f, "select A from T group by A", true));
		assertEquals("select A from T", JdbcUtil.makeSqlCondition(filters(), "select A from T", true));
	}

	@Test
	void mysqlPagingTakesTheRowOffsetAndCountGivesTheDerivedTableAnAlias() {
		assertEquals("select * from T where A=? order by A limit 20,10",
				JdbcUtil.getPagingSQL(DBType.mysql, "select * from T where A=? order by A", 20, 10));
		assertEquals("select count(*) from (select A from (select A from T order by A) s ) count_t",
				JdbcUtil.getCountSql("select A from (select A from T order by A) s order by A desc"));
	}
}
