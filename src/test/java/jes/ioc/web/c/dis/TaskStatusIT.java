/*
 * Checks the progress screens for one task of subsystem I11S on the fixture date. A class-wide
 * setup moves the fixture template and task into I11S. It also adds branch I11S_B under the
 * fixture institution and records that branch at step S2. The single test reads the task page, the
 * per-report step counts, the per-institution list and the task entry page, all built from that
 * setup.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.map;
import static jes.DisClient.p;
import static jes.DisClient.sql;
import static jes.DisFixture.DATE;
import static jes.DisFixture.INST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Follow task progress per report and institution. */
class TaskStatusIT {
	/**
	 * FLOW follows the fixture's form: the task id plus _F.
	 */
	private static final String T = "I11S_T", TT = "I11S_TT", FLOW = TT + "_F", SS = "I11S", BRANCH = "I11S_B";
	private final DisClient client = new DisClient();

	@BeforeAll
	static void task() throws Exception {
		DisFixture.template(T, false);
		DisFixture.task(TT, T);
		// SS_ID and BUS_TYPE are set on both the task and its report row. INSERT IGNORE lets a
		// rerun pass when the branch already exists.
		sql("UPDATE vine_task_template SET SS_ID=?, BUS_TYPE='B', WRITE_SCOPE='admin' WHERE TT_ID=?", p(SS, TT),
				"UPDATE vine_tt_report SET SS_ID=?, BUS_TYPE='B' WHERE TT_ID=?", p(SS, TT),
				"INSERT IGNORE INTO jes_inst (INST_ID, INST_NAME, INST_SMP_NAME, PARENT_INST_ID) VALUES (?, '第一分行', '一分', ?)", p(BRANCH, INST),
				"INSERT INTO dis_task_inst_status (TT_ID, REPORT_ID, DATA_DATE, INST_ID, STEP_INST_ID, FLOW_ID, STEP_ID, STATUS) "
						+ "VALUES (?, ?, ?, ?, ?, ?, 'S2', '已提交')", p(TT, T, DATE, BRANCH, BRANCH, FLOW));
	}

	@Test
	@SuppressWarnings("unchecked")
	void progressPerReportAndInstitution() throws Exception {
		String page = client.get("taskStatusPage.do?f=*.DISDS01&ssId=" + SS);
		assertTrue(page.contains("ttIdDate: '" + TT + "#" + DATE + "'"), page);
		// The task's steps S1 and S2 become columns of the grid.
		assertTrue(page.contains("fields: ['TT_ID', 'TT_NAME', 'REPORT_ID', 'TEMPLATE_NAME', 'DATA_DATE', 'S1', 'S2']"), page);

		Map<String, Object> status = map(client.get("getTaskStatus.ajax?f=*.DISDS01&start=0&limit=10&ttId=" + TT + "&dataDate=" + DATE + "&ssId=" + SS));
		assertEquals(1, status.get("total"));
		Map<String, Object> row = ((List<Map<String, Object>>) status.get("datas")).get(0);
		// One institution is counted at S1 and the branch at S2, each giving "1".
		assertEquals(List.of(T, "1", "1"), List.of(row.get("REPORT_ID"), row.get("S1"), row.get("S2")));

		String report = client.get("reportStatusPage.do?f=*.DISDS01&ttId=" + TT + "&dataDate=" + DATE + "&reportId=" + T + "&ssId=" + SS);
		assertTrue(report.contains("reportName: '测试报表" + T + "'"), report);
		Map<String, Object> reports = map(client.get("getReportStatus.ajax?f=*.DISDS01&start=0&limit=10&ttId=" + TT + "&dataDate=" + DATE + "&reportId=" + T));
		assertEquals(2, reports.get("total"));
		// Two institutions: 总行 at 填报 and the branch at 审核. They are sorted by their text because
		// the server's order is not asserted.
		assertEquals("[[总行, 填报], [第一分行, 审核]]", ((List<Map<String, Object>>) reports.get("datas")).stream()
				.map(r -> List.of(r.get("INST_NAME"), r.get("STEP_NAME"))).sorted((a, b) -> a.toString().compareTo(b.toString())).toList().toString());

		// The request passes instId=X, yet the page carries the fixture institution INST and 总行.
		String tasks = client.get("toDisTasks.do?f=*.DISDS01&ssId=" + SS + "&userId=admin&instId=X");
		assertTrue(tasks.contains("instId: '" + INST + "', instName: '总行'"), tasks);
		assertTrue(tasks.contains("'instId': '" + INST + "'"), tasks);
	}
}
