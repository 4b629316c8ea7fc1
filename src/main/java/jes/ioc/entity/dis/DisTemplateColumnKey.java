/*
 * Holds the template id and column id pair that identifies a template column; DisTemplateColumn
 * extends it and shows columnId whenever columnName is blank.
 */
package jes.ioc.entity.dis;

public class DisTemplateColumnKey {

	/**
	 * 模板ID 
	 */
	private String templateId;
	/**
	 * 补录表字段名(表列头)
	 */
	private String columnId;
	
	public String getTemplateId() {
		return templateId;
	}
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
	public String getColumnId() {
		return columnId;
	}
	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}
    
}
