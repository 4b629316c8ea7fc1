/*
 * Serves task and report status queries and builds the grid models for a user's pending-task
 * panels. getMyTasksContent gathers menus whose URLs carry flowId and stepId, walks each flow's
 * steps with getStepActionList, and keeps the steps flagged for urging. It then queries their
 * reports for two data dates, hands each menu its matching rows through getReportByType, and
 * renders each menu through initModel into a template script. After that it adds one "已完成" grid
 * per flow for the steps that come after the last urged step in traversal order. The paging, count
 * and total methods query through TaskStatusMapper or plain JDBC.
 */
package jes.ioc.s.dis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.ioc.dao.dis.TaskStatusMapper;
import jes.ioc.entity.dis.DisDataWriteAndSub;
import jes.ioc.s.vine.DefineService;
import jes.ioc.s.vine.FlowService;
import jes.pub.entity.MenuDefine;
import jes.pub.model.MyTasksServiceModel;
import jes.pub.runtime.JesDebugException;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.AuthorityService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.EasyMap;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;
import jes.utils.TextTemplateUtil;
import jes.vine.entity.Action;
import jes.vine.entity.Flow;
import jes.vine.entity.Step;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/** 
 * @ClassName TaskStatusService 
 * @Description ( 任务状态服务类 ) 
 * @package jes.ioc.s.dis 
 */
@Service
public class TaskStatusService implements MyTasksServiceModel {

	/**
	 * Injected collaborators: the mapper serves the paging, count and report queries, and
	 * jdbcSupportDAO runs the raw SQL in getMyTasksContent and getMyTaskTotalInfo.
	 */
	@Autowired
	private TaskStatusMapper taskStatusMapper;

	@Autowired
	private DefineService defineService;

	@Autowired
	private AuthorityService authorityService;

	@Autowired
	private JdbcSupportDAO jdbcSupportDAO;

	@Autowired
	private FlowService flowService;

	/**
	 * 分页_查询任务状态
	 * @param ttId
	 * @param dataDate
	 * @param ssId
	 * @return
	 */
	public  List<Map<String, String>> getTaskStatusPagging(int start, int limit,String ttId,String dataDate,String ssId,LinkedHashMap<String, Step> steps){
		// Only the page query is limited by the logged-in user; the per-step counts below are read
		// for the whole ttId and dataDate.
		String userId = LoginManager.getUserId();
		// RowBounds(start, limit) skips start rows and returns at most limit, so start is an
		// offset, not a page number.
		List<Map<String, String>> taskStatuss = taskStatusMapper.getTaskStatusPagging(new RowBounds(start, limit), ttId, dataDate, ssId, userId);
		// One row per report and step pair, holding REPORT_ID, STEP_ID and COUNT.
		List<Map> groupByStepInfo = (List) taskStatusMapper.getTaskStatusGroupByStep(ttId, dataDate);
		Map<String, String> stepCounts = new HashMap<String, String>();
		for (Map map:groupByStepInfo) {
			// The key joins report and step with a tab, e.g. report R1 and step S2 give "R1\tS2",
			// so it can be rebuilt from a page row below.
			stepCounts.put(map.get("REPORT_ID")+"\t"+map.get("STEP_ID"), map.get("COUNT").toString());
		}
		String key = "";
		// Each page row is changed in place and gains one column per step, named by the step id,
		// in the order of steps. Example: steps S1,S2 with only "R1\tS1"=3 counted give row R1
		// S1="3" and S2="0".
		for (Map<String, String> taskStatusMap:taskStatuss) {
			for (String stepKey : steps.keySet()) {
				key = taskStatusMap.get("REPORT_ID")+"\t"+stepKey;
				String count = stepCounts.get(key);
				if (null == count) {
					count = "0";
				}
				taskStatusMap.put(stepKey, count);
			}
		}
		return taskStatuss;
	}
	
	/**
	 * 查询任务状态 结果总数
	 * @param ttId
	 * @param dataDate
	 * @param ssId
	 * @return
	 */
	public int getTaskStatusCount(String ttId,String dataDate,String ssId){
		// Passes the same ttId, dataDate, ssId and user filters as getTaskStatusPagging, so the
		// total is counted over the same rows the pages are cut from.
		String userId = LoginManager.getUserId();
		return taskStatusMapper.getTaskStatusCount(ttId, dataDate, ssId, userId);
	}
	
	/**
	 * 分页_查询报表状态
	 * @param ttId
	 * @param dataDate
	 * @param reportId
	 * @return
	 */
	public  List<Map<String, String>> getReportStatusPagging(int start, int limit,String ttId,String dataDate,String reportId){
		// Unlike the task status query, no user id is passed here; rows are filtered only by ttId,
		// dataDate and reportId.
		return taskStatusMapper.getReportStatusPagging(new RowBounds(start, limit), ttId, dataDate, reportId);
	}
	
	/**
	 * 查询报表状态 结果总数
	 * @param ttId
	 * @param dataDate
	 * @param reportId
	 * @return
	 */
	public int getReportStatusCount(String ttId,String dataDate,String reportId){
		return taskStatusMapper.getReportStatusCount(ttId, dataDate, reportId);
	}
	
	/**
	 * 生成模板模型
	 * @param menuParam 菜单参数
	 * @param datas 要显示的数据
	 * @param tplDefaultMap 用于存放生成的表格脚本
	 */
	private Map<String, Object> initModel(Map<String, String> menuParam, List<DisDataWriteAndSub> datas, Map<String, Object> tplDefaultMap){
		// menuParam must hold a pageSize that Integer.valueOf can parse; otherwise it throws
		// NumberFormatException. With 25 rows and pageSize 10, result.datas is the first 10 rows
		// as a subList view and result.total is 25. With no rows, the grid is marked hidden.
		Map<String, Object> gridModel = new HashMap<String, Object>();
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		int dataSize = 0;
		if(null != datas && datas.size() > 0) {
			dataSize = datas.size();
		}
		//是否有结果并过滤出需要显示的结果条数
		if(dataSize > Integer.valueOf(menuParam.get("pageSize"))) {
			// 过滤显示的结果条数
			resultMap.put("datas", datas.subList(0, Integer.valueOf(menuParam.get("pageSize"))));
			// 全部的结果条数
			resultMap.put("total", dataSize);
		} else if(dataSize > 0) {
			// 过滤显示的结果条数
			resultMap.put("datas", datas);
			// 全部的结果条数
			resultMap.put("total", dataSize);
		} else {
			// 过滤显示的结果条数
			resultMap.put("datas", datas);
			// 全部的结果条数
			resultMap.put("total", 0);
			//结果为空，不渲染显示
			gridModel.put("hidden", true);
		}
		
		gridModel.put("count", dataSize);
		gridModel.put("result", resultMap);
		
		// Record field names the grid exposes; the action handlers below read rows through
		// record.get with these names.
		List<String> fields = new ArrayList<String>();
		fields.add("ttId");
		fields.add("ttName");
		fields.add("templateName");
		fields.add("instName");
		fields.add("dataDate");
		fields.add("status");
		fields.add("reportId");
		fields.add("ssId");
		fields.add("stepId");
		fields.add("flowId");
		fields.add("stepInstId");
		fields.add("bfTableName");
		fields.add("instId");
		fields.add("verifyStatus");// 校验状态
		
		gridModel.put("autoLoad", false);
		gridModel.put("text", menuParam.get("menuName"));
		gridModel.put("count", dataSize);
		gridModel.put("url", "getTemplateByFlowIdAndStepId.ajax?f=*.DIS0201");
		gridModel.put("fields", fields);
		gridModel.put("paging", "Y");
			
		List<Object> columns = new ArrayList<Object>();
		// A menu url means one urged step: params use :eq filters and an action column opens the
		// url. The "已完成" model passes an empty url and a comma list of steps such as "S4,S3", so
		// it takes the :in branch and gets no action column.
		if(StringUtils.isNotEmpty(menuParam.get("url"))) {
			gridModel.put("params", 
					new EasyMap()
						.putValue("ssId", menuParam.get("ssId"))
						.putValue("f.DTIS.FLOW_ID:eq", menuParam.get("flowId"))
						.putValue("f.DTIS.STEP_ID:eq", menuParam.get("stepId"))
						.putValue("f.DTIS.INST_ID:eq", menuParam.get("instId")));
			//操作列配置
			EasyMap actionMap = new EasyMap().putValue("text", "操作")
					.putValue("flex", 0.4).putValue("iconCls", "open-folder-full-icon")
					.putValue("xtype", "actioncolumn").putValue("align", "center");
			
			// For "ext" the full menu url is kept. The handler embeds ssId from menuParam and
			// appends ttId, templateId, instId and dataDate from the clicked record.
			if("ext".equals(menuParam.get("type"))) {
				actionMap.putValue("handler", new StringBuilder()
						.append("function(view, rowIndex, colIndex, item, e, record, row, editable){ var ssId = '")
						.append(menuParam.get("ssId"))
						.append("';")
						.append("var ttId = record.get('ttId'); ")
						.append("var templateId = record.get('reportId'); ")
						.append("var instId = record.get('instId'); ")
						.append("var dataDate = record.get('dataDate'); ")
						.append("var url='").append(menuParam.get("url")).append("&ttId='+ttId+'&templateId='+templateId+'&instId='+instId+'&dataDate='+dataDate;")
						.append("me.viewDataFill('#main_report_Tasks','任务列表',ssId,url,'edit-icon'); }")
						.toString());
				
			} else {
				// For other types the url holds only the text before the first '&'. The handler
				// rebuilds the query from every record field, including ssId, stepId and flowId.
				actionMap.putValue("handler", 
						new StringBuilder().append("function(view, rowIndex, colIndex, item, e, record, row, editable){ ")
						.append("var taskTemplateId = record.get('taskTemplateId');  ")
						.append("var ssId = record.get('ssId'); ")
						.append("var stepId = record.get('stepId'); ")
						.append("var flowId = record.get('flowId');  ")
						.append("var tableName = record.get('bfTableName'); ")
						.append(" var ttName = record.get('ttName'); ")
						.append("var dataDate = record.get('dataDate');  ")
						.append("var templateId = record.get('reportId'); ")
						.append("var ttId = record.get('ttId'); ")
						.append("var bankId = record.get('instId');  ")
						.append("var bankName = record.get('instName'); ")
						.append("var templateName = record.get('templateName');  ")
						.append("var url='").append(menuParam.get("url"))
							.append("&ssId='+ssId+'&stepId='+stepId+'&flowId='+flowId+'&tableName='+tableName+'&ttName='+ttName+")
							.append("'&dataDate='+dataDate")
							.append("+'&templateId='+templateId+'&ttId='+ttId+'&bankId='+bankId+'&bankName='+bankName+'")
							.append("&templateName='+templateName;  ")
							.append("me.viewDataFill('#main_report_Tasks','任务列表',ssId,url,'edit-icon'); }")
						.toString());
			}
			// Added before the data columns, so the action column comes first in the list.
			columns.add(actionMap);
		} else {
			gridModel.put("params", 
					new EasyMap()
						.putValue("ssId", menuParam.get("ssId"))
						.putValue("f.DTIS.FLOW_ID:in", menuParam.get("flowId"))
						.putValue("f.DTIS.STEP_ID:in", menuParam.get("stepId"))
						.putValue("f.DTIS.INST_ID:eq", menuParam.get("instId")));
		}
		// Five fixed data columns, bound by dataIndex to names in fields.
		columns.add(new EasyMap().putValue("text", "任务名称").putValue("flex", 1)
				.putValue("dataIndex", "ttName").putValue("align", "left"));
		columns.add(new EasyMap().putValue("text", "模板名称").putValue("flex", 1)
				.putValue("dataIndex", "templateName").putValue("align", "left"));
		columns.add(new EasyMap().putValue("text", "数据机构").putValue("flex", 1)
				.putValue("dataIndex", "instName").putValue("align", "left"));
		columns.add(new EasyMap().putValue("text", "数据日期").putValue("flex", 1)
				.putValue("dataIndex", "dataDate").putValue("align", "left"));
		columns.add(new EasyMap().putValue("text", "流程状态").putValue("flex", 1)
				.putValue("dataIndex", "status").putValue("align", "left"));
		gridModel.put("columns", columns);
		
		// The template is read from the classpath and merged with gridModel. Only the rendered
		// script is stored, under "gridMap" in the caller's map, and that same map is returned.
		String tpl = "/vm/pub/toTasksGrid.js";
		String gridMapStr = TextTemplateUtil.mergingByClassPath(tpl, gridModel);
		tplDefaultMap.put("gridMap", gridMapStr);
		
		return tplDefaultMap;
	}
	
	/**
	 * Reads ssId, instId, pageSize, userId and type from config. It returns one model per distinct
	 * menu, flow and urged step, built only when some flow and step ids were parsed. These are
	 * followed by one "已完成" model per flow that has trailing steps after its last urged step.
	 */
	public List<Map<String, Object>> getMyTasksContent(Map<String, String> config) {
		List<Map<String, Object>> rel = new ArrayList<Map<String, Object>>();
		
		String ssId = config.get("ssId");
		String instId = config.get("instId");
		String pageSize = config.get("pageSize");
		String userId = config.get("userId");
		String type = config.get("type");
		
		// 从session中读取缓存菜单，没有则从数据库查询
		String sessionMenuKey = new StringBuilder().append("MENU_CACHE").append('\t').append(ssId).toString();
		// The cache key is "MENU_CACHE", a tab, then ssId. A cached list is used as is. This
		// method does not store the list it builds, so a miss queries the database each time.
		List<MenuDefine> menuList = (List<MenuDefine>)LoginManager.getLogin().getAttribute(sessionMenuKey);
		List<Map<String, String>> menuMapList = new ArrayList<Map<String, String>>();// 每个催办菜单的查询参数
		if(null == menuList) {
			menuList = new ArrayList<MenuDefine>();
			// 获取菜单内要刷出来的信息
			StringBuilder menuSql = new StringBuilder();
			// Only menus whose URL contains both "stepId=" and "flowId=" are read, bound by ssId.
			menuSql.append("SELECT * FROM jes_MENU_INFO where SS_ID=? ")
				.append(" and MENU_URL like '%stepId=%' and MENU_URL like '%flowId=%'");
			List<Map<String, Object>> menus = jdbcSupportDAO.getJdbcTemplate().queryForList(menuSql.toString(), new Object[] {ssId});
			// 超级管理员取全部菜单，其他用户按权限过滤
			if(LoginManager.getLogin().getUser().isRealAdmin()) {
				for (Map<String, Object> _menus : menus) {
					MenuDefine m = new MenuDefine();
					m.setMenuId((String) _menus.get("MENU_ID"));
					m.setMenuName((String) _menus.get("MENU_NAME"));
					m.setMenuUrl((String) _menus.get("MENU_URL"));
					menuList.add(m);
				}
			}else {
				// 获取该ssId下用户有权限的menuId列表
				Set<String>  allResImpIdByUserId = authorityService.getAllResImpIdByUserId(ssId,
						"MENU", userId);
				for (Map<String, Object> _menus : menus) {
					if(allResImpIdByUserId.contains(_menus.get("MENU_ID"))) {
						MenuDefine m = new MenuDefine();
						m.setMenuId((String) _menus.get("MENU_ID"));
						m.setMenuName((String) _menus.get("MENU_NAME"));
						m.setMenuUrl((String) _menus.get("MENU_URL"));
						menuList.add(m);
					}
				}
			}
		}
		// Collect quoted ids for SQL IN lists, e.g. "'F1','F2',". Ids are appended while parsing,
		// before the flow or urge checks, so skipped menus and repeats still add entries.
		StringBuilder flowIdsSb = new StringBuilder();
		StringBuilder stepIdsSb = new StringBuilder();
		// Keyed by menuId#flowId#stepId, so a menu yields one parameter map per distinct urged
		// step; HashMap iteration leaves the panel order undefined.
		Map<String, Map<String, String>> queryTransfer = new HashMap<String, Map<String, String>>();
		Map<String, Flow> queryFlowTransfer = new HashMap<String, Flow>();// 每个流程中配置了催办菜单的步骤
		Map<String, List<String>> queryStepTransfer = new LinkedHashMap<String, List<String>>();// 每个流程按动作顺序排列的全部步骤
		for (MenuDefine menu : menuList) {
			if(StringUtil.isNotEmpty(menu.getMenuUrl()) && menu.getMenuUrl().contains("flowId")
					&& menu.getMenuUrl().contains("stepId")) { //是否包含流程，且有流程步骤id的
				String url = menu.getMenuUrl();
				String flowIdTmp = "";
				String stepIdTmp = "";
				// Splits on '&', then takes the text after the first '='. Example:
				// "a.do?flowId=F1&stepId=S2" gives F1 from "a.do?flowId=F1" and S2 from
				// "stepId=S2". A piece that contains the name but has no '=' throws
				// ArrayIndexOutOfBoundsException.
				for (String param : url.split("&")) { //解析地址
					if(param.contains("flowId")) {
						flowIdTmp = param.split("=")[1];
						flowIdsSb.append("'").append(flowIdTmp).append("',");
					} 
					if(param.contains("stepId")) {
						stepIdTmp = param.split("=")[1];
						stepIdsSb.append("'").append(stepIdTmp).append("',");
					}
				}
				// 解析流程数据
				Flow fd = flowService.getFlow(flowIdTmp);
				// A flow that cannot be found drops this menu, though its ids are already in the
				// IN lists.
				if(null == fd)
					continue;
				LinkedHashMap<String, Step> steps = fd.getSteps();
				// 同一流程的步骤只获取一次
				if(!queryStepTransfer.containsKey(flowIdTmp)) {
					List<String> stepActionList = new ArrayList<String>();
					// 获取所有流程步骤都存储
					getStepActionList(stepActionList, steps, fd.getFirstStep());
					
					queryStepTransfer.put(flowIdTmp, stepActionList);
				}
				// stepIdTmp must name a step of this flow; otherwise cstep is null and
				// getUrgedFlag throws.
				Step cstep = steps.get(stepIdTmp);
				if("Y".equals(cstep.getUrgedFlag())) {
					// 按菜单、流程、步骤去重
					String key = menu.getMenuId() + "#" + flowIdTmp + "#" + stepIdTmp;
					if(!queryTransfer.containsKey(key))
						queryTransfer.put(key, new HashMap<String, String>());
					
					queryTransfer.get(key).put("flowId", flowIdTmp);
					queryTransfer.get(key).put("stepId", stepIdTmp);
					// Example: "a.do?flowId=F1&stepId=S2" is kept whole for "ext" and cut to
					// "a.do?flowId=F1" otherwise.
					if("ext".equals(type))
						queryTransfer.get(key).put("url", url);
					else
						queryTransfer.get(key).put("url", url.split("&")[0]);
					queryTransfer.get(key).put("menuName", menu.getMenuName());

					// Builds a bare Flow per flow holding only its urged steps. The done section
					// later uses these steps as the points where its backward walk stops.
					if(!queryFlowTransfer.containsKey(flowIdTmp)) {
						Flow flowTmp = new Flow();
						flowTmp.setFlowId(flowIdTmp);
						queryFlowTransfer.put(flowIdTmp, flowTmp);
					}
					
					if (queryFlowTransfer.get(flowIdTmp).getSteps() == null) {
						LinkedHashMap<String, Step> stepsNew = new LinkedHashMap<String, Step>();
						queryFlowTransfer.get(flowIdTmp).setSteps(stepsNew);
					}
					
					if(!queryFlowTransfer.get(flowIdTmp).getSteps().containsKey(stepIdTmp)) {
						Step stepTmp = new Step();
						stepTmp.setFlowId(flowIdTmp);
						stepTmp.setStepId(stepIdTmp);
						queryFlowTransfer.get(flowIdTmp).getSteps().put(stepIdTmp, stepTmp);
					}
				}
			}
		}
		
		// 把结果放到参数中
		Iterator<String> queryTransferIt = queryTransfer.keySet().iterator();
		while (queryTransferIt.hasNext()) {
			String key = queryTransferIt.next();
			Map<String, String> param = queryTransfer.get(key);
			menuMapList.add(param);
		}
		// Runs only when ids were parsed. The trailing comma is dropped, e.g. "'F1','F1'," becomes
		// "'F1','F1'".
		if(StringUtils.isNotEmpty(flowIdsSb.toString()) && StringUtils.isNotEmpty(stepIdsSb.toString())) {
			Map<String, String> taskParams = new HashMap<String, String>();
			flowIdsSb.deleteCharAt(flowIdsSb.length()-1);
			stepIdsSb.deleteCharAt(stepIdsSb.length()-1);
			taskParams.put("ssId", ssId);
			taskParams.put("instId", instId);
			taskParams.put("pageSize", pageSize);
			taskParams.put("userId", userId);
			taskParams.put("flowIds", flowIdsSb.toString());
			taskParams.put("stepIds", stepIdsSb.toString());
			// The two helper dates are quoted into an IN list of the form "'d1','d2'".
			String today = DateUtil.getOffsetDay(1);
			String lastMonth = DateUtil.getLastMonthDay();
			taskParams.put("DataDates", new StringBuilder().append("'").append(today)
					.append("','").append(lastMonth).append("'").toString());
			// One query serves all menus. getReportByType removes the rows it matches, so with two
			// menus on the same flow and step, the first menu processed takes every row and the
			// second gets none.
			List<Map<String, String>> reportDatas = taskStatusMapper.getDisTaskReportByDataDate(taskParams);
			for (Map<String, String> menuParam : menuMapList) {
				List<DisDataWriteAndSub> datasByTypeList = getReportByType(menuParam, reportDatas);
				menuParam.put("ssId", ssId);
				menuParam.put("instId", instId);
				menuParam.put("pageSize", pageSize);
				menuParam.put("type", type);
				rel.add(initModel(menuParam, datasByTypeList, new HashMap<String, Object>()));
			}
		} 
		// The done grids are built only if some urged step was found. Flows with no urged step are
		// skipped, since queryFlowTransfer has no entry for them.
		if(!queryFlowTransfer.isEmpty())
		for (String flowId : queryStepTransfer.keySet()) {// 从最后一步往前，收集没有催办菜单的步骤作为已完成步骤
			List<String> stepActionList = queryStepTransfer.get(flowId);
			Flow fd = queryFlowTransfer.get(flowId);
			if(null == fd)
				continue;
			LinkedHashMap<String, Step> steps = fd.getSteps();
			StringBuilder deleteStepIdsSb = new StringBuilder();
			// Walks the traversal order from the end until reaching an urged step. Example: order
			// S1,S2,S3,S4 with S2 urged collects "'S4','S3'". If the last step is urged, nothing
			// is collected and no done grid is made.
			for (int i=stepActionList.size()-1; i>=0; i--) {
				if(steps.containsKey(stepActionList.get(i))) {
					break;
				}
				deleteStepIdsSb.append(new StringBuilder().append("'").append(stepActionList.get(i)).append("'").append(",").toString());
			}
			
			// Drops the trailing comma; any collected id is at least three characters long, so the
			// guard holds whenever an id was added.
			if(deleteStepIdsSb.length() > 1)
				deleteStepIdsSb.deleteCharAt(deleteStepIdsSb.length()-1);
			
			if(StringUtils.isNotEmpty(deleteStepIdsSb.toString())) {
				Map<String, String> taskParams = new HashMap<String, String>();
				taskParams.put("ssId", ssId);
				taskParams.put("instId", instId);
				taskParams.put("pageSize", pageSize);
				taskParams.put("userId", userId);
				taskParams.put("flowIds", new StringBuilder().append("'").append(flowId).append("'").toString());
				taskParams.put("stepIds", deleteStepIdsSb.toString());
				String today = DateUtil.getOffsetDay(1);
				String lastMonth = DateUtil.getLastMonthDay();
				taskParams.put("DataDates", new StringBuilder().append("'").append(today)
						.append("','").append(lastMonth).append("'").toString());
				List<Map<String, String>> reportDatas = taskStatusMapper.getDisTaskDoneReportByDataDate(taskParams);// 查询已完成的数据
				Map<String, String> menuParam = new HashMap<String, String>();
				Map<String, Object> attrList = new HashMap<String, Object>();
				menuParam.put("pageSize", pageSize);
				menuParam.put("flowId", flowId);
				// Quotes are stripped to "S4,S3" for the :in filter that initModel uses when the
				// url is empty.
				menuParam.put("stepId", deleteStepIdsSb.toString().replace("'", ""));
				menuParam.put("ssId", ssId);
				menuParam.put("instId", instId);
				menuParam.put("value", null);
				menuParam.put("menuName", "已完成");
				menuParam.put("url", "");
				menuParam.put("type", type);
				List<DisDataWriteAndSub> disDataWriteAndSubs = new ArrayList<DisDataWriteAndSub>();
				// Every done row is converted; initModel then cuts the list down to pageSize.
				for (Map<String, String> reportData : reportDatas)
					disDataWriteAndSubs.add(mapToDisDataWriteAndSub(reportData));
				rel.add(initModel(menuParam, disDataWriteAndSubs, attrList));
			}
		}
		
		return rel;
	}

	/**
	 * Counts, per SS_ID, the status rows of instId on the two data dates where the task instance
	 * is not 'finish' and the step is flagged for urging. It also requires that the user holds a
	 * MENU authority whose menu URL contains this flowId and stepId, plus any TEMPLATE_TPL and any
	 * TASK_TEMPLATE_TPL authority in that SS_ID.
	 */
	public List<Map<String, Object>> getMyTaskTotalInfo(Map<String, String> config) {
		String userId = config.get("userId");
		String instId = config.get("instId");


		String today = DateUtil.getOffsetDay(1);
		String lastMonth = DateUtil.getLastMonthDay();
		String dataDates = new StringBuilder().append("'").append(today).append("','")
				.append(lastMonth).append("'").toString();

		// The inner query yields one row per matching status row; the outer query groups by SS_ID
		// into CT.
		String sql = new StringBuilder().append("SELECT SS_ID, count(1) as CT  FROM (")
		.append("SELECT t.SS_ID, s.REPORT_ID, s.DATA_DATE, s.INST_ID FROM dis_task_inst_status s ")
		.append("  JOIN dis_template_info t ON t.TEMPLATE_ID = s.REPORT_ID")
		.append("  JOIN vine_task_instance i ON i.TASK_TEMPLATE_ID = s.TT_ID AND i.DATA_DATE = s.DATA_DATE AND TASK_STATUS <> 'finish'")
		.append("  JOIN vine_flow vf ON vf.FLOW_ID = s.FLOW_ID")
		.append("  JOIN vine_step vs ON vf.FLOW_ID = vs.FLOW_ID AND vs.STEP_ID = s.STEP_ID AND vs.URGED_FLAG = 'Y'")
		
		.append("                       AND exists(SELECT 1")
		.append("                                  FROM jes_res_authority ra")
		.append("                                    JOIN jes_menu_info m ON m.MENU_ID = ra.RES_IMP_ID")
		.append("                                  WHERE ra.RES_ID = 'MENU' AND ra.USER_ID = ? AND ra.SS_ID = m.SS_ID AND ra.SS_ID = t.SS_ID AND m.MENU_URL LIKE CONCAT(CONCAT('%flowId=', s.FLOW_ID), '%') AND m.MENU_URL LIKE CONCAT(CONCAT('%stepId=', s.STEP_ID), '%'))")
		.append("                       AND exists(SELECT 1")
		.append("                                  FROM jes_res_authority ra")
		.append("                                  WHERE ra.SS_ID = t.SS_ID AND ra.RES_ID = 'TEMPLATE_TPL' AND ra.USER_ID = ?)")
		.append("                       AND exists(SELECT 1")
		.append("                                  FROM jes_res_authority ra")
		.append("                                  WHERE ra.SS_ID = t.SS_ID AND ra.RES_ID = 'TASK_TEMPLATE_TPL' AND ra.USER_ID = ?)")
		.append(" WHERE s.INST_ID = ? AND s.DATA_DATE in (").append(dataDates).append(") ) o ")
		.append("GROUP BY SS_ID").toString();

		// The bind order matches the placeholders: userId for the MENU check, userId for the
		// TEMPLATE_TPL check, userId for TASK_TEMPLATE_TPL, then instId.
		return jdbcSupportDAO.getJdbcTemplate().queryForList(sql, new Object[] {
				userId, userId, userId, instId
		});
	}

	/**
	 * 根据步骤id获取所有流程步骤
	 * @param stepActionList
	 * @param steps
	 * @param stepId
	 * @return
	 */
	public List<String> getStepActionList(List<String> stepActionList, LinkedHashMap<String, Step> steps, String stepId) {
		// Depth-first from stepId, following each action whose from-step is the current step. Ids
		// are listed in first-visit order, and the contains check stops cycles. Example: S1→S2,
		// S2→S3, S3→S1 gives [S1,S2,S3]. An id is added even if steps lacks it. A
		// JesDebugException from getActions is treated as no actions.
		if(stepActionList.contains(stepId))
			return stepActionList;
		stepActionList.add(stepId);
		for (String _stepId : steps.keySet()) {
			if (StringUtils.equals(stepId, _stepId)) {
				Step step = steps.get(_stepId);
				List<Action> actions = null;
				try {
					actions = step.getActions();
				} catch (JesDebugException e) {
					// 取不到动作时按无动作处理
				}
				if (CollectionUtils.isEmpty(actions)) {
					continue;
				}
				for (Action action : actions) {
					if (action.getFromStepId().equals(stepId)) {
						getStepActionList(stepActionList, steps, action.getToStepId());
					}
				}
			}
		}

		return stepActionList;
	}
	
	// 取出与菜单流程、步骤匹配的数据，并从原列表中移除
	public List<DisDataWriteAndSub> getReportByType(Map<String, String> param, List<Map<String, String>> reportDatas) {
		// Takes the rows whose FLOW_ID and STEP_ID equal the param's flowId and stepId, and
		// removes them from reportDatas through the iterator. The caller's list therefore shrinks
		// with each call.
		Iterator<Map<String, String>> its = reportDatas.iterator();
		List<DisDataWriteAndSub> disDataWriteAndSubs = new ArrayList<DisDataWriteAndSub>();
		while (its.hasNext()) {
			Map<String, String> data = its.next();
			if(StringUtils.equals(param.get("flowId"), data.get("FLOW_ID")) && StringUtils.equals(param.get("stepId"), data.get("STEP_ID"))) {
				disDataWriteAndSubs.add(mapToDisDataWriteAndSub(data));
				//去掉找到的结果
				its.remove();
			}
		}
		
		return disDataWriteAndSubs;
	}
	
	/**
	 * Copies upper-case result columns onto the entity; a column absent from the map yields a null
	 * field.
	 */
	public DisDataWriteAndSub mapToDisDataWriteAndSub(Map<String, String> queryResult){
		DisDataWriteAndSub dds = new DisDataWriteAndSub();
		dds.setTtId(queryResult.get("TT_ID"));
		dds.setTtName(queryResult.get("TT_NAME"));
		dds.setTemplateId(queryResult.get("TEMPLATE_ID"));
		dds.setTemplateName(queryResult.get("TEMPLATE_NAME"));
		dds.setReportId(queryResult.get("REPORT_ID"));
		dds.setStepInstId(queryResult.get("STEP_INST_ID"));
		dds.setStepId(queryResult.get("STEP_ID"));
		dds.setFlowId(queryResult.get("FLOW_ID"));
		dds.setSsId(queryResult.get("SS_ID"));
		dds.setStatus(queryResult.get("STATUS"));
		dds.setInstId(queryResult.get("INST_ID"));
		dds.setInstName(queryResult.get("INST_NAME"));
		dds.setDataDate(queryResult.get("DATA_DATE"));
		dds.setBfTableName(queryResult.get("BF_TABLE_NAME"));
		// 校验状态
		dds.setVerifyStatus(queryResult.get("VERIFY_STATUS"));
		return dds;
	}
}
