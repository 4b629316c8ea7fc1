/*
 * Backs the validation-rule admin page. It renders the page script from a template with
 * JSON-encoded lookup data, then handles ajax calls to list rules and rule instances, toggle their
 * enabled state, preview SQL, test, add and update instances, and export to Excel. Most methods
 * hand their parameters straight to RuleService. The controller's own logic is limited to
 * stripping a database-type prefix from incoming values, rejecting duplicate instance ids,
 * cascading a rule's disabling to its instances, and turning counts into result flags.
 */
package jes.ioc.web.c.dis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jes.ioc.entity.dis.DisVerifyConfig;
import jes.ioc.entity.dis.Rule;
import jes.ioc.s.dis.RuleService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class RuleController {
    @Autowired
    private RuleService ruleService;
    @Autowired
    private DictionaryService dictionaryService;

    /**
     * 打开规则页面
     */
    @RequestMapping(value = "rule.do", params = "f=*.DIS0109")
    public String gotoPage(ModelMap model, @RequestParam(value = "ssId", required = false) String ssId) {
        // Each lookup is encoded as a JSON string and merged into /vm/dis/rule.js. The rendered
        // text is put in the model as "content" and returned under the view name "nojsp".
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ssId", ssId);
        params.put("listTemplateId", StringUtil.jsonFromObject(ruleService.getTemplateList(ssId)));
        params.put("ruleType", StringUtil.jsonFromObject(ruleService.listRuleType("DIS")));
        params.put("verifyType", StringUtil.jsonFromObject(dictionaryService.getDictListFromCache("DIS_VERIFY_TYPE")));
        params.put("verifyTypeMap", StringUtil.jsonFromObject(dictionaryService.getDictMapFromCache("DIS_VERIFY_TYPE")));
        params.put("warnVerifyType", StringUtil.jsonFromObject(dictionaryService.getDictMapFromCache("DIS_RULE_TYPE")));
        model.put("content", TextTemplateUtil.mergingByClassPath("/vm/dis/rule.js", params));
        return "nojsp";
    }

    /**
     * 获取规则列表
     *
     * @param ssId -子系统id
     * @return -前端所需的列表
     */
    @ResponseBody
    @RequestMapping(value = "listRule.ajax", params = "f=*.DIS0109.listRule")
    public List<Rule> listRule(@RequestParam(value = "ssId", required = false) String ssId) {
        return ruleService.listRule(ssId);
    }

    /**
     * 获取规则校验实例列表
     *
     * @param ssId -子系统id
     * @return -前端所需的列表
     */
    @ResponseBody
    @RequestMapping(value = "ruleVerifyConfigList.ajax", params = "f=*.DIS0109.ruleVerifyConfigList")
    public HashMap<String, Object> ruleVerifyConfig(@RequestParam("start") int start, @RequestParam("limit") int limit, @RequestParam HashMap<String, String> param, @RequestParam(value = "ssId", required = true) String ssId) {
        // The whole request map, including start, limit and f, is passed on as the filter
        // parameters.
        HashMap<String, Object> reMap = new HashMap<>();

        // 规则设置参数带数据库前缀则去除
        String dbtype = JdbcSupportDAO.getDbType().toString();
        // ssId is added before the loop, so it is stripped too. With a database-type text D, a
        // value "D.R001" becomes "R001".
        param.put("ssId", ssId); // 添加上本系统ssid
        for (Map.Entry<String, String> entry : param.entrySet()) {
            entry.setValue(entry.getValue().replace(dbtype + ".", ""));
        }

        // The count and the page are both read with the same stripped map.
        int count = ruleService.getCountRuleVerifyConfig(param);
        List<Map<String, Object>> list = (List) ruleService.getRuleVerifyConfig(start, limit, param);
        reMap.put("count", count);
        reMap.put("collectionList", list);
        reMap.put("ssId", ssId);
        return reMap;
    }

    /**
     * 获取模板列表信息
     *
     * @param ssId 子系统标识
     */
    @ResponseBody
    @RequestMapping(value = "getTemplateList.ajax", params = "f=*.DIS0109.getTemplateList")
    public HashMap<String, Object> getTemplateList(@RequestParam("ssId") String ssId) {
        HashMap<String, Object> reMap = new HashMap<String, Object>();
        reMap.put("templateList", ruleService.getTemplateList(ssId));
        return reMap;
    }

    /**
     * 修改规则启用禁用状态
     */
    @ResponseBody
    @RequestMapping(value = "changRuleVerifyConfig.ajax", params = "f=*.DIS0109.changRuleVerifyConfig")
    public int changRuleVerifyConfig(@RequestParam("ruleImpId") String ruleImpId, @RequestParam("enable") String enable) {
        return ruleService.changRuleVerifyConfig(ruleImpId, enable);
    }


    /**
     * 获取规则原文模板
     */
    @ResponseBody
    @RequestMapping(value = "getVerifySqlView.ajax", params = "f=*.DIS0109.getVerifySqlView")
    public String getVerifySqlView(@RequestParam("ruleImpId") String ruleImpId) {
        return ruleService.getVerifySqlView(ruleImpId);
    }

    /**
     * 校验规则 导出excel
     */
    @RequestMapping(value = "ruleExcel.do", params = "f=*.DIS0109.ruleExcel")
    public void reportExcel(@RequestParam("ssId") String ssId, HttpServletResponse response) {
        ruleService.reportExcel("DIS", response);
    }


    /**
     * 改变数据状态
     */
    @ResponseBody
    @RequestMapping(value = "changRule.ajax", params = "f=*.DIS0109.changRule")
    public int changRule(@RequestParam("ruleId") String ruleId, @RequestParam("isUse") String isUse, @RequestParam("ssId") String ssId) {
        // Disabling ("N") also updates the rule's instances for ssId, while enabling leaves the
        // instances as they are. Only useRule's count is returned.
        int i = ruleService.useRule(ruleId, isUse, "DIS");
        if (isUse.equals("N")) {
            ruleService.changRuleVerifyConfigByRuleId(ruleId, ssId);
        }
        return i;
    }


    /**
     * 修改多条记录的启用禁用状态
     */
    @RequestMapping(value = "changRuleVerifyConfigs.ajax", params = "f=*.DIS0109.changRuleVerifyConfigs")
    @ResponseBody
    public String changRuleVerifyConfigs(@RequestParam("ruleImpIds") String ruleImpIds, @RequestParam("enable") String enable, @RequestParam("ssId") String ssId) {

        int i = ruleService.changRuleVerifyConfigs(ruleImpIds, enable, ssId);
        // Any positive count from the service is reported as "success".
        return (i > 0) ? "success" : "failure";
    }


    /**
     * 新增录入校验规则实例
     */
    @RequestMapping(value = "addDisVerifyConfig.ajax", params = "f=*.DIS0109.addDisVerifyConfig")
    @ResponseBody
    public EasyResult4FormSubmit addDisVerifyConfig(DisVerifyConfig disVerifyConfig) {

        // 规则设置参数带数据库前缀则去除
        String dbtype = JdbcSupportDAO.getDbType().toString();
        // The prefix is stripped only when ruleId contains a dot after its first character, and
        // ruleImpId is stripped only in that same case.
        if (disVerifyConfig.getRuleId().indexOf(".") > 0) {
            disVerifyConfig.setRuleId(disVerifyConfig.getRuleId().replace(dbtype + ".", ""));
            disVerifyConfig.setRuleImpId(disVerifyConfig.getRuleImpId().replace(dbtype + ".", ""));
        }

        // 判断规则是否存在
        if (ruleService.getDisVerifyConfigById(disVerifyConfig.getRuleImpId()) != null) {
            return new EasyResult4FormSubmit(false, MessagesSupport.getMessage(
                    "dis.jes.ioc.web.c.dis.RuleController.gszlbh", null, "规则实例编号【", null)
                    + disVerifyConfig.getRuleImpId()
                    + MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.RuleController.ycz", null, "】已存在", null));

        } else {
            // The insert counts as successful when it affects at least one row.
            return ruleService.addDisVerifyConfig(disVerifyConfig) > 0 ? new EasyResult4FormSubmit(
                    true, MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.RuleController.tjcg", null, "添加成功", null))
                    : new EasyResult4FormSubmit(false, MessagesSupport
                    .getMessage("dis.jes.ioc.web.c.dis.RuleController.tjsb", null, "添加失败", null));

        }
    }

    /**
     * 编辑校验规则实例前先测试
     */
    @RequestMapping(value = "testDisVerifyConfig.ajax", params = "f=*.DIS0109.testDisVerifyConfig")
    @ResponseBody
    public EasyResult4FormSubmit testDisVerifyConfig(DisVerifyConfig disVerifyConfig) {
        return ruleService.testDisVerifyConfig(disVerifyConfig);
    }

    /**
     * 编辑校验规则实例
     */
    @RequestMapping(value = "updateDisVerifyConfig.ajax", params = "f=*.DIS0109.updateDisVerifyConfig")
    @ResponseBody
    public EasyResult4FormSubmit updateDisVerifyConfig(DisVerifyConfig disVerifyConfig) {
        return ruleService.updateDisVerifyConfig(disVerifyConfig);
    }


    /**
     * 查看当前实例SQL语句
     */
    @RequestMapping(value = "viewDisVerifyConfigSql.ajax", params = "f=*.DIS0109.viewDisVerifyConfigSql")
    @ResponseBody
    public EasyResult4FormSubmit viewDisVerifyConfigSql(DisVerifyConfig disVerifyConfig) {

        return ruleService.viewDisVerifyConfigSql(disVerifyConfig);
    }

    /**
     * 获取模板对应字段列表
     */
    @RequestMapping(value = "listlistTemplateColumn.ajax", params = "f=*.DIS0109.listlistTemplateColumn")
    @ResponseBody
    public List<Map<String, String>> get(@RequestParam("ssId") String ssId, @RequestParam("templateId") String templateId) {
        return ruleService.listTempCoulmnId(ssId, templateId);
    }


    public static void main(String[] args) {
        int a = 1;
        System.out.println(++a);
    }

}
