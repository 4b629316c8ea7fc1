/*
 * Serves the web endpoints of a template-driven data fill-in, verification and submission
 * workflow. Each handler loads a DisTemplateInfo through commonService and then does one of two
 * kinds of work. Some handlers merge classpath script templates with TextTemplateUtil into the
 * page scripts the browser runs. Others run grid queries, inserts, updates, deletes, imports,
 * exports and verifications against the template's business table. Most handlers are bound to the
 * request parameter f matching *.DIS0201, and they take the user, institution and department from
 * LoginManager's current login. Batch re-extraction and batch verification run through AsynRunner
 * and write their progress to onlineLogService under a thread id that is returned to the client.
 * Per-subsystem switches come from JesConfig keys that start with the ssId.
 */
package jes.ioc.web.c.dis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.dis.tools.InitValueTool;
import jes.dis.v.comp.EditorFactory;
import jes.ioc.dao.dis.CommonMapper;
import jes.ioc.dao.dis.DisDataWriteAndSubMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.DisUpdateDataPlugin;
import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.dis.DisDataWriteSubService;
import jes.ioc.s.vine.ActionService;
import jes.ioc.s.vine.FlowService;
import jes.pub.entity.AuditLog;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.ResultMsg;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.PigeonPlugin;
import jes.subsystem.PluginCaller;
import jes.subsystem.dao.AuditLogMapper;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.ButtonService;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.ExcelExportService;
import jes.subsystem.s.InstTreeService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.JesDataHistoryService;
import jes.subsystem.s.JesScriptService;
import jes.subsystem.s.MessagesSupport;
import jes.subsystem.s.OnlineLogService;
import jes.subsystem.s.PluginService;
import jes.tools.EasyMap;
import jes.utils.BeanUtil;
import jes.utils.DateUtil;
import jes.utils.FileUtil;
import jes.utils.IOUtil;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;
import jes.vine.context.ActionContext;
import jes.vine.entity.Action;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * The controller keeps no per-request state in fields. Every handler builds its own maps and
 * lists, so concurrent requests share only the injected services and the static logger.
 */
@Controller
public class DisDataWriteSubController {

	private static final Logger logger = Logger
			.getLogger(DisDataWriteSubController.class);
	/**
	 * Mapper for the task lists, the back-task lists and the history-back queries used by the grid
	 * and "data back" handlers.
	 */
	@Autowired
	private DisDataWriteAndSubMapper disDataWriteAndSubMapper;
	@Autowired
	private DisCommonService commonService;
	/**
	 * Generic mapper for paged business-table reads, counts and history inserts. Its statements
	 * are driven by the "tableName", "f.*" filter and "exParams" entries that the handlers put in
	 * the parameter map.
	 */
	@Autowired
	private CommonMapper commonMapper;
	@Autowired
	private DisDataWriteSubService disDataWriteSubService;
	@Autowired
	private ActionService actionService;
	@Autowired
	private DictionaryService dictionaryService;
	@Autowired
	private InstTreeService instTreeService;
	@Autowired
	private FlowService flowService;
	@Autowired
	private ButtonService buttonService;
	@Autowired
	private AuditLogMapper auditLogMapper;
	@Autowired
	private OnlineLogService onlineLogService;
	@Autowired
	private JesScriptService jesScriptService;
	@Autowired
	private ExcelExportService excelExportService;
	/**
	 * Runs the batch re-extraction and batch verification bodies. Those bodies restore the
	 * captured login themselves before they touch LoginManager.
	 */
	@Autowired
	private AsynRunner asynRunner;
	@Autowired
	private InstMapper instMapper;
	/**
	 * Holds the plugin implementations that are looked up by class. The update, delete, import and
	 * flow-switch handlers call forEach on it.
	 */
	@Autowired
	private PluginService pluginService;

	@Autowired
	private JesDataHistoryService jesDataHistoryService;

	/**
	 * Runs once after injection, so both plugin types are registered before any handler calls
	 * pluginService.forEach for DisUpdateDataPlugin or PigeonPlugin.
	 */
	@PostConstruct
	public void registerPlugin() {
		pluginService.register(DisUpdateDataPlugin.class);
		pluginService.register(PigeonPlugin.class);
	}

	/**
	 * Builds the main task page. Two model entries, before_content (script tags) and jsContent
	 * (the merged page script), are rendered by the "nojsp4jsDownload" view. The same
	 * DIS_DATA_FILL_NOPAGING switch decides both which task-list service call fills ttDataList and
	 * which script file is merged at the end.
	 */
	@RequestMapping(value = "dataWriteSub.do", params = "f=*.DIS0201")
	public String gotoPage(HttpServletRequest request, ModelMap map,
			@RequestParam("ssId") String ssId,
			@RequestParam("stepId") String stepId,
			@RequestParam("flowId") String flowId,
			@RequestParam(value = "tableName", required = false) String tableName,
			@RequestParam(value = "ttName", required = false) String ttName,
			@RequestParam(value = "templateId", required = false) String templateId,
			@RequestParam(value = "ttId", required = false) String ttId,
			@RequestParam(value = "bankId", required = false) String bankId,
			@RequestParam(value = "dataDate", required = false) String dataDate,
			@RequestParam(value = "bankName", required = false) String bankName,
			@RequestParam(value = "templateName", required = false) String templateName) {
		String contextPath = request.getContextPath();

		// Each script URL starts with the servlet context path, so the tags resolve when the
		// application is deployed under a non-root path, for example "/app/res/js/jq/jquery.js".
		String before_content = "<script type=\"text/javascript\" src=\""
				+ contextPath
				+ "/res/js/jq/jquery.js\" ></script> "
				+ "<script type=\"text/javascript\" src=\""
				+ contextPath
				+ "/res/db/echarts/echarts.js\"></script> "
				+ "<script type=\"text/javascript\" src=\""
				+ contextPath
				+ "/res/js/highcharts/highcharts.js\"></script>"
				+ "<script type=\"text/javascript\" src=\""
				+ contextPath
				+ "/res/db/echarts/theme/infographic.js\"></script> ";
		map.put("before_content", before_content);

		// params is the model for every script template merged below. Keys put into it later are
		// not visible to templates merged earlier.
		Map params = new HashMap();
		Login login = LoginManager.getLogin();
		// The template-specific fields are copied only when templateId is present. Without
		// templateId the page opens with no preselected task.
		if (StringUtil.isNotEmpty(templateId)) {
			params.put("tableName", tableName);
			params.put("ttName", ttName);
			params.put("templateId", templateId);
			params.put("ttId", ttId);
			params.put("bankId", bankId);
			params.put("dataDate", dataDate);
			params.put("bankName", bankName);
			params.put("templateName", templateName);
		}
		// The switch defaults to "Y". Any other value takes this branch: the second task-list
		// query, plus initInstId from the login. The "Y" path instead adds an authority tree of
		// institutions for the ssId.
		if (!StringUtil.isY(JesConfig.getConfigValue(ssId
				+ ".DIS_DATA_FILL_NOPAGING", "Y"))) {
			params.put(
					"ttDataList",
					disDataWriteSubService.getTtIdAndTtName2(ssId, flowId,
							stepId, login.getUserId(), login.getInstId(), login
									.getUser().getDepartId()));
			params.put("initInstId", LoginManager.getLogin().getInstId());
		} else {
			params.put(
					"ttDataList",
					disDataWriteSubService.getTtIdAndTtName(ssId, flowId,
							stepId, login.getUserId(), login.getInstId(), login
									.getUser().getDepartId()));
			params.put("organList", instTreeService.makeAuthorityTree(ssId));
		}
		// The log window script is merged at this point, so it sees the template fields and
		// ttDataList. It does not see stepId, flowId or any key put after it.
		params.put("onlineLogWindow", TextTemplateUtil.mergingByClassPath(
				"/vm/pub/onlineLogWindow.js", params));
		params.put("stepId", stepId);
		params.put("flowId", flowId);
		params.put("funButton", true);
		params.put("lookUpAble", false);
		params.put("unlock", true);
		// The re-extract button's ExtJS fragment for this subsystem is inserted as raw script
		// text. getButtonByKey must return a button for "data.reExtract", or the chained call
		// throws.
		params.put("reExtract", buttonService.getButtonByKey(ssId,
				"data.reExtract").getExtJsSimpleScript());
		// A literal script fragment spliced into the generated page. It is not a boolean flag.
		params.put("batchVerify", ",hidden:false");
		params.put("ssId", ssId);
		params.put("extraOuterVerify",
				JesConfig.getConfigValue(ssId + ".EXTRA_OUTER_VERIFY", "N"));
		// Each workflow action for this flow step is reduced to a plain map of five fields, so the
		// template can iterate over the actions without touching the Action entity.
		List list = new ArrayList();
		for (Action action : actionService.getActionList(flowId, stepId)) {
			Map actionMap = new HashMap();
			actionMap.put("actionId", action.getActionId());
			actionMap.put("actionName", action.getActionName());
			actionMap.put("flowId", action.getFlowId());
			actionMap.put("actionIcon", action.getActionIcon());
			actionMap.put("needMemo", action.getNeedMemo());
			list.add(actionMap);
		}
		// The confirmation text shown before submission. The Chinese default applies when the
		// subsystem does not configure DIS_SUBMIT_ALERT.
		params.put(
				"alertConfig",
				JesConfig.getConfigValue(ssId + ".DIS_SUBMIT_ALERT",
						"您确定要提交所选的数据吗"));
		params.put("actionList", list);
		// Copies the step's "taskGrid" hidden-item list into params as hideItems, when the step
		// configuration defines one.
		putHideItems(flowId, stepId, "taskGrid", params);
		Map dictMapFromCache = this.dictionaryService
				.getDictMapFromCache("DIS_VERIFY_STATUS");
		// The verify-status dictionary is serialized to JSON only when the cache holds it.
		// Otherwise the verifyStatus key is simply absent from the model.
		if (null != dictMapFromCache) {
			params.put("verifyStatus",
					StringUtil.jsonFromObject(dictMapFromCache));
		}
		// This is the same config test as above, so the script file always matches the ttDataList
		// variant built earlier in this method.
		if (!StringUtil.isY(JesConfig.getConfigValue(ssId
				+ ".DIS_DATA_FILL_NOPAGING", "Y"))) {
			map.put("jsContent", TextTemplateUtil.mergingByClassPath(
					"/vm/dis/dataWriteSubNoPaging.js", params));
		} else {
			map.put("jsContent", TextTemplateUtil.mergingByClassPath(
					"/vm/dis/dataWriteSub.js", params));
		}
		return "nojsp4jsDownload";

	}

	/**
	 * 获取模板及任务信息
	 * 
	 * @param start
	 * @param limit
	 * @param map
	 * @return
	 */
	@RequestMapping(value = "getTemplateAndTaskList.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public HashMap<String, Object> getTemplateAndTask(
			@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam Map<String, String> map) {

		// The user, institution and department values from the login overwrite any request
		// parameters with the same names before the map reaches the mapper.
		HashMap result = new HashMap();
		Login login = LoginManager.getLogin();
		map.put("userId", login.getUserId());
		map.put("instId", login.getInstId());
		map.put("deptId", login.getUser().getDepartId());
		// 判断是否打回
		String backFlag = map.get("backFlag");
		List dataList = null;
		// The no-paging branch runs no count query, so it reports this fixed value unchanged. The
		// other two branches replace it with a real count.
		int count = 999999;
		// For the "back" task list, the step-id filter key is removed from the request filters
		// before querying, so back tasks are found whatever step the client filtered on.
		if ("Y".equals(backFlag)) {
			map.remove("f.DTIS.STEP_ID:eq");
			// RowBounds applies the offset and limit in MyBatis. For example, start 20 and limit
			// 10 returns rows 21 to 30 of the query's order.
			dataList = this.disDataWriteAndSubMapper.getDataBackTaskList(
					new RowBounds(start, limit), map);
			count = disDataWriteAndSubMapper.selectDataBackTaskCount(map);
		} else if (!StringUtil.isY(JesConfig.getConfigValue(map.get("ssId")
				+ ".DIS_DATA_FILL_NOPAGING", "Y"))) {
			dataList = disDataWriteAndSubMapper.getDataWriteSubListNoPaging(map);
		} else {
			dataList = disDataWriteAndSubMapper.getDataWriteSubList(
					new RowBounds(start, limit), map);
			count = disDataWriteAndSubMapper.selectDataWriteSubCount(map);
		}

		result.put("dataWriteSubList", dataList);
		result.put("dataWriteSubCount", count);
		return result;
	}

	/**
	 * 数据档次补录根据flowId和stepId获取所有的模板Id
	 */
	@RequestMapping(value = "getTemplateByFlowIdAndStepId.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public HashMap<String, Object> getTemplateByFlowIdAndStepId(
			@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam Map<String, String> map) {

		HashMap result = new HashMap();
		Login login = LoginManager.getLogin();
		map.put("userId", login.getUserId());
		map.put("instId", login.getInstId());
		map.put("deptId", login.getUser().getDepartId());

		List dataList = null;
		String queryData = map.get("queryData");// 判断是否上期补录
		// When queryData is "Y", an IN filter on the task data date is added. Its two
		// comma-separated values come from DateUtil.getOffsetDay(1) and
		// DateUtil.getLastMonthDay().
		if (StringUtil.isNotEmpty(queryData) && "Y".equals(queryData)) {
			map.put("f.DTIS.DATA_DATE:in", "" + DateUtil.getOffsetDay(1)
					+ "," + DateUtil.getLastMonthDay() + "");
		}
		// This endpoint always pages, regardless of DIS_DATA_FILL_NOPAGING. The total comes from a
		// separate count with the same filters.
		dataList = disDataWriteAndSubMapper.getDataWriteSubList(new RowBounds(
				start, limit), map);
		int count = disDataWriteAndSubMapper.selectDataWriteSubCount(map);
		result.put("datas", dataList);
		result.put("total", count);
		return result;
	}

	@RequestMapping(value = "selectColumnData.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public HashMap<String, Object> selectColumnData(
			@RequestParam(value = "templateId", required = false) String templateId,
			@RequestParam(value = "dataDate", required = false) String dataDate,
			@RequestParam(value = "bankId", required = false) String bankId,
			@RequestParam(value = "ssId", required = false) String ssId,
			@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam Map<String, String> map) {

		DisTemplateInfo template = commonService.getTemplate(templateId);
		// The loop records the bank column's id under "prarmBankId". If a template marks several
		// columns as bank columns, the last one wins.
		for (DisTemplateColumn column : template.getDisTemplateColumn()) {
			if (column.bankColumn()) {
				map.put("prarmBankId", column.getColumnId());
			}
		}
		// A date filter sent by the client takes precedence. The dataDate parameter fills it only
		// when the filter is empty.
		if (StringUtil.isEmpty(map.get("f.t.DIS_DATA_DATE:eq"))) {
			map.put("f.t.DIS_DATA_DATE:eq", dataDate);
		}
		// A single free-form condition from the grid toolbar becomes an equality filter. For
		// example, colId ACCT_NO with value 123 adds "f.t.ACCT_NO:eq" = "123".
		if (StringUtil.isNotBlank(map.get("colId"))
				&& StringUtil.isNotBlank(map.get("colValue"))) {
			map.put("f.t." + map.get("colId") + ":eq", map.get("colValue"));
		}

		// A non-empty bankId parameter always replaces the bank filter. The client's own bank
		// filter survives only when bankId is empty. If both are empty, the filter is set to
		// bankId as received.
		if (StringUtil.isEmpty(map.get("f.t.DIS_BANK_ID:eq"))
				|| StringUtil.isNotEmpty(bankId)) {
			map.put("f.t.DIS_BANK_ID:eq", bankId);
		}
		// Templates without a buffer table are queried through an inline subquery on the business
		// table. Buffer templates use the table name directly.
		if (!"Y".equals(template.getBufferFlag())) {
			String targetFilter = null;
			String filterSql = " 1=1";
			targetFilter = template.getTargetFilter();
			if (StringUtil.isNotBlank(targetFilter)) {
				// The placeholder comparison ='${BANK_ID}' in the target filter is replaced by the
				// quoted, quote-doubled bank id. Matcher.quoteReplacement keeps any $ or \ in the
				// id literal. For example, "ORG = '${BANK_ID}'" with bank 001 becomes "ORG =
				// '001'".
				targetFilter = targetFilter.replaceAll(
						"\\=\\s*\\'\\$\\{BANK_ID\\}\\'",
						Matcher.quoteReplacement(" = '" + escapeSqlLiteral(bankId) + "'"));
				// The OR branch keeps rows the current user entered by hand (DIS_DATA_FROM USER,
				// as saveDataWrite stores them) visible even when they fail the target filter.
				// Without a target filter the subquery uses " 1=1" and returns every row.
				filterSql = "((" + targetFilter
						+ ") or ( DIS_USER='" + LoginManager.getUserId()
						+ "' and DIS_DATA_FROM='USER'))";
			}
			map.put("tableName", " (select * from "
					+ template.getBussinessTName() + " where " + filterSql
					+ " )");
		} else {
			map.put("tableName", template.getBussinessTName());
		}
		// These two values are used only by the service path for templates with a custom select
		// SQL.
		EasyMap bankDateParams = new EasyMap();
		bankDateParams.putValue("DIS_BANK_ID", bankId);
		bankDateParams.putValue("DIS_DATA_DATE", dataDate);
		List dataList = null;
		String selecteSql = template.getSelecteSql();

		// With no custom select SQL, the generic paging mapper reads the table from "tableName".
		// Otherwise the service runs the template's SQL with the same filters.
		if (StringUtil.isBlank(selecteSql)) {
			dataList = commonMapper.getDataParamsPagging(map, new RowBounds(
					start, limit));
		} else {
			dataList = disDataWriteSubService.getDataList(template, map,
					bankDateParams, start, limit);
		}
		HashMap result = new HashMap();
		result.put("commonColumnList", dataList);
		// Big-data templates skip counting altogether and report the string "999999" as the total.
		if ("Y".equals(template.getBigData())) {
			result.put("commonColumnListC", "999999");
		} else {
			if (StringUtil.isBlank(selecteSql)) {
				result.put("commonColumnListC",
						commonMapper.getDataParamCount(map));
			} else {
				result.put(
						"commonColumnListC",
						disDataWriteSubService.getDataCount(selecteSql, map,
								bankDateParams));
			}
		}

		return result;
	}

	@RequestMapping(value = "getGridPage2.do", params = "f=*.DIS0201")
	@ResponseBody
	public String getGridPage2(@RequestParam("tableName") String tableName,
			@RequestParam("ssId") String ssId,
			@RequestParam("ttName") String ttName,
			@RequestParam("templateId") String templateId,
			@RequestParam("ttId") String ttId,
			@RequestParam("bankId") String bankId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("flowId") String flowId,
			@RequestParam("stepId") String stepId,
			@RequestParam("bankName") String bankName) {

		// The flow and the step must exist. getSteps().get returns null for an unknown step, and
		// the chained getPageId call then throws. The pageId chosen here selects the grid script
		// merged at the end of the method.
		String pageId = flowService.getFlow(flowId).getSteps()
				.get(stepId).getPageId();

		DisTemplateInfo template = commonService.getTemplate(templateId);
		List<String> columnIds = new ArrayList<String>();
		List<String> columnList = new ArrayList<String>();
		// The key repeats the ssId. For ssId DIS it reads "DIS.DIS_SHOW_COMMON_FIELD_FLAG"; the
		// default "Y" shows the common DIS_ columns.
		String showFlag = JesConfig.getConfigValue(ssId + "." + ssId
				+ "_SHOW_COMMON_FIELD_FLAG", "Y");
		List<Map<String, String>> colConditionList = new ArrayList<Map<String, String>>();
		// Without a custom select SQL, the grid columns follow the template's column order. With
		// one, they follow the field order of that SQL's result.
		if (StringUtil.isEmpty(template.getSelecteSql())) {
			for (DisTemplateColumn column : template.getDisTemplateColumn()) {
				setListValue(columnIds, columnList, showFlag, colConditionList,
						column, template);
			}
		} else {
			List<String> fieldName;
			try {
				// If the configured SQL cannot be analysed, the error is logged and the grid is
				// built with no columns instead of failing the page.
				fieldName = JdbcSupportDAO.getFieldName(template
						.getSelecteSql());
			} catch (Exception e) {
				fieldName = new ArrayList<String>();
				logger.error("模板id：" + templateId + "的模板查询sql配置有误！", e);
			}
			for (String fieldId : fieldName) {
				// A result field that is not a template column is handled by name. A field not
				// starting with DIS_ gets a column cloned from the DIS_USER definition, with its
				// id and name set to the field name, so it shows with DIS_USER's display settings.
				// An unknown DIS_ field is dropped.
				DisTemplateColumn column = template.getColumn(fieldId);
				if (column != null) {
					setListValue(columnIds, columnList, showFlag,
							colConditionList, column, template);
				} else {
					if (!fieldId.startsWith("DIS_")) {
						DisTemplateColumn userColumn = template
								.getColumn("DIS_USER");
						DisTemplateColumn newColumn = new DisTemplateColumn();
						BeanUtil.copyProperties(userColumn, newColumn);
						newColumn.setColumnId(fieldId);
						newColumn.setColumnName(fieldId);
						setListValue(columnIds, columnList, showFlag,
								colConditionList, newColumn, template);
					}
				}
			}
		}
		// 获取所有匹配的列
		Map result = new HashMap();
		// result is the shared model for all of the page's templates. Every mergingByClassPath
		// call below sees only the keys that were put before it.
		result.put("ssId", ssId);
		result.put("bankName", bankName);
		result.put("storeFiledList", columnIds);
		result.put("columnList", columnList);
		result.put("colConditionList", colConditionList);
		result.put("templateList", disDataWriteAndSubMapper
				.getTemplateIdAndNameByTtId(ttId, dataDate, bankId));
		result.put("canFindHistory", template.getCanFindHistory());
		result.put("exportWay",
				JesConfig.getConfigValue(ssId + ".EXPORT_WAY", "add"));
		result.put("businessKey", template.getBusinessKeys());
		result.put("bKeys", template.getBussinessKey());
		result.put("addNewAble", template.getAddnewable());
		result.put("deleteAbled", template.getDeleteable());
		// The upload window is merged here, before isShowUnlock, stepId and the later keys exist,
		// so its template can use only the values set above.
		result.put("uploadWin", TextTemplateUtil.mergingByClassPath(
				"/vm/dis/uploadWin.js", result));
		if ("end".equals(stepId)) {
			result.put("isShowUnlock", true);
		} else {
			result.put("isShowUnlock", false);
		}
		result.put("referenceSql", template.getReferenceSql());
		result.put("stepId", stepId);
		result.put(
				"delBtnHidden",
				buttonService.getButtonByKey("DIS",
						"dis_btn_batch.delete").getExtJsSimpleScript());
		result.put("uploadWinLog", TextTemplateUtil.mergingByClassPath(
				"/vm/pub/onlineLogWindow.js", result));
		// The extension script is itself a template. It is merged against result as it stands, so
		// it may reference any key put before this point, but not hideItems or ExtendButton4DIS.
		String extendButton4DIS = getExtendButton4DIS(ssId, templateId, stepId);
		if (StringUtil.isNotBlank(extendButton4DIS)) {
			extendButton4DIS = TextTemplateUtil.mergingByString(
					extendButton4DIS, result);
		}
		putHideItems(flowId, stepId, "dataGrid", result);
		result.put("ExtendButton4DIS", extendButton4DIS);

		HashMap<String, Object> byteParams = new HashMap<String, Object>();
		// Byte-length setting for the byte-verification script; it defaults to 2 when
		// JES_BYTE_CODE is not configured.
		byteParams.put("bytelen", JesConfig.getConfigValue("JES_BYTE_CODE", 2L));
		result.put("byteverify", TextTemplateUtil.mergingByClassPath(
				"/vm/dis/byteVerify.js", byteParams));

		result.put("fillMemoWin", TextTemplateUtil.mergingByClassPath(
				"/vm/pub/fillMemoWin.js", result));

		result.put("extendBtns",
				disDataWriteSubService.getExtendBtns(ssId, templateId));

		// js模板存在就渲染该模板，否则使用基础模板
		String pageContent = TextTemplateUtil.mergingByClassPath(
				"/vm/dis/secend/" + pageId + ".js", result);
		// A blank merge means no usable script exists for this pageId, so the shared base.js grid
		// script is rendered with the same model.
		if (StringUtil.isBlank(pageContent)) {
			return TextTemplateUtil.mergingByClassPath("/vm/dis/secend/"
					+ "base" + ".js", result);
		} else {
			return pageContent;
		}
	}

	/**
	 * Appends one template column to three parallel outputs. Every column id goes into columnIds,
	 * because the grid store needs every field. Display columns and query conditions are produced
	 * only for columns shown in the list.
	 */
	private void setListValue(List<String> columnIds, List<String> columnList,
			String showFlag, List<Map<String, String>> colConditionList,
			DisTemplateColumn column, DisTemplateInfo info) {
		Map props = new HashMap();
		String columnId = column.getColumnId();
		columnIds.add(columnId);
		if (column.displayInList()) {
			// 是否可编辑
			if ("Y".equals(column.getEditable())) {
				Map columnModel = EditorFactory.getColumnModel(column);
				props.put(
						"editorJs",
						TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"
								+ column.getItemType() + ".js", columnModel));
				props.put("renderer", columnModel.get("rendererMap"));
			} else {
				// 列表中改为置显，name和value的字段
				if (!StringUtil.isBlank(column.getItemTypeArguments())) {
					commonService.getRenderer(props, column);
				}
			}
			// DIS_USER gets a readable companion column, DIS_USER_NAME, that is emitted before it
			// in columnList. The raw id column is hidden, and the name column is hidden too when
			// common fields are switched off.
			if ("DIS_USER".equals(columnId)) {
				columnIds.add("DIS_USER_NAME");
				Map props2 = new HashMap();
				props2.put("dataIndex", "DIS_USER_NAME");
				props2.put(
						"text",
						MessagesSupport
								.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.czr",
										null, "操作人", null));
				if ("N".equals(showFlag)) {
					props2.put("hidden", true);
				}
				columnList.add(TextTemplateUtil
						.mergingByClassPath("/vm/dis/template/column.js",
								props2));
				props.put("hidden", true);
			} else if (column.bankColumn()) {
				columnIds.add("DIS_BANK_NAME");
				Map props2 = new HashMap();
				props2.put("dataIndex", "DIS_BANK_NAME");
				props2.put(
						"text",
						MessagesSupport
								.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.jg",
										null, "机构", null));
				columnList.add(TextTemplateUtil
						.mergingByClassPath("/vm/dis/template/column.js",
								props2));
				props.put("hidden", true);
			}
			/********* 如果不想显示公共字段则将公共字段全部隐藏：操作状态，数据来源，编辑锁定状态，校验状态，日期，机构，用户 *********/
			if ("N".equals(showFlag)
					&& ("DIS_OPERATE_FLAG".equals(columnId)
							|| "DIS_DATA_FROM".equals(columnId)
							|| "DIS_EDIT_LOCK".equals(columnId)
							|| "DIS_VERIFY_STATUS".equals(columnId)
							|| "DIS_DATA_DATE".equals(columnId)
							|| "DIS_BANK_ID".equals(columnId) || "DIS_USER"
								.equals(columnId))) {
				// With showFlag "N", the seven listed common columns are hidden. Their ids stay in
				// columnIds, so their values still load into the store.
				props.put("hidden", true);
			}
			props.put("dataIndex", columnId);
			props.put("text", column.getColNameOrId());

			columnList.add(TextTemplateUtil.mergingByClassPath(
					"/vm/dis/template/column.js", props));

			// A MULTI_FIELD_QUERY script keyed by "templateId_columnId" switches the column's
			// query condition to a "myCombo" item. getDetailInfo reads the same script key to list
			// the choices.
			Map scriptMap = jesScriptService.getScriptMap(
					info.getTemplateId() + "_" + column.getColumnId(),
					info.getSsId(), "MULTI_FIELD_QUERY");
			String scriptContent = null;
			if (null != scriptMap) {
				scriptContent = StringUtil.convertToStr(scriptMap
						.get("SCRIPT_CONTENT"));
			}

			if (StringUtil.isNotBlank(scriptContent)) {
				// The combo's label comes from the script's V2 value. When V2 is blank, the
				// column's display name is used instead.
				String myText = StringUtil.convertToStr(scriptMap.get("V2"));
				if (StringUtil.isBlank(myText)) {
					myText = column.getDisplayName();
				}
				colConditionList
						.add(new EasyMap().putValue("text",
								column.getDisplayName())
								.putValue("myText", myText)
								.putValue("code", columnId)
								.putValue("type",
										column.getItemTypeArguments())
								.putValue("itemType", "myCombo")
								.putValue("defaultCompare",
										column.getDefaultCompare()));
			} else {
				colConditionList.add(new EasyMap()
						.putValue("text", column.getDisplayName())
						.putValue("code", columnId)
						.putValue("type", column.getItemTypeArguments())
						.putValue("itemType", column.getItemType())
						.putValue("defaultCompare", column.getDefaultCompare()));
			}
		}
	}

	/**
	 * 获取日志信息
	 * 
	 * @return
	 */
	@RequestMapping(value = "getDisTaskLogPage.do", params = "f=*.DIS0201")
	@ResponseBody
	public String getDisTaskLogPage(@RequestParam("ssId") String ssId,
			@RequestParam("ttName") String ttName,
			@RequestParam("templateId") String templateId,
			@RequestParam("ttId") String ttId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("instId") String instId,
			@RequestParam("instName") String instName) {
		// None of the request parameters reach the template. The page script is merged against a
		// placeholder map.
		Map map = new HashMap();
		map.put("", "");
		return TextTemplateUtil.mergingByClassPath(
				"/vm/dis/secend/disTaskLog.js", map);
	}

	@RequestMapping(value = "getSingleDisTaskLogPage.do", params = "f=*.DIS0201")
	@ResponseBody
	public String getSingleDisTaskLogPage(@RequestParam Map<String, Object> map) {
		// Every request parameter is passed straight to the template as its model.
		return TextTemplateUtil.mergingByClassPath(
				"/vm/dis/secend/singleDisTaskLog.js", map);
	}

	@RequestMapping(value = "getDisTaskLogData.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public HashMap<String, Object> getDisTaskLog(
			@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam("ssId") String ssId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("instId") String instId,
			@RequestParam("templateId") String templateId,
			@RequestParam("flowId") String flowId) {

		HashMap map = new HashMap();
		// The page of log rows is bounded by RowBounds. The total comes from a separate count call
		// that receives no flowId.
		map.put("logList", commonService.getTaskLog(ssId, dataDate, instId,
				templateId,flowId, new RowBounds(start, limit)));
		map.put("logCount",
				commonService.getTaskLogCount(ssId, dataDate, instId,
						templateId));
		return map;
	}
	
	@RequestMapping(value = "getSingleDisTaskLogData.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public HashMap<String, Object> getSingleDisTaskLog(
			@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam("ssId") String ssId,
			@RequestParam("instId") String instId,
			@RequestParam Map<String, Object> f,@RequestParam("keys") String keys) {

		HashMap result = new HashMap();
		// The keys text is filled with values from the request parameters by makeTruthString
		// before it is used to find one record's log rows.
		String keysText = StringUtil.makeTruthString(keys, f);
		result.put("logList", commonService.getSingleTaskLog(ssId, instId, keysText, new RowBounds(start, limit)));
		result.put("logCount",
				commonService.getSingleTaskLogCount(ssId, instId, keysText));
		return result;
	}

	/**
	 * 数据抽取
	 * 
	 * @param taskList
	 * @return
	 */
	@RequestMapping(value = "disDataReextraction.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public ResultMsg disDataReextraction(@RequestBody List<Map<String, String>> taskList) {
		// reInitThreadUuid gives this batch a fresh thread id. That id is returned to the client,
		// and all progress lines and the finish flag are written under it.
		final String threadId = LoginManager.getLogin().reInitThreadUuid();
		final String userId = LoginManager.getUserId();
		// The login is captured in a final local so the background task can install it on its own
		// thread. LoginManager calls made there, such as getUserId for the audit record, then
		// return the requesting user.
		final Login login = LoginManager.getLogin();
		onlineLogService.insertOnlineLog(threadId,
				MessagesSupport
						.getMessage(
								"dis.jes.ioc.web.c.dis.DisDataWriteSubController.zbplybcqsjg",
								null, "准备批量异步抽取数据,共[", null)
						+ taskList.size()
						+ MessagesSupport
								.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.gzrw",
										null, "]个子任务.", null), userId);
		asynRunner.run(new Runnable() {

			@Override
			public void run() {
				LoginManager.setLogin(login);				
				// Each task map must carry templateId, instId, dataDate, taskTemplateId, flowId
				// and stepId as strings. A template is skipped with a log line when its extract
				// flag is not "Y", or when a stepId is given and isOnlyStep rejects it. Both skip
				// reasons log the same message.
				for (Map map : taskList) {
					String instName=null;
					// 模板ID号
					String templateId = (String) map.get("templateId");
					// 机构ID
					String instId = (String) map.get("instId");
					String dataDate = (String) map.get("dataDate");
					String taskTemplateId = (String) map.get("taskTemplateId");
					String flowId = (String) map.get("flowId");
					String stepId = (String) map.get("stepId");
					DisTemplateInfo template = commonService
							.getTemplate(templateId);
					if (!StringUtil.isY(template.getExtractFlag())) {
						onlineLogService
								.insertOnlineLog(
										threadId,
										MessagesSupport
												.getMessage(
														"dis.jes.ioc.web.c.dis.DisDataWriteSubController.mbidh",
														null, "模板ID号：", null)
												+ templateId
												+ MessagesSupport
														.getMessage(
																"dis.jes.ioc.web.c.dis.DisDataWriteSubController.dmbpzbyxcxcqsjgmbzjtg",
																null,
																"的模板配置不允许重新抽取数据，该模板直接跳过。",
																null), userId);
						continue;
					}
					// 任务重抽添加步骤判断
					if (StringUtil.isNotBlank(stepId)
							&& !commonService.isOnlyStep(templateId, instId,
									dataDate, stepId)) {
						onlineLogService
								.insertOnlineLog(
										threadId,
										MessagesSupport
												.getMessage(
														"dis.jes.ioc.web.c.dis.DisDataWriteSubController.mbidh",
														null, "模板ID号：", null)
												+ templateId
												+ MessagesSupport
														.getMessage(
																"dis.jes.ioc.web.c.dis.DisDataWriteSubController.dmbpzbyxcxcqsjgmbzjtg",
																null,
																"的模板配置不允许重新抽取数据，该模板直接跳过。",
																null), userId);
						continue;
					}
					// A failed institution-name lookup is ignored. instName stays null and appears
					// as "null" in the log text.
					try {
						instName = Login.getCachedBank(instMapper).get(instId).getInstSmpName();
					} catch (Exception e) {
					}
					onlineLogService
							.insertOnlineLog(
									threadId,
									MessagesSupport
											.getMessage(
													"dis.jes.ioc.web.c.dis.DisDataWriteSubController.zzcxcqmbidh",
													null, "正在重新抽取:模板ID号：", null)
											+ templateId
											+ ","
											+ MessagesSupport
													.getMessage(
															"dis.jes.ioc.web.c.dis.DisDataWriteSubController.jgh",
															null, "机构号", null)
											+ "："
											+ instId
											+ ","
											+instName + "," 
											+ MessagesSupport
													.getMessage(
															"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
															null, "数据日期", null)
											+ "：" + dataDate, userId);
					// The result code decides the outcome. Zero or more logs success, writes an
					// audit record and, when both flowId and stepId are present, updates the step
					// statistics. -10 logs "no buffer table". -1 logs failure. Any other negative
					// code writes nothing for that task.
					int resultCode = commonService.disDataReextract(instId,dataDate, templateId, stepId);
					if (resultCode >= 0) {
						onlineLogService
								.insertOnlineLog(
										threadId,
										MessagesSupport
												.getMessage(
														"dis.jes.ioc.web.c.dis.DisDataWriteSubController.cxcqsjwcmbidh",
														null, "重新抽取数据完成:模板ID号：", null)
												+ templateId
												+ ","
												+ MessagesSupport
														.getMessage(
																"dis.jes.ioc.web.c.dis.DisDataWriteSubController.jgh",
																null, "机构号",
																null)
												+ "："
												+ instId
												+","
												+ instName + ","
												+ MessagesSupport
														.getMessage(
																"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
																null, "数据日期",
																null) + "："
												+ dataDate, userId);
						// The audit record is written only after a successful re-extraction. Its
						// object key combines the template, data date, institution and task
						// template ids.
						AuditLog auditLog = new AuditLog();
						auditLog.setSsId("DIS");
						auditLog.setOperType(MessagesSupport.getMessage(
								"dis.jes.ioc.web.c.dis.DisDataWriteSubController.qxcqsj",
								null, "重新抽取数据", null));
						auditLog.setOperObject("ActionContext");
						auditLog.setOperObjectKey(MessagesSupport.getMessage(
								"dis.jes.ioc.web.c.dis.DisDataWriteSubController.mbid",
								null, "模板id：", null)
								+ templateId
								+ ";"
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
										null, "数据日期", null)
								+ "："
								+ dataDate
								+ ";"
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.jg",
										null, "机构", null)
								+ "："
								+ instId
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.rwmbid",
										null, "任务模板id", null) + taskTemplateId);
						auditLog.setOperContent(MessagesSupport
								.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.yh",
										null, "用户:", null)
								+ LoginManager.getUserId()
								+ ","
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.zai",
										null, "在", null)
								+ DateUtil.getNowTime()
								+ MessagesSupport.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.qxcqsj",
										null, "重新抽取数据", null));
						auditLog.setOperDateTime(DateUtil.getNowTime());
						auditLog.setOperUser(LoginManager.getUserId());
						auditLogMapper.insert(auditLog);
                        // 任务重抽设置task_Status
						if(StringUtil.isNotBlank(flowId)
								&& StringUtil.isNotBlank(stepId)){
						commonService.updateStepStatistics(templateId,
								instId, dataDate, flowId);
						}
					} else if (resultCode == -10) {
						onlineLogService.insertOnlineLog(threadId,
								MessagesSupport
										.getMessage(
												"dis.jes.ioc.web.c.dis.DisDataWriteSubController.mbidh",
												null, "模板ID号：", null)
										+ templateId
										+ MessagesSupport
												.getMessage(
														"dis.jes.ioc.web.c.dis.DisDataWriteSubController.mycjhcbbxycqsj",
														null,
														"没有创建缓存表，不需要抽取数据！",
														null), userId);
					} else if (resultCode == -1) {
						onlineLogService
								.insertOnlineLog(
										threadId,
										MessagesSupport
												.getMessage(
														"dis.jes.ioc.web.c.dis.DisDataWriteSubController.mbidh",
														null, "模板ID号：", null)
												+ templateId
												+ ","
												+ MessagesSupport
														.getMessage(
																"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
																null, "数据日期",
																null)
												+ "："
												+ dataDate
												+ ";"
												+ "机构："
												+ instId
												+ "任务模板id"
												+ taskTemplateId
												+ MessagesSupport
														.getMessage(
																"dis.jes.ioc.web.c.dis.DisDataWriteSubController.cxcqsjsb",
																null,
																"重新抽取数据失败！",
																null), userId);
					}
				}
				// The closing count is the size of the submitted list, so it includes tasks that
				// were skipped or failed.
				onlineLogService
						.insertOnlineLog(
								threadId,
								MessagesSupport
										.getMessage(
												"dis.jes.ioc.web.c.dis.DisDataWriteSubController.syrwcqwcg",
												null, "<B>所有任务抽取完成</B>,共[",
												null)
										+ taskList.size()
										+ MessagesSupport
												.getMessage(
														"dis.jes.ioc.web.c.dis.DisDataWriteSubController.gzrw",
														null, "]个子任务.", null),
								userId);
				// The finish flag is written after the last progress line, which marks the end of
				// this threadId's log.
				onlineLogService.insertFinishFlag(threadId, userId);
			}

		});
		return new ResultMsg(true, threadId);
	}

	/**
	 * 批量异步校验
	 * 
	 * @param batchInfo
	 * @return
	 */
	@RequestMapping(value = "disBatchVerify.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public ResultMsg disBatchVerify(
			@RequestBody List<Map<String, String>> batchInfo) {
		// Uses the same thread-id and login-capture pattern as disDataReextraction. Every entry is
		// verified; none is skipped.
		final String threadId = LoginManager.getLogin().reInitThreadUuid();
		final String userId = LoginManager.getUserId();
		final Login login = LoginManager.getLogin();
		onlineLogService.insertOnlineLog(threadId,
				MessagesSupport.getMessage(
						"dis.jes.ioc.web.c.dis.DisDataWriteSubController.zbplybjyg",null, "准备批量异步校验,共[", null)+ batchInfo.size() +

				MessagesSupport.getMessage(
						"dis.jes.ioc.web.c.dis.DisDataWriteSubController.gzrw",null, "]个子任务.", null),
				 userId);
		asynRunner.run(new Runnable() {

			@Override
			public void run() {
				LoginManager.setLogin(login);
				onlineLogService.insertOnlineLog(threadId,
						MessagesSupport.getMessage(
						"dis.jes.ioc.web.c.dis.DisDataWriteSubController.ksplybjyg",null, "开始批量异步校验,共[", null)+ batchInfo.size() +

						MessagesSupport.getMessage(
								"dis.jes.ioc.web.c.dis.DisDataWriteSubController.gzrw",null, "]个子任务.", null),
						userId);
				for (Map map : batchInfo) {
					String templateId = (String) map.get("templateId");
					String instId = (String) map.get("instId");
					String dataDate = (String) map.get("dataDate");
					String instName=null;
					try {
						instName = Login.getCachedBank(instMapper).get(instId).getInstSmpName();
					} catch (Exception e) {
					}
					onlineLogService
							.insertOnlineLog(
									threadId,
									MessagesSupport
											.getMessage(
													"dis.jes.ioc.web.c.dis.DisDataWriteSubController.zjjymbidh",
													null, "正在校验:模板ID号：", null)
											+ templateId
											+ ","
											+ MessagesSupport
													.getMessage(
															"dis.jes.ioc.web.c.dis.DisDataWriteSubController.jgh",
															null, "机构号", null)
											+ "："
											+ instId
											+","
											+instName + ","
											+ MessagesSupport
													.getMessage(
															"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
															null, "数据日期", null)
											+ "：" + dataDate, userId);
					// The service's return value is logged as the error count of that template,
					// institution and date.
					int verifyCode = disDataWriteSubService.verify(templateId,
							instId, dataDate);
					onlineLogService
							.insertOnlineLog(
									threadId,
									MessagesSupport
											.getMessage(
													"dis.jes.ioc.web.c.dis.DisDataWriteSubController.jywcmbidh",
													null, "校验完成:模板ID号：", null)
											+ templateId
											+ ","
											+ MessagesSupport
													.getMessage(
															"dis.jes.ioc.web.c.dis.DisDataWriteSubController.jgh",
															null, "机构号", null)
											+ "："
											+ instId
											+","
											+instName + ","
											+ MessagesSupport
													.getMessage(
															"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjrq",
															null, "数据日期", null)
											+ "："
											+ dataDate
											+ MessagesSupport
													.getMessage(
															"dis.jes.ioc.web.c.dis.DisDataWriteSubController.cws",
															null,
															"，错误数:", null)
											+ verifyCode, userId);
				}
				onlineLogService
						.insertOnlineLog(
								threadId,
								MessagesSupport
										.getMessage(
												"dis.jes.ioc.web.c.dis.DisDataWriteSubController.syrwjywcg",
												null, "<B>所有任务校验完成</B>,共[",
												null)
										+ batchInfo.size()
										+ MessagesSupport
												.getMessage(
														"dis.jes.ioc.web.c.dis.DisDataWriteSubController.gzrw",
														null, "]个子任务.", null),
								userId);
				onlineLogService.insertFinishFlag(threadId, userId);
			}

		},
				"["+LoginManager.getLogin().getUserId()+MessagesSupport.getMessage(
						"dis.jes.ioc.web.c.dis.DisDataWriteSubController.mxblpljy",null, "]明细补录批量校验,", null)+ batchInfo.size() +
				MessagesSupport.getMessage(
						"dis.jes.ioc.web.c.dis.DisDataWriteSubController.gzrw_d",null, "个子任务，", null)+DateUtil.getNowTime());

		return new ResultMsg(true, threadId);

	}

	/**
	 * 查看页面
	 * 
	 * @param map
	 * @param closable
	 * @param noDIS
	 * @return
	 */
	@RequestMapping(value = "getLookUpPage.do", params = "f=*.DIS0201")
	@ResponseBody
	public String getLookUpPage(@RequestBody Map<String, Object> map,
			@RequestParam(value = "closable", required = false, defaultValue = "Y") String closable,
			@RequestParam(value = "noDIS", required = false, defaultValue = "false") boolean noDIS) {
		// pkObject holds the record's key values. It must also carry DIS_BANK_ID and
		// DIS_DATA_DATE, which are echoed into the page model below.
		String templateId = (String) map.get("templateId");
		// 主键
		Map pkObject = (Map) map.get("pkObject");
		List allPhys = null;
		DisTemplateInfo template = commonService.getTemplate(templateId);
		// With noDIS set, the physical columns of the template are read and shown. Otherwise the
		// template's configured columns are used.
		if (noDIS)
			allPhys = template.getPhysColumns();
		else {
			allPhys = template.getDisTemplateColumn();
		}
		Map columnDataDesc = new HashMap();

		// 数据信息
		Map tmplateRecord = commonService.getTmplateRecord(
				template.getBussinessTName(), allPhys, pkObject);
		// A LinkedHashMap keeps item groups in the order their first field appears, so form
		// sections follow column order.
		LinkedHashMap columnJsMap = new LinkedHashMap();
		String dataKey = getDataKey(templateId, tmplateRecord);

		for (Iterator iterator = allPhys.iterator(); iterator.hasNext();) {
			DisTemplateColumn column = (DisTemplateColumn) iterator.next();
			// DIS_ columns and columns not shown on the card are skipped completely; they get
			// neither a field nor a data description.
			if (column.getColumnId().startsWith("DIS_")
					|| !column.displayInCard())
				continue;
			// 获取生成字符串后的文本
			if (!StringUtil.isBlank(column.getItemType())) {

				// Each field is rendered read-only with the view flag set, and carries the
				// record's dataKey and the templateId.
				Map fieldModel = EditorFactory.getFieldModel(column,
						tmplateRecord);
				fieldModel.put("readOnly", true);
				fieldModel.put("dataKey", dataKey);
				fieldModel.put("templateId", templateId);
				fieldModel.put("view", "Y");
				addColumnJs(columnJsMap, column, fieldModel);
			}

			columnDataDesc.put(column.getColumnId(), column.getDataDesc());

		}

		EasyMap result = new EasyMap().putValue("columnJsMap", columnJsMap)
				.putValue("closable", closable);
		result.putValue("columnDataDesc",
				StringUtil.jsonFromObject(columnDataDesc));
		result.putValue("dataKey", dataKey);// dataKey
		result.putValue("instId", pkObject.get("DIS_BANK_ID"));
		result.putValue("dataDate", pkObject.get("DIS_DATA_DATE"));
		result.putValue("templateId", templateId);
		result.putValue("bKeys", template.getBussinessKey());
		// The filling-instructions button is looked up with the template's own ssId, not with a
		// request parameter.
		result.putValue(
				"fillingInstructions",
				buttonService.getButtonByKey(template.getSsId(),
						"fillingInstructions").getExtJsSimpleScript());
		return TextTemplateUtil.mergingByClassPath(
				"/vm/dis/template/lookupTemplate.js", result);
	}

	/**
	 * 修改页面初始化
	 * 
	 * @param map
	 * @param ssId
	 * @param closable
	 * @return
	 */
	@RequestMapping(value = "getUpdatePage.do", params = "f=*.DIS0201")
	@ResponseBody
	public String getUpdatePage(@RequestBody Map<String, Object> map,
			@RequestParam("ssId") String ssId,
			@RequestParam(value = "closable", required = false, defaultValue = "Y") String closable) {
		// JS_CHECK_PASS defaults to "N" and CHECK_BUTTON_SHOW_FLAG to "Y". They control the
		// client-side check flag and whether the check button is allowed on the page.
		String templateId = (String) map.get("templateId");
		String jsCheckPass = JesConfig.getConfigValue(ssId + ".JS_CHECK_PASS", "N");
		String isShowCheckButton = JesConfig.getConfigValue(ssId
				+ ".CHECK_BUTTON_SHOW_FLAG", "Y");
		// 主键
		Map pkObject = (Map) map.get("pkObject");
		// 模板信息
		DisTemplateInfo template = commonService.getTemplate(templateId);

		String tableName = template.getBussinessTName();
		// 单据字段
		List docs = template.getDisTemplateColumn();
		// 数据信息
		Map tmplateRecord = commonService.getTmplateRecord(tableName, docs,
				pkObject);
		Map columnDataDesc = new HashMap();
		LinkedHashMap columnJsMap = new LinkedHashMap();
		for (Iterator iterator = docs.iterator(); iterator.hasNext();) {
			DisTemplateColumn column = (DisTemplateColumn) iterator.next();
			// 获取生成字符串后的文本
			if (!StringUtil.isBlank(column.getItemType())) {
				// Unlike the lookup page, DIS_ and non-card columns are kept in the form as hidden
				// fields rather than dropped.
				Map fieldModel = EditorFactory.getFieldModel(column,
						tmplateRecord);
				// Dis开头和卡片不显示处理
				if (column.getColumnId().startsWith("DIS_")
						|| !column.displayInCard()) {
					fieldModel.put("hidden", true);
				}
				// 判断可编辑标记
				if (!column.editable()
						|| ("A".equals(column.getEditable()) 
								&& "ETL".equals(tmplateRecord
								.get("DIS_DATA_FROM")))) {
					disabledField(fieldModel);

				}
				columnDataDesc.put(column.getColumnId(), column.getDataDesc());
				addColumnJs(columnJsMap, column, fieldModel);
			}
		}

		Map result = new HashMap();
		// 控制单页面编辑页面 按钮按模板是否打开校验控制
		if("Y".equals(jsCheckPass)){
			result.put("jsCheckFlag", "Y");
			}else {
			result.put("jsCheckFlag", "N");	
		}
		// This test ignores case, so "y" enables the check button. The JS_CHECK_PASS test above
		// needs an exact "Y".
		if("Y".equalsIgnoreCase(isShowCheckButton)){
		result.put("allowCheck", "Y");
		}else{
			result.put("allowCheck", "N");	
		}
		result.put("columnDataDesc", StringUtil.jsonFromObject(columnDataDesc));
		result.put("columnJsMap", columnJsMap);
		result.put("dataParam", tmplateRecord);
		result.put("instId", pkObject.get("DIS_BANK_ID"));
		result.put("dataDate", pkObject.get("DIS_DATA_DATE"));
		result.put("templateId", templateId);
		result.put(
				"title",
				MessagesSupport
						.getMessage(
								"dis.jes.ioc.web.c.dis.DisDataWriteSubController.ywsjxg",
								null, "业务数据修改", null));
		// On the update page both save URLs point at updateDataWrite. The insert pages use
		// saveDataWrite for the first one.
		result.put("saveUpdateUrl", "updateDataWrite.ajax?f=*.DIS0201" + "&ssId="
				+ ssId);
		result.put("saveUpdateUrl2", "updateDataWrite.ajax?f=*.DIS0201" + "&ssId="
				+ ssId);
		result.put("bKeys", template.getBussinessKey());
		result.put("dataKey", getDataKey(templateId, tmplateRecord));
		result.put("ssId", ssId);
		result.put("closable", closable);
		result.put("exValid", commonService.getExValidJS(templateId, ssId));
		result.put("exListener",
				commonService.getExListenerJS(templateId, ssId));
		result.put(
				"fillingInstructions",
				buttonService.getButtonByKey(ssId, "fillingInstructions")
						.getExtJsSimpleScript());
		return TextTemplateUtil.mergingByClassPath(
				"/vm/dis/template/updateTemplate.js", result);
	}

	/**
	 * Groups the rendered editor scripts by item group. A blank group name is normalized to null,
	 * so all ungrouped fields share one list under the null key that LinkedHashMap allows. For
	 * example, groups "A", " " and null give the keys "A" and null.
	 */
	private void addColumnJs(Map<String, List<String>> columnJsMap,
			DisTemplateColumn column, Map fieldModel) {
		String itemGroup = column.getItemGroup();
		if (null != itemGroup && StringUtil.isBlank(itemGroup)) {
			itemGroup = null;
		}
		List list = columnJsMap.get(itemGroup);
		if (null == list) {
			list = new ArrayList();
			columnJsMap.put(itemGroup, list);
		}

		// The editor script file is chosen by the column's item type. For example, item type
		// "text" merges /vm/dis/template/editor/text.js.
		list.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"
				+ column.getItemType() + ".js", fieldModel));
	}

	/**
	 * Joins the record's business-key values with commas, in the template's key order. For
	 * example, keys ACCT_NO and SEQ with values 123 and 4 give "123,4", and a missing value
	 * appears as "null". The template must define at least one business key, because
	 * deleteCharAt(0) throws on an empty builder. getVerifyInfoList splits this string on commas
	 * again.
	 */
	private String getDataKey(String templateId, Map tmplateRecord) {
		List<DisTemplateColumn> bKeys = commonService.getTemplate(templateId)
				.getBussinessKey();
		StringBuilder sbuDataKey = new StringBuilder();

		for (DisTemplateColumn column : bKeys)
			sbuDataKey.append(",").append(tmplateRecord.get(column.getColumnId()));
		sbuDataKey.deleteCharAt(0);
		return sbuDataKey.toString();
	}

	/**
	 * 置为禁用并修改背景颜色
	 * 
	 * @param model
	 */
	private void disabledField(Map<String, Object> model) {
		// Marks a field read-only and gives it the disabled style class. Unlike "hidden", the
		// field stays visible.
		model.put("readOnly", true);
		model.put("baseCls", "x-item-disabled");
	}

	/**
	 * 单页面修改数据录入提交
	 * 
	 * @param f
	 * @param dataDate
	 * @param instId
	 * @param templateId
	 * @return
	 */
	@RequestMapping(value = "updateDataWrite.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public EasyResult4FormSubmit updateDataWrite(
			@RequestParam MultiValueMap<String, Object> f,
			@RequestParam(value = "dataDate", required = false) String dataDate,
			@RequestParam(value = "instId", required = false) String instId,
			@RequestParam(value = "templateId", required = false) String templateId) {
		try {
			// getConvertValueMap turns the multi-valued form into a single-valued map. The user,
			// date and institution are then set from the login and the request parameters, not
			// from form fields.
			Map map = disDataWriteSubService.getConvertValueMap(f);
			map.put("DIS_USER", LoginManager.getLogin().getUserId());
			map.put("DIS_DATA_DATE", dataDate);
			map.put("DIS_BANK_ID", instId);
			commonService.saveUpdateDataWrite(templateId, map);

			DisTemplateInfo template = commonService.getTemplate(templateId);
			// Update plugins run only when the template's subsystem sets UPDATE_DATA_PLUGIN_FLAG;
			// the default is "N". They run after the save and receive the saved map.
			if (StringUtil.isY(JesConfig.getConfigValue(
					template.getSsId() + ".UPDATE_DATA_PLUGIN_FLAG", "N"))) {
				String userId = LoginManager.getUserId();
				pluginService.forEach(DisUpdateDataPlugin.class,
						new PluginCaller<DisUpdateDataPlugin>() {

							@Override
							public void call(DisUpdateDataPlugin plugin) {
								plugin.updateDataTrigger(templateId, instId,
										dataDate, userId, map);
							}
						});
			}
			EasyResult4FormSubmit result = new EasyResult4FormSubmit(true,
					MessagesSupport
							.getMessage(
									"dis.jes.ioc.web.c.dis.DisDataWriteSubController.xgywsjcg",
									null, "修改业务数据成功！", null));
			result.setResult(new EasyMap().putValue("dataKey",
					getDataKey(templateId, map)));
			// The single-record check runs after the save on a copy of the saved values. An
			// exception there reaches the catch and the response reports failure, although the
			// save has already run.
			Map vMap = new HashMap();
			vMap.putAll(map);
			vMap.put("DIS_DATA_DATE", dataDate);
			vMap.put("DIS_BANK_ID", instId);
			disDataWriteSubService.singleVerify(templateId, instId, dataDate,
					vMap);
			return result;
		} catch (Exception e) {
			logger.error("", e);
			return new EasyResult4FormSubmit(false, MessagesSupport.getMessage(
					"dis.jes.ioc.web.c.dis.DisDataWriteSubController.xgywsjsb",
					null, "修改业务数据失败！", null));
		}
	}

	@RequestMapping(value = "getInsertPageTB.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public String getInsertPageTB(
			@RequestParam Map<String, Object> map,
			@RequestParam(value = "templateId", required = false) String templateId,
			@RequestParam("ssId") String ssId,
			@RequestParam(value = "dataDate", required = false) String dataDate,
			@RequestParam(value = "instId", required = false) String instId,
			@RequestParam(value = "sublistKey", required = false) String sublistKey,
			@RequestParam(value = "closable", required = false, defaultValue = "Y") String closable) {
		// Works like getInsertPage, but the initial field values also include every request
		// parameter. They are added after the defaults, so a request parameter with the same key
		// as an INIT_ entry replaces it.
		Map transInfoboxMap = new HashMap();
		DisTemplateInfo template = commonService.getTemplate(templateId);
		// An empty date defaults to 2099-12-31 and an empty institution to GLOBAL. These defaults
		// flow into the initial values and the page model.
		if (StringUtil.isEmpty(dataDate)) {
			dataDate = "2099-12-31";
		}
		if (StringUtil.isEmpty(instId)) {
			instId = "GLOBAL";
		}
		Map columnDataDesc = new HashMap();

		List docs = template.getDisTemplateColumn();
		LinkedHashMap itemGroupMap = new LinkedHashMap();
		//使用InitValueTool实现默认赋值功能
		Map initMap = new HashMap();
		initMap.put(InitValueTool.INIT_BANK_ID, instId);
		initMap.put(InitValueTool.INIT_DATA_DATE, dataDate);
		initMap.put(
				InitValueTool.SUBLISTKEY,
				sublistKey);
		initMap.putAll(map);
		for (Iterator iterator = docs.iterator(); iterator.hasNext();) {
			DisTemplateColumn column = (DisTemplateColumn) iterator.next();
			// DIS_ columns are left out of the insert form entirely. saveDataWrite fills them on
			// the server.
			if (column.getColumnId().startsWith("DIS_"))
				continue;
			Map fieldModel = EditorFactory.getFieldModel(column, initMap);
			if (StringUtil.isBlank(column.getItemType())
					|| !column.displayInCard()) {
				fieldModel.put("hidden", true);
			}
			// 日期只读
			if(column.dataDateColumn()){
				disabledField(fieldModel);
			}
			// 设置subListKey
			if (StringUtil.isNotEmpty(sublistKey)
					&& "SUBLIST_KEY".equalsIgnoreCase(column.getColumnId())) {
				fieldModel.put("value", sublistKey);
				fieldModel.put("readOnly", true);
			}
			columnDataDesc.put(column.getColumnId(), column.getDataDesc());
			addColumnJs(itemGroupMap, column, fieldModel);
		}
		transInfoboxMap.put("columnDataDesc",StringUtil.jsonFromObject(columnDataDesc));
		transInfoboxMap.put("columnJsMap", itemGroupMap);
		transInfoboxMap.put("dataDate", dataDate);
		transInfoboxMap.put("instId", instId);
		transInfoboxMap.put("templateId", templateId);
		transInfoboxMap.put(
				"title",
				MessagesSupport
						.getMessage(
								"dis.jes.ioc.web.c.dis.DisDataWriteSubController.ywsjxz",
								null, "业务数据新增", null));
		transInfoboxMap.put("saveUpdateUrl", "saveDataWrite.ajax?f=*.DIS0201"
				+ "&ssId=" + ssId);
		transInfoboxMap.put("saveUpdateUrl2",
				"updateDataWrite.ajax?f=*.DIS0201" + "&ssId=" + ssId);
		transInfoboxMap.put("bKeys", template.getBussinessKey());
		transInfoboxMap.put("ssId", ssId);
		transInfoboxMap.put("exValid",
				commonService.getExValidJS(templateId, ssId));
		transInfoboxMap.put("exListener",
				commonService.getExListenerJS(templateId, ssId));
		transInfoboxMap.put("closable", closable);
		transInfoboxMap.put("fillingInstructions",
				buttonService.getButtonByKey(ssId, "fillingInstructions")
						.getExtJsSimpleScript());
		String jsCheckPass = JesConfig.getConfigValue(ssId + ".JS_CHECK_PASS", "N");
		// 控制输入页面 按钮按模板是否打开校验控制
		if("Y".equals(jsCheckPass)){
			transInfoboxMap.put("jsCheckFlag", "Y");
			}else {
				transInfoboxMap.put("jsCheckFlag", "N");	
			}
		return TextTemplateUtil.mergingByClassPath(
				"/vm/dis/template/updateTemplate.js", transInfoboxMap);
	}

	/**
	 * 单页面新增数据录入获取页面
	 * 
	 * @param templateId
	 * @param ssId
	 * @param dataDate
	 * @param instId
	 * @param sublistKey
	 * @param closable
	 * @return
	 */
	@RequestMapping(value = "getInsertPage.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public String getInsertPage(
			@RequestParam(value = "templateId", required = false) String templateId,
			@RequestParam("ssId") String ssId,
			@RequestParam(value = "dataDate", required = false) String dataDate,
			@RequestParam(value = "instId", required = false) String instId,
			@RequestParam(value = "sublistKey", required = false) String sublistKey,
			@RequestParam(value = "closable", required = false, defaultValue = "Y") String closable) {
		// Builds the blank insert form. Its first save URL points at saveDataWrite and its second
		// at updateDataWrite, so a record saved once is updated on later saves.
		Map map = new HashMap();
		DisTemplateInfo template = commonService.getTemplate(templateId);
		if (StringUtil.isEmpty(dataDate)) {
			dataDate = "2099-12-31";
		}
		if (StringUtil.isEmpty(instId)) {
			instId = "GLOBAL";
		}
		Map columnDataDesc = new HashMap();

		List docs = template.getDisTemplateColumn();
		LinkedHashMap itemGroupMap = new LinkedHashMap();
		for (Iterator iterator = docs.iterator(); iterator.hasNext();) {
			DisTemplateColumn column = (DisTemplateColumn) iterator.next();
			if (column.getColumnId().startsWith("DIS_"))
				continue;

			// 设置初始值
			Map hold = new HashMap();
			hold.put(InitValueTool.INIT_BANK_ID, instId);
			hold.put(InitValueTool.INIT_DATA_DATE, dataDate);
			// 隐藏卡片
			Map fieldModel = EditorFactory.getFieldModel(column, hold);
			if (StringUtil.isBlank(column.getItemType())
					|| !column.displayInCard()) {
				fieldModel.put("hidden", true);
			}
			// 日期只读
			if(column.dataDateColumn()){
				disabledField(fieldModel);
			}
			// 设置subListKey
			if (StringUtil.isNotEmpty(sublistKey)
					&& "SUBLIST_KEY".equalsIgnoreCase(column.getColumnId())) {
				fieldModel.put("value", sublistKey);
				fieldModel.put("readOnly", true);
			}
			columnDataDesc.put(column.getColumnId(), column.getDataDesc());
			addColumnJs(itemGroupMap, column, fieldModel);
		}
		map.put("columnDataDesc", StringUtil.jsonFromObject(columnDataDesc));
		map.put("columnJsMap", itemGroupMap);
		map.put("dataDate", dataDate);
		map.put("instId", instId);
		map.put("templateId", templateId);
		map.put("title",
				MessagesSupport
						.getMessage(
								"dis.jes.ioc.web.c.dis.DisDataWriteSubController.ywsjxz",
								null, "业务数据新增", null));
		map.put("saveUpdateUrl", "saveDataWrite.ajax?f=*.DIS0201" + "&ssId="
				+ ssId);
		map.put("saveUpdateUrl2", "updateDataWrite.ajax?f=*.DIS0201" + "&ssId="
				+ ssId);
		map.put("bKeys", template.getBussinessKey());
		map.put("ssId", ssId);
		map.put("exValid", commonService.getExValidJS(templateId, ssId));
		map.put("exListener",
				commonService.getExListenerJS(templateId, ssId));
		map.put("closable", closable);
		map.put("fillingInstructions",
				buttonService.getButtonByKey(ssId, "fillingInstructions")
						.getExtJsSimpleScript());
		String jsCheckPass = JesConfig.getConfigValue(ssId + ".JS_CHECK_PASS", "N");
		// 控制输入页面 按钮按模板是否打开校验控制
		if("Y".equals(jsCheckPass)){
		map.put("jsCheckFlag", "Y");
		}else {
			map.put("jsCheckFlag", "N");	
		}
		return TextTemplateUtil.mergingByClassPath(
				"/vm/dis/template/updateTemplate.js", map);
	}

	/**
	 * 单页面新增数据录入提交
	 * 
	 * @param f
	 * @param dataDate
	 * @param instId
	 * @param templateId
	 * @return
	 */
	@RequestMapping(value = "saveDataWrite.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public EasyResult4FormSubmit saveDataWrite(
			@RequestParam MultiValueMap<String, Object> f,
			@RequestParam(value = "dataDate", required = false) String dataDate,
			@RequestParam(value = "instId", required = false) String instId,
			@RequestParam(value = "templateId", required = false) String templateId) {

		try {
			// The form values are flattened once and reused for the duplicate check, the insert,
			// the dataKey and the verification.
			final Map data = disDataWriteSubService.getConvertValueMap(f);
			DisTemplateInfo template = commonService.getTemplate(templateId);

			String tableName = template.getBussinessTName();
			// 业务主键
			List pks = template.getBusinessKeys();
			Map params = new HashMap();
			// The duplicate check looks up a record by the business-key values from the form plus
			// this date and institution.
			for (Iterator iterator = pks.iterator(); iterator.hasNext();) {
				String element = (String) iterator.next();
				params.put(element, data.get(element));
			}
			// 表
			List columns = template.getDisTemplateColumn();
			params.put("DIS_DATA_DATE", dataDate);
			params.put("DIS_BANK_ID", instId);
			Map tmplateRecord = commonService.getTmplateRecord(tableName,
					columns, params);
			// The insert happens only when no record was found. Otherwise the user is told the key
			// already exists.
			if (StringUtil.isEmpty(tmplateRecord)) {
				// 公共字段
				data.put("DIS_USER", LoginManager.getLogin().getUserId());
				// A new row is marked as added ("A"), user-entered ("USER") and unlocked. USER
				// rows are the ones the target-filter OR clause in selectColumnData keeps visible
				// to their author.
				data.put("DIS_OPERATE_FLAG", "A");
				data.put("DIS_DATA_FROM", "USER");
				data.put("DIS_EDIT_LOCK", "N");
				data.put("DIS_DATA_DATE", dataDate);
				data.put("DIS_BANK_ID", instId);
				// Success requires exactly one inserted row. Any other count falls through to the
				// failure response at the end.
				if (1 == commonService.insertDataWrite(tableName, data, columns)) {
					EasyResult4FormSubmit result = new EasyResult4FormSubmit(
							true,
							MessagesSupport
									.getMessage(
											"dis.jes.ioc.web.c.dis.DisDataWriteSubController.xzywsjcg",
											null, "新增业务数据成功！", null));
					result.setResult(new EasyMap().putValue("dataKey",
							getDataKey(templateId, data)));
					disDataWriteSubService.singleVerify(templateId, instId,
							dataDate, data);
					return result;
				}
			} else {
				return new EasyResult4FormSubmit(
						false,
						MessagesSupport
								.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.gsjyjczqxgzj",
										null, "该数据已经存在，请修改主键", null));
			}
		} catch (Exception e) {
			logger.error("", e);

		}
		return new EasyResult4FormSubmit(
				false,
				MessagesSupport
						.getMessage(
								"dis.jes.ioc.web.c.dis.DisDataWriteSubController.xzywsjsb",
								null, "新增业务数据失败！", null));
	}

	@RequestMapping(value = "saveUpdateDataWriteForGrid.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public String saveUpdateDataWriteForGrid(@RequestBody Map<String, Object> map) {
		try {
			// The grid posts the changed row under "updateValue". The display-only name fields
			// that setListValue added are removed before saving, and DIS_USER is replaced with the
			// current user.
			Map fv = (Map) map.get("updateValue");
			fv.put("DIS_USER", LoginManager.getLogin().getUserId());
			fv.remove("DIS_USER_NAME");
			fv.remove("DIS_BANK_NAME");
			// Only an update count of exactly 1 reports success. Zero or several updated rows, or
			// an exception, return the failure message.
			if (1 == commonService.saveUpdateDataWrite((String) map
					.get("templateId"), fv))
				return MessagesSupport.getMessage(
						"dis.jes.ioc.web.c.dis.DisDataWriteSubController.xgywsjcg",
						null, "修改业务数据成功！", null);
		} catch (Exception e) {
			logger.error("", e);

		}
		return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisDataWriteSubController.xgywsjsb",null, "修改业务数据失败！", null);
	}

	@RequestMapping(value = "deleteColumnData.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public String deleteColumnData(@RequestBody Map<String, Object> map) {
		try {
			Map pkMap = (Map) map.get("pkObject");
			DisTemplateInfo template = commonService.getTemplate((String) map
					.get("templateId"));
			// When the template does not allow deletes, rows whose pkObject says DIS_DATA_FROM ETL
			// are refused, while user-entered rows can still be deleted. The source marker is read
			// from the posted pkObject.
			if (!"Y".equals(template.getDeleteable())) {
				String dataType = (String) pkMap.get("DIS_DATA_FROM");
				if ("ETL".equals(dataType))
					return MessagesSupport
							.getMessage(
									"dis.jes.ioc.web.c.dis.DisDataWriteSubController.gmbbyxscysj",
									null, "该模板不允许删除源数据！", null);
			}
			String tableName = template.getBussinessTName();
			// Exactly one deleted row counts as success. Only then do delete plugins run, when
			// UPDATE_DATA_PLUGIN_FLAG is set.
			if (1 == commonService.deleteBusinessData(tableName, pkMap)) {
				if (StringUtil.isY(JesConfig.getConfigValue(template.getSsId()
						+ ".UPDATE_DATA_PLUGIN_FLAG", "N"))) {
					final String userId = LoginManager.getUserId();
					final String templateId = template.getTemplateId();
					final String dataDate = (String) pkMap.get("DIS_DATA_DATE");
					final String bankId = (String) pkMap.get("DIS_BANK_ID");
					pluginService
							.forEach(DisUpdateDataPlugin.class,
									new PluginCaller<DisUpdateDataPlugin>() {

										@Override
										public void call(DisUpdateDataPlugin plugin) {
											plugin.deleteDataTrigger(
													templateId, bankId,
													dataDate, userId, pkMap);
										}
									});
				}
				return MessagesSupport
						.getMessage(
								"dis.jes.ioc.web.c.dis.DisDataWriteSubController.scywsjcg",
								null, "删除业务数据成功！", null);
			}
		} catch (Exception e) {
			logger.error("删除业务数据失败！", e);

		}
		return MessagesSupport.getMessage(
				"dis.jes.ioc.web.c.dis.DisDataWriteSubController.scywsjsb",
				null, "删除业务数据失败！", null);
	}

	@RequestMapping(value = "deleteColumnDataBatch.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public String deleteColumnDataBatch(
			@RequestBody List<Map<String, Object>> list) {
		try {

			// Rows are deleted one at a time, in list order. The first ETL row of a non-deletable
			// template returns the refusal, and rows deleted before it stay deleted. A row whose
			// delete count is not 1 is passed over, and the batch still reports success.
			for (Map<String, Object> map : list) {
				Map pkMap = (Map) map.get("pkObject");
				DisTemplateInfo template = commonService
						.getTemplate((String) map.get("templateId"));
				if (!"Y".equals(template.getDeleteable())) {
					String dataType = (String) pkMap.get("DIS_DATA_FROM");
					if ("ETL".equals(dataType))
						return MessagesSupport
								.getMessage(
										"dis.jes.ioc.web.c.dis.DisDataWriteSubController.gmbbyxscysj",
										null, "该模板不允许删除源数据！", null);
				}
				String tableName = template.getBussinessTName();
				if (1 == commonService.deleteBusinessData(tableName, pkMap)) {
					if (StringUtil.isY(JesConfig.getConfigValue(
							template.getSsId()
									+ ".UPDATE_DATA_PLUGIN_FLAG", "N"))) {
						final String userId = LoginManager.getUserId();
						final String templateId = template.getTemplateId();
						final String dataDate = (String) pkMap.get("DIS_DATA_DATE");
						final String bankId = (String) pkMap.get("DIS_BANK_ID");
						pluginService
								.forEach(DisUpdateDataPlugin.class,
										new PluginCaller<DisUpdateDataPlugin>() {

											@Override
											public void call(DisUpdateDataPlugin plugin) {
												plugin.deleteDataTrigger(
														templateId, bankId,
														dataDate, userId, pkMap);
											}
										});
					}
				}
			}
			return MessagesSupport
					.getMessage(
							"dis.jes.ioc.web.c.dis.DisDataWriteSubController.scywsjcg",
							null, "删除业务数据成功！", null);
		} catch (Exception e) {
			logger.error("删除业务数据失败！", e);

		}
		return MessagesSupport.getMessage(
				"dis.jes.ioc.web.c.dis.DisDataWriteSubController.scywsjsb",
				null, "删除业务数据失败！", null);
	}

	@RequestMapping(value = "exportReport.do", params = "f=*.DIS0201")
	public void exportReport(HttpServletResponse response,
			@RequestParam("templateId") String templateId,
			@RequestParam("bankId") String bankId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam(value = "colId", required = false) String colId,
			@RequestParam(value = "colValue", required = false) String colVlaue,
			@RequestParam(value = "fs", required = false) String[] fs,
			@RequestParam(value = "vs", required = false) String[] vs,
			@RequestParam("ssId") String ssId,
			@RequestParam(value = "stepId", required = false) String stepId) {
		DisTemplateInfo template = commonService.getTemplate(templateId);
		Map queryMap = new HashMap();
		// Export filters use bare column names, without the "t." alias that the grid filters
		// carry.
		queryMap.put("f.DIS_BANK_ID:eq", bankId);
		queryMap.put("f.DIS_DATA_DATE:eq", dataDate);
		if(StringUtil.isNotBlank(stepId)){
			queryMap.put("f.DIS_STEP_ID:eq", stepId);
		}
		if (!StringUtil.isBlank(colId) && !StringUtil.isBlank(colVlaue))
			queryMap.put("f." + colId + ":eq", colVlaue);
		// Paired filter names and values from the grid. "t." is stripped from each name, so
		// "f.t.ACCT_NO:eq" becomes "f.ACCT_NO:eq". Names without a matching value are ignored, and
		// vs must be sent whenever fs is.
		if (fs != null)
			for (int i = 0; i < fs.length; i++) {
				if (vs.length > i)
					queryMap.put(fs[i].replaceAll("t\\.", ""), vs[i]);
			}
		// Non-buffer templates get the same bank substitution and user-row OR clause as
		// selectColumnData, passed as "targetSql".
		if (!"Y".equals(template.getBufferFlag())) {
			String targetFilter = template.getTargetFilter();
			if (StringUtil.isNotBlank(targetFilter)) {
				targetFilter = targetFilter.replaceAll(
						"\\=\\s*\\'\\$\\{BANK_ID\\}\\'",
						Matcher.quoteReplacement(" = '" + escapeSqlLiteral(bankId) + "'"));
				targetFilter = "((" + targetFilter
						+ ") or ( DIS_USER='" + LoginManager.getUserId()
						+ "' and DIS_DATA_FROM='USER'))";
				queryMap.put("targetSql", targetFilter);
			}
		}
		disDataWriteSubService.exportByToTemplate(templateId, queryMap,
				response,null,false);
	}

	@RequestMapping(value = "importReport.do", method = RequestMethod.POST, params = "f=*.DIS0201")
	@ResponseBody
	public String importReport(HttpServletResponse response,
			@RequestParam(value = "file") MultipartFile file,
			@RequestParam(value = "ssId") String ssId,
			@RequestParam(value = "templateId") String templateId,
			@RequestParam(value = "bankId") String bankId,
			@RequestParam(value = "dataDate") String dataDate,
			@RequestParam(value = "opType") String opType,
			@RequestParam(value = "dataCheck") String dataCheck,
			@RequestParam(value = "hasDis", required = false, defaultValue = "true") Boolean hasDis,
			@RequestParam(value = "flowId", required = false) String flowId,
			@RequestParam(value = "stepId", required = false) String stepId) {
		File tempFile = null;
		FileOutputStream fos = null;
		InputStream in = null;
		try {
			// The upload is copied to a temporary file in the JES temp directory, with the
			// original file name as the suffix. The import service reads that copy.
			tempFile = File.createTempFile("temp", file.getOriginalFilename(),
					new File(FileUtil.getJesTempDir()));
			fos = new FileOutputStream(tempFile);
			in = file.getInputStream();
			IOUtil.copy(in, fos);
			fos.close();
		} catch (IOException e) {
			logger.error("创建临时文件失败:", e);
			return new EasyResult4FormSubmit(
					false,
					MessagesSupport
							.getMessage(
									"dis.jes.ioc.web.c.dis.DisDataWriteSubController.cjlswjsb",
									null, "创建临时文件失败!", null)).toJson();
		} finally {
			// Both streams are closed quietly in finally. Closing fos again after the explicit
			// close has no further effect.
			try {
				in.close();
			} catch (Exception e) {
			}
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
		EasyResult4FormSubmit result = null;
		// An upload that produced an empty temporary file is rejected before any import work
		// starts.
		if (null == file || 0 >= tempFile.length()) {
			result = new EasyResult4FormSubmit(
					false,
					MessagesSupport
							.getMessage(
									"dis.jes.ioc.web.c.dis.DisDataWriteSubController.wfjxdrwj",
									null, "无法解析导入文件!", null));
			return result.toJson();
		}
		// Imports use a new random UUID as their log thread id, not the login's re-initialized
		// thread id used by the batch handlers.
		final String threadId  = StringUtil.getUUID();
		try {
			disDataWriteSubService.disThreadUpload(templateId, bankId, dataDate,
					opType, tempFile,ssId,threadId, dataCheck,hasDis,flowId,stepId);
			result = new EasyResult4FormSubmit(true, threadId);
			// Import plugins run on every successful hand-off to the import service, whatever
			// UPDATE_DATA_PLUGIN_FLAG says. They receive the original MultipartFile and a map with
			// the import type, template, date, bank and template name.
			pluginService
			.forEach(DisUpdateDataPlugin.class,
					new PluginCaller<DisUpdateDataPlugin>() {

						@Override
						public void call(DisUpdateDataPlugin plugin) {
							Map params = new HashMap();
							DisTemplateInfo template = commonService.getTemplate(templateId);
							params.put("importType", opType);
							params.put("templateId", templateId);	
							params.put("dataDate", dataDate);
							params.put("bankId", bankId);
							params.put("templateName", template.getTemplateName());
							plugin.InsertExcel(file, params);
						}
					});
		} catch (Exception e) {
			logger.error("报表模板导入解析失败:", e);
			// Any import failure is returned to the client as the exception's toString text.
			result = new EasyResult4FormSubmit(false, e.toString());

		}
		return result.toJson();
	}

	@RequestMapping(value = "processSwitch.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public String flowCheck(@RequestBody List<ActionContext> actionContextList) {
		try {
			int num = 0;
			// Contexts are switched in order. The first context whose ResultMsg is not successful
			// stops the loop and returns its message, while earlier contexts stay switched.
			for (ActionContext actionContext : actionContextList) {
				num++;
				ResultMsg rs = actionService.processSwitch(actionContext);
				String actionId = (String) actionContext.get("actionId");
				String ssId = (String) actionContext.get("ssId");
				// Only the first context can send mail, and only for ssId "EAST3". The last three
				// characters of actionId select the event: "004" or "005" sends the back notice,
				// "002" or "003" the audit notice. For example, "X_004" sends the back notice. An
				// actionId shorter than three characters makes substring throw, and the caught
				// exception returns the failure message.
				if (num == 1&&!StringUtil.isEmpty(actionId) && "EAST3".equals(ssId)
						&& ("004".equals(actionId.substring(actionId.length() - 3)) || "005".equals(actionId.substring(actionId.length() - 3)))) {				 
						String dataDate = (String) actionContext.get("dataDate");
						String instId = (String) actionContext.get("instId");
						String reportId = (String) actionContext.get("reportId");
						String flowId = (String) actionContext.get("flowId");
						// The first 25 task-log rows are read, and the notified user is OPER_USER
						// of the second row, so at least two log rows must exist.
						List logList = commonService.getTaskLog(ssId, dataDate, instId, reportId,flowId,
								new RowBounds(0, 25));	
						//--------获取操作人id
						Map map = (HashMap) logList.get(1);
						String userId = (String) map.get("OPER_USER");
						// The mail plugins run before this context's ResultMsg is checked, so the
						// notice goes out even when the switch itself failed. Each anonymous
						// caller keeps one pkMap and fills it with the same values for every
						// plugin.
						pluginService.forEach(PigeonPlugin.class,
								new PluginCaller<PigeonPlugin>() {
									//邮件事件标识
									String eventCode = "EAST3_TASK_BACK";
									//初始化插件调用参数
									EasyMap<String, String> pkMap =  new EasyMap<String, String>();													
									@Override
									public void call(PigeonPlugin plugin) {
										pkMap.putValue("userId",userId);
										pkMap.putValue("emailTitle","打回邮件");
										pkMap.putValue("taskStatus","back");
										pkMap.putValue("dataDate",DateUtil.getToday());
										plugin.afterTaskTrigger(eventCode, pkMap);
									}
								});
					
				}else if(num == 1&&!StringUtil.isEmpty(actionId) && "EAST3".equals(ssId)
						&& ("002".equals(actionId.substring(actionId.length() - 3)) || "003".equals(actionId.substring(actionId.length() - 3)))){
					pluginService.forEach(PigeonPlugin.class,
							new PluginCaller<PigeonPlugin>() {
								//邮件事件标识
								String eventCode = "EAST3_TASK_AUDIT";
								//初始化插件调用参数
								EasyMap<String, String> pkMap =  new EasyMap<String, String>();													
								@Override
								public void call(PigeonPlugin plugin) {
									pkMap.putValue("emailTitle","报表制作完成请审核");
									pkMap.putValue("taskStatus","taskAudit");
									pkMap.putValue("dataDate",DateUtil.getToday());
									plugin.afterTaskTrigger(eventCode, pkMap);
								}
					});
				}
				if (!rs.isSuccess()) {
					return (String) rs.getMessage();
				}
			}
			return MessagesSupport.getMessage(
					"dis.jes.ioc.web.c.dis.DisDataWriteSubController.czcg",
					null, "操作成功", null);
		} catch (Exception e) {
			logger.error("操作失败", e);
			return MessagesSupport.getMessage(
					"dis.jes.ioc.web.c.dis.DisDataWriteSubController.czsb",
					null, "操作失败", null);
		}
	}

	@RequestMapping(value = "getDisDict.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public List<Map<String, String>> getDisDict(@RequestParam("type") String type) {
		// Returns the cached dictionary entries for the given type as they are.
		return dictionaryService.getDictListFromCache(type);
	}

	/**
	 * 历史数据获取页面
	 * 
	 * @param ssId
	 * @param templateId
	 * @param bankId
	 * @param dataDate
	 * @param flowId
	 * @param stepId
	 * @return
	 */
	@RequestMapping(value = "getHistoryDataPage.do", params = "f=*.DIS0201")
	@ResponseBody
	public String getHistoryDataPage(@RequestParam("ssId") String ssId,
			@RequestParam("templateId") String templateId,
			@RequestParam("bankId") String bankId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam(value = "flowId", required = false) String flowId,
			@RequestParam(value = "stepId", required = false) String stepId) {
		// Builds the history-picker page. Every column goes into storeFiledList. Key columns ("Y")
		// go into pkList. Only list-visible columns whose bTNameCol is not "N" get grid and query
		// entries.
		List columnList = new ArrayList();
		List columnList2 = new ArrayList();
		List storeFiledList = new ArrayList();
		List pkList = new ArrayList();
		Map result = new HashMap();
		Map paramsMap = new HashMap();
		List colList = commonService.getTemplate(templateId)
				.getDisTemplateColumn();
		for (int i = 0; i < colList.size(); i++) {
			DisTemplateColumn column = (DisTemplateColumn) colList.get(i);
			Map bcl = new HashMap();
			Map ccl = new HashMap();

			storeFiledList.add(column.getColumnId());
			if ("Y".equals(column.getBusinessKey()))
				pkList.add(column.getColumnId());
			if (!column.displayInList() || "N".equals(column.getbTNameCol()))
				continue;

			bcl.put("text", column.getDisplayName());
			if (!StringUtil.isBlank(column.getItemTypeArguments())) {
				commonService.getRenderer(bcl, column);
			}
			bcl.put("dataIndex", column.getColumnId());

			// Each visible column's script is wrapped under "columns", so the template receives a
			// list of maps rather than plain strings.
			ccl.put("columns", TextTemplateUtil.mergingByClassPath(
					"/vm/dis/template/column.js", bcl));
			columnList.add(ccl);
			columnList2.add(new EasyMap().putValue("text",
					column.getDisplayName()).putValue("code",
					column.getColumnId()).putValue("type",
					column.getItemTypeArguments()));
		}
		paramsMap.put("ssId", ssId);
		paramsMap.put("bankId", bankId);
		paramsMap.put("templateId", templateId);

		result.put("storeFiledList", storeFiledList);
		result.put("pkList", pkList);
		result.put("paramsMap", paramsMap);
		result.put("columnList", columnList);
		result.put("dataDate", dataDate);
		result.put("columnList2", columnList2);
		result.put("templateId", templateId);
		result.put("dataDate", dataDate);
		result.put("bankId", bankId);
		result.put("ssId", ssId);
		if(StringUtil.isNotBlank(flowId)){
			result.put("flowId", flowId);
		}
		if(StringUtil.isNotBlank(stepId)){
			result.put("stepId", stepId);
		}
		
		return TextTemplateUtil.mergingByClassPath("/vm/dis/historyData.js",
				result);
	}

	/**
	 * 数据档次补录历史数据抽取页面
	 * 
	 * @param ssId
	 * @param templateId
	 * @param dataDate
	 * @param queryDate
	 * @param bankId
	 * @param colId
	 * @param colValue
	 * @param start
	 * @param limit
	 * @return
	 */
	@RequestMapping(value = "getHistoryData.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public HashMap<String, Object> getHistoryData(
			@RequestParam("ssId") String ssId,
			@RequestParam("templateId") String templateId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("queryDate") String queryDate,
			@RequestParam("bankId") String bankId,
			@RequestParam("colId") String colId,
			@RequestParam("colValue") String colValue,
			@RequestParam("start") int start, @RequestParam("limit") int limit) {
		// Parameters for the history query. The target filter's BANK_ID placeholder is filled with
		// the quote-doubled bankId, and both the source table and the buffer table are named.
		DisTemplateInfo template = commonService.getTemplate(templateId);
		Map params = new HashMap();
		params.put("tableName", template.getTableName());
		params.put("bufTableName", template.getBussinessTName());
		params.put("BANK_ID", escapeSqlLiteral(bankId));
		params.put("targetFilter", StringUtil.makeTruthString(template
				.getTargetFilter(), params));
		StringBuilder sbuParams = new StringBuilder();
		for (DisTemplateColumn column : template.getDisTemplateColumn()) {
			// A condition on the chosen column matches exactly for dictionary-backed columns (with
			// item-type arguments) and uses LIKE for the others.
			if (column.getColumnId().equals(colId)
					&& !StringUtil.isBlank(colValue)) {
				if (!StringUtil.isBlank(column.getItemTypeArguments()))
					params.put("f." + column.getColumnId() + ":eq", colValue);
				else
					params.put("f." + column.getColumnId() + ":like", colValue);
			}

			// The bank column restricts rows to institutions whose path starts with bankId's path,
			// meaning bankId and every institution under it. Date columns are filtered by
			// queryDate, the history date, not by dataDate.
			if (column.bankColumn())
				params
						.put("other", " and t."
								+ column.getColumnId()
								+ " in (select i.inst_id from jes_inst i, jes_inst_path p "
								+ "where i.inst_id =p.inst_id and p.inst_path like (select  concat(inst_path,'%')  "
								+ "from jes_inst_path where inst_id = '"
								+ escapeSqlLiteral(bankId) + "'))");
			else if (column.dataDateColumn()) {
				params.put("f." + column.getColumnId() + ":eq", queryDate);
			}
			// Business keys build the join condition between a history row t and the current
			// table. Bank and date compare against the current bankId and dataDate; other keys
			// correlate by name. For example, keys ACCT_NO and DIS_DATA_DATE give
			// "t.ACCT_NO=ACCT_NO and DIS_DATA_DATE='D1' and ".
			if (column.businessKey()) {
				if ("DIS_BANK_ID".equals(column.getColumnId())) {
					sbuParams.append("DIS_BANK_ID").append("='")
							.append(escapeSqlLiteral(bankId)).append("' and ");
					continue;
				}
				if ("DIS_DATA_DATE".equals(column.getColumnId())) {
					sbuParams.append("DIS_DATA_DATE").append("='")
							.append(escapeSqlLiteral(dataDate)).append("' and ");
					continue;
				}
				sbuParams.append(
						"t." + column.getColumnId() + "="
								+ column.getColumnId() + " and ");
			}
		}
		// Removes the four characters of the trailing "and ", leaving a trailing space. An empty
		// builder is left as it is.
		if (0 < sbuParams.length())
			sbuParams.delete(sbuParams.length() - 4, sbuParams.length());
		params.put("exParams", sbuParams.toString());

		HashMap result = new HashMap();
		List dataList = commonMapper.getHistoryDataPagging(new RowBounds(start,
				limit), params);

		int dataCount = commonMapper.getHistoryDataCount(params);
		result.put("commonColumnList", dataList);
		result.put("commonColumnListC", dataCount);
		return result;
	}

	/**
	 * 从历史数据抽取插入数据
	 * 
	 * @param templateId
	 * @param dataDate
	 * @param bankId
	 * @param datas
	 * @param flowId
	 * @param stepId
	 * @return
	 */
	@RequestMapping(value = "insertHistoryData.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public EasyResult4FormSubmit insertHistoryData(
			@RequestParam("templateId") String templateId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("bankId") String bankId,
			@RequestParam("datas") String datas,
			@RequestParam(value = "flowId", required = false) String flowId,
			@RequestParam(value = "stepId", required = false) String stepId) {
		EasyResult4FormSubmit result = null;
		Map<String, String> dataMap = new HashMap<String, String>();
		// Copied history rows are stamped as ETL-sourced, operate flag "E", unlocked, and owned by
		// the current user for this date and institution.
		dataMap.put("DIS_USER", LoginManager.getLogin().getUserId());
		dataMap.put("DIS_OPERATE_FLAG", "E");
		dataMap.put("DIS_DATA_FROM", "ETL");
		dataMap.put("DIS_DATA_DATE", dataDate);
		dataMap.put("DIS_BANK_ID", bankId);
		dataMap.put("DIS_EDIT_LOCK", "N");
		try {
			DisTemplateInfo template = commonService.getTemplate(templateId);
			Map paras = new HashMap();
			paras.put("tableName", template.getTableName());
			paras.put("bufTableName", template.getBussinessTName());
			paras.putAll(dataMap);
			List<String> cols = new ArrayList<String>();
			List<String> bCols = new ArrayList<String>();
			Map<String, StringBuilder> keyCols = new HashMap<String, StringBuilder>();
			// cols lists the buffer-table columns. bCols lists the matching select expressions. A
			// column with bTNameCol "N" does not come from the source table, so it becomes a
			// #{name} parameter when dataMap has a value and the literal null otherwise. For
			// example, DIS_USER becomes "#{DIS_USER}".
			for (DisTemplateColumn column : template.getDisTemplateColumn()) {
				cols.add(column.getColumnId());
				String colValue = column.getColumnId();
				if ("N".equals(column.getbTNameCol()))
					colValue = null == dataMap.get(colValue) ? "null" : "#{" + colValue + "}";
				bCols.add(colValue);
				// Every business key except bank and date starts an IN list, for example "ACCT_NO
				// in (". The selected rows supply its values below.
				if (!"DIS_BANK_ID".equals(column.getColumnId())
						&& !"DIS_DATA_DATE".equals(column.getColumnId())
						&& column.businessKey())
					keyCols.put(column.getColumnId(), new StringBuilder(column
							.getColumnId()
							+ " in ("));
			}
			// With a stepId, DIS_STEP_ID is appended to both column lists at the same position, so
			// the insert and select columns stay aligned.
			if(StringUtil.isNotBlank(stepId)){
				cols.add("DIS_STEP_ID");
				bCols.add("#{DIS_STEP_ID}");
				paras.put("DIS_STEP_ID", stepId);
			}
			// List.toString gives "[a, b]", and stripping the brackets leaves "a, b" for use as an
			// SQL column list.
			String colValue = bCols.toString();
			colValue = colValue.substring(1, colValue.length() - 1);
			paras.put("cols", colValue);

			colValue = cols.toString();
			colValue = colValue.substring(1, colValue.length() - 1);
			paras.put("bufCols", colValue);

			// Each selected row from the JSON adds its key values as quoted literals, with single
			// quotes doubled. For example, rows with ACCT_NO 1 and 2 give "ACCT_NO in ('1','2',".
			for (Map m : (List<Map>) StringUtil.listFromjson(datas)) {
				Iterator<Map.Entry<String, StringBuilder>> iter = keyCols
						.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, StringBuilder> e = iter.next();
					if (m.containsKey(e.getKey())) {
						// 单引号转义，防止拼接进条件的主键值破坏SQL
						e.getValue().append(
								"'" + String.valueOf((String) m.get(e.getKey())).replace("'", "''") + "',");
					}
				}
			}
			// Each IN list loses its trailing comma and gets a closing parenthesis; the lists are
			// joined with " and " and the last "and " is cut. The example above becomes "ACCT_NO
			// in ('1','2') ". Every key list needs at least one value from datas.
			StringBuilder sbuCd = new StringBuilder();
			Collection<StringBuilder> keyConditions = keyCols.values();
			for (StringBuilder buffer : keyConditions)
				sbuCd.append(buffer.deleteCharAt(buffer.length() - 1).append(
						")").append(" and "));
			sbuCd.delete(sbuCd.length() - 4, sbuCd.length());
			paras.put("exParams", sbuCd.toString());
			//源模板 插入模板
			if("Y".equals(template.getBufferFlag())){
				int resultInt = commonMapper.insertHistoryData(paras);
				// 获取数据信息 修改task_Status
				if(StringUtil.isNotBlank(stepId)&&resultInt>0){
				commonService.updateStepStatistics(templateId,
						bankId, dataDate, flowId);
				}
			}else{
				//远程模式 更新模板结果集
				String sql = "UPDATE " + template.getTableName()
				+ " SET DIS_DATA_FROM='ETL', DIS_EDIT_LOCK='N',"
				+ "DIS_DATA_DATE=?,DIS_BANK_ID=?"
				+ " WHERE " + sbuCd.toString();
				JdbcSupportDAO.getJdbcTemplate().update(sql,
						new Object[] { dataDate, bankId });
			}
			// 历史数据补录的时候需要修改dis任务实例状态为未校验
			String sql = "UPDATE dis_task_inst_status SET VERIFY_STATUS=''" 
					+ " WHERE REPORT_ID =? and DATA_DATE=? and INST_ID=?";
			JdbcSupportDAO.getJdbcTemplate().update(sql,
					new Object[] { templateId, dataDate, bankId });

			result = new EasyResult4FormSubmit(
					true,
					MessagesSupport
							.getMessage(
									"dis.jes.ioc.web.c.dis.DisDataWriteSubController.hqlssjcg",
									null, "获取历史数据成功！", null));
		} catch (Exception e) {
			result = new EasyResult4FormSubmit(
					false,
					MessagesSupport
							.getMessage(
									"dis.jes.ioc.web.c.dis.DisDataWriteSubController.hqsb",
									null, "获取失败：", null) + e.getMessage());
		}
		return result;
	}

	/**
	 * 数据补录按钮方法
	 * 
	 * @param btnId
	 * @param ssId
	 * @param templateId
	 * @param dataDate
	 * @param bankId
	 * @return
	 */
	@RequestMapping(value = "disBtnFunc.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public String disBtnFunc(@RequestParam("btnId") String btnId,
			@RequestParam("ssId") String ssId,
			@RequestParam("templateId") String templateId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("bankId") String bankId) {
		try {
			// The button's behaviour lives entirely in the service. Any exception becomes a
			// failure message with the exception text appended.
			disDataWriteSubService.btnFunc(btnId, ssId, templateId, dataDate,
					bankId);
		} catch (Exception e) {
			logger.error("操作失败：", e);
			return MessagesSupport
					.getMessage(
							"dis.jes.ioc.web.c.dis.DisDataWriteSubController.czsb2",
							null, "操作失败：", null)
					+ e.getMessage();
		}
		return MessagesSupport.getMessage(
				"dis.jes.ioc.web.c.dis.DisDataWriteSubController.czwc", null,
				"操作完成", null);
	}

	/**
	 * 校验
	 * 
	 * @param templateId
	 * @param dataDate
	 * @param bankId
	 * @param verifyType
	 * @return
	 */
	@RequestMapping(value = "disVerify.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public int disVerify(
			@RequestParam("templateId") String templateId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("bankId") String bankId,
			@RequestParam(value = "verifyType", required = false) String verifyType) {
		// The service's integer result is returned as the raw response body.
		return disDataWriteSubService.verify(templateId, bankId, dataDate,
				verifyType);
	}

	/**
	 * 保存数据后进行单条校验
	 * 
	 * @param templateId
	 * @param dataDate
	 * @param bankId
	 * @param f
	 * @param dataKey
	 * @return
	 */
	@RequestMapping(value = "disSingleVerify.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public EasyResult4FormSubmit disSingleVerify(
			@RequestParam("templateId") String templateId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("bankId") String bankId,
			@RequestParam MultiValueMap<String, Object> f,
			@RequestParam(value = "dataKey", required = false) String dataKey) {
		EasyResult4FormSubmit result = null;
		// 将MulitiValueMap封装转换为Map
		Map verifryMap = disDataWriteSubService.getConvertValueMap(f);
		// 调用dataSave保存数据，如果dataKey为空调用新增方法，反之调用修改
		if (StringUtil.isBlank(dataKey)) {
			result = saveDataWrite(f, dataDate, bankId, templateId);
		} else {
			result = updateDataWrite(f, dataDate, bankId, templateId);
		}
		// 调用校验
		if (result.isSuccess()) {
			try {
				// 获取校验需要的DIS_DATA_DATE和DIS_BANK_ID
				verifryMap.put("DIS_DATA_DATE", dataDate);
				verifryMap.put("DIS_BANK_ID", bankId);
				disDataWriteSubService.singleVerify(templateId, bankId,
						dataDate, verifryMap);
				// On success the save message is replaced by the "verification finished" message.
				result.setMsg(MessagesSupport.getMessage(
						"dis.jes.ioc.web.c.dis.DisDataWriteSubController.jywc",
						null, "校验完成！", null));
			} catch (Exception e) {
				// A verification error turns the response into a failure even though the save has
				// already happened.
				result.setSuccess(false);
				result.setMsg(MessagesSupport.getMessage(
						"dis.jes.ioc.web.c.dis.DisDataWriteSubController.jyscc",
						null, "校验时出错！", null));
				logger.error("校验时出错:", e);
			}
		}
		return result;

	}

	@RequestMapping(value = "getVerifyInfoList.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public Map<String, Object> getVerifyInfoList(
			@RequestParam("start") int start,
			@RequestParam("limit") int limit,
			@RequestParam("templateId") String templateId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("bankId") String bankId,
			@RequestParam(value = "dataKey", required = false) String dataKey) {
		Map result = new HashMap();
		int querySupperCount = disDataWriteSubService.getVerifyInfoCount(
				templateId, bankId, dataDate, dataKey);
		List verifyInfoList = disDataWriteSubService.getVerifyInfoPagging(
				start, limit, templateId, bankId, dataDate, dataKey);

		DisTemplateInfo template = commonService.getTemplate(templateId);
		// 业务主键
		List bKeys = template.getBussinessKey();
		List columns = template.getDisTemplateColumn();
		// Index of template columns by id, used to add a readable COL_NAME to each verification
		// row.
		Map disTemplateColMap = new HashMap();
		for (Iterator iterator = columns.iterator(); iterator.hasNext();) {
			DisTemplateColumn disTemplateColumn = (DisTemplateColumn) iterator
					.next();
			disTemplateColMap.put(disTemplateColumn.getColumnId(),
					disTemplateColumn);
		}

		String dataKeyValue = null;
		String[] keys = null;
		// 遍历verifyInfoList，取出其中存在的业务主键数据和列名数据
		for (Iterator iterator = verifyInfoList.iterator(); iterator.hasNext();) {
			Map map = (Map) iterator.next();
			// 把列名换成中文名
			String colId = (String) map.get("COLUMN_ID");
			if (!StringUtil.isBlank(colId)) {
				DisTemplateColumn disTemplateCol = (DisTemplateColumn) disTemplateColMap
						.get(colId);
				if (null != disTemplateCol) {
					map.put("COL_NAME", disTemplateCol.getColNameOrId());
				}
			}
			// 把主键字段拆分成单列，传到前台页面
			dataKeyValue = (String) map.get("DATA_KEY");
			if (!StringUtil.isBlank(dataKeyValue)) {
				// DATA_KEY is split back into its business-key columns only when the part count
				// equals the key count. For example, "123,4" with keys ACCT_NO and SEQ sets
				// ACCT_NO=123 and SEQ=4, while a value containing a comma gives more parts and is
				// left unsplit.
				keys = dataKeyValue.split(",");
				if (keys.length == bKeys.size())
					for (int a = 0; a < keys.length; a++) {
						map.put(((DisTemplateColumn) bKeys.get(a))
								.getColumnId(), keys[a]);
					}
			}
			//页面增加分类字段
			String flag = (String) map.get("TABS_VERIFY_FLAG");
			String tabs;
			// The two Chinese labels are concatenated into one category text. INNER plus WARN
			// gives "表内校验预警规则", and unknown codes contribute an empty string.
			if("INNER".equals(flag)){
				tabs = "表内校验";
			}else if("OUTER".equals(flag)){
				tabs = "表间校验";
			}else {
				tabs ="";
			}
			
			String value = (String) map.get("RULE_TYPE");
			String type;
			if("VERIFY".equals(value)){
				type = "校验规则";
			}else if("WARN".equals(value)){
				type = "预警规则";
			}else {
				type ="";
			}
			map.put("verifyAndRuleType", tabs+type);		
		}

		result.put("total", querySupperCount);
		result.put("datas", verifyInfoList);
		return result;
	}

	/**
	 * 获取参照数据页面
	 * 
	 * @param templateId
	 * @param dataMap
	 * @return
	 */
	@RequestMapping(value = "getReferencePage.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public List<String> getReferencePage(
			@RequestParam("templateId") String templateId,
			@RequestBody Map<String, String> dataMap) {
		DisTemplateInfo template = commonService.getTemplate(templateId);
		// Each posted value has its single quotes doubled before it is substituted into the
		// reference SQL.
		for (Map.Entry<String, String> entry : dataMap.entrySet())
			entry.setValue(escapeSqlLiteral(entry.getValue()));
		// referenceSql holds entries separated by ";", each written as "title&sql". An entry
		// without "&" makes names[1] throw, which is not a DataAccessException and so is not
		// caught here.
		String[] referenceSqls = template.getReferenceSql().split(";");
		List result = new ArrayList();
		String[] names = null;
		List dataList = null;
		for (int i = 0; i < referenceSqls.length; i++) {
			names = null;
			dataList = null;
			try {
				names = referenceSqls[i].split("&");
				// The whole SQL is upper-cased before substitution, including its placeholders and
				// any string literals in it.
				dataList = JdbcSupportDAO.getJdbcTemplate().queryForList(
						StringUtil.makeTruthString(names[1].toUpperCase(),
								dataMap));
			} catch (DataAccessException e) {
				// A failing SQL ends the loop. The grids built for earlier entries are returned,
				// followed by the marker "errSqlFormat".
				result.add("errSqlFormat");
				return result;
			}
			List colList = new ArrayList();
			List headerList = new ArrayList();
			// Headers and columns come from the first row only. An empty result yields a grid with
			// data but no columns.
			for (Map m : (List<Map>) dataList) {
				for (String key : (Set<String>) m.keySet()) {
					headerList.add(key);
					Map props = new HashMap();
					props.put("dataIndex", key);
					props.put("text", key);
					colList.add(TextTemplateUtil.mergingByClassPath(
							"/vm/dis/template/column.js", props));
				}
				break;
			}
			Map pageMap = new HashMap();
			pageMap.put("title", names[0]);
			pageMap.put("fields", headerList);
			pageMap.put("datas", dataList);
			pageMap.put("columns", colList);

			result.add(TextTemplateUtil.mergingByClassPath(
					"/vm/dis/template/winGridTemplate3.js", pageMap));
		}
		return result;
	}

	/**
	 * 数据打回页面
	 * 
	 * @param ssId
	 * @param templateId
	 * @param bankId
	 * @param f
	 * @return
	 */
	@RequestMapping(value = "getDataBackPage.do", params = "f=*.DIS0204")
	@ResponseBody
	public String getDataBackPage(
			@RequestParam("ssId") String ssId,
			@RequestParam("templateId") String templateId,
			@RequestParam("bankId") String bankId,
			@RequestParam Map<String, String> f) {
		// f holds every request parameter. The task and workflow ids are read from it, not from
		// separate parameters.
		String dataDate = f.get("dataDate");
		String taskTemplateId = f.get("taskTemplateId");
		String flowId = f.get("flowId");
		String stepId = f.get("stepId");
		String actionId = f.get("actionId");
		List columnList = new ArrayList();
		List columnList2 = new ArrayList();
		List storeFiledList = new ArrayList();
		List pkList = new ArrayList();
		Map result = new HashMap();
		Map paramsMap = new HashMap();
		DisTemplateInfo template = commonService.getTemplate(templateId);
		List colList = template.getDisTemplateColumn();
		for (int i = 0; i < colList.size(); i++) {
			DisTemplateColumn column = (DisTemplateColumn) colList.get(i);
			Map bcl = new HashMap();
			Map ccl = new HashMap();

			storeFiledList.add(column.getColumnId());
			if ("Y".equals(column.getBusinessKey()))
				pkList.add(column.getColumnId());
			// Hidden from the list: columns not shown in lists, and columns with bTNameCol "N".
			// The exception is DIS_EDIT_LOCK on a non-buffer template, which stays visible so the
			// lock state shows.
			if (!column.displayInList()
					|| ("N".equals(column.getbTNameCol())&&!("DIS_EDIT_LOCK".equals(column.getColumnId())&&!"Y".equals(template.getBufferFlag())))
							)
				continue;

			bcl.put("text", column.getDisplayName());
			if (!StringUtil.isBlank(column.getItemTypeArguments())) {
				commonService.getRenderer(bcl, column);
			}
			bcl.put("dataIndex", column.getColumnId());

			ccl.put("columns", TextTemplateUtil.mergingByClassPath(
					"/vm/dis/template/column.js", bcl));
			columnList.add(ccl);
			columnList2.add(new EasyMap().putValue("text",
					column.getDisplayName()).putValue("code",
					column.getColumnId()).putValue("type",
					column.getItemTypeArguments()));
		}
		paramsMap.put("ssId", ssId);
		paramsMap.put("bankId", bankId);
		paramsMap.put("templateId", templateId);

		result.put("storeFiledList", storeFiledList);
		result.put("pkList", pkList);
		result.put("paramsMap", paramsMap);
		result.put("columnList", columnList);
		result.put("dataDate", dataDate);
		result.put("columnList2", columnList2);
		result.put("templateId", templateId);
		result.put("dataDate", dataDate);
		result.put("bankId", bankId);
		result.put("taskTemplateId", taskTemplateId);
		result.put("businessKey", template.getBusinessKeys());
		result.put("ssId", ssId);
		result.put("flowId", flowId);
		result.put("stepId", stepId);
		result.put("actionId", actionId);
		// Buffer templates get the unlock control. Templates without a buffer table do not.
		if ("Y".equals(template.getBufferFlag())) {
			result.put("showUnlock", true);
		} else {
			result.put("showUnlock", false);
		}
		return TextTemplateUtil.mergingByClassPath(
				"/vm/dis/selectBackDataList.js", result);
	}

	/**
	 * 数据打回,用户选择数据
	 * 
	 * @param ssId
	 * @param templateId
	 * @param dataDate
	 * @param queryDate
	 * @param bankId
	 * @param colId
	 * @param colValue
	 * @param start
	 * @param limit
	 * @return
	 */
	@RequestMapping(value = "getHistoryDataBackPage.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public HashMap<String, Object> getHistoryDataBackPage(
			@RequestParam("ssId") String ssId,
			@RequestParam("templateId") String templateId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("queryDate") String queryDate,
			@RequestParam("bankId") String bankId,
			@RequestParam("colId") String colId,
			@RequestParam("colValue") String colValue,
			@RequestParam("start") int start, @RequestParam("limit") int limit) {
		// Same query as getHistoryData, with bufferFlag added so the back-data mapper statements
		// can branch on the template type.
		DisTemplateInfo template = commonService.getTemplate(templateId);
		Map params = new HashMap();
		params.put("tableName", template.getTableName());
		params.put("bufTableName", template.getBussinessTName());
		params.put("BANK_ID", escapeSqlLiteral(bankId));
		params.put("targetFilter", StringUtil.makeTruthString(template
				.getTargetFilter(), params));
		params.put("bufferFlag", template.getBufferFlag());
		StringBuilder sbuParams = new StringBuilder();
		for (DisTemplateColumn column : template.getDisTemplateColumn()) {
			if (column.getColumnId().equals(colId)
					&& !StringUtil.isBlank(colValue)) {
				if (!StringUtil.isBlank(column.getItemTypeArguments()))
					params.put("f." + column.getColumnId() + ":eq", colValue);
				else
					params.put("f." + column.getColumnId() + ":like", colValue);
			}

			if (column.bankColumn())
				params
						.put("other", " and t."
								+ column.getColumnId()
								+ " in (select i.inst_id from jes_inst i, jes_inst_path p where i.inst_id =p.inst_id and p.inst_path "
								+ "like (select  concat(inst_path,'%')  from jes_inst_path where inst_id = '"
								+ escapeSqlLiteral(bankId) + "'))");
			else if (column.dataDateColumn()) {
				params.put("f." + column.getColumnId() + ":eq", queryDate);
			}
			if (column.businessKey()) {
				if ("DIS_BANK_ID".equals(column.getColumnId())) {
					sbuParams.append("DIS_BANK_ID").append("='")
							.append(escapeSqlLiteral(bankId)).append("' and ");
					continue;
				}
				if ("DIS_DATA_DATE".equals(column.getColumnId())) {
					sbuParams.append("DIS_DATA_DATE").append("='")
							.append(escapeSqlLiteral(dataDate)).append("' and ");
					continue;
				}
				sbuParams.append(
						"t." + column.getColumnId() + "="
								+ column.getColumnId() + " and ");
			}
		}
		if (0 < sbuParams.length())
			sbuParams.delete(sbuParams.length() - 4, sbuParams.length());
		params.put("exParams", sbuParams.toString());

		HashMap result = new HashMap();
		List dataList = disDataWriteAndSubMapper.getHistoryDataBackPagging(
				new RowBounds(start, limit), params);

		int dataCount = disDataWriteAndSubMapper.getHistoryDataBackCount(params);
		result.put("commonColumnList", dataList);
		result.put("commonColumnListC", dataCount);
		return result;
	}

	/**
	 * 人工打回
	 * 
	 * @param templateId
	 * @param dataDate
	 * @param ssId
	 * @param bankId
	 * @param datas
	 * @param f
	 * @return
	 */
	@RequestMapping(value = "dataBackByOne.ajax", params = "f=*.DIS0205")
	@ResponseBody
	public EasyResult4FormSubmit dataBackByOne(
			@RequestParam("templateId") String templateId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam("ssId") String ssId,
			@RequestParam("bankId") String bankId,
			@RequestParam("datas") String datas,
			@RequestParam Map<String, String> f) {

		String taskTemplateId = f.get("taskTemplateId");
		String flowId = f.get("flowId");
		String stepId = f.get("stepId");
		String actionId = f.get("actionId");
		EasyResult4FormSubmit result = null;
		// 打回数据的公共字段值
		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("DIS_USER", LoginManager.getLogin().getUserId());
		dataMap.put("DIS_OPERATE_FLAG", "E");
		dataMap.put("DIS_DATA_FROM", "ETL");
		dataMap.put("DIS_DATA_DATE", dataDate);
		dataMap.put("DIS_BANK_ID", bankId);
		dataMap.put("DIS_EDIT_LOCK", "N");
		try {
			// 1.更新task_Instance的task_Status
			String sql = "update vine_task_instance set TASK_STATUS='"
					+ "sent"
					+ "' where TASK_TEMPLATE_ID=? and DATA_DATE=? ";
			JdbcSupportDAO.getJdbcTemplate().update(sql,
					new Object[] { taskTemplateId, dataDate });
			// 2.更新dis_task_Inst_Status的Status
			Action action = flowService
					.getAction(flowId, stepId, actionId);
			sql = "update dis_task_inst_status set STEP_ID='"
					+ action.getToStepId()
					+ "',STATUS='"
					+ "逐条打回"
					+ "' where REPORT_ID=? and DATA_DATE=? and INST_ID=?";
			JdbcSupportDAO.getJdbcTemplate().update(sql,
					new Object[] { templateId, dataDate, bankId });

			DisTemplateInfo template = commonService.getTemplate(templateId);
			Map paras = new HashMap();
			paras.put("tableName", template.getTableName());
			paras.put("bufTableName", template.getBussinessTName());
			paras.putAll(dataMap);
			List<String> cols = new ArrayList<String>();
			List<String> bCols = new ArrayList<String>();
			Map<String, StringBuilder> keyCols = new HashMap<String, StringBuilder>();
			// The column lists and key conditions are built as in insertHistoryData, without the
			// DIS_STEP_ID column.
			for (DisTemplateColumn column : template.getDisTemplateColumn()) {
				cols.add(column.getColumnId());
				String colValue = column.getColumnId();
				if ("N".equals(column.getbTNameCol()))
					colValue = null == dataMap.get(colValue) ? "null" : "#{" + colValue + "}";
				bCols.add(colValue);
				if (!"DIS_BANK_ID".equals(column.getColumnId())
						&& !"DIS_DATA_DATE".equals(column.getColumnId())
						&& column.businessKey())
					keyCols.put(column.getColumnId(), new StringBuilder(column
							.getColumnId()
							+ " in ("));
			}
			String colValue = bCols.toString();
			colValue = colValue.substring(1, colValue.length() - 1);
			paras.put("cols", colValue);

			colValue = cols.toString();
			colValue = colValue.substring(1, colValue.length() - 1);
			paras.put("bufCols", colValue);

			for (Map m : (List<Map>) StringUtil.listFromjson(datas)) {
				Iterator<Map.Entry<String, StringBuilder>> iter = keyCols
						.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, StringBuilder> e = iter.next();
					if (m.containsKey(e.getKey())) {
						// 单引号转义，防止拼接进条件的主键值破坏SQL
						e.getValue().append(
								"'" + String.valueOf((String) m.get(e.getKey())).replace("'", "''") + "',");
					}
				}
			}
			StringBuilder sbuCd = new StringBuilder();
			Collection<StringBuilder> keyConditions = keyCols.values();
			for (StringBuilder buffer : keyConditions)
				sbuCd.append(buffer.deleteCharAt(buffer.length() - 1).append(
						")").append(" and "));
			sbuCd.delete(sbuCd.length() - 4, sbuCd.length());
			paras.put("exParams", sbuCd.toString());
			//源模板 插入模板
			if("Y".equals(template.getBufferFlag())){
				commonMapper.insertHistoryData(paras);
			}
			// 数据打回的时候需要修改dis任务实例状态为未校验
			sql = "UPDATE dis_task_inst_status SET VERIFY_STATUS=''"
					+ " WHERE REPORT_ID =? and DATA_DATE=? and INST_ID=?";
			JdbcSupportDAO.getJdbcTemplate().update(sql,
					new Object[] { templateId, dataDate, bankId });
			result = new EasyResult4FormSubmit(
					true,
					MessagesSupport
							.getMessage(
									"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjthcg",
									null, "数据退回成功！", null));
		} catch (Exception e) {
			result = new EasyResult4FormSubmit(
					false,
					MessagesSupport
							.getMessage(
									"dis.jes.ioc.web.c.dis.DisDataWriteSubController.sjthsb",
									null, "数据退回失败：", null) + e.getMessage());
		}
		return result;
	}

	@ResponseBody
	@RequestMapping(value = "getTaskInstanceInstId.ajax", params = "f=*.DIS0201")
	public List<Map<String, String>> getTaskInatances(
			@RequestParam("ssId") String ssId,
			@RequestParam("stepId") String stepId,
			@RequestParam("ttId") String reportCatId,
			@RequestParam("flowId") String flowId) {
		// The ttId request parameter is passed on as the report category id, together with the
		// current user.
		return disDataWriteSubService
				.getAuthInstList(ssId, flowId, stepId, LoginManager.getUserId(),
						reportCatId);
	}

	@RequestMapping(value = "exportVerify.do", params = "f=*.DIS0201")
	public void exportVerify(HttpServletResponse response,
			@RequestParam("ssId") String ssId,
			@RequestParam("templateId") String templateId,
			@RequestParam("bankId") String bankId,
			@RequestParam("dataDate") String dataDate) {
		// The export file is named from today's date plus "_verify".
		String fileName = DateUtil.getToday() + "_verify";
		// 条件值中的单引号转义后再拼接
		String sql = "SELECT v.TEMPLATE_ID as 模板ID,"
				+ "t.TEMPLATE_NAME as 模板名称,"
				+ "v.DATA_DATE as 数据日期,"
				+ "v.INST_ID as 机构ID,"
				+ "v.USER_ID as 用户ID,"
				+ "v.DATA_KEY as 数据主键,"
				+ "v.ERROR_INFO as 校验错误,"
				+ "v.COLUMN_ID as 字段英文名,"
				+ "c.COLUMN_NAME as 字段中文名,"
				+ "v.DATA_TABLE as 表名, "
				+ "v.PK_VALUE as 主键,"
				+ "v.PARENT_KEY as 父节点主键,"
				+ "v.ROOT_KEY as 根节点主键,"
				+ "v.RULE_IMP_ID as 规则编号 "
				+ "FROM dis_verify_info v INNER JOIN  dis_template_info t "
				+ "ON v.TEMPLATE_ID=t.TEMPLATE_ID "
				+ "LEFT JOIN dis_template_column c  "
				+ "ON v.TEMPLATE_ID=c.TEMPLATE_ID AND v.COLUMN_ID=c.COLUMN_ID "
				+ "WHERE v.TEMPLATE_ID='" + templateId.replace("'", "''")
				+ "' AND v.INST_ID='" + bankId.replace("'", "''") + "' "
				+ "AND v.DATA_DATE='" + dataDate.replace("'", "''") + "'";

		excelExportService.export(sql, response, fileName);

	}

	/**
	 * 调用存储过程,汇总汇并校验
	 * 
	 * @param templateId
	 * @param dataDate
	 * @param bankId
	 * @param ssId
	 * @return
	 */
	@RequestMapping(value = "totalBranchVerify.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public String totalBranchVerify(@RequestParam("templateId") String templateId,
			@RequestParam("dataDate") String dataDate, @RequestParam("bankId") String bankId,
			@RequestParam("ssId") String ssId) {
		try {
			// The stored procedure is run by the service. Any exception becomes the localized
			// failure message and is logged with its stack trace.
			disDataWriteSubService.callProcedureVerify(templateId, bankId, dataDate, ssId);
		} catch (Exception e) {
			logger.error("总分校验：执行存储过程出错，请检查存储过程是否存在问题", e);
			return MessagesSupport.getMessage(
					"dis.jes.ioc.web.c.dis.DisDataWriteSubController.zfjyzxccgcccqjcccgcsfczwt", null,
					"总分校验：执行存储过程出错，请检查存储过程是否存在问题！", null);
		}
		return MessagesSupport.getMessage(
				"dis.jes.ioc.web.c.dis.DisDataWriteSubController.jywcqckzfjyjg", null, "校验完成，请查看总分校验结果！", null);
	}

	/**
	 * 总分校验结果页面
	 * 
	 * @param templateId
	 * @param dataDate
	 * @param bankId
	 * @param ssId
	 * @return
	 */
	@RequestMapping(value = "totalBranchVerifyPage.do", params = "f=*.DIS0201")
	@ResponseBody
	public String totalBranchVerifyPage(@RequestParam("templateId") String templateId,
			@RequestParam("dataDate") String dataDate, @RequestParam("bankId") String bankId,
			@RequestParam("ssId") String ssId) {
		// The result grid's fields come from the configured TOTAL_BRANCH_VERIFY list SQL. When no
		// field names can be read, an empty list is used.
		List<String> queryFieldName = JdbcSupportDAO.getFieldName(jesScriptService.getScriptContent("SELECT_LIST_SQL", ssId,
				"TOTAL_BRANCH_VERIFY"));
		if (null == queryFieldName) {
			queryFieldName = new ArrayList<String>();
		}

		Map conf = new HashMap();
		conf.put("storeFiledList", queryFieldName);
		conf.put("templateId", templateId);
		conf.put("dataDate", dataDate);
		conf.put("bankId", bankId);
		conf.put("ssId", ssId);

		return TextTemplateUtil.mergingByClassPath("/vm/dis/secend/totalBranchVerifyResult.js", conf);
	}

	/**
	 * 获取总分校验结果清单
	 * 
	 * @param start
	 * @param limit
	 * @param templateId
	 * @param dataDate
	 * @param bankId
	 * @param ssId
	 * @return
	 */
	@RequestMapping(value = "getTotalBranchVerifyList.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public Map<String, Object> getTotalBranchVerifyList(@RequestParam("start") int start,
			@RequestParam("limit") int limit, @RequestParam("templateId") String templateId,
			@RequestParam("dataDate") String dataDate, @RequestParam("bankId") String bankId,
			@RequestParam("ssId") String ssId) {
		Map result = new HashMap();
		Map params = new HashMap();
		// 添加参数
		params.put("BANK_ID", escapeSqlLiteral(bankId));
		params.put("DATA_DATE", escapeSqlLiteral(dataDate));
		String sql = jesScriptService.getScriptContent("SELECT_LIST_SQL", ssId, "TOTAL_BRANCH_VERIFY");
		int totalBranch = 0;
		List totalBranchList = null;
		// With no configured SQL, the response has total 0 and no datas. Otherwise the count query
		// wraps the SQL, and the page is cut for the database type in use.
		if (StringUtil.isNotBlank(sql)) {
			sql = StringUtil.makeTruthString(sql, params);

			totalBranch = JdbcSupportDAO.getJdbcTemplate().queryForObject(JdbcUtil.getCountSql(sql), Integer.class);
			sql = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), sql, start, limit);

			totalBranchList = JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
		}
		result.put("total", totalBranch);
		result.put("datas", totalBranchList);
		return result;
	}

	/**
	 * 获取扩展按钮脚本，依次按模板.步骤、模板.*、*.步骤、*.*查找
	 * 
	 * @return
	 */
	private String getExtendButton4DIS(String ssId, String templateId,
			String stepId) {

		// The lookup goes from most to least specific and the first non-blank script wins. For
		// template t1 and step s2 the keys are "T1.S2", "T1.*", "*.S2" and "*.*". stepId and
		// templateId must not be null.
		String result = jesScriptService.getScriptContent(templateId
				.toUpperCase()
				+ "." + stepId.toUpperCase(), ssId, "EXTENDBUTTON4DIS");
		if (StringUtil.isBlank(result))
			result = jesScriptService.getScriptContent(
					templateId.toUpperCase() + ".*", ssId, "EXTENDBUTTON4DIS");
		if (StringUtil.isBlank(result))
			result = jesScriptService.getScriptContent("*."
					+ stepId.toUpperCase(), ssId, "EXTENDBUTTON4DIS");
		if (StringUtil.isBlank(result))
			result = jesScriptService.getScriptContent("*.*", ssId,
					"EXTENDBUTTON4DIS");
		return result;
	}

	@ResponseBody
	@RequestMapping(value = "getCustomFieldDict.ajax", params = "f=*.DIS0201")
	public List<Map<String, Object>> getDetailInfo(
			@RequestParam Map<String, String> queryParams,
			@RequestParam("ssId") String ssId,
			@RequestParam("templateId") String templateId,
			@RequestParam("columnId") String columnId) {
		// The MULTI_FIELD_QUERY script for this template column supplies the base SQL
		// (SCRIPT_CONTENT) and the field to search (V1). Without that script, reading it throws
		// inside the try and the method returns null.
		Map scriptMap = jesScriptService.getScriptMap(templateId + "_" + columnId, ssId,
				"MULTI_FIELD_QUERY");
		List<Map<String, Object>> queryMapList = null;
		String sql = null;
		try {
			// 取出查询关键字
			String keyWord = queryParams.get("query");
			sql = StringUtil.convertToStr(scriptMap.get("SCRIPT_CONTENT"));
			String queryField = StringUtil.convertToStr(scriptMap.get("V1"));
			// A keyword adds a contains match with its quotes doubled. For example, "ab" on field
			// NAME appends " and NAME like '%ab%' ".
			if (StringUtil.isNotBlank(keyWord)) {
				sql += " and " + queryField + " like '%" + keyWord.replace("'", "''") + "%' ";
			}
			// Only the first page is returned, capped at QUERY_CHECKBOX_SHOW_COUNT rows (100 by
			// default). On any failure the SQL is logged and null is returned.
			Long size = JesConfig.getConfigValue(ssId
					+ ".QUERY_CHECKBOX_SHOW_COUNT", 100L);

			sql = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), sql, 0,
					size.intValue());
			queryMapList = JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
		} catch (Exception e) {
			logger.error("配置的sql:" + sql);
			logger
					.error("jes_script表中MULTI_FIELD_QUERY对应的SCRIPT_CONTENT字段中配置的sql不正确，请重新配置刷新缓存后重试", e);
		}
		return queryMapList;
	}

	@RequestMapping(value = "getRecordOperateTotal.ajax", params = "f=*.DIS0201")
	@ResponseBody
	public List<Map<String, Object>> getRecordOperateTotal(@RequestParam("templateId") String templateId,
			@RequestParam("bankId") String bankId, @RequestParam("dataDate") String dataDate){
     	// Returns the per-record operation totals for the template, bank and date from the
     	// service.
     	return this.commonService.getRecordOperateTotal(templateId, bankId, dataDate);
	}
	
	/**
	 * Doubles single quotes so a value stays inside one SQL string literal. For example, O'Neil
	 * becomes O''Neil. null passes through as null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Reads the step's JSON configuration and copies the "hidden" value under the given grid key
	 * into params as hideItems. A missing configuration, key or "hidden" entry leaves hideItems
	 * unset. The flow and the step must exist.
	 */
	private void putHideItems(String flowId, String stepId, String key,
			Map params) {
		String flowConfig = flowService.getFlow(flowId).getSteps()
				.get(stepId).getConfig();
		if (StringUtil.isNotBlank(flowConfig)) {
			Map map = StringUtil.mapFromjson(flowConfig);
			if (map.containsKey(key)) {
				Map m = (Map) map.get(key);
				if (m.containsKey("hidden"))
					params.put("hideItems", m.get("hidden"));
			}
		}
	}
	
}
