/*
 * Links one task id to the subsystem, business type and report it belongs to, as a mutable bean of
 * four string fields with getters and setters. Nothing here validates the fields or enforces that
 * ttId is unique.
 */
package jes.ioc.entity.dis;

/**
* 补录系统子系统模板关系表
*/
public class DisTemplateAndTaskRelation {
	
	/**
	 * 模板所属子系统
	 */
	private String ssId;
	/**
	 * 任务业务类型，对应sys_code_page_table表中的catalog
	 */
	private String busType;
	/**
	 * 任务ID (主键)
	 */
	private String ttId;
	/**
	 * 关联报表id
	 */
	private String reportId;
	public String getSsId() {
		return ssId;
	}
	public void setSsId(String ssId) {
		this.ssId = ssId;
	}
	public String getBusType() {
		return busType;
	}
	public void setBusType(String busType) {
		this.busType = busType;
	}
	public String getTtId() {
		return ttId;
	}
	public void setTtId(String ttId) {
		this.ttId = ttId;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
}
