/*
 * Covers template management under f=*.DIS0102 and the side-table SQL under f=*.DIS0203. Judging
 * by the buffer checks, the templates are I8A_T without a buffer table and I8A_U and I8A_D with
 * one; a further template, I8A_N, is created and deleted by one test. The fixture drops the tables
 * and rows an earlier run may have left, and links task template I8A_TT to I8A_N so the delete
 * check finds a report. Tests read back through the same endpoints they change, so each step
 * depends on the state its own earlier calls left.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.list;
import static jes.DisClient.map;
import static jes.DisClient.p;
import static jes.DisClient.sql;
import static jes.DisClient.withoutResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Template management (f=*.DIS0102, side tables under f=*.DIS0203). */
class DisTemplateMannageControllerIT {
	private final DisClient client = new DisClient();

	@BeforeAll
	static void templates() throws Exception {
		DisFixture.template("I8A_T", false);
		DisFixture.template("I8A_U", true);
		DisFixture.template("I8A_D", true);
		// Clearing BF_I8A_N, DIS_LOG_I8A_U, dis_import_i8a_u and the I8A_N rows lets the create
		// calls succeed on a rerun; the vine_tt_report row makes getReportByTemplateId answer 1
		// for I8A_N.
		sql("DROP TABLE IF EXISTS BF_I8A_N", p(), "DROP TABLE IF EXISTS DIS_LOG_I8A_U", p(), "DROP TABLE IF EXISTS dis_import_i8a_u", p(),
				"DELETE FROM dis_template_info WHERE TEMPLATE_ID='I8A_N'", p(), "DELETE FROM dis_template_column WHERE TEMPLATE_ID='I8A_N'", p(),
				"REPLACE INTO vine_tt_report (SS_ID, TT_ID, REPORT_ID) VALUES ('DIS', 'I8A_TT', 'I8A_N')", p());
	}

	@Test
	void pageCarriesDictionariesFrequenciesAndDepartments() throws Exception {
		String page = client.get("templateMannage.do?f=*.DIS0102&ssId=DIS");
		assertTrue(page.contains("ownerBank: '100', ownerBankName: '总行'"), page);
		assertTrue(page.contains("'textfield', 'value': '文本框'"));
		assertTrue(page.contains("'MONTH': '月'"));
		assertTrue(page.contains("'DEPART_ID': 'D01', 'DEPART_NAME': '业务部'"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void templatesAreListedPagedAndRead() throws Exception {
		// limit=1 returns one template, while templateCount still counts every I8A_ match, at
		// least the three from the fixture.
		Map<String, Object> page = map(client.get("getTemplateList.ajax?f=*.DIS0102&ssId=DIS&start=0&limit=1&f.TEMPLATE_ID:like=I8A_"));
		assertEquals(1, ((List<?>) page.get("tempList")).size());
		assertTrue((Integer) page.get("templateCount") >= 3);
		Map<String, Object> found = map(client.get("getTemplateList.ajax?f=*.DIS0102&ssId=DIS&start=0&limit=10&f.TEMPLATE_ID:eq=I8A_U"));
		assertEquals(1, found.get("templateCount"));
		assertEquals("BF_I8A_U", ((List<Map<String, Object>>) found.get("tempList")).get(0).get("bufferTableName"));
		// The reply is a two-element array: the template info and a list of table names in lower
		// case.
		List<Object> one = DisClient.JSON.readValue(client.get("getTemplateById.ajax?f=*.DIS0102&templateId=I8A_T&ssId=DIS"), List.class);
		assertEquals("T_I8A_T", ((Map<String, Object>) one.get(0)).get("tableName"));
		assertTrue(((List<String>) one.get(1)).contains("t_i8a_t"));
		assertEquals("1", client.get("isExistBufferTableName.ajax?f=*.DIS0102&bufferTableName=BF_I8A_U"));
		assertEquals("0", client.get("isExistBufferTableName.ajax?f=*.DIS0102&bufferTableName=BF_I8A_NONE"));
	}

	@Test
	void templateIsCreatedChangedAndDeleted() throws Exception {
		// Saving with bufferFlag Y also creates the buffer table and the field list, as
		// filedIsSuccess and tableIsSuccess report.
		Map<String, Object> saved = map(client.post("saveTemplate.ajax?f=*.DIS0102", "templateId", "I8A_N", "ssId", "DIS",
				"templateName", "新建报表", "tableName", "T_I8A_T", "bufferFlag", "Y", "bufferTableName", "BF_I8A_N"));
		assertEquals(Map.of("success", true, "msg", "保存模板信息成功", "filedIsSuccess", "Y", "tableIsSuccess", "Y"), saved);
		Map<String, Object> info = client.template("I8A_N");
		assertEquals("Y", info.get("fieldStatus"));
		assertEquals("Y", info.get("bufferStatus"));
		assertEquals("1", client.get("isExistBufferTableName.ajax?f=*.DIS0102&bufferTableName=BF_I8A_N"));
		Map<String, Object> key = columns("I8A_N").get(0);
		assertEquals(List.of("ACCT_NO", "账号", "Y", "N"), List.of(key.get("columnId"), key.get("columnName"), key.get("businessKey"), key.get("editable")));

		// A save with columnsJson edits AMT's column; the newline in dataDesc comes back as </BR>.
		assertEquals(true, map(client.post("saveTemplate.ajax?f=*.DIS0102", "templateId", "I8A_N", "templateName", "改名报表",
				"tableName", "T_I8A_T", "columnsJson", "[{\"templateId\":\"I8A_N\",\"columnId\":\"AMT\",\"dataDesc\":\"一\\n二\"}]")).get("success"));
		assertEquals("改名报表", client.template("I8A_N").get("templateName"));
		assertEquals("一</BR>二", columns("I8A_N").get(2).get("dataDesc"));

		// the page refuses to delete a template that a task template reports on
		assertEquals("1", client.get("getReportByTemplateId.ajax?f=*.DIS0102&templateId=I8A_N&ssId=DIS"));
		// After deletion the template and its columns are gone, and the report check answers 0.
		assertEquals("删除成功！", client.get("deleteTemplateById.ajax?f=*.DIS0102&templateId=I8A_N"));
		assertEquals(null, client.template("I8A_N"));
		assertEquals(List.of(), columns("I8A_N"));
		assertEquals("0", client.get("getReportByTemplateId.ajax?f=*.DIS0102&templateId=I8A_N&ssId=DIS"));
	}

	@Test
	void sourceColumnsAreRefreshedChangedAndRemoved() throws Exception {
		assertTrue(list(client.get("getAllTables.ajax?f=*.DIS0102&ssId=DIS")).toString().contains("t_i8a_t"));
		// NOTE exists only in the database table until the refresh below copies it into the
		// template.
		sql("ALTER TABLE T_I8A_T ADD NOTE VARCHAR(50) COMMENT '备注'", p());
		// the column window posts the whole column form
		assertTrue(DisClient.JSON.readTree(client.post("updateTableColumns.ajax?f=*.DIS0102", "templateId", "I8A_T", "columnId", "CUST_NAME",
				"columnName", "客户名称改", "viewOrder", "2", "displayInList", "Y")).get("success").asBoolean());
		// A column id the template lacks fails with the column-save error.
		assertEquals(Map.of("success", false, "msg", "列信息保存失败！！！"),
				withoutResult(map(client.post("updateTableColumns.ajax?f=*.DIS0102", "templateId", "I8A_T", "columnId", "NO_SUCH", "columnName", "无"))));
		// isFresh=true reads the table's current columns, adding NOTE while keeping ACCT_NO as
		// business key and the edited CUST_NAME title.
		List<Map<String, Object>> fresh = list(client.get("getTableColumns.ajax?f=*.DIS0102&templateId=I8A_T&isFresh=true"));
		assertEquals(Set.of("ACCT_NO", "CUST_NAME", "AMT", "CCY", "NOTE"), fresh.stream().map(c -> c.get("columnId")).collect(Collectors.toSet()));
		assertEquals(List.of("ACCT_NO", "Y", "CUST_NAME", "客户名称改"), List.of(fresh.get(0).get("columnId"), fresh.get(0).get("businessKey"),
				fresh.get(1).get("columnId"), fresh.get(1).get("columnName")));
		// isBuffer=true on a template without a buffer table gives an empty body; I8A_U's buffer
		// columns include DIS_BANK_ID.
		assertEquals("", client.get("getTableColumns.ajax?f=*.DIS0102&templateId=I8A_T&isBuffer=true"));
		assertTrue(client.get("getTableColumns.ajax?f=*.DIS0102&templateId=I8A_U&isBuffer=true").contains("\"DIS_BANK_ID\""));

		// A list that includes the primary key is refused as a whole, so NOTE stays until the
		// second call removes it, leaving 4 columns.
		assertEquals("主键不能删除，请重新选择!", client.get("removeTemplateColumn.ajax?f=*.DIS0102.removeColumn&templateId=I8A_T&columnIds=NOTE,ACCT_NO"));
		assertEquals("删除成功！", client.get("removeTemplateColumn.ajax?f=*.DIS0102.removeColumn&templateId=I8A_T&columnIds=NOTE"));
		assertEquals(4, columns("I8A_T").size());
	}

	@Test
	void sideTablesAreGeneratedAndCreated() throws Exception {
		// sourceTableState builds a CREATE TABLE for whatever buffer name is passed, from the
		// source table's columns.
		String state = (String) map(client.get("sourceTableState.ajax?f=*.DIS0203&tableName=T_I8A_U&bufferTableName=BF_I8A_X&templateId=I8A_U"))
				.get("message");
		assertTrue(state.startsWith("CREATE TABLE BF_I8A_X (ACCT_NO VARCHAR(20) NOT NULL,CUST_NAME VARCHAR(100),AMT DECIMAL(18,2),"), state);
		assertTrue(((String) map(client.get("sourceTableState.ajax?f=*.DIS0203&tableName=T_I8A_U&bufferTableName=BF_NUMBER_I8A&templateId=I8A_U"))
				.get("message")).startsWith("CREATE TABLE BF_NUMBER_I8A (ACCT_NO VARCHAR(20) NOT NULL,"));
		// The buffer table's key is the business key plus DIS_DATA_DATE and DIS_BANK_ID; the log
		// table's key adds VERSION_TIME after the business key.
		String buffer = client.get("getCreateTableSql.ajax?f=*.DIS0203&templateId=I8A_U");
		assertTrue(buffer.startsWith("CREATE TABLE BF_I8A_U (") && buffer.endsWith("ADD PRIMARY KEY (ACCT_NO,DIS_DATA_DATE,DIS_BANK_ID)"), buffer);
		assertTrue(client.get("getCreateExportTempTableSql.ajax?f=*.DIS0203&templateId=I8A_U").startsWith("CREATE TABLE dis_import_I8A_U ("));
		assertTrue(client.get("getDataExtractSql.ajax?f=*.DIS0203&templateId=I8A_U").contains("INSERT INTO BF_I8A_U ("));
		assertTrue(client.get("getDataLogTableSql.ajax?f=*.DIS0203&templateId=I8A_U").endsWith("ADD PRIMARY KEY (ACCT_NO,VERSION_TIME,DIS_DATA_DATE,DIS_BANK_ID)"));
		assertEquals("模板不存在", client.get("getCreateTableSql.ajax?f=*.DIS0203&templateId=I8A_NONE"));

		// A second call finds the log table already made and reports that, and the template's
		// logStatus becomes Y.
		assertEquals(Map.of("success", true, "message", "为模板I8A_U创建数据日志记录表成功"), map(client.get("creterDataLogTable.ajax?f=*.DIS0203&templateId=I8A_U")));
		assertEquals("已经创建了数据日志记录表", map(client.get("creterDataLogTable.ajax?f=*.DIS0203&templateId=I8A_U")).get("message"));
		assertEquals("Y", client.template("I8A_U").get("logStatus"));
		assertEquals(true, map(client.get("creterImportTempTabel.ajax?f=*.DIS0203&templateId=I8A_U")).get("success"));
		assertEquals("1", client.get("isExistBufferTableName.ajax?f=*.DIS0102&bufferTableName=DIS_LOG_I8A_U"));
		assertEquals("1", client.get("isExistBufferTableName.ajax?f=*.DIS0102&bufferTableName=dis_import_i8a_u"));
	}

	@Test
	void structureDriftIsFoundAndFixed() throws Exception {
		// Widening AMT in the source leaves the buffer table behind; with logStatus=N the returned
		// script carries a placeholder entry for the missing log table.
		sql("ALTER TABLE T_I8A_D MODIFY AMT DECIMAL(20,4)", p());
		String drift = "getTableStructureList.ajax?f=*.DIS0102.getTableStructureList&templateId=I8A_D&tableName=T_I8A_D"
				+ "&bufferStatus=Y&bufferTableName=BF_I8A_D&logStatus=N";
		String fix = client.get(drift);
		assertTrue(fix.startsWith("ALTER TABLE BF_I8A_D MODIFY AMT DECIMAL(20,4);") && fix.contains("[没有创建日志表];"), fix);
		// Running the returned ALTER script brings BF_I8A_D in line, after which the drift report
		// no longer names it.
		assertEquals(Map.of("success", true, "msg", "执行成功"), withoutResult(map(client.post("excuteDifSql.ajax?f=*.DIS0102.excuteDifSql", "sql", fix))));
		assertFalse(client.get(drift).contains("BF_I8A_D"));
	}

	@Test
	void soloMenuSqlIsGivenNotRun() throws Exception {
		// The menu endpoints return SQL as text without running it; an unknown template gives the
		// not-found message.
		String add = client.get("addSoloMenu.ajax?f=*.DIS0102&ssId=DIS&templateId=I8A_T");
		assertTrue(add.contains("values ('M012_dis_data_NI8A_T_SoloAddRecord', '单表补录:测试报表I8A_T', 'M012_dis_data', 'Y', "
				+ "'soloAddRecord.do?f=*.1111&ssId=DIS&templateId=I8A_T'"), add);
		assertEquals("delete from jes_menu_info where MENU_ID='M012_dis_data_NI8A_T_SoloAddRecord' and SS_ID='DIS'",
				client.get("removeSoloMenu.ajax?f=*.DIS0102&ssId=DIS&templateId=I8A_T"));
		assertEquals("模板不存在", client.get("addSoloMenu.ajax?f=*.DIS0102&ssId=DIS&templateId=I8A_NONE"));
	}

	/**
	 * Column list of a template as getTableColumns returns it when neither isFresh nor isBuffer is
	 * passed.
	 */
	private List<Map<String, Object>> columns(String id) throws Exception {
		return list(client.get("getTableColumns.ajax?f=*.DIS0102&templateId=" + id));
	}

}
