/*
 * Plain bean for one link between two report templates, each side held as a template ID, a display
 * name and the field used for joining. Setters store values as given with no checks, so the two
 * sides are independent and nothing enforces that a field belongs to its template.
 */
package jes.ioc.entity.dna;

/**
 * 报表间关系(dna_report_relationship)：报表1与报表2通过关联字段相关联
 */
public class DnaReportRelationship {

	/**
	 * 报表1
	 */
	private String templateId1;
	/**
	 * 报表1名称(不存库)
	 */
	private String templateName1;
	/**
	 * 关联字段1
	 */
	private String relevanceField1;
	/**
	 * 报表2
	 */
	private String templateId2;
	/**
	 * 报表2名称(不存库)
	 */
	private String templateName2;
	/**
	 * 关联字段2
	 */
	private String relevanceField2;

	public String getTemplateId1() {
		return templateId1;
	}

	public void setTemplateId1(String templateId1) {
		this.templateId1 = templateId1;
	}

	/**
	 * Not among the columns DnaReportRelationshipMapper selects, so it stays null unless other
	 * code sets it.
	 */
	public String getTemplateName1() {
		return templateName1;
	}

	public void setTemplateName1(String templateName1) {
		this.templateName1 = templateName1;
	}

	public String getRelevanceField1() {
		return relevanceField1;
	}

	public void setRelevanceField1(String relevanceField1) {
		this.relevanceField1 = relevanceField1;
	}

	public String getTemplateId2() {
		return templateId2;
	}

	public void setTemplateId2(String templateId2) {
		this.templateId2 = templateId2;
	}

	public String getTemplateName2() {
		return templateName2;
	}

	public void setTemplateName2(String templateName2) {
		this.templateName2 = templateName2;
	}

	public String getRelevanceField2() {
		return relevanceField2;
	}

	public void setRelevanceField2(String relevanceField2) {
		this.relevanceField2 = relevanceField2;
	}
}
