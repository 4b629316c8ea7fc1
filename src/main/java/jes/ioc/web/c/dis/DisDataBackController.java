/*
 * Serves two pages for sending data back between reporting levels: each fills a pageData map with
 * the user's template list, institution data, step and flow ids, flags, the step's actions and the
 * verify-status dictionary as JSON. It then merges that map into a classpath JS template and
 * returns the view "nojsp4jsDownload". The setting ssId+".DIS_DATA_FILL_NOPAGING" (default "Y")
 * picks both the template file and, in gotoPage, which service call loads the template list.
 * putHideItems reads column-hiding rules from the step's JSON config. getFlowStatusQueryList
 * builds the status filter options that only dataBackByOne sends.
 */
package jes.ioc.web.c.dis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jes.ioc.dao.dis.DisDataWriteAndSubMapper;
import jes.ioc.s.dis.DisDataWriteSubService;
import jes.ioc.s.vine.ActionService;
import jes.ioc.s.vine.FlowService;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.InstTreeService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;
import jes.vine.entity.Action;
import jes.vine.entity.Step;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 数据上下级间退回.
 */
@Controller
public class DisDataBackController {

    /**
     * Loads the template list in gotoPage; dataBackByOne reads its list through the mapper below
     * instead.
     */
    @Autowired
    DisDataWriteSubService disDataWriteSubService;
    /**
     * Used only by dataBackByOne, whose query takes no stepId.
     */
    @Autowired
    DisDataWriteAndSubMapper disDataWriteAndSubMapper;
    
    /**
     * Gives the actions of a flow step; gotoPage sends all of them, dataBackByOne only the first
     * one's id.
     */
    @Autowired
    ActionService actionService;
    
    @Autowired
    DictionaryService dictionaryService;
    
	/**
	 * Builds the institution tree that the page shows under "organList".
	 */
	@Autowired
	private InstTreeService instTreeService;
	
	/**
	 * Used only by putHideItems to reach the step and its config string.
	 */
	@Autowired
	private FlowService flowService;
    
    /**
     * Needs ssId, stepId and flowId; ifHide is optional and only the exact value "hidden" has any
     * effect.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @RequestMapping(value = "dataBack.do", params = {"f=*.DIS0204"})
    public String gotoPage(HttpServletRequest request,ModelMap map,
    		@RequestParam(value = "ssId") String ssId,
    		@RequestParam(value = "stepId") String stepId,
    		@RequestParam(value = "flowId") String flowId,
    		@RequestParam(value = "ifHide",required = false) String ifHide) {
    	
		// The context path is put before every script URL so the page still loads when the app
		// runs under a sub-path, e.g. "/app" gives "/app/res/js/jq/jquery.js".
		String contextPath=request.getContextPath();
        // 引入制图组件的初始 JS
        map.put("before_content", new StringBuilder()
				.append("<script type=\"text/javascript\" src=\"")
				.append(contextPath).append("/res/js/jq/jquery.js\" ></script> ")

				.append("<script type=\"text/javascript\" src=\"")
				.append(contextPath)
				.append("/res/db/echarts/echarts.js\"></script> ")
				
				.append("<script type=\"text/javascript\" src=\"")
				.append(contextPath)
				.append("/res/js/highcharts/highcharts.js\"></script>")
				
				.append("<script type=\"text/javascript\" src=\"")
				.append(contextPath)
				.append("/res/db/echarts/theme/infographic.js\"></script> ").toString());
		
		//前台页面需要的数据都放入到pageData中
		Map<String,Object> pageData = new HashMap<String,Object>();
		//前台表格对待办的action
		List actionArrayData = new ArrayList();
		//登录信息
		Login login = LoginManager.getLogin();
		// When StringUtil.isY rejects the setting, the non-paged call getTtIdAndTtName2 runs and
		// only the user's own institution id is sent. Otherwise the paged call runs and a full
		// authority tree is sent. Both branches dereference the login and its user, so a login
		// must be present.
		if(!StringUtil.isY(JesConfig.getConfigValue(ssId+".DIS_DATA_FILL_NOPAGING", "Y"))){
			//获取所有下发的模板id
			pageData.put("ttDataList", disDataWriteSubService.getTtIdAndTtName2(ssId,flowId,stepId,login.getUserId(),login.getInstId(),login.getUser().getDepartId()));
			pageData.put("initInstId", LoginManager.getLogin().getInstId());
		}else {
			//获取所有下发的模板id
			pageData.put("ttDataList", disDataWriteSubService.getTtIdAndTtName(ssId,flowId,stepId,login.getUserId(),login.getInstId(),login.getUser().getDepartId()));
			pageData.put("organList", instTreeService.makeAuthorityTree(ssId));
		}
		pageData.put("stepId", stepId);
		pageData.put("flowId", flowId);
		// For any other value, including null, the "ifHide" key is left out entirely rather than
		// set to false.
		if("hidden".equals(ifHide)){
			pageData.put("ifHide", true);
		}
		// These fixed flags set up the shared template for this page: unlock is enabled, and
		// reExtract is a text fragment, not a boolean.
		pageData.put("funButton", false);
		pageData.put("lookUpAble", true);
		pageData.put("unlock", true);
        pageData.put("reExtract", ",hidden: true");
        pageData.put("ssId", ssId);
        // Sent as the raw config string, defaulting to "N" when the subsystem has no value.
        String extraOuterVerify = JesConfig.getConfigValue(ssId+".EXTRA_OUTER_VERIFY", "N");
        pageData.put("extraOuterVerify", extraOuterVerify);
		//获取action信息.
		List<Action> list = actionService.getActionList(flowId, stepId);
		// Copies five fields of each Action into a plain map for the template, in the order the
		// service returns them. A step with no actions yields an empty "actionList".
		for (Action action : list) {
			Map actionMap = new HashMap();
			actionMap.put("actionId", action.getActionId());
			actionMap.put("actionName", action.getActionName());	
			actionMap.put("flowId", action.getFlowId());
			actionMap.put("actionIcon", action.getActionIcon());
			actionMap.put("needMemo", action.getNeedMemo());
			actionArrayData.add(actionMap);
		}
		pageData.put("actionList", actionArrayData);
		
		//隐藏面板、表格某些列
		putHideItems(flowId,stepId,"taskGrid",pageData);
		
		//审核状态数据字典
		Map dictMap = dictionaryService.getDictMapFromCache("DIS_VERIFY_STATUS");
		// If the dictionary is not cached, "verifyStatus" is left out instead of being sent as an
		// empty JSON object.
		if(null != dictMap){
			pageData.put("verifyStatus", StringUtil.jsonFromObject(dictMap));
		}
		
		//渲染页面
		if(!StringUtil.isY(JesConfig.getConfigValue(ssId+".DIS_DATA_FILL_NOPAGING", "Y"))){
			map.put("jsContent", TextTemplateUtil.mergingByClassPath("/vm/dis/dataWriteSubNoPaging.js", pageData));
		}else {
			map.put("jsContent", TextTemplateUtil.mergingByClassPath("/vm/dis/dataWriteSub.js", pageData));
		}
        // The merged script goes back under "jsContent" alongside "before_content", for this view
        // to deliver.
        return "nojsp4jsDownload";
    }
    
    /**.
     * 数据上下级剔除不在自己错报打回步骤
     */
	@SuppressWarnings({ "rawtypes", "unchecked" })
    @RequestMapping(value = "dataBackByOne.do", params = {"f=*.DIS0204"})
    public String dataBackByOne(HttpServletRequest request,ModelMap map,
    		@RequestParam(value = "ssId") String ssId,
    		@RequestParam(value = "stepId") String stepId,
    		@RequestParam(value = "flowId") String flowId) {
		// Unlike gotoPage, this always loads its template list through the mapper with no stepId
		// and always sends the authority tree. Only the choice of template file still follows the
		// paging setting.
		String contextPath=request.getContextPath();
        // 引入制图组件的初始 JS
		map.put("before_content", new StringBuilder()
				.append("<script type=\"text/javascript\" src=\"")
				.append(contextPath).append("/res/js/jq/jquery.js\" ></script> ")

				.append("<script type=\"text/javascript\" src=\"")
				.append(contextPath).append("/res/db/echarts/echarts.js\"></script> ")

				.append("<script type=\"text/javascript\" src=\"")
				.append(contextPath).append("/res/js/highcharts/highcharts.js\"></script>")

				.append("<script type=\"text/javascript\" src=\"")
				.append(contextPath).append("/res/db/echarts/theme/infographic.js\"></script> ").toString());
		
		//前台页面需要的数据都放入到pageData中
		Map<String,Object> pageData = new HashMap<String,Object>();
		
		//登录信息
		Login login = LoginManager.getLogin();
		//获取所有下发的模板id
		pageData.put("ttDataList", disDataWriteAndSubMapper.getTtIdAndTtNameBackPage(ssId,flowId,login.getUserId(),login.getInstId(),login.getUser().getDepartId()));
		//获取所有机构树
		pageData.put("organList", instTreeService.makeAuthorityTree(ssId));
		// No ifHide handling here, and putHideItems is not called, so this page never receives
		// "hideItems".
		pageData.put("stepId", stepId);
		//取此step下的第一个action
		List<Action> actionList = actionService.getActionList(flowId, stepId);
		// Only the first action's id is sent. With no actions the "actionId" key is simply
		// omitted, and get(0) is never reached on an empty list.
		Action action = actionList.isEmpty() ? null : actionList.get(0);
		if(null != action){
			pageData.put("actionId", action.getActionId());
		}
		pageData.put("flowId", flowId);
		pageData.put("funButton", false);
		pageData.put("lookUpAble", true);
		pageData.put("unlock", true);
		pageData.put("reExtract", ",hidden: true");
        pageData.put("ssId", ssId);
		// These flags switch the shared template into send-back mode. The status list is sent as
		// JSON text, e.g. ["A","B","逐条打回"].
		pageData.put("flowStatusQueryFlag", "Y");
		pageData.put("backFlag", "Y");
		pageData.put("flowStatusQueryList", StringUtil.jsonFromObject(getFlowStatusQueryList(ssId)));
		pageData.put("backByOne", false);
		//审核状态数据字典
		Map dictMap = dictionaryService.getDictMapFromCache("DIS_VERIFY_STATUS");
		if(null != dictMap){
			pageData.put("verifyStatus", StringUtil.jsonFromObject(dictMap));
		}
		//渲染页面
		if(!StringUtil.isY(JesConfig.getConfigValue(ssId+".DIS_DATA_FILL_NOPAGING", "Y"))){
			map.put("jsContent", TextTemplateUtil.mergingByClassPath("/vm/dis/dataWriteSubNoPaging.js", pageData));
		}else {
			map.put("jsContent", TextTemplateUtil.mergingByClassPath("/vm/dis/dataWriteSub.js", pageData));
		}
        return "nojsp4jsDownload";
    }
    /**
	 * 获取查询的待办状态
	 * @return
	 */
	private List<String> getFlowStatusQueryList(String ssId) {
		// Collects the distinct STATUS_ALIAS of every action in any flow that has a task template
		// for this ssId.
		List<String> statusList = JdbcSupportDAO.getJdbcTemplate().queryForList("select  distinct a.STATUS_ALIAS  STATUS from VINE_TASK_TEMPLATE t join  VINE_ACTION a on t.FLOW_ID=a.FLOW_ID where t.ss_id=?", String.class, new Object[] { ssId });
		// An empty result is returned as is, so no "逐条打回" entry appears when the subsystem has no
		// statuses.
		if(null == statusList || statusList.size() ==0){
			return statusList;
		}
		// The row-by-row send-back entry always goes last, e.g. ["A","B"] becomes
		// ["A","B","逐条打回"].
		statusList.add("逐条打回");
		return statusList;
	}
	
	/**
	 * 隐藏面板、表格的某几项<br>
	 * 样例：<br>
	 * "USER0101":{
	 * 	...
	 * 	"taskGrid":{
	 * 		"hidden":["AreaGrade","InnerCode"]
	 * 	}
	 * }
	 * @param flowId
	 * @param stepId
	 * @param gridName
	 * @param map
	 */
	private void putHideItems(String flowId,String stepId, String gridName,Map<String, Object> map){
		// Neither the flow nor the step is checked before use, so flowId and stepId must name an
		// existing flow and one of its steps.
		Step step = flowService.getFlow(flowId).getSteps().get(stepId);
		String config = step.getConfig();
		// A blank config leaves the map untouched, so the page then hides no columns.
		if(StringUtil.isNotBlank(config)){
			Map configMap = StringUtil.mapFromjson(config);
			// The grid entry must be a JSON object and its "hidden" value a JSON array, since both
			// are cast directly. With {"taskGrid":{"hidden":["AreaGrade"]}}, "hideItems" becomes
			// ["AreaGrade"].
			if(configMap.containsKey(gridName)){
				// 例如：String gridName="taskGrid"
				Map grid = (Map)configMap.get(gridName);
				if(grid.containsKey("hidden")){
					List hideItems = (List)grid.get("hidden");
					map.put("hideItems", hideItems);
				}
			}
		}
	}
	
}
