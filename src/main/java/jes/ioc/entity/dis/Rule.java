/*
 * A plain bean holding nine String values, ruleId through isUse, each with a getter and a setter.
 * The accessors store and return the value unchanged, with no checks or defaults.
 */
package jes.ioc.entity.dis;

public class Rule {
    private String ruleId;// 公式ID
    private String ruleName;//公式名称
    private String ssId;//子系统编号
    private String ruleType;//校验规则类型
    /**
     * jsFlag and papaFlag are free text, not booleans. Nothing here keeps them consistent with
     * each other or with which of domeSql and jsCode is filled.
     */
    private String jsFlag;//是否为JavaScript公式
    private String papaFlag;//是否为Java公式
    private String domeSql;//Java公式或SQL公式
    /**
     * Has no comment of its own. Like domeSql, it is held as a plain string and is never compiled
     * or run here.
     */
    private String jsCode;
    private String isUse;// 是否使用

    /**
     * The getter for isUse returns null when the value was never set, so callers that test it must
     * handle null as well as the stored flag text.
     */
    public String getIsUse() {
        return isUse;
    }

    public void setIsUse(String isUse) {
        this.isUse = isUse;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getSsId() {
        return ssId;
    }

    public void setSsId(String ssId) {
        this.ssId = ssId;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getJsFlag() {
        return jsFlag;
    }

    public void setJsFlag(String jsFlag) {
        this.jsFlag = jsFlag;
    }

    public String getPapaFlag() {
        return papaFlag;
    }

    public void setPapaFlag(String papaFlag) {
        this.papaFlag = papaFlag;
    }

    public String getDomeSql() {
        return domeSql;
    }

    public void setDomeSql(String domeSql) {
        this.domeSql = domeSql;
    }

    public String getJsCode() {
        return jsCode;
    }

    public void setJsCode(String jsCode) {
        this.jsCode = jsCode;
    }
}
