/*
 * MyBatis mapper that reads every report-to-report link row.
 */
package jes.ioc.dao.dna;

import java.util.List;

import jes.ioc.entity.dna.DnaReportRelationship;

import org.apache.ibatis.annotations.Select;

/**
 * 报表间关系
 */
public interface DnaReportRelationshipMapper {

	/**
	 * The query selects no name columns, so templateName1 and templateName2 stay null in these
	 * results.
	 */
	@Select("SELECT TEMPLATE_ID1, TEMPLATE_ID2, RELEVANCE_FIELD1, RELEVANCE_FIELD2 FROM dna_report_relationship ORDER BY TEMPLATE_ID1, TEMPLATE_ID2")
	List<DnaReportRelationship> getAllTableRela();
}
