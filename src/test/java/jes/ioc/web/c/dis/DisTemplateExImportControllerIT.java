/*
 * Round-trips templates through the export zip and the import upload of f=*.DIS0102. Export takes
 * two calls: exportTemplateInfo writes the files and returns their directory in msg, then
 * exportTemplate.do streams that directory as a zip and removes it. The fixture gives I8B_E
 * non-default day values, a CCY verify script and two rules, and places rule I8B_O1 under another
 * template so that one import collides. Imports are checked against the database and the list
 * endpoints, including overwrite mode (dealType 1) and a failing import that leaves the stored
 * rules unchanged.
 */
package jes.ioc.web.c.dis;

import static jes.DisClient.list;
import static jes.DisClient.map;
import static jes.DisClient.p;
import static jes.DisClient.query;
import static jes.DisClient.sql;
import static jes.DisClient.withoutResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jes.DisClient;
import jes.DisFixture;

/** Moving templates between environments: export to a zip of XML, import it back (f=*.DIS0102). */
class DisTemplateExImportControllerIT {
	private final DisClient client = new DisClient();

	@BeforeAll
	static void template() throws Exception {
		DisFixture.template("I8B_E", false);
		// Dropping the log and buffer tables and the old rules first lets the import create them
		// afresh on every run.
		sql("UPDATE dis_template_info SET OFFSET_DAY=5, LAST_DAY=10 WHERE TEMPLATE_ID='I8B_E'", p(),
				"UPDATE dis_template_column SET VERIFY_SCRIPT=? WHERE TEMPLATE_ID='I8B_E' AND COLUMN_ID='CCY'", p("^\\d{2}[A-Z]$"),
				"DROP TABLE IF EXISTS DIS_LOG_I8B_E", p(), "DROP TABLE IF EXISTS dis_bf_I8B_E", p(), "DELETE FROM dis_verify_config WHERE TEMPLATE_ID='I8B_E'", p(),
				"REPLACE INTO dis_verify_config (RULE_IMP_ID, SS_ID, TEMPLATE_ID, COL_ID, RULE_ID) VALUES ('I8B_O1', 'DIS', 'I8B_O', 'AMT', 'NONNEG')", p(),
				"INSERT INTO dis_verify_config (RULE_IMP_ID, SS_ID, TEMPLATE_ID, COL_ID, RULE_ID, RULE_DES, ENABLE, ERROR_LEVEL) VALUES "
						+ "('I8B_R1', 'DIS', 'I8B_E', 'AMT', 'NONNEG', '金额非负', 'Y', 'ERROR'), ('I8B_R2', 'DIS', 'I8B_E', 'CUST_NAME', 'NOTNULL', '客户名称必填', 'N', 'WARN')",
				p());
	}

	@Test
	void exportedTemplateIsImportedWholeIntoAnEmptyDatabase() throws Exception {
		// A buffer-table name of only the prefix 'dis_bf_' is exported; after import it is stored
		// as prefix plus template id, dis_bf_I8B_E.
		sql("UPDATE dis_template_info SET BUFFER_TABLE_NAME='dis_bf_' WHERE TEMPLATE_ID='I8B_E'", p());
		Map<String, Object> exported = map(client.get("exportTemplateInfo.ajax?f=*.DIS0102&ids=I8B_E"));
		assertEquals(true, exported.get("success"));
		// msg holds the server-side directory of the exported files, which the download takes as
		// its url parameter.
		String dir = (String) exported.get("msg");
		byte[] zip = client.download("exportTemplate.do?f=*.DIS0102&url=" + URLEncoder.encode(dir, StandardCharsets.UTF_8));
		assertFalse(new File(dir).exists());
		String xml = only(zip, "I8B_E.xml");
		assertTrue(xml.contains("<template TEMPLATE_ID=\"I8B_E\" TEMPLATE_NAME=\"测试报表I8B_E\">"), xml);
		assertTrue(xml.contains("<check RULE_IMP_ID=\"I8B_R1\" RULE_DES=\"金额非负\""), xml);
		assertTrue(xml.contains(" OFFSET_DAY=\"5\"") && xml.contains(" LAST_DAY=\"10\""), xml);

		// Removing the template's rows leaves the import nothing to match, like an empty target
		// database.
		sql("DELETE FROM dis_template_info WHERE TEMPLATE_ID='I8B_E'", p(), "DELETE FROM dis_template_column WHERE TEMPLATE_ID='I8B_E'", p(),
				"DELETE FROM dis_verify_config WHERE TEMPLATE_ID='I8B_E'", p());
		// createLogTable and createBfTable ask the import to build the log and buffer tables too;
		// the LOG_STATUS and BUFFER_FLAG query and the DIS_LOG_I8B_E check confirm both.
		assertEquals(Map.of("success", true, "msg", "导入成功"), upload("template.zip", zip, "createLogTable", "Y", "createBfTable", "Y"));
		Map<String, Object> info = client.template("I8B_E");
		assertEquals(List.of("测试报表I8B_E", "T_I8B_E", "MONTH"), List.of(info.get("templateName"), info.get("tableName"), info.get("freqence")));
		assertEquals("[[5, 10, Y, dis_bf_I8B_E, Y]]", query("SELECT OFFSET_DAY, LAST_DAY, LOG_STATUS, BUFFER_TABLE_NAME, BUFFER_FLAG "
				+ "FROM dis_template_info WHERE TEMPLATE_ID='I8B_E'").toString());
		List<Map<String, Object>> columns = list(client.get("getTableColumns.ajax?f=*.DIS0102&templateId=I8B_E"));
		assertEquals(List.of("ACCT_NO", "CUST_NAME", "AMT", "CCY"), columns.stream().map(c -> c.get("columnId")).toList());
		// Index 3 is CCY; its item-type argument and verify script survive the round trip.
		assertEquals(List.of("CCY", "^\\d{2}[A-Z]$"), List.of(columns.get(3).get("itemTypeArguments"), columns.get(3).get("verifyScript")));
		assertEquals(List.of("I8B_R2 CUST_NAME NOTNULL N 客户名称必填", "I8B_R1 AMT NONNEG Y 金额非负"), rules());
		assertEquals("1", client.get("isExistBufferTableName.ajax?f=*.DIS0102&bufferTableName=DIS_LOG_I8B_E"));

		// importing over the existing template replaces it, its rules included; lengths the file leaves out take the default
		sql("UPDATE dis_verify_config SET ENABLE='N' WHERE RULE_IMP_ID='I8B_R1'", p());
		assertEquals(Map.of("success", true, "msg", "导入成功"),
				upload("I8B_E.xml", xml.replace(" MIN_LENGTH=\"0\"", "").getBytes(StandardCharsets.UTF_8), "dealType", "1"));
		assertEquals("I8B_R1 AMT NONNEG Y 金额非负", rules().get(1));
		// one that fails part way, on a rule id another template holds, leaves the template as it was
		assertEquals(Map.of("success", false, "msg", "sql执行失败"),
				upload("I8B_E.xml", xml.replace("\"I8B_R1\"", "\"I8B_O1\"").getBytes(StandardCharsets.UTF_8), "dealType", "1"));
		assertEquals(List.of("I8B_R2 CUST_NAME NOTNULL N 客户名称必填", "I8B_R1 AMT NONNEG Y 金额非负"), rules());
	}

	@Test
	void templateDeletedOnTheTemplatePageIsImportedBackInOverwriteMode() throws Exception {
		DisFixture.template("I8B_D", false);
		sql("REPLACE INTO dis_verify_config (RULE_IMP_ID, SS_ID, TEMPLATE_ID, COL_ID, RULE_ID, ENABLE) VALUES ('I8B_D1', 'DIS', 'I8B_D', 'AMT', 'NONNEG', 'Y')", p());
		String dir = (String) map(client.get("exportTemplateInfo.ajax?f=*.DIS0102&ids=I8B_D")).get("msg");
		byte[] zip = client.download("exportTemplate.do?f=*.DIS0102&url=" + URLEncoder.encode(dir, StandardCharsets.UTF_8));
		// The template is deleted through the page, and the overwrite import must then restore its
		// rule I8B_D1 with its column and rule id.
		assertEquals("删除成功！", client.get("deleteTemplateById.ajax?f=*.DIS0102&templateId=I8B_D"));
		assertEquals(Map.of("success", true, "msg", "导入成功"), upload("template.zip", zip, "dealType", "1"));
		assertEquals("[[I8B_D1, AMT, NONNEG]]", query("SELECT RULE_IMP_ID, COL_ID, RULE_ID FROM dis_verify_config WHERE TEMPLATE_ID='I8B_D'").toString());
	}

	@Test
	void wrongFilesAndDriftAreReported() throws Exception {
		// A file that is neither zip nor xml is rejected by its name; an unterminated XML fragment
		// fails when parsed.
		assertEquals(Map.of("success", false, "msg", "请上传zip包或xml文件"), upload("I8B_E.txt", new byte[] { 1 }, "dealType", "1"));
		assertEquals(Map.of("success", false, "msg", "文件解析失败"), upload("I8B_E.xml", "<template".getBytes(StandardCharsets.UTF_8), "dealType", "1"));

		// A source-table column the template lacks is reported once, under its column id.
		sql("ALTER TABLE T_I8B_E ADD NOTE VARCHAR(10)", p());
		List<Map<String, Object>> drift = list(client.get("checkTemplateInfo.ajax?f=*.DIS0102&ids=I8B_E"));
		assertEquals(1, drift.size(), drift.toString());
		assertEquals("【I8B_E】 : T_I8B_E缺字段", drift.get(0).get("TYPE"));
		assertEquals("NOTE", drift.get(0).get("COLUMN_ID"));
		// Changing CCY to DECIMAL(12,2) reports a length difference: 12 in the table against 3 in
		// the template.
		sql("ALTER TABLE T_I8B_E DROP NOTE, MODIFY CCY DECIMAL(12,2)", p());
		drift = list(client.get("checkTemplateInfo.ajax?f=*.DIS0102&ids=I8B_E"));
		assertEquals(List.of("【I8B_E】 : T_I8B_E字段差异 CCY 12 3"), drift.stream()
				.map(d -> d.get("TYPE") + " " + d.get("COLUMN_ID") + " " + d.get("MAX_LENGTH") + " " + d.get("MAX_LENGTH1")).toList());
		// A different VARCHAR length still counts as a difference; only VARCHAR(3), the template's
		// length, leaves nothing to report.
		sql("ALTER TABLE T_I8B_E MODIFY CCY VARCHAR(5)", p());
		assertEquals("【I8B_E】 : T_I8B_E字段差异", list(client.get("checkTemplateInfo.ajax?f=*.DIS0102&ids=I8B_E")).get(0).get("TYPE"));
		sql("ALTER TABLE T_I8B_E MODIFY CCY VARCHAR(3)", p());
		assertEquals("[]", client.get("checkTemplateInfo.ajax?f=*.DIS0102&ids=I8B_E"));
	}

	/**
	 * Renders the rules of I8B_E as "id column rule enable description", in the order the list
	 * endpoint returns them.
	 */
	private List<String> rules() throws Exception {
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> rows = (List<Map<String, Object>>) map(
				client.get("ruleVerifyConfigList.ajax?f=*.DIS0109.ruleVerifyConfigList&start=0&limit=10&ssId=DIS&f.t.TEMPLATE_ID:eq=I8B_E"))
				.get("collectionList");
		return rows.stream().map(r -> r.get("RULE_IMP_ID") + " " + r.get("COL_ID") + " " + r.get("RULE_ID") + " " + r.get("ENABLE") + " " + r.get("RULE_DES"))
				.toList();
	}

	/**
	 * Asserts that the zip holds exactly one entry with the given name, and returns its content as
	 * UTF-8 text.
	 */
	private static String only(byte[] zip, String name) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			ZipEntry entry = in.getNextEntry();
			assertEquals(name, entry.getName());
			String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(null, in.getNextEntry());
			return xml;
		}
	}

	/**
	 * Posts the bytes as the "file" part of a multipart upload, with fields as extra name/value
	 * pairs; callers compare the parsed reply with maps of success and msg.
	 */
	private Map<String, Object> upload(String fileName, byte[] content, String... fields) throws Exception {
		return withoutResult(map(client.upload("importTemplate.do?f=*.DIS0102", "file", fileName, content, fields)));
	}
}
