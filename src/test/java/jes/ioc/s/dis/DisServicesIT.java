/*
 * Calls services that no page reaches, through a FileSystemXmlApplicationContext built on the
 * program's applicationContext.xml. Setup first seeds two templates A and B, task TT on A, lineage
 * rows linking A to B and to a core table, and a reviewer user with rights to two menus, to A and
 * to TT. The context is created only after that seeding, shared by the tests and closed once at
 * the end.
 */
package jes.ioc.s.dis;

import static jes.DisClient.p;
import static jes.DisClient.query;
import static jes.DisClient.sql;
import static jes.DisFixture.INST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import jes.DisFixture;
import jes.ioc.dao.dis.DisTemplateTaskMapper;
import jes.ioc.entity.dis.DisTemplateTask;
import jes.ioc.entity.dna.DnaReportRelationship;
import jes.pub.entity.User;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;

/**
 * The services no page of this program reaches, called in-process the way the platform and the data-lineage part call
 * them: through the program's own root context on its database.
 */
class DisServicesIT {
	/**
	 * Ids reserved for this class, so its setup can delete and rebuild their rows without touching
	 * those of other tests.
	 */
	private static final String A = "I11D_A", B = "I11D_B", TT = "I11D_TT", FLOW = TT + "_F", USER = "I11_U2";
	private static FileSystemXmlApplicationContext context;

	@BeforeAll
	static void start() throws Exception {
		DisFixture.template(A, false);
		DisFixture.template(B, false);
		DisFixture.task(TT, A);
		// Day one of the current month minus one day is the previous month's last day, leap years
		// included; the task instance is moved there.
		String lastMonthDay = LocalDate.now().withDayOfMonth(1).minusDays(1).toString();
		// The row already at lastMonthDay is deleted before the UPDATE so that moving TT's
		// instance there cannot clash with one left by an earlier run; CUST_NAME is renamed 户名 so
		// later checks show that names come from A's columns.
		sql("UPDATE dis_template_column SET COLUMN_NAME='户名' WHERE TEMPLATE_ID=? AND COLUMN_ID='CUST_NAME'", p(A),
				"DELETE FROM dna_report_relationship WHERE TEMPLATE_ID1=?", p(A),
				"INSERT INTO dna_report_relationship VALUES (?, 'CUST_NAME', ?, 'ACCT_NO')", p(A, B),
				"DELETE FROM dna_rate_table WHERE TEMPLATE_ID=?", p(A), "DELETE FROM dna_rate_relationship WHERE TEMPLATE_ID=?", p(A),
				"INSERT INTO dna_rate_table VALUES (?, 'CORE', '核心系统', 'CORE_ACCT')", p(A),
				"INSERT INTO dna_rate_relationship VALUES (?, 'CORE_ACCT', 'ACNO', 'ACCT_NO'), (?, 'CORE_ACCT', 'NAME', 'CUST_NAME'), "
						+ "(?, 'CORE_ACCT', 'BAL', 'AMT')", p(A, A, A),
				"DELETE FROM vine_task_instance WHERE TASK_TEMPLATE_ID=? AND DATA_DATE=?", p(TT, lastMonthDay),
				"UPDATE vine_task_instance SET DATA_DATE=? WHERE TASK_TEMPLATE_ID=?", p(lastMonthDay, TT),
				"UPDATE dis_task_inst_status SET DATA_DATE=? WHERE TT_ID=?", p(lastMonthDay, TT),
				"INSERT IGNORE INTO jes_user (USER_ID, USER_CNAME, INST_ID, DEPART_ID) VALUES (?, '复核员', ?, 'D01')", p(USER, INST),
				"INSERT IGNORE INTO jes_inst_authority (USER_ID, SS_ID, INST_ID) VALUES (?, 'DIS', ?)", p(USER, INST),
				"REPLACE INTO jes_menu_info (MENU_ID, SS_ID, MENU_NAME, MENU_URL) VALUES ('I11D_M', 'DIS', '补录待办', ?)",
				p("dataWriteSub.do?f=*.DIS0201&flowId=" + FLOW + "&stepId=S1"),
				// a second menu, on a flow none of whose steps is urged, adds no grid
				"REPLACE INTO vine_flow (FLOW_ID, FLOW_NAME) VALUES ('I11D_F2', '报送流程')", p(), "DELETE FROM vine_step WHERE FLOW_ID='I11D_F2'", p(),
				"INSERT INTO vine_step (FLOW_ID, STEP_ID, STEP_NAME, STEP_ORDER, URGED_FLAG) VALUES ('I11D_F2', 'S1', '报送', 1, 'N')", p(),
				"REPLACE INTO jes_menu_info (MENU_ID, SS_ID, MENU_NAME, MENU_URL) VALUES ('I11D_M2', 'DIS', '报送', ?)",
				p("dataWriteSub.do?f=*.DIS0201&flowId=I11D_F2&stepId=S1"),
				"INSERT IGNORE INTO jes_res_authority (USER_ID, SS_ID, RES_ID, RES_IMP_ID) VALUES (?, 'DIS', 'MENU', 'I11D_M'), (?, 'DIS', 'MENU', 'I11D_M2'), "
						+ "(?, 'DIS', 'TEMPLATE_TPL', ?), (?, 'DIS', 'TASK_TEMPLATE_TPL', ?)", p(USER, USER, USER, A, USER, TT));
		// Built after the seeding, so anything the context reads while starting already sees these
		// rows.
		context = new FileSystemXmlApplicationContext("file:src/main/webapp/WEB-INF/applicationContext.xml");
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	void pendingWorkOfTheUsersMenus() throws Exception {
		User user = new User();
		user.setUserId(USER);
		user.setInstId(INST);
		LoginManager.setLogin(new Login(user, null));
		try {
			TaskStatusService tasks = context.getBean(TaskStatusService.class);
			// One pending item for USER in DIS, TT's instance at S1; CT is 1L because the count
			// arrives as a Long.
			assertEquals(List.of(Map.of("SS_ID", "DIS", "CT", 1L)), tasks.getMyTaskTotalInfo(Map.of("userId", USER, "instId", INST)));
			List<Map<String, Object>> grids = tasks.getMyTasksContent(Map.of("ssId", "DIS", "instId", INST, "pageSize", "10", "userId", USER, "type", ""));
			// Two grids: 补录待办 for the urged menu and a 已完成 grid.
			assertEquals(2, grids.size());
			String grid = (String) grids.get(0).get("gridMap");
			assertTrue(grid.contains("text: '补录待办'") && grid.contains("count: 1") && grid.contains("templateName: '测试报表" + A + "'"), grid);
			grid = (String) grids.get(1).get("gridMap");
			// Finished work filters on S2, the step after S1, and the task still sits at S1, so
			// the count is 0.
			assertTrue(grid.contains("text: '已完成'") && grid.contains("'f.DTIS.STEP_ID:in': 'S2'") && grid.contains("count: 0"), grid);
			// Type ext makes the grid script read ttId from each record.
			grid = (String) tasks.getMyTasksContent(Map.of("ssId", "DIS", "instId", INST, "pageSize", "10", "userId", USER, "type", "ext"))
					.get(0).get("gridMap");
			assertTrue(grid.contains("var ttId = record.get('ttId');") && grid.contains("ttId: '" + TT + "'"), grid);
		} finally {
			LoginManager.setLogin(null);
		}
	}

	@Test
	void newTaskTemplateKeepsItsWriteScope() throws Exception {
		// Deleting first lets the insert be repeated across runs without a duplicate id.
		sql("DELETE FROM vine_task_template WHERE TT_ID='I21_TS'", p());
		DisTemplateTask task = new DisTemplateTask();
		task.setSsId("DIS");
		task.setTtId("I21_TS");
		task.setWriteScope(USER);
		context.getBean(DisTemplateTaskMapper.class).insert(task);
		assertEquals(List.of(List.of(USER)), query("SELECT WRITE_SCOPE FROM vine_task_template WHERE TT_ID='I21_TS'"));
	}

	@Test
	void coverageRatesAndTableRelationships() throws Exception {
		List<Map<String, Object>> rates = context.getBean(DisBankTakeRateService.class).getAllTemplate("DIS", "T_I11D_%");
		// A has rate rows and gets the string 25.00, while B has none and gets the integer 0;
		// sorting by templateId removes any dependence on the service's order.
		assertEquals(List.of(Map.of("text", "测试报表" + A, "value", "25.00", "templateId", A), Map.of("text", "测试报表" + B, "value", 0, "templateId", B)),
				rates.stream().sorted((x, y) -> x.get("templateId").toString().compareTo(y.get("templateId").toString())).toList());
		List<Map<String, Object>> links = context.getBean(DisBankTakeRateService.class).getTakeRateLinks(A);
		// FIELD_R2 carries the column's name, 户名 as renamed in setup, not the column id.
		assertTrue(links.contains(Map.of("SYS_TABLE_NAME", "CORE_ACCT", "FIELD_R1", "NAME", "FIELD_R2", "户名")), links.toString());

		// Picks the relationship whose first template is A; get() throws if the setup row is
		// missing.
		DnaReportRelationship relation = context.getBean(DisReportTableRelationshipService.class).getDatas().stream()
				.filter(r -> A.equals(r.getTemplateId1())).findFirst().get();
		// Both field names resolve to column names: A's CUST_NAME as 户名 and B's ACCT_NO as 账号.
		assertEquals(List.of("测试报表" + A, "户名", "测试报表" + B, "账号"), List.of(relation.getTemplateName1(), relation.getRelevanceField1(),
				relation.getTemplateName2(), relation.getRelevanceField2()));
	}
}
