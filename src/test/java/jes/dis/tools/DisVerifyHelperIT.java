/*
 * Runs DisVerifyHelper and DisCommonHelper.buildTargetFilter against real tables. Setup starts the
 * root context through Spring's ContextLoader on a mock servlet context, then seeds three
 * templates: I8D_V with four rules, I8D_W with V7 set to inst_auth and a row of another
 * institution, and I21_F with a target filter. The tests share these rows, and JdbcSupportDAO's
 * JdbcTemplate reads the results back; the context is closed once after all of them.
 */
package jes.dis.tools;

import static jes.DisClient.p;
import static jes.DisClient.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;

import jes.DisFixture;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.pub.entity.User;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.JdbcSupportDAO;

/**
 * The verification API other parts of the program call in-process. No handler calls it, so the test
 * starts the program's root context (web.xml's applicationContext.xml) in the test's JVM, where the helper finds
 * it as the current web application context, on the same database.
 */
class DisVerifyHelperIT {
	private static final Map<String, Object> SCOPE = Map.of("bankId", DisFixture.INST, "dataDate", DisFixture.DATE);

	/**
	 * The webapp folder is the resource base, so /WEB-INF/applicationContext.xml resolves from the
	 * source tree.
	 */
	private static final MockServletContext servletContext = new MockServletContext("file:src/main/webapp");
	private static final ContextLoader program = new ContextLoader();

	@BeforeAll
	static void programAndRows() throws Exception {
		servletContext.addInitParameter("contextConfigLocation", "/WEB-INF/applicationContext.xml");
		program.initWebApplicationContext(servletContext);
		DisFixture.template("I8D_V", false);
		// A1 breaks the non-negative amount rule and A2 the required name rule; A3 breaks neither,
		// so only A3 ends PASS.
		DisFixture.row("T_I8D_V", "A1", "张三", "-5.00", "CNY");
		DisFixture.row("T_I8D_V", "A2", null, "8.00", "USD");
		DisFixture.row("T_I8D_V", "A3", "李四", "1.00", "CNY");
		// R3 finds nothing since the fixture's CCY dictionary holds both CNY and USD, and R4 is
		// disabled, so only R1 and R2 add errors.
		sql("DELETE FROM dis_verify_info WHERE TEMPLATE_ID='I8D_V'", p(), "DELETE FROM dis_verify_config WHERE TEMPLATE_ID='I8D_V'", p(),
				"INSERT INTO dis_verify_config (RULE_IMP_ID, SS_ID, TEMPLATE_ID, COL_ID, RULE_ID, RULE_DES, ENABLE, PARA1, FILTER_SQL) VALUES "
						+ "('I8D_R1', 'DIS', 'I8D_V', 'AMT', 'NONNEG', '金额不能为负', 'Y', NULL, NULL), "
						+ "('I8D_R2', 'DIS', 'I8D_V', 'CUST_NAME', 'NOTNULL', '客户名称必填', 'Y', NULL, NULL), "
						+ "('I8D_R3', 'DIS', 'I8D_V', 'CCY', 'INDICT', '币种不在字典中', 'Y', 'CCY', 'AMT > 0'), "
						+ "('I8D_R4', 'DIS', 'I8D_V', 'CCY', 'NOTNULL', '停用的规则', 'N', NULL, NULL)",
				p());
		DisFixture.template("I8D_W", false);
		DisFixture.row("T_I8D_W", "A1", "张三", "-5.00", "CNY");
		// The Java literal stores the key C\1 with a real backslash, which the single-record
		// lookup must keep intact.
		DisFixture.row("T_I8D_W", "C\\1", "王五", "-2.00", "CNY");
		// B1 belongs to institution 200, not to the admin user's 100; the authority test expects
		// its status to stay null.
		sql("INSERT INTO T_I8D_W (ACCT_NO, AMT, DIS_DATA_DATE, DIS_BANK_ID) VALUES ('B1', -1, ?, '200')", p(DisFixture.DATE),
				"UPDATE dis_template_info SET V7='inst_auth' WHERE TEMPLATE_ID='I8D_W'", p(),
				"DELETE FROM dis_verify_info WHERE TEMPLATE_ID='I8D_W'", p(), "DELETE FROM dis_verify_config WHERE TEMPLATE_ID='I8D_W'", p(),
				"INSERT INTO dis_verify_config (RULE_IMP_ID, SS_ID, TEMPLATE_ID, COL_ID, RULE_ID, RULE_DES, ENABLE) VALUES "
						+ "('I8D_W1', 'DIS', 'I8D_W', 'AMT', 'NONNEG', '金额不能为负', 'Y')", p());
		DisFixture.template("I21_F", false);
		DisFixture.row("T_I21_F", "A1", "甲", "1", "CNY");
		DisFixture.row("T_I21_F", "A2", "乙", "2", "USD");
		// The placeholders take ccy and bankId from the map passed to verify.
		sql("UPDATE dis_template_info SET TARGET_FILTER=? WHERE TEMPLATE_ID='I21_F'", p("CCY = '${ccy}' and DIS_BANK_ID = '${bankId}'"),
				"DELETE FROM dis_verify_info WHERE TEMPLATE_ID='I21_F'", p());
	}

	@AfterAll
	static void stop() {
		program.closeWebApplicationContext(servletContext);
	}

	@Test
	void verifyFindsTheBadRowsThenFindsCountsAndDeletesThem() throws Exception {
		DisVerifyHelper helper = new DisVerifyHelper(DisVerifyHelper.SCENE_BATCH, true);
		// 2 errors: A1 through R1 and A2 through R2.
		assertEquals(2, helper.verify("I8D_V", SCOPE));
		Map<String, Object> found = helper.findVerifyInfos("I8D_V", SCOPE, 0, 10, null, null);
		assertEquals(2, found.get("total"));
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> rows = (List<Map<String, Object>>) found.get("results");
		assertEquals(List.of("AMT 金额不能为负 账号：[A1]、数据日期：[2024-01-31]、机构：[100]", "CUST_NAME 客户名称必填 账号：[A2]、数据日期：[2024-01-31]、机构：[100]"),
				rows.stream().map(r -> r.get("COLUMN_ID") + " " + r.get("ERROR_INFO") + " " + r.get("KEY_DESC")).toList());
		// The same date with bank 999 counts nothing, so counting is bound to the scope's bank.
		assertEquals(0, helper.countVerifyInfos("I8D_V", Map.of("bankId", "999", "dataDate", DisFixture.DATE)));
		assertEquals(List.of(Map.of("ACCT_NO", "A1", "DIS_VERIFY_STATUS", "NOPASS"), Map.of("ACCT_NO", "A2", "DIS_VERIFY_STATUS", "NOPASS"),
				Map.of("ACCT_NO", "A3", "DIS_VERIFY_STATUS", "PASS")),
				JdbcSupportDAO.getJdbcTemplate().queryForList("SELECT ACCT_NO, DIS_VERIFY_STATUS FROM T_I8D_V ORDER BY ACCT_NO"));

		// A rerun still returns and counts 2, not 4, so the earlier errors of this scope are
		// replaced rather than added to.
		assertEquals(2, helper.verify("I8D_V", SCOPE));
		assertEquals(2, helper.countVerifyInfos("I8D_V", SCOPE));
		helper.deleteVerifyInfos("I8D_V", SCOPE);
		assertEquals(0, helper.countVerifyInfos("I8D_V", SCOPE));
	}

	@Test
	void oneRecordByItsKeyThenUnderInstitutionAuthorityOnlyTheUsersInstitutions() throws Exception {
		// SCENE_SINGLE with ACCT_NO as the key checks only C\1, hence 1 although A1 also has a
		// negative amount.
		assertEquals(1, new DisVerifyHelper(DisVerifyHelper.SCENE_SINGLE, false).verify("I8D_W",
				Map.of("ACCT_NO", "C\\1", "bankId", DisFixture.INST, "dataDate", DisFixture.DATE)));
		User user = new User();
		user.setUserId(DisFixture.USER);
		LoginManager.setLogin(new Login(user, null));
		// With no bankId in the scope the run covers only this signed-in user's institutions: A1
		// and C\1 of 100 give 2, while B1 of 200 keeps a null status.
		assertEquals(2, new DisVerifyHelper(DisVerifyHelper.SCENE_BATCH, false).verify("I8D_W", Map.of("dataDate", DisFixture.DATE)));
		assertEquals(Arrays.asList(Arrays.asList("A1", "NOPASS"), Arrays.asList("B1", null), Arrays.asList("C\\1", "NOPASS")), JdbcSupportDAO.getJdbcTemplate().query(
				"SELECT ACCT_NO, DIS_VERIFY_STATUS FROM T_I8D_W ORDER BY ACCT_NO", (rs, i) -> Arrays.asList(rs.getString(1), rs.getString(2))));
	}

	@Test
	void batchKeepsRowsTheTargetFilterRejects() throws Exception {
		// With ccy CNY the filter matches A1 only; A2, outside it, is still marked NOPASS instead
		// of keeping a null status.
		new DisVerifyHelper(DisVerifyHelper.SCENE_BATCH, true).verify("I21_F", Map.of("bankId", DisFixture.INST, "dataDate", DisFixture.DATE, "ccy", "CNY"));
		assertEquals(List.of(Map.of("ACCT_NO", "A1", "DIS_VERIFY_STATUS", "PASS"), Map.of("ACCT_NO", "A2", "DIS_VERIFY_STATUS", "NOPASS")),
				JdbcSupportDAO.getJdbcTemplate().queryForList("SELECT ACCT_NO, DIS_VERIFY_STATUS FROM T_I21_F ORDER BY ACCT_NO"));
	}

	@Test
	void targetFilterKeepsWordsLiteralsAndVariableNames() {
		DisTemplateInfo info = new DisTemplateInfo();
		// minAmt is absent from the map, so its clause is dropped, while the literal 'Sand' and
		// the first and stay as written.
		info.setTargetFilter("BRAND = 'Sand' and DIS_DATA_DATE = '${dataDate}' and AMT > ${minAmt}");
		assertEquals("BRAND = 'Sand' and DIS_DATA_DATE = '2024-01-31'", DisCommonHelper.buildTargetFilter(info, Map.of("dataDate", DisFixture.DATE)));
	}
}
