/*
 * Plain bean describing one change to a business record: who changed which record of which
 * template, for which bank and data date, plus two flags on how the change is saved.
 */
package jes.pub.entity;

/**
 * 数据修改历史的记录信息：一条业务记录的一次修改。
 */
public class DataHistory {

	private String ssId;
	private String bankId;
	private String dataDate;
	/** 业务主键值，以 # 连接 */
	private String objectKey;
	private String templateId;
	private String userId;
	/**
	 * Stored as text; no format is checked here.
	 */
	private String modifyTime;
	/** 是否另存修改前的整条记录 */
	private boolean saveOri;
	/** 是否滤掉空值 */
	private boolean filterNull;

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public String getBankId() {
		return bankId;
	}

	public void setBankId(String bankId) {
		this.bankId = bankId;
	}

	public String getDataDate() {
		return dataDate;
	}

	public void setDataDate(String dataDate) {
		this.dataDate = dataDate;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	/**
	 * Defaults to false, so keeping the original row must be switched on explicitly.
	 */
	public boolean isSaveOri() {
		return saveOri;
	}

	public void setSaveOri(boolean saveOri) {
		this.saveOri = saveOri;
	}

	/**
	 * Also defaults to false, so null values are kept unless this is set.
	 */
	public boolean isFilterNull() {
		return filterNull;
	}

	public void setFilterNull(boolean filterNull) {
		this.filterNull = filterNull;
	}
}
