/*
 * Serves the data-review page and four ajax endpoints that lock or unlock data. The page builds
 * the same pageData and template choice as the send-back pages, with unlock disabled and optional
 * table context passed through from the request. The lock endpoints work either on single records
 * (templateId plus pkRecords) or on whole reports (templateId, instId, dataDate). In both cases
 * they call DisCommonService with "Y" to lock or "N" to unlock. Each endpoint returns a localized
 * result message resolved through MessagesSupport, with a default text if the key is missing.
 */
package jes.ioc.web.c.dis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jes.ioc.dao.dis.DisDataWriteAndSubMapper;
import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.dis.DisDataWriteSubService;
import jes.ioc.s.vine.ActionService;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.InstTreeService;
import jes.subsystem.s.MessagesSupport;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;
import jes.vine.entity.Action;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 数据查阅
 */
@Controller
public class DisDataReviewController {
	
	/**
	 * Logs the exception behind every failed lock or unlock request before the failure text is
	 * returned.
	 */
	private static final Logger logger = Logger.getLogger(DisDataReviewController.class);

    @Autowired
    DisDataWriteSubService disDataWriteSubService;
    @Autowired
    DisDataWriteAndSubMapper disDataWriteAndSubMapper;
    
    @Autowired
    ActionService actionService;
    
    @Autowired
    DictionaryService dictionaryService;
    
	@Autowired
	private InstTreeService instTreeService;
	
	/**
	 * Does all locking and unlocking; the Y/N flag passed to it picks the direction.
	 */
	@Autowired
	private DisCommonService commonService;

    /**
     * Only ssId is required; stepId and flowId may be absent yet are still passed on to the
     * services and to getActionList.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @RequestMapping(value = "dataReview.do", params = {"f=*.DIS0203"})
    public String gotoPage(HttpServletRequest request,ModelMap map,
    		@RequestParam(value = "ssId") String ssId,
    		@RequestParam(value = "stepId", required = false) String stepId,
    		@RequestParam(value = "flowId", required = false) String flowId,
    		@RequestParam(value = "tableName", required = false) String tableName,
    		@RequestParam(value = "ttName", required = false) String ttName,
    		@RequestParam(value = "templateId", required = false) String templateId,
    		@RequestParam(value = "ttId", required = false) String ttId,
    		@RequestParam(value = "bankId", required = false) String bankId,
    		@RequestParam(value = "dataDate", required = false) String dataDate,
    		@RequestParam(value = "bankName", required = false) String bankName,
    		@RequestParam(value = "templateName", required = false) String templateName) {
		// Script tags carry the context path so they resolve under a sub-path, e.g.
		// "/app/res/js/jq/jquery.js".
		String contextPath=request.getContextPath();
        String before_content = new StringBuilder()
		.append("<script type=\"text/javascript\" src=\"")
		.append(contextPath).append("/res/js/jq/jquery.js\" ></script> ")

		.append("<script type=\"text/javascript\" src=\"")
		.append(contextPath).append("/res/db/echarts/echarts.js\"></script> ")

		.append("<script type=\"text/javascript\" src=\"")
		.append(contextPath).append("/res/js/highcharts/highcharts.js\"></script>")

		.append("<script type=\"text/javascript\" src=\"")
		.append(contextPath).append("/res/db/echarts/theme/infographic.js\"></script> ").toString();
		// 引入制图组件的初始 JS
        map.put("before_content", before_content);
		
		//前台页面需要的数据都放入到pageData中
		Map<String,Object> pageData = new HashMap<String,Object>();
		//前台表格对待办的action
		List<Map<String, Object>> actionArrayData = new ArrayList<Map<String, Object>>();
		//登录信息
		Login login = LoginManager.getLogin();
		
		// The eight context values are copied only when templateId is non-empty. Any of the others
		// may still be null, in which case their keys map to null.
		if(StringUtil.isNotEmpty(templateId)) {
			pageData.put("tableName", tableName);            //表名
			pageData.put("ttName", ttName);                  //任务模板名
			pageData.put("templateId", templateId);          //表模板id
			pageData.put("ttId", ttId);                      //任务模板id
			pageData.put("bankId", bankId);                  //机构id
			pageData.put("dataDate", dataDate);              //日期
			pageData.put("bankName", bankName);              //机构名
			pageData.put("templateName", templateName);      //模板名
		}
		
		//获取所有下发的模板id
		if(!StringUtil.isY(JesConfig.getConfigValue(ssId+".DIS_DATA_FILL_NOPAGING", "Y"))){
			pageData.put("ttDataList", disDataWriteSubService.getTtIdAndTtName2(ssId,flowId,stepId,login.getUserId(),login.getInstId(),login.getUser().getDepartId()));
			pageData.put("initInstId", LoginManager.getLogin().getInstId());
		}else {
			pageData.put("ttDataList", disDataWriteSubService.getTtIdAndTtName(ssId,flowId,stepId,login.getUserId(),login.getInstId(),login.getUser().getDepartId()));
			pageData.put("organList", instTreeService.makeAuthorityTree(ssId));
		}
		pageData.put("stepId", stepId);
		pageData.put("flowId", flowId);
		pageData.put("funButton", false);
		pageData.put("lookUpAble", true);
		// Unlock is disabled on this page, while the send-back pages enable it.
		pageData.put("unlock", false);
        pageData.put("reExtract", ",hidden: true");
        pageData.put("ssId", ssId);
        String extraOuterVerify = JesConfig.getConfigValue(ssId+".EXTRA_OUTER_VERIFY", "N");
        pageData.put("extraOuterVerify", extraOuterVerify);
		
		//获取action信息.
		List<Action> actionList = actionService.getActionList(flowId, stepId);
		// Copies five fields of each step action into a map, keeping the service order; no actions
		// gives an empty list.
		for (Action action : actionList) {
			Map<String, Object> actionMap = new HashMap<String, Object>();
			actionMap.put("actionId", action.getActionId());
			actionMap.put("actionName", action.getActionName());
			actionMap.put("flowId", action.getFlowId());
			actionMap.put("actionIcon", action.getActionIcon());
			actionMap.put("needMemo", action.getNeedMemo());
			actionArrayData.add(actionMap);
		}
		pageData.put("actionList", actionArrayData);
		//审核状态数据字典
		Map dictMap = dictionaryService.getDictMapFromCache("DIS_VERIFY_STATUS");
		// If the dictionary is missing from the cache, "verifyStatus" is left out.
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
	 * 解锁数据.
	 * @param paramVO
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = "unlockedData.ajax", params = { "f=*.DIS0203" })
	@ResponseBody
	public String unlockedData(@RequestBody Map<String, Object> paramVO) {
		// The body must hold a String "templateId" and a list "pkRecords". Success is reported
		// whenever the service throws nothing, since no count is checked.
		try {
			String templateId = (String) paramVO.get("templateId");
			List<String> pkRecordIds = (List)paramVO.get("pkRecords");
			commonService.isLockedDatas(templateId, (List) pkRecordIds, "N");
		} catch (Exception e) {
			logger.error("解锁失败", e);
			// The resolved text, or its default, is followed by one more "！" on return.
			return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisDataReviewController.jssb", null,"解锁失败！", null) + "！";
		}
		return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisDataReviewController.jscg", null,"解锁成功！", null) + "！";
	}
	
	/**
	 * Each map needs templateId, instId and dataDate. Entries are handled in list order, and an
	 * empty list returns success without any call.
	 */
	@RequestMapping(value = "unlockedDataOfReport.ajax", params = { "f=*.DIS0203" })
	@ResponseBody
	public String unlockedDataOfReport(@RequestBody List<Map<String, String>> params) {
		try {
			for (Map<String, String> map_ : params) {
				// 没有更新到记录即视为失败
				if (commonService.unlockedDataOfReport(map_.get("templateId"),map_.get("instId"),map_.get("dataDate"), "N") <= 0) {
					return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisDataReviewController.jssb", null,"解锁失败！", null) + "！";
				}
			}
		} catch (Exception e) {
			logger.error("解锁失败", e);
			return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisDataReviewController.jssb", null,"解锁失败！", null) + "！";
		}
		return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisDataReviewController.jscg", null,"解锁成功！", null) + "！";
	}
	
	/**
	 * 加锁数据.
	 * @param paramVO
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = "lockedData.ajax", params = { "f=*.DIS0203" })
	@ResponseBody
    public String lockedData(@RequestBody Map<String, Object> paramVO) {
		// Same path as unlockedData, but passes "Y" so the service locks the listed records.
		try {
			String templateId = (String) paramVO.get("templateId");
			List<String> pkRecordIds = (List)paramVO.get("pkRecords");
			commonService.isLockedDatas(templateId, (List) pkRecordIds, "Y");
		} catch (Exception e) {
			logger.error("加锁失败！", e);
			return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisDataReviewController.jiassb", null,"加锁失败！", null) + "！";
		}
		return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisDataReviewController.jiascg", null,"加锁成功！", null) + "！";
	}
	
	/**
	 * The same service method as the unlock endpoint is reused here, with "Y" selecting locking; a
	 * count of zero or less stops at that entry.
	 */
	@RequestMapping(value = "lockedDataOfReport.ajax", params = { "f=*.DIS0203" })
	@ResponseBody
	public String lockedDataOfReport(@RequestBody List<Map<String, String>> params) {
		try {
			for (Map<String, String> map_ : params) {
				// 没有更新到记录即视为失败
				if (commonService.unlockedDataOfReport(map_.get("templateId"),map_.get("instId"),map_.get("dataDate"), "Y") <= 0) {
					return "加锁失败！";
				}
			}
		} catch (Exception e) {
			logger.error("加锁失败", e);
			return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisDataReviewController.jiassb", null,"加锁失败！", null) + "！";
		}
		return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisDataReviewController.jiascg", null,"加锁成功！", null) + "！";
	}

}
