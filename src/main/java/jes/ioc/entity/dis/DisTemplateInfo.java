/*
 * Carries one fill-in template's settings plus, once cached, its column list and Excel import
 * layout, and derives table names and column subsets from them. getBussinessTName picks the buffer
 * or target table by bufferFlag, while getLogTName and getFileTName build names from per-subsystem
 * prefixes read through JesConfig. The column helpers iterate through getColumns, which treats a
 * null list as empty, so they return fresh lists and never null. getColumn and
 * getDisTemplateColumn read the raw field instead and yield null when no list is set. Filtered
 * lists keep the stored column order.
 */
package jes.ioc.entity.dis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jes.pub.runtime.JesConfig;

/**
 * 补录模板(dis_template_info)，缓存时带有模板字段列表及Excel导入模板信息
 */
public class DisTemplateInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 模板ID
	 */
	private String templateId;
	/**
	 * 所属子系统
	 */
	private String ssId;
	/**
	 * 模板名称
	 */
	private String templateName;
	/**
	 * 目标表(源表)名称
	 */
	private String tableName;
	/**
	 * 缓冲表名称
	 */
	private String bufferTableName;
	/**
	 * 目标表过滤条件
	 */
	private String targetFilter;
	/**
	 * 抽取初始化过滤条件
	 */
	private String initFilter;
	/**
	 * 过滤条件不符时的提示信息
	 */
	private String filterBrief;
	/**
	 * 是否可新增
	 */
	private String addnewable;
	/**
	 * 是否可删除
	 */
	private String deleteable;
	/**
	 * 是否可查询历史
	 */
	private String canFindHistory;
	/**
	 * 所属部门
	 */
	private String ownerDept;
	/**
	 * 所属部门名称(查询别名)
	 */
	private String ownerDeptName;
	/**
	 * 所属机构
	 */
	private String ownerBank;
	/**
	 * 所属机构名称(查询别名)
	 */
	private String ownerBankName;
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
	 * 校验存储过程
	 */
	private String verifySp;
	/**
	 * 机构期末期初数据范围
	 */
	private String instSummaryTypes;
	/**
	 * 参考数据SQL
	 */
	private String referenceSql;
	/**
	 * 校验脚本
	 */
	private String verifyScript;
	/**
	 * JS模板
	 */
	private String jsTemplate;
	/**
	 * 是否使用缓冲表
	 */
	private String bufferFlag;
	/**
	 * 是否大数据量
	 */
	private String bigData;
	/**
	 * 缓冲表是否已创建
	 */
	private String bufferStatus;
	/**
	 * 字段是否已创建
	 */
	private String fieldStatus;
	/**
	 * 版本表是否已创建
	 */
	private String logStatus;
	/**
	 * 是否允许重新抽取
	 */
	private String extractFlag;
	/**
	 * 备用字段V0
	 */
	private String v0;
	/**
	 * 备用字段V1
	 */
	private String v1;
	/**
	 * 备用字段V2
	 */
	private String v2;
	/**
	 * 备用字段V3
	 */
	private String v3;
	/**
	 * 备用字段V4
	 */
	private String v4;
	/**
	 * 备用字段V5
	 */
	private String v5;
	/**
	 * 备用字段V6
	 */
	private String v6;
	/**
	 * 备用字段V7
	 */
	private String v7;
	/**
	 * 备用字段V8
	 */
	private String v8;
	/**
	 * 备用字段V9
	 */
	private String v9;
	/**
	 * 建表SQL
	 */
	private String createSql;
	/**
	 * 查询SQL
	 */
	private String selecteSql;
	/**
	 * 页面提交的字段信息(JSON)
	 */
	private String columnsJson;

	/**
	 * 模板字段(含 DIS_ 系统字段)，按显示顺序
	 */
	private List<DisTemplateColumn> columnList;
	/**
	 * 是否有Excel导入模板
	 */
	private boolean excelTpl;

	/**
	 * Raw bytes of the Excel import template; the getter and setter hand over the same array
	 * reference without copying.
	 */
	private byte[] excelBlob;
	/**
	 * Excel导入模板的数据起始行、结束列
	 */
	private int startRowNum;

	/**
	 * Like startRowNum, this int stays 0 until its setter is called.
	 */
	private int endColNum;

	/**
	 * 业务表：使用缓冲表时为缓冲表，否则为目标表
	 */
	public String getBussinessTName() {
		// Only an exact, case-sensitive "Y" selects the buffer table, and null, "y" or "N" all
		// fall back to tableName; e.g. bufferFlag "Y" with bufferTableName "T_BUF" returns
		// "T_BUF".
		return "Y".equals(bufferFlag) ? bufferTableName : tableName;
	}

	/**
	 * 版本表：前缀(默认 DIS_LOG_) + 模板ID
	 */
	public String getLogTName() {
		// Looks up the key ssId + ".LOG_TABLE_PREFIX"; with no configured value and templateId
		// "T01" the result is "DIS_LOG_T01". A null ssId makes the key start with the text "null".
		return JesConfig.getConfigValue(ssId + ".LOG_TABLE_PREFIX", "DIS_LOG_") + templateId;
	}

	/**
	 * 文件表(过程中间表)：前缀 + 模板ID + 后缀
	 */
	public String getFileTName() {
		// Prefix and suffix both default to empty, so with neither configured the name is just
		// templateId; e.g. prefix "F_" and suffix "_TMP" with "T01" give "F_T01_TMP".
		return JesConfig.getConfigValue(ssId + ".FILE_TABLE_PREFIX", "") + templateId
				+ JesConfig.getConfigValue(ssId + ".FILE_TABLE_SUFFIX", "");
	}

	/**
	 * Returns the stored list itself, which is null if setColumnList was never called; unlike the
	 * helpers below it does not substitute an empty list.
	 */
	public List<DisTemplateColumn> getDisTemplateColumn() {
		return columnList;
	}

	/**
	 * Stores the reference as given, so later changes to the caller's list show through every
	 * column helper.
	 */
	public void setColumnList(List<DisTemplateColumn> columnList) {
		this.columnList = columnList;
	}

	/**
	 * Linear scan in stored order that returns the first column whose id equals columnId, or null
	 * when no list is set or nothing matches; a null columnId matches nothing.
	 */
	public DisTemplateColumn getColumn(String columnId) {
		if (columnList != null) {
			for (DisTemplateColumn column : columnList) {
				if (column.getColumnId().equals(columnId)) {
					return column;
				}
			}
		}
		return null;
	}

	/**
	 * 业务主键字段(含 DIS_DATA_DATE、DIS_BANK_ID)
	 */
	public List<DisTemplateColumn> getBussinessKey() {
		// Which columns count as keys is decided by each column's businessKey(); the result
		// follows columnList order and is empty when no list is set.
		List<DisTemplateColumn> keys = new ArrayList<DisTemplateColumn>();
		for (DisTemplateColumn column : getColumns()) {
			if (column.businessKey()) {
				keys.add(column);
			}
		}
		return keys;
	}

	/**
	 * Same filter as getBussinessKey but returning only the ids, in the same order.
	 */
	public List<String> getBusinessKeys() {
		List<String> keys = new ArrayList<String>();
		for (DisTemplateColumn column : getBussinessKey()) {
			keys.add(column.getColumnId());
		}
		return keys;
	}

	/**
	 * 模板自身的物理字段(不含 DIS_ 开头的系统字段)
	 */
	public List<DisTemplateColumn> getPhysColumns() {
		List<DisTemplateColumn> cols = new ArrayList<DisTemplateColumn>();
		for (DisTemplateColumn column : getColumns()) {
			// Case-sensitive prefix test: "DIS_BANK_ID" is dropped, while "dis_x" or "XDIS_" are
			// kept.
			if (!column.getColumnId().startsWith("DIS_")) {
				cols.add(column);
			}
		}
		return cols;
	}

	/**
	 * Alias that returns the same result as getPhysColumns.
	 */
	public List<DisTemplateColumn> findNoDisStartColumn2() {
		return getPhysColumns();
	}

	/**
	 * 子表字段，itemTypeArguments 为子模板ID
	 */
	public List<DisTemplateColumn> getSublistCols() {
		List<DisTemplateColumn> cols = new ArrayList<DisTemplateColumn>();
		for (DisTemplateColumn column : getColumns()) {
			// Selection rests on each column's isSublistColumn(); order is preserved.
			if (column.isSublistColumn()) {
				cols.add(column);
			}
		}
		return cols;
	}

	private List<DisTemplateColumn> getColumns() {
		// A new empty list is returned when none is set so the helper loops run zero times instead
		// of failing; it is not stored back, so setColumnList stays the only way to install a
		// list.
		return columnList == null ? new ArrayList<DisTemplateColumn>() : columnList;
	}

	/**
	 * False until setExcelTpl(true) is called; this class does not tie the flag to whether
	 * excelBlob holds bytes.
	 */
	public boolean isExcelTpl() {
		return excelTpl;
	}

	public void setExcelTpl(boolean excelTpl) {
		this.excelTpl = excelTpl;
	}

	public byte[] getExcelBlob() {
		return excelBlob;
	}

	public void setExcelBlob(byte[] excelBlob) {
		this.excelBlob = excelBlob;
	}

	public int getStartRowNum() {
		return startRowNum;
	}

	public void setStartRowNum(int startRowNum) {
		this.startRowNum = startRowNum;
	}

	public int getEndColNum() {
		return endColNum;
	}

	public void setEndColNum(int endColNum) {
		this.endColNum = endColNum;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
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

	public String getFilterBrief() {
		return filterBrief;
	}

	public void setFilterBrief(String filterBrief) {
		this.filterBrief = filterBrief;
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

	public String getOwnerDeptName() {
		return ownerDeptName;
	}

	public void setOwnerDeptName(String ownerDeptName) {
		this.ownerDeptName = ownerDeptName;
	}

	public String getOwnerBank() {
		return ownerBank;
	}

	public void setOwnerBank(String ownerBank) {
		this.ownerBank = ownerBank;
	}

	public String getOwnerBankName() {
		return ownerBankName;
	}

	public void setOwnerBankName(String ownerBankName) {
		this.ownerBankName = ownerBankName;
	}

	public String getFreqence() {
		return freqence;
	}

	public void setFreqence(String freqence) {
		this.freqence = freqence;
	}

	/**
	 * May return null, since the field is a boxed Short with no default.
	 */
	public Short getOffsetDay() {
		return offsetDay;
	}

	public void setOffsetDay(Short offsetDay) {
		this.offsetDay = offsetDay;
	}

	/**
	 * May return null for the same reason as getOffsetDay.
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

	public String getJsTemplate() {
		return jsTemplate;
	}

	public void setJsTemplate(String jsTemplate) {
		this.jsTemplate = jsTemplate;
	}

	/**
	 * Raw flag text; getBussinessTName compares it against "Y" exactly.
	 */
	public String getBufferFlag() {
		return bufferFlag;
	}

	public void setBufferFlag(String bufferFlag) {
		this.bufferFlag = bufferFlag;
	}

	public String getBigData() {
		return bigData;
	}

	public void setBigData(String bigData) {
		this.bigData = bigData;
	}

	public String getBufferStatus() {
		return bufferStatus;
	}

	public void setBufferStatus(String bufferStatus) {
		this.bufferStatus = bufferStatus;
	}

	public String getFieldStatus() {
		return fieldStatus;
	}

	public void setFieldStatus(String fieldStatus) {
		this.fieldStatus = fieldStatus;
	}

	public String getLogStatus() {
		return logStatus;
	}

	public void setLogStatus(String logStatus) {
		this.logStatus = logStatus;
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

	public String getV1() {
		return v1;
	}

	public void setV1(String v1) {
		this.v1 = v1;
	}

	public String getV2() {
		return v2;
	}

	public void setV2(String v2) {
		this.v2 = v2;
	}

	public String getV3() {
		return v3;
	}

	public void setV3(String v3) {
		this.v3 = v3;
	}

	public String getV4() {
		return v4;
	}

	public void setV4(String v4) {
		this.v4 = v4;
	}

	public String getV5() {
		return v5;
	}

	public void setV5(String v5) {
		this.v5 = v5;
	}

	public String getV6() {
		return v6;
	}

	public void setV6(String v6) {
		this.v6 = v6;
	}

	public String getV7() {
		return v7;
	}

	public void setV7(String v7) {
		this.v7 = v7;
	}

	public String getV8() {
		return v8;
	}

	public void setV8(String v8) {
		this.v8 = v8;
	}

	public String getV9() {
		return v9;
	}

	public void setV9(String v9) {
		this.v9 = v9;
	}

	public String getCreateSql() {
		return createSql;
	}

	public void setCreateSql(String createSql) {
		this.createSql = createSql;
	}

	public String getSelecteSql() {
		return selecteSql;
	}

	public void setSelecteSql(String selecteSql) {
		this.selecteSql = selecteSql;
	}

	public String getColumnsJson() {
		return columnsJson;
	}

	public void setColumnsJson(String columnsJson) {
		this.columnsJson = columnsJson;
	}
}
