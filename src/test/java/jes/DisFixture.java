package jes;

import static jes.DisClient.p;
import static jes.DisClient.sql;

/**
 * Rows the jobs start from, made fresh under the ids a test class chooses, since the program caches
 * templates: a report template over a source table (and a buffer table), its columns, the signed-in
 * user's authority on it, and a workflow task of two steps for one institution and date.
 * The seed user is admin of institution 100 (data.sql).
 */
public class DisFixture {
	public static final String USER = "admin";
	public static final String INST = "100";
	public static final String DATE = "2024-01-31";
	private static final String DIS_COLUMNS = "DIS_USER VARCHAR(20), DIS_OPERATE_FLAG VARCHAR(1), DIS_DATA_FROM VARCHAR(4), "
			+ "DIS_EDIT_LOCK VARCHAR(1), DIS_VERIFY_STATUS VARCHAR(7), DIS_DATA_DATE VARCHAR(10) NOT NULL, "
			+ "DIS_BANK_ID VARCHAR(20) NOT NULL, DIS_STEP_ID VARCHAR(20)";

	/** Template id with source table T_id (and buffer table BF_id when buffered): ACCT_NO (key), CUST_NAME, AMT, CCY. */
	public static void template(String id, boolean buffered) throws Exception {
		String src = "T_" + id, buf = "BF_" + id;
		sql("DROP TABLE IF EXISTS " + src, p(), "DROP TABLE IF EXISTS " + buf, p(),
				"CREATE TABLE " + src + " (ACCT_NO VARCHAR(20) NOT NULL COMMENT '账号', CUST_NAME VARCHAR(100) COMMENT '客户名称', "
						+ "AMT DECIMAL(18,2) COMMENT '金额', CCY VARCHAR(3) COMMENT '币种', " + DIS_COLUMNS
						+ ", PRIMARY KEY (ACCT_NO, DIS_DATA_DATE, DIS_BANK_ID))", p(),
				"DELETE FROM dis_template_info WHERE TEMPLATE_ID=?", p(id),
				"DELETE FROM dis_template_column WHERE TEMPLATE_ID=?", p(id),
				"INSERT INTO dis_template_info (TEMPLATE_ID, SS_ID, TEMPLATE_NAME, TABLE_NAME, BUFFER_TABLE_NAME, BUFFER_FLAG, "
						+ "BUFFER_STATUS, ADDNEWABLE, DELETEABLE, CAN_FIND_HISTORY, BIG_DATA, EXTRACT_FLAG, FREQENCE) "
						+ "VALUES (?, 'DIS', ?, ?, ?, ?, ?, 'Y', 'Y', 'Y', 'N', 'Y', 'MONTH')",
				p(id, "测试报表" + id, src, buffered ? buf : null, buffered ? "Y" : "N", buffered ? "Y" : "N"),
				"INSERT INTO dis_template_column (TEMPLATE_ID, COLUMN_ID, COLUMN_NAME, BUSINESS_KEY, DISPLAY_IN_CARD, DISPLAY_IN_LIST, "
						+ "NULLABLE, EDITABLE, VALUE_TYPE, MAX_LENGTH, MAX_DIGIT, VIEW_ORDER, ITEM_TYPE, ITEM_TYPE_ARGUMENTS, DEFAULT_COMPARE) VALUES "
						+ "(?, 'ACCT_NO', '账号', 'Y', 'Y', 'Y', 'N', 'Y', 'S', 20, 0, 1, 'textfield', NULL, '='), "
						+ "(?, 'CUST_NAME', '客户名称', 'N', 'Y', 'Y', 'Y', 'Y', 'S', 100, 0, 2, 'textfield', NULL, 'LIKE'), "
						+ "(?, 'AMT', '金额', 'N', 'Y', 'Y', 'Y', 'Y', 'D', 18, 2, 3, 'numberfield', NULL, '='), "
						+ "(?, 'CCY', '币种', 'N', 'Y', 'Y', 'Y', 'Y', 'S', 3, 0, 4, 'combo', 'CCY', '=')",
				p(id, id, id, id),
				"INSERT IGNORE INTO jes_res_authority (USER_ID, SS_ID, RES_ID, RES_IMP_ID) VALUES (?, 'DIS', 'TEMPLATE_TPL', ?)", p(USER, id),
				"INSERT IGNORE INTO jes_dictionary (DICT_TYPE, DICT_KEY, DICT_VALUE) VALUES ('CCY', 'CNY', '人民币'), ('CCY', 'USD', '美元')",
				p());
		if (buffered) {
			sql("CREATE TABLE " + buf + " LIKE " + src, p());
		}
	}

	/**
	 * Buffered template id with a sub-list column SUB over the template sub, whose rows (keyed by ACCT_NO alone, bank and
	 * date optional) name their main row's SUB in SUBLIST_KEY.
	 */
	public static void sublist(String id, String sub) throws Exception {
		template(id, true);
		template(sub, false);
		sql("ALTER TABLE T_" + id + " ADD SUB VARCHAR(32)", p(), "ALTER TABLE BF_" + id + " ADD SUB VARCHAR(32)", p(),
				"ALTER TABLE T_" + sub + " DROP PRIMARY KEY, MODIFY DIS_DATA_DATE VARCHAR(10), MODIFY DIS_BANK_ID VARCHAR(20), "
						+ "ADD SUBLIST_KEY VARCHAR(32)", p(),
				"UPDATE dis_template_column SET ITEM_TYPE='textfield' WHERE TEMPLATE_ID=? AND COLUMN_ID='CCY'", p(sub),
				"INSERT INTO dis_template_column (TEMPLATE_ID, COLUMN_ID, COLUMN_NAME, BUSINESS_KEY, DISPLAY_IN_CARD, DISPLAY_IN_LIST, "
						+ "NULLABLE, EDITABLE, VALUE_TYPE, MAX_LENGTH, MAX_DIGIT, VIEW_ORDER, ITEM_TYPE, ITEM_TYPE_ARGUMENTS) VALUES "
						+ "(?, 'SUB', '明细', 'N', 'Y', 'Y', 'Y', 'Y', 'S', 32, 0, 5, 'sublistwinfield', ?), "
						+ "(?, 'SUBLIST_KEY', '主记录', 'N', 'Y', 'Y', 'Y', 'Y', 'S', 32, 0, 5, 'textfield', NULL)", p(id, sub, sub));
	}

	/** One row of a template's table for the fixture's institution and date. */
	public static void row(String table, String acct, String name, String amt, String ccy) throws Exception {
		sql("INSERT INTO " + table + " (ACCT_NO, CUST_NAME, AMT, CCY, DIS_DATA_FROM, DIS_EDIT_LOCK, DIS_DATA_DATE, DIS_BANK_ID) "
				+ "VALUES (?, ?, ?, ?, 'ETL', 'N', ?, ?)", p(acct, name, amt, ccy, DATE, INST));
	}

	/**
	 * Task tt over the template for the fixture's institution and date, at step S1 of flow tt_F:
	 * action A1 moves it from S1 to S2, action A2 back from S2 to S1.
	 */
	public static void task(String tt, String templateId) throws Exception {
		String flow = tt + "_F";
		sql("DELETE FROM vine_step WHERE FLOW_ID=?", p(flow), "DELETE FROM vine_action WHERE FLOW_ID=?", p(flow),
				"DELETE FROM vine_action_trigger WHERE FLOW_ID=?", p(flow),
				"DELETE FROM dis_task_inst_status WHERE TT_ID=?", p(tt),
				"REPLACE INTO vine_flow (FLOW_ID, FLOW_NAME) VALUES (?, '补录流程')", p(flow),
				"INSERT INTO vine_step (FLOW_ID, STEP_ID, STEP_NAME, STEP_ORDER, URGED_FLAG) VALUES (?, 'S1', '填报', 1, 'Y'), (?, 'S2', '审核', 2, 'Y')",
				p(flow, flow),
				"INSERT INTO vine_action (FLOW_ID, ACTION_ID, ACTION_NAME, FROM_STEP_ID, TO_STEP_ID, STATUS_ALIAS, ACTION_ORDER) VALUES "
						+ "(?, 'A1', '提交', 'S1', 'S2', '已提交', 1), (?, 'A2', '退回', 'S2', 'S1', '已退回', 2)",
				p(flow, flow),
				"REPLACE INTO vine_task_template (TT_ID, SS_ID, TT_NAME, FLOW_ID, FREQUENCY) VALUES (?, 'DIS', ?, ?, 'MONTH')",
				p(tt, "任务" + tt, flow),
				"REPLACE INTO vine_tt_report (SS_ID, TT_ID, REPORT_ID) VALUES ('DIS', ?, ?)", p(tt, templateId),
				"REPLACE INTO vine_task_instance (TASK_TEMPLATE_ID, DATA_DATE, TASK_STATUS) VALUES (?, ?, 'sent')", p(tt, DATE),
				"INSERT INTO dis_task_inst_status (TT_ID, REPORT_ID, DATA_DATE, INST_ID, STEP_INST_ID, FLOW_ID, STEP_ID, STATUS) "
						+ "VALUES (?, ?, ?, ?, ?, ?, 'S1', '待填报')",
				p(tt, templateId, DATE, INST, INST, flow),
				"INSERT IGNORE INTO jes_res_authority (USER_ID, SS_ID, RES_ID, RES_IMP_ID) VALUES (?, 'DIS', 'TASK_TEMPLATE_TPL', ?)", p(USER, tt));
	}
}
