package jes.ioc.entity.dis;

import java.io.Serializable;
import java.util.Map;

import jes.utils.StringUtil;

/**
 * Column definition of a template, with templateId and columnId inherited from
 * DisTemplateColumnKey. Natural order is viewOrder alone, so columns with equal viewOrder compare
 * as 0 whatever their ids.
 */
public class DisTemplateColumn  extends DisTemplateColumnKey implements Serializable, Comparable<DisTemplateColumn> {

	/**
	 * 序列ID
	 */
	private static final long serialVersionUID = 7894523950996291978L;
	/**
	 * 补录表字段名(表中) 例：	bankid
	 */

	private String columnName;
	/**
	 * 是否业务主键列(用于区分数据) 例：	Y
	 */
	private String businessKey = "N";
	/**
	 * 补录字段在卡片上是否显示 例：	Y
	 */
	private String displayInCard = "Y";
	/**
	 * 是否机构代码列,当Editable为N时才生效 例：	Y
	 */
	private String bankColumn = "N";
	/**
	 * 补录表中是否表示数据日期的字段 例：	Y
	 */
	private String dataDateColumn = "N";
	/**
	 * 补录表的字段类型 例：	VARCHAR
	 */
	private String valueType;
	/**
	 * 补录字段是否可修改,N：不可修改，Y：可修改，A:根据权限控制是否可修改 例：	Y
	 */
	private String editable = "Y";
	/**
	 * 如果是字符型,该值表示最大值;如果是数字型以及日期型则表示位数 例：	100
	 */
	private Integer maxLength;
	/**
	 * 最小长度 默认为0
	 */
	private Integer minLength = 0;
	/**
	 * 如果是字符型,该值表示最大值;如果是数字型以及日期型则表示位数 例：	100
	 */
	private Integer maxDigit = 0;
	/**
	 * 正则表达式
	 */
	private String verifyType;
	/**
	 * 校验脚本(如果有错误就返回错误) 例：	NULL
	 */
	private String verifyScript;
	/**
	 * 字段是否可为空 例：	N
	 */
	private String nullable = "Y";
	/**
	 * 补录字段在查询卡片上的表单默认是否不可用，Y:不可用，N:可用 例：	Y
	 */
	private String disable;
	/**
	 * 补录字段在新增卡片上的默认值，数组形式，格式idx,name,workDate,curDate 例：	idx
	 */
	private String initValue;
	/**
	 * 字段显示的顺序 例：	10
	 */
	private Integer viewOrder = 1;
	/**
	 * 是否在列表中显示 例：	N
	 */
	private String displayInList = "N";
	/**
	 * 是否可存用户百分比配置,Y:可配置,N:不可配置 例：	Y
	 */
	private String editType;
	/**
	 * 默认为小于等于,EQUALS:等于,NOTEQUALS:不等于,BETWEEN:介于,LIKE:包含(模糊查询) 例：	LIKE
	 */
	private String defaultCompare;
	/**
	 * 在列表中显示的宽度 例：	100
	 */
	private Integer widthInList;
	/**
	 * 补录表字段对应于目标表中字段(若以后给补录表加字段,必须同时增加对应于目标表的字段)
	 */

	private String bTNameCol;
	/**
	 * 补录表字段对应于目标表中字段(若以后给补录表加字段,必须同时增加对应于目标表的字段)列类型
	 */
	private String itemType = "textfield";

	private String itemTypeArguments;
	/**
	 * 该补录字段所在的所有信息（除补录数据之外） 
	 */
	private Map<String,Object> columnMap;
	
	/**
	 * 保存在预校验表中的表头信息
	 */
	private String verifyStatus;
	
	/**
	 * 是否含有报表关系
	 */
	private String reportFlag;
	/**
	 * 备用字段 a
	 */
	private String v1;
	/**
	 * 备用字段 b
	 */
	private String v2;
	/**
	 * 备用字段 
	 */
	private String v3;
	/**
	 * 外链sql
	 */
	private String itemSql;
	/**
	 * 查询是否为必填
	 */
	private String queryRequiredFlag;
	
	/** 查询时默认值 */
	private String queryDefault;
	
	/**
	 * 码值类型
	 */
	private String codeType;
	/**
	 * 模板所属子系统
	 */
	private String ssId;
	/**
	 * 补录项 空：不显示，    DATA_TIP：备注信息栏 
	 */
	private String dataDesc;
	
	/**
	 * 同一实体所属补录项目
	 */
	private String itemGroup;
	
	
	
	
	
	public String getItemSql() {
		return itemSql;
	}
	public void setItemSql(String itemSql) {
		this.itemSql = itemSql;
	}
	public String getVerifyStatus() {
		return verifyStatus;
	}
	public void setVerifyStatus(String verifyStatus) {
		this.verifyStatus = verifyStatus;
	}
	
	/**
	 * The boolean helpers below treat only an exact upper case "Y" as true. Null, "y" or "N" all
	 * give false.
	 */
	public boolean businessKey(){
		return "Y".equals(businessKey);
	}
	/**
	 * displayInList defaults to "N", so a column stays out of the list until it is set to "Y".
	 */
	public boolean displayInList(){
		return "Y".equals(displayInList);
	}
	/**
	 * displayInCard defaults to "Y", so cards show the column unless it is changed.
	 */
	public boolean displayInCard(){
		return "Y".equals(displayInCard);
	}
	/**
	 * Without an authorization argument, "A" counts as not editable. The default is "Y".
	 */
	public boolean editable(){
		return "Y".equals(editable);
	}
	/**
	 * "Y" is editable whatever authorized is, "A" only when authorized is true, and "N", null or
	 * anything else never. "A" with false gives false.
	 */
	public boolean editable(boolean authorized){
		return "Y".equals(editable)
				|| ("A".equals(editable) && authorized);
	}
	/**
	 * disable has no default, so the field stays enabled until it is set to "Y".
	 */
	public boolean disable(){
		return "Y".equals(disable);
	}
	
	public String getDisable() {
		return disable;
	}
	
	public void setDisable(String disable) {
		this.disable = disable;
	}
	
	/**
	 * Reads the flag alone; the field comment's condition that editable be "N" is not checked
	 * here. The default is "N".
	 */
	public boolean bankColumn(){
		return "Y".equals(bankColumn);
	}
	public boolean dataDateColumn(){
		return "Y".equals(dataDateColumn);
	}
	/**
	 * Falls back to columnId when columnName is blank: a null columnName with columnId "bankid"
	 * gives "bankid". Same rule as getColNameOrId.
	 */
	public String getDisplayName(){
		return StringUtil.isBlank(columnName) ? getColumnId() : columnName;
	}
	/**
	 * Polarity is reversed from the other flags: only an exact "N" makes this false, and null or
	 * any other string counts as nullable. The default is "Y".
	 */
	public boolean nullable(){
		return !"N".equals(nullable);
	}
	/**
	 * @return the maxLength
	 */
	public Integer getMaxLength() {
		return maxLength;
	}
	/**
	 * @param maxLength the maxLength to set
	 */
	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}
	/**
	 * @return the minLength
	 */
	public Integer getMinLength() {
		// Defaults to 0, as does maxDigit. maxLength has no default and stays null until set.
		return minLength;
	}
	/**
	 * @param minLength the minLength to set
	 */
	public void setMinLength(Integer minLength) {
		this.minLength = minLength;
	}
	/**
	 * @return the maxDigit
	 */
	public Integer getMaxDigit() {
		return maxDigit;
	}
	/**
	 * @param maxDigit the maxDigit to set
	 */
	public void setMaxDigit(Integer maxDigit) {
		this.maxDigit = maxDigit;
	}
	/**
	 * @return the viewOrder
	 */
	public Integer getViewOrder() {
		// Defaults to 1 and is the only key compareTo uses.
		return viewOrder;
	}
	/**
	 * @param viewOrder the viewOrder to set
	 */
	public void setViewOrder(Integer viewOrder) {
		this.viewOrder = viewOrder;
	}
	/**
	 * @return the widthInList
	 */
	public Integer getWidthInList() {
		return widthInList;
	}
	/**
	 * @param widthInList the widthInList to set
	 */
	public void setWidthInList(Integer widthInList) {
		this.widthInList = widthInList;
	}
	/**
	 * @return the bTNameCol
	 */
	public String getbTNameCol() {
		return bTNameCol;
	}
	/**
	 * @param bTNameCol the bTNameCol to set
	 */
	public void setbTNameCol(String bTNameCol) {
		this.bTNameCol = bTNameCol;
	}
	/**
	 * @return the columnMap
	 */
	public Map<String, Object> getColumnMap() {
		return columnMap;
	}
	/**
	 * @param columnMap the columnMap to set
	 */
	public void setColumnMap(Map<String, Object> columnMap) {
		this.columnMap = columnMap;
	}
	/**
	 * Gives the same result as getDisplayName.
	 */
	public String getColNameOrId(){
		return StringUtil.isBlank(this.columnName)
				? getColumnId()
				: this.columnName;
	}
	/**
	 * @return the itemTypeArguments
	 */
	public String getItemTypeArguments() {
		return itemTypeArguments;
	}
	/**
	 * @param itemTypeArguments the itemTypeArguments to set
	 */
	public void setItemTypeArguments(String itemTypeArguments) {
		this.itemTypeArguments = itemTypeArguments;
	}
	/**
	 * @return the itemType
	 */
	public String getItemType() {
		// Defaults to "textfield"; isSublistColumn inspects this value.
		return itemType;
	}
	/**
	 * @param itemType the itemType to set
	 */
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
	

	/**
	 * @return the columnName
	 */
	public String getColumnName() {
		return columnName;
	}
	/**
	 * @param columnName the columnName to set
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	/**
	 * @return the businessKey
	 */
	public String getBusinessKey() {
		return businessKey;
	}
	/**
	 * @param businessKey the businessKey to set
	 */
	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}
	
	/**
	 * @return the displayInCard
	 */
	public String getDisplayInCard() {
		return displayInCard;
	}
	/**
	 * @param displayInCard the displayInCard to set
	 */
	public void setDisplayInCard(String displayInCard) {
		this.displayInCard = displayInCard;
	}
	/**
	 * @return the bankColumn
	 */
	public String getBankColumn() {
		return bankColumn;
	}
	/**
	 * @param bankColumn the bankColumn to set
	 */
	public void setBankColumn(String bankColumn) {
		this.bankColumn = bankColumn;
	}
	/**
	 * @return the dataDateColumn
	 */
	public String getDataDateColumn() {
		return dataDateColumn;
	}
	/**
	 * @param dataDateColumn the dataDateColumn to set
	 */
	public void setDataDateColumn(String dataDateColumn) {
		this.dataDateColumn = dataDateColumn;
	}
	/**
	 * @return the valueType
	 */
	public String getValueType() {
		return valueType;
	}
	/**
	 * @param valueType the valueType to set
	 */
	public void setValueType(String valueType) {
		this.valueType = valueType;
	}
	/**
	 * @return the editable
	 */
	public String getEditable() {
		return editable;
	}
	/**
	 * @param editable the editable to set
	 */
	public void setEditable(String editable) {
		this.editable = editable;
	}
	
	/**
	 * @return the verifyType
	 */
	public String getVerifyType() {
		return verifyType;
	}
	/**
	 * @param verifyType the verifyType to set
	 */
	public void setVerifyType(String verifyType) {
		this.verifyType = verifyType;
	}
	/**
	 * @return the verifyScript
	 */
	public String getVerifyScript() {
		return verifyScript;
	}
	/**
	 * @param verifyScript the verifyScript to set
	 */
	public void setVerifyScript(String verifyScript) {
		this.verifyScript = verifyScript;
	}
	/**
	 * @return the nullable
	 */
	public String getNullable() {
		return nullable;
	}
	/**
	 * @param nullable the nullable to set
	 */
	public void setNullable(String nullable) {
		this.nullable = nullable;
	}
	/**
	 * @return the initValue
	 */
	public String getInitValue() {
		return initValue;
	}
	/**
	 * @param initValue the initValue to set
	 */
	public void setInitValue(String initValue) {
		this.initValue = initValue;
	}
	/**
	 * @return the displayInList
	 */
	public String getDisplayInList() {
		return displayInList;
	}
	/**
	 * @param displayInList the displayInList to set
	 */
	public void setDisplayInList(String displayInList) {
		this.displayInList = displayInList;
	}

	/**
	 * @return the editType
	 */
	public String getEditType() {
		return editType;
	}
	/**
	 * @param editType the editType to set
	 */
	public void setEditType(String editType) {
		this.editType = editType;
	}
	/**
	 * @return the defaultCompare
	 */
	public String getDefaultCompare() {
		return defaultCompare;
	}
	/**
	 * @param defaultCompare the defaultCompare to set
	 */
	public void setDefaultCompare(String defaultCompare) {
		this.defaultCompare = defaultCompare;
	}
	/**
	 * @return the reportFlag
	 */
	public String getReportFlag() {
		return reportFlag;
	}
	
	/**
	 * reportFlag has no default, so this is false until the flag is set to "Y".
	 */
	public boolean reportFlag(){
		return "Y".equals(reportFlag);
	}
	/**
	 * @param reportFlag the reportFlag to set
	 */
	public void setReportFlag(String reportFlag) {
		this.reportFlag = reportFlag;
	}
	/**
	 * @return the v1
	 */
	public String getV1() {
		return v1;
	}
	/**
	 * @param v1 the v1 to set
	 */
	public void setV1(String v1) {
		this.v1 = v1;
	}
	/**
	 * @return the v2
	 */
	public String getV2() {
		return v2;
	}
	/**
	 * @param v2 the v2 to set
	 */
	public void setV2(String v2) {
		this.v2 = v2;
	}
	/**
	 * @return the v3
	 */
	public String getV3() {
		return v3;
	}
	/**
	 * @param v3 the v3 to set
	 */
	public void setV3(String v3) {
		this.v3 = v3;
	}
	
	
	
	public String getQueryDefault() {
		return queryDefault;
	}
	public void setQueryDefault(String queryDefault) {
		this.queryDefault = queryDefault;
	}
	
	public String getQueryRequiredFlag() {
		return queryRequiredFlag;
	}
	public void setQueryRequiredFlag(String queryRequiredFlag) {
		this.queryRequiredFlag = queryRequiredFlag;
	}
	

	/**码值类型
	 * @return the codeType
	 */
	public String getCodeType() {
		return codeType;
	}
	/**码值类型
	 * @param codeType the codeType to set
	 */
	public void setCodeType(String codeType) {
		this.codeType = codeType;
	}
	
	/**模板所属子系统
	 * @return the ssId
	 */
	public String getSsId() {
		return ssId;
	}
	/**模板所属子系统
	 * @param ssId the ssId to set
	 */
	public void setSsId(String ssId) {
		this.ssId = ssId;
	}
	/**
	 * @return the serialversionuid
	 */
	public static long getSerialversionuid() {
		// Returns the serialization id. Changing the constant stops previously serialized
		// instances from deserializing.
		return serialVersionUID;
	}
	
	
	/** 空、DATA_TIP：备注信息栏 
	 * @return the dataDesc
	 */
	public String getDataDesc() {
		return dataDesc;
	}
	
	/** 空、DATA_TIP：备注信息栏 
	 * @param dataDesc the dataDesc to set
	 */
	public void setDataDesc(String dataDesc) {
		this.dataDesc = dataDesc;
	}
	
	/**
	 * @return the itemGroup
	 */
	public String getItemGroup() {
		return itemGroup;
	}
	/**
	 * @param itemGroup the itemGroup to set
	 */
	public void setItemGroup(String itemGroup) {
		this.itemGroup = itemGroup;
	}
	
	@Override
	public int compareTo(DisTemplateColumn o) {
		// Ascending by viewOrder: 10 sorts before 20, 20 against 20 gives 0, and a column without
		// viewOrder sorts last.
		return java.util.Comparator.nullsLast(java.util.Comparator.<Integer>naturalOrder()).compare(this.viewOrder, o.getViewOrder());
	}
	
	/**
	 * Case-sensitive substring test. An itemType containing "sublist", "Sublist" or "formSub"
	 * anywhere matches, so "mySublistGrid" counts but "SUBLIST" does not. A null or blank
	 * itemType, and the default "textfield", give false.
	 */
	public boolean isSublistColumn(){
		return 
				StringUtil.isNotBlank(this.itemType)
				&& (0 <= this.itemType.indexOf("sublist")
					|| 0 <= this.itemType.indexOf("Sublist")
					|| 0 <= this.itemType.indexOf("formSub"));
		
	}
	
	
	
}
