/*
 * Holds one template's settings together with the task, flow, step, institution and data date it
 * is being filled for, as a mutable bean of getter and setter pairs. Two derived getters build
 * table names from those fields: one picks the target or buffer table from the buffer flag, the
 * other builds the backup table name from the template id. No field is given a default or checked,
 * so each value stays null until a setter runs.
 */
package jes.ioc.entity.dis;

/**
 * Only the implicit no-argument constructor exists, so templateId, tableName, bufferTableName and
 * bufferFlag must be set before the derived name getters give a useful result.
 */
public class DisDataWriteAndSub {
	/**
	 * 模板id
	 */
	private String templateId;
	/**
	 * 模板名称
	 */
	private String templateName;
	/**
	 * 目标表名称
	 */
	private String tableName;
	/**
	 * 缓冲表名称
	 */
	private String bufferTableName;
	/**
	 * 目标表过滤之后的编码
	 */
	private String targetFilter;
	/**
	 * 从目标表过滤之后的源初始化编码
	 */
	private String initFilter;
	/**
	 * 表当前数据日期可新增的业务类型,可选值'ALL':全部，'Y'：是可新增，'N'不可新增
	 */
	private String addnewable;
	/**
	 * 表当前数据日期可删除的业务类型,可选值'ALL':全部，'Y'：是可删除，'N'不可删除
	 */
	private String deleteable;
	/**
	 * 该表是否可查询历史数据,可选值'ALL':全部，'Y'：是可查询，'N'不可查询
	 */
	private String canFindHistory;
	/**
	 * 所属部门
	 */
	private String ownerDept;
	/**
	 * 填报频率
	 */
	private String freqence;
	/**
	 * 数据日期的offset
	 */
	private Short offsetDay;
	/**
	 * 填报期数
	 */
	private Short lastDay;
	/**
	 * 填报时间
	 */
	private String beginTime;
	/**
	 * 校验操作,校验sp的id
	 */
	private String verifySp;
	/**
	 * 机构期末期初数据范围:E-:期初，E=:期末
	 */
	private String instSummaryTypes;
	/**
	 * 所属银行条线（通用表：ALL:银行，其它:条线）
	 */
	private String ownerBank;
	/**
	 * 是否需要打开对象账户
	 */
	private String needOpen;
	/**
	 * 生成对象的参照sql.参照名,说明,类型,sql 
	 */
	private String referenceSql;
	/**
	 * 数据校验脚本
	 */
	private String verifyScript;
	/**
	 * 模板所属子系统
	 */
	private String ssId;
	
	/**
	 * Held as a plain string; nothing in this class reads it or limits its values.
	 */
	private String bigData;
	
	/**
	 * 补录表生成的缓冲表是否保留一份数据
	 */
	private String bufferFlag;
	
	/**
	 * 模板的展示实现使用js模板
	 */
	private String jsTemplate;
	
	/**
	 * 关联报表id
	 */
	private String reportId;
	
	/**
	 * Data date and institution id of the current fill, stored as given with no format check.
	 */
	private String dataDate;
	
	private String instId;
	
	/**
	 * The three status strings below are stored as given; nothing here restricts their values or
	 * relates them to each other.
	 */
	private  String status;
	
	private  String verifyStatus;
	
	private String warnStatus;
	
	/**
	 * Plain string, stored and returned as given with no logic around it.
	 */
	private String verifyOuter;
	
	/**
	 * Task id and task name are set separately; nothing here keeps ttName consistent with ttId.
	 */
	private String ttId;
	private String ttName;
	
	/**
	 * 流程id
	 */
	private String flowId;
	/**
	 * 步骤机构关系id
	 */
	private String stepInstId;
	/**
	 * 缓冲表名
	 */
	private String bfTableName;
	/**
	 * 机构名称
	 */
	private String instName;
	
	/**
	 * Step id sits beside stepInstId and flowId, and each of the three is set on its own.
	 */
	private String stepId;
	
	/**
	 * Stored and returned as given; no method in this class reads it.
	 */
	private String extractFlag;
	
	/**
	 * 保留字段
	 */
	private String v0;
	
	public String getStepId() {
		return stepId;
	}
	public void setStepId(String stepId) {
		this.stepId = stepId;
	}
	public String getTtName() {
		return ttName;
	}
	public void setTtName(String ttName) {
		this.ttName = ttName;
	}
	public String getInstName() {
		return instName;
	}

	public void setInstName(String instName) {
		this.instName = instName;
	}

	public String getBfTableName() {
		return bfTableName;
	}

	public void setBfTableName(String bfTableName) {
		this.bfTableName = bfTableName;
	}

	public String getJsTemplate() {
		return jsTemplate;
	}

	public void setJsTemplate(String jsTemplate) {
		this.jsTemplate = jsTemplate;
	}

	public String getBigData() {
		return bigData;
	}

	public void setBigData(String bigData) {
		this.bigData = bigData;
	}

	public String getBufferFlag() {
		return bufferFlag;
	}

	public void setBufferFlag(String bufferFlag) {
		this.bufferFlag = bufferFlag;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getDataDate() {
		return dataDate;
	}

	public void setDataDate(String dataDate) {
		this.dataDate = dataDate;
	}

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getVerifyStatus() {
		return verifyStatus;
	}

	public void setVerifyStatus(String verifyStatus) {
		this.verifyStatus = verifyStatus;
	}

	public String getStepInstId() {
		return stepInstId;
	}

	public void setStepInstId(String stepInstId) {
		this.stepInstId = stepInstId;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getBufferTableName() {
		return bufferTableName;
	}

	public void setBufferTableName(String bufferTableName) {
		this.bufferTableName = bufferTableName;
	}

	public String getTargetFilter() {
		return targetFilter;
	}

	public void setTargetFilter(String targetFilter) {
		this.targetFilter = targetFilter;
	}

	public String getInitFilter() {
		return initFilter;
	}

	public void setInitFilter(String initFilter) {
		this.initFilter = initFilter;
	}

	public String getAddnewable() {
		return addnewable;
	}

	public void setAddnewable(String addnewable) {
		this.addnewable = addnewable;
	}

	public String getDeleteable() {
		return deleteable;
	}

	public void setDeleteable(String deleteable) {
		this.deleteable = deleteable;
	}

	public String getCanFindHistory() {
		return canFindHistory;
	}

	public void setCanFindHistory(String canFindHistory) {
		this.canFindHistory = canFindHistory;
	}

	public String getOwnerDept() {
		return ownerDept;
	}

	public void setOwnerDept(String ownerDept) {
		this.ownerDept = ownerDept;
	}

	public String getFreqence() {
		return freqence;
	}

	public void setFreqence(String freqence) {
		this.freqence = freqence;
	}

	/**
	 * Boxed Short, so a caller that unboxes it before it was set gets a NullPointerException.
	 */
	public Short getOffsetDay() {
		return offsetDay;
	}

	public void setOffsetDay(Short offsetDay) {
		this.offsetDay = offsetDay;
	}

	/**
	 * Also a boxed Short that may be null; callers doing arithmetic with it must check for null
	 * first.
	 */
	public Short getLastDay() {
		return lastDay;
	}

	public void setLastDay(Short lastDay) {
		this.lastDay = lastDay;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getVerifySp() {
		return verifySp;
	}

	public void setVerifySp(String verifySp) {
		this.verifySp = verifySp;
	}

	public String getInstSummaryTypes() {
		return instSummaryTypes;
	}

	public void setInstSummaryTypes(String instSummaryTypes) {
		this.instSummaryTypes = instSummaryTypes;
	}

	public String getOwnerBank() {
		return ownerBank;
	}

	public void setOwnerBank(String ownerBank) {
		this.ownerBank = ownerBank;
	}

	public String getNeedOpen() {
		return needOpen;
	}

	public void setNeedOpen(String needOpen) {
		this.needOpen = needOpen;
	}

	public String getReferenceSql() {
		return referenceSql;
	}

	public void setReferenceSql(String referenceSql) {
		this.referenceSql = referenceSql;
	}

	public String getVerifyScript() {
		return verifyScript;
	}

	public void setVerifyScript(String verifyScript) {
		this.verifyScript = verifyScript;
	}

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}
    
	public String getExtractFlag() {
		return extractFlag;
	}
	public void setExtractFlag(String extractFlag) {
		this.extractFlag = extractFlag;
	}
	
	public String getV0() {
		return v0;
	}

	public void setV0(String v0) {
		this.v0 = v0;
	}

	public String getTtId() {
		return ttId;
	}

	public void setTtId(String ttId) {
		this.ttId = ttId;
	}
	
	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	/**
	 * 取得模板的展示数据表名
	 * @return
	 */
	public String getBussinessTName(){
		// Only an exact "N" selects the target table; any other bufferFlag, including null, "Y" or
		// lowercase "n", selects the buffer table. For example bufferFlag "N" with tableName "T_A"
		// returns "T_A", while bufferFlag "Y" returns bufferTableName.
		if("N".equals(bufferFlag)){
			return tableName;
		}else{
			// Reads bufferTableName, not bfTableName; the two fields are set independently, and
			// this method never looks at bfTableName.
			return bufferTableName;
		}
	}
	/**
	 * 取得模板的备份数据表名
	 * @return
	 */
	public String getBackTName(){
		// The name is built on each call, not stored: templateId "T01" gives "dis_bak_T01", and
		// with templateId unset, Java string concatenation yields "dis_bak_null".
		return "dis_bak_"+templateId;
	}
	/**
	 * Warn status is a plain string with no values enforced, like the other status fields.
	 */
	public String getWarnStatus() {
		return warnStatus;
	}
	public void setWarnStatus(String warnStatus) {
		this.warnStatus = warnStatus;
	}
	public String getVerifyOuter() {
		return verifyOuter;
	}
	public void setVerifyOuter(String verifyOuter) {
		this.verifyOuter = verifyOuter;
	}
	
	
}
