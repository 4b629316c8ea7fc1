package jes.ioc.s.dis;

import static jes.DisClient.p;
import static jes.DisClient.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jes.DisFixture;
import jes.ioc.entity.dna.DnaReportRelationship;

/** The figures the dna subsystem asks of the report templates, called in-process (no handler reaches them). */
class DnaFiguresIT {

	@BeforeAll
	static void templatesAndMappings() throws Exception {
		DisFixture.template("I8E_A", false);
		DisFixture.template("I8E_B", false);
		sql("UPDATE dis_template_column SET COLUMN_NAME='甲账号' WHERE TEMPLATE_ID='I8E_A' AND COLUMN_ID='ACCT_NO'", p(),
				"DELETE FROM dna_report_relationship WHERE TEMPLATE_ID1='I8E_A'", p(),
				"INSERT INTO dna_report_relationship VALUES ('I8E_A', 'ACCT_NO', 'I8E_B', 'CUST_NAME'), ('I8E_A', 'NONE', 'I8E_B', 'AMT')", p(),
				"DELETE FROM dna_rate_table WHERE TEMPLATE_ID='I8E_A'", p(), "DELETE FROM dna_rate_relationship WHERE TEMPLATE_ID='I8E_A'", p(),
				"INSERT INTO dna_rate_table VALUES ('I8E_A', 'CORE', '核心系统', 'CORE_ACCT')", p(),
				"INSERT INTO dna_rate_relationship VALUES ('I8E_A', 'CORE_ACCT', 'ACC_NO', 'ACCT_NO'), ('I8E_A', 'CORE_ACCT', 'BAL', 'AMT'), "
						+ "('I8E_A', 'CORE_ACCT', 'BAL2', 'AMT'), ('I8E_A', 'CORE_ACCT', 'X', 'GONE')",
				p());
	}

	@Test
	void relationshipsShowTemplateAndColumnNames() throws Exception {
		List<DnaReportRelationship> datas = DisFixture.program().getBean(DisReportTableRelationshipService.class).getDatas();
		List<String> mine = datas.stream().filter(d -> "I8E_A".equals(d.getTemplateId1()))
				.map(d -> d.getTemplateName1() + " " + d.getRelevanceField1() + " " + d.getTemplateName2() + " " + d.getRelevanceField2()).sorted().toList();
		assertEquals(List.of("测试报表I8E_A  测试报表I8E_B 金额", "测试报表I8E_A 甲账号 测试报表I8E_B 客户名称"), mine);
	}

	@Test
	void takeRateIsTheShareOfMappedColumns() throws Exception {
		DisBankTakeRateService rates = DisFixture.program().getBean(DisBankTakeRateService.class);
		List<Map<String, Object>> all = rates.getAllTemplate("DIS", "T_I8E_%");
		all.sort(Comparator.comparing(m -> (String) m.get("templateId")));
		// 3 of the 12 columns of T_I8E_A are mapped; I8E_B has no source system
		assertEquals(List.of(Map.of("text", "测试报表I8E_A", "value", "25.00", "templateId", "I8E_A"),
				Map.of("text", "测试报表I8E_B", "value", 0, "templateId", "I8E_B")), all);

		List<Map<String, Object>> links = rates.getTakeRateLinks("I8E_A");
		assertEquals(1 + 4 + 4 + 12, links.size());
		assertTrue(links.contains(Map.of("SYS_TABLE_NAME", "CORE_ACCT", "FIELD_R1", "BAL", "FIELD_R2", "金额")), links.toString());
		assertTrue(links.contains(Map.of("SYS_TABLE_NAME", "CORE_ACCT", "FIELD_R1", "X", "FIELD_R2", " ")));
	}
}
