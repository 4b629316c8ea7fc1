/*
 * Checks JdbcUtil's building of SQL conditions from filter maps, and its MySQL paging and count
 * queries, against exact expected strings.
 */
package jes.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jes.pub.runtime.DBType;

class JdbcUtilTest {

	/**
	 * Pairs the arguments into an insertion-ordered map so the conditions come out in argument
	 * order. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> filters(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	void operatorsQuoteValues() {
		// Keys take the form f.[alias.]column:operator. Single quotes are doubled and backslashes
		// kept. like wraps the value in %. in splits on commas, trims the parts and drops empty
		// ones, so "x, y," becomes 'x','y'.
		Map<String, String> f = filters("f.t.A:eq", "O'K\\", "f.B:like", "a\\b", "f.C:in", "x, y,", "f.D:ge", "1",
				"f.E:le", "2", "f.F:gt", "3", "f.G:lt", "4");
		assertEquals("where 1=1 and t.A = 'O''K\\' and B like '%a\\b%' and C in ('x','y')"
				+ " and D >= '1' and E <= '2' and F > '3' and G < '4'", JdbcUtil.makeSqlCondition(f, "where 1=1"));
	}

	@Test
	void conditionGoesIntoTheSlotElseAtTheEndElseAroundTheWrappedSql() {
		Map<String, String> f = filters("f.t.A:eq", "1");
		// The condition fills ${condition} when present, and with no filters the slot vanishes.
		// With no slot, the condition is appended. With true, the SQL is wrapped as derived table
		// t under "where 1=1", but only when there are filters.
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
		// Offset 20 and count 10 give "limit 20,10". The count query strips the trailing order by
		// and names the derived table count_t.
		assertEquals("select * from T where A=? order by A limit 20,10",
				JdbcUtil.getPagingSQL(DBType.mysql, "select * from T where A=? order by A", 20, 10));
		assertEquals("select count(*) from (select A from (select A from T order by A) s ) count_t",
				JdbcUtil.getCountSql("select A from (select A from T order by A) s order by A desc"));
	}
}
