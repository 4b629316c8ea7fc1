/*
 * A mutable bean with one String field per rule setting, including an id, a column, SQL text,
 * script text and flags, plus a getter and a setter for each. No field is parsed, checked or given
 * a default. Every getter returns exactly what its setter stored, or null if it was never set.
 * Flags such as enable, errorLevel and tabsVerifyFlag are therefore plain text, and any test of
 * them is a string comparison made elsewhere.
 */
package jes.ioc.entity.dis;

public class DisVerifyConfig {
    private String ruleImpId;    //规则实例ID
    private String ssId;        				//子系统ID
    private String templateId;    			//模板id
    private String colId;        //当前列id
    private String ruleId;        //规则id
    private String ruleDes;        //规则描述
    private String para1;            //参数1
    /**
     * Kept as raw SQL text. Nothing here parses it, trims it or checks it against colId or
     * tableName.
     */
    private String filterSql;            //过滤条件
    private String regType;            //正则类型
    /**
     * This is text, not a boolean, so an instance that was never filled reads null and not false.
     */
    private String enable;                        //是否启用
    private String para2;            //预留参数2
    private String para3;            //预留参数3
    private String ruleGroupId;    //检验组ID
    private String colName;            //当前列名称
    /**
     * Also text, like the other flag-style fields, so its allowed values are not enforced by this
     * class.
     */
    private String errorLevel;        //错误级别
    /**
     * para4 and para5 have no comment of their own. Like para1 to para3, each is a free String
     * slot with no default.
     */
    private String para4;
    private String para5;
    private String tabsVerifyFlag;        //表间校验标志
    /**
     * Holds script source as a string only. It is never compiled or run here.
     */
    private String jsCode;        //js代码
    private String verId;        //校验版本号
    private String ruleType;//规则类型
    /**
     * Stored verbatim, the same way as filterSql, with no link kept between the two.
     */
    private String traceSql;//溯源Sql
    /**
     * tableName, infoValue and templateName are ordinary nullable Strings. Nothing ties them to
     * templateId or colId.
     */
    private String tableName;
    private String infoValue;
    private String templateName;
    private String businessType;    //业务类型

    /**
     * Each accessor is a direct read or write of its field, with no trimming, copying or null
     * handling. Setting null simply clears the value.
     */
    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getRuleImpId() {
        return ruleImpId;
    }

    public void setRuleImpId(String ruleImpId) {
        this.ruleImpId = ruleImpId;
    }

    public String getSsId() {
        return ssId;
    }

    public void setSsId(String ssId) {
        this.ssId = ssId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getColId() {
        return colId;
    }

    public void setColId(String colId) {
        this.colId = colId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleDes() {
        return ruleDes;
    }

    public void setRuleDes(String ruleDes) {
        this.ruleDes = ruleDes;
    }

    public String getPara1() {
        return para1;
    }

    public void setPara1(String para1) {
        this.para1 = para1;
    }

    public String getFilterSql() {
        return filterSql;
    }

    public void setFilterSql(String filterSql) {
        this.filterSql = filterSql;
    }

    public String getRegType() {
        return regType;
    }

    public void setRegType(String regType) {
        this.regType = regType;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getPara2() {
        return para2;
    }

    public void setPara2(String para2) {
        this.para2 = para2;
    }

    public String getPara3() {
        return para3;
    }

    public void setPara3(String para3) {
        this.para3 = para3;
    }

    public String getRuleGroupId() {
        return ruleGroupId;
    }

    public void setRuleGroupId(String ruleGroupId) {
        this.ruleGroupId = ruleGroupId;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public String getPara4() {
        return para4;
    }

    public void setPara4(String para4) {
        this.para4 = para4;
    }

    public String getPara5() {
        return para5;
    }

    public void setPara5(String para5) {
        this.para5 = para5;
    }

    public String getTabsVerifyFlag() {
        return tabsVerifyFlag;
    }

    public void setTabsVerifyFlag(String tabsVerifyFlag) {
        this.tabsVerifyFlag = tabsVerifyFlag;
    }

    public String getJsCode() {
        return jsCode;
    }

    public void setJsCode(String jsCode) {
        this.jsCode = jsCode;
    }

    public String getVerId() {
        return verId;
    }

    public void setVerId(String verId) {
        this.verId = verId;
    }

    public String getTraceSql() {
        return traceSql;
    }

    public void setTraceSql(String traceSql) {
        this.traceSql = traceSql;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getInfoValue() {
        return infoValue;
    }

    public void setInfoValue(String infoValue) {
        this.infoValue = infoValue;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }
}
