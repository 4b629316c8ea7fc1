/*
 * Serves the task execution status screens for the DISDS01 function. The .do pages and
 * reportStatusPage merge classpath JavaScript templates, while the .ajax endpoints return JSON
 * paging data. taskStatusPage builds a grid definition: fixed columns first, then one column per
 * step of the flow of the first task instance found for the ssId, with the grid pointed at
 * getTaskStatus.ajax. getTaskStatus and getReportStatus each return one page of rows under "datas"
 * and the full count under "total". Request parameters copied into generated script go through
 * JavaScriptUtils.javaScriptEscape first.
 */
package jes.ioc.web.c.dis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.dis.TaskStatusService;
import jes.ioc.s.vine.DefineService;
import jes.ioc.s.vine.FlowService;
import jes.ioc.s.vine.TaskInstanceService;
import jes.ioc.s.vine.TaskService;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.MessagesSupport;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;
import jes.vine.entity.Step;
import jes.vine.entity.Task;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.JavaScriptUtils;

@Controller
public class TaskStatusController {
    @Autowired
    private TaskService taskService;
    
    @Autowired
    private TaskInstanceService taskInstanceService;
    
    @Autowired
    private FlowService flowService;
    
    @Autowired
    private TaskStatusService taskStatusService;
    
    @Autowired
    private DictionaryService dictionaryService;
    
    @Autowired
    private DisCommonService disCommonService;
    
    @Autowired
    private DefineService defineService;
    
    @Autowired
    private InstMapper instMapper;
    
    /**
     * 任务执行情况界面
     * */
    @RequestMapping(value="taskStatusPage.do",params={"f=*.DISDS01"})
    public String taskStatusPage(ModelMap model, @RequestParam("ssId") String ssId){
        // Model for taskStatus.js. fields lists record field names and columns holds column
        // snippets pre-rendered by getColumn. Step fields and columns are appended only when task
        // instances exist.
        Map<String,Object> data = new HashMap<>();
        //构造fields,columns
        List<String> fields = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        // TT_ID, REPORT_ID and DATA_DATE are fields without a column, so records carry them
        // without the grid showing them.
        fields.add("TT_ID");
        fields.add("TT_NAME");
        fields.add("REPORT_ID");
        fields.add("TEMPLATE_NAME");
        fields.add("DATA_DATE");
        columns.add(getColumn("TT_NAME", MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.TaskStatusController.rwmc",null,"任务名称",null), 200));
        columns.add(getColumn("TEMPLATE_NAME", MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.TaskStatusController.mbmc",null,"模板名称",null), 200));
        // A null width leaves the data date column's width unset in the column template.
        columns.add(getColumn("DATA_DATE", MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.TaskStatusController.sjsj",null,"数据时间",null), null));
        data.put("fields", fields);
        data.put("columns", columns);
        data.put("title", MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.TaskStatusController.rwzxqk",null,"任务执行情况",null));
        // Only the first row is read for ttId, flowId, dataDate and TT_ID_DATE, so every step
        // column comes from that one flow. A null or empty list leaves url, tasks, ttIdDate and
        // params unset.
        List<Map<String, Object>> allTasks = taskInstanceService.getTIAndTimenList(ssId);
        if ((null != allTasks) && (0 < allTasks.size())) {
            String ttId = (String)allTasks.get(0).get("TT_ID");
            String flowId = (String)allTasks.get(0).get("FLOW_ID");
            String dataDate = (String)allTasks.get(0).get("DATA_DATE");
            String ttIDDate = (String)allTasks.get(0).get("TT_ID_DATE");
            @SuppressWarnings("unchecked")
            LinkedHashMap<String, Step> steps = flowService.getFlow(flowId).getSteps();
            for(String stepId : steps.keySet()) {
                Step step = steps.get(stepId);
                fields.add(step.getStepId());
                columns.add(getColumn(step.getStepId(),step.getStepName(),null));
            }
            // ssId is escaped because it is embedded in a script string. params supplies the ttId
            // and dataDate that getTaskStatus.ajax requires alongside start, limit and ssId.
            data.put("url", "getTaskStatus.ajax?f=*.DISDS01&ssId="+JavaScriptUtils.javaScriptEscape(ssId));
            data.put("tasks", allTasks);
            data.put("ttIdDate", ttIDDate);
            Map<String, String> params = new HashMap<>();
            params.put("ttId", ttId);
            params.put("dataDate", dataDate);
            data.put("params", params);
        }
        // ssId is set whether or not any task instance was found.
        data.put("ssId", JavaScriptUtils.javaScriptEscape(ssId));
        model.put("content", TextTemplateUtil.mergingByClassPath(
                "/vm/dis/taskStatus.js", data));
        // The merged script travels in the model under "content", and "nojsp" is returned as the
        // view name.
        return "nojsp";
    }
    
    /**
     * 构造任务列表页
     * */
    @RequestMapping(value="toDisTasks.do",params={"f=*.DISDS01"})
    public String toTasksPage(ModelMap model, @RequestParam Map<String,String> param){
        Map<String,Object> data = new HashMap<>();
        // The login's userId and instId are written into the request parameter map, replacing any
        // same-named request parameters, so they also reach conditionMap.
        String userId = LoginManager.getLogin().getUserId();
        String instId = LoginManager.getLogin().getInstId();
        param.put("userId", userId);
        param.put("instId", instId);
        Map<String,String> conditionMap = new LinkedHashMap<>();
        // Both keys and values are escaped before going into the script. The LinkedHashMap keeps
        // the iteration order of the parameter map.
        for (Map.Entry<String,String> entry : param.entrySet()) {
            conditionMap.put(JavaScriptUtils.javaScriptEscape(entry.getKey()),
                    JavaScriptUtils.javaScriptEscape(entry.getValue()));
        }
        data.put("ssId", JavaScriptUtils.javaScriptEscape(param.get("ssId")));
        data.put("instId", instId);
        data.put("conditionMap", conditionMap);
        
        // The institution name is looked up only when the login has an institution id; otherwise
        // instName stays unset. Any exception from the cached lookup falls back to the localized
        // default label.
        if (!StringUtil.isEmpty(LoginManager.getLogin().getInstId())) {
            try{
                data.put("instName", Login.getCachedBank(instMapper).get(instId).getInstName());
            }catch(Exception e){
                data.put("instName", MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.TaskStatusController.ssjg",null,"所属机构",null));
            }
        }
        data.put("userId", userId);
        model.put("content", TextTemplateUtil.mergingByClassPath("/vm/pub/toTasks.js", data));
        return "nojsp";
    }
    
    /**
     * 构造任务执行界面详细信息
     * */
    @RequestMapping(value="getTaskStatus.ajax",params={"f=*.DISDS01"})
    @ResponseBody
    public Map<String,Object> getTaskStatus(@RequestParam("start")int start,
            @RequestParam("limit")int limit,
            @RequestParam("ttId")String ttId,
            @RequestParam("dataDate")String dataDate,
            @RequestParam("ssId")String ssId){
        Map<String,Object> map = new HashMap<String, Object>();
        // The flow is resolved through the task definition of ttId, and its steps are passed to
        // the paging query so each row can be built per step.
        Task taskByTTID = taskService.getTaskByTTId(ttId);
        String flowId = taskByTTID.getFlowId();
        LinkedHashMap<String, Step> steps = flowService.getFlow(flowId).getSteps();
        // The count uses the same ttId, dataDate and ssId filter without start and limit, giving
        // the grid its total for paging.
        List<Map<String, Object>> taskStatusPagging = (List) taskStatusService.getTaskStatusPagging(start, limit, ttId, dataDate, ssId,steps);
        int taskStatusCount = taskStatusService.getTaskStatusCount(ttId, dataDate, ssId);
        map.put("datas", taskStatusPagging);
        map.put("total", taskStatusCount);
        return map;
    }
    
    /**
     * 构造报表当前执行详细情况模块
     * */
    @RequestMapping(value="reportStatusPage.do",params={"f=*.DISDS01"})
    @ResponseBody
    public String reportStatusPage(@RequestParam("ttId")String ttId, 
            @RequestParam("dataDate")String dataDate, 
            @RequestParam("reportId")String reportId,
            @RequestParam("ssId")String ssId){
        Map<String,Object> data = new HashMap<>();
        // Verify status labels come from the cached DIS_VERIFY_STATUS dictionary for the template
        // to render.
        data.put("verifyStatus", dictionaryService.getDictMapFromCache("DIS_VERIFY_STATUS"));
        Map<String,Object> params = new HashMap<String, Object>();
        params.put("ttId", JavaScriptUtils.javaScriptEscape(ttId));
        params.put("dataDate", JavaScriptUtils.javaScriptEscape(dataDate));
        params.put("reportId", JavaScriptUtils.javaScriptEscape(reportId));
        data.put("params", params);
        // The report title is the template name looked up by reportId.
        data.put("reportName", disCommonService.getTemplate(reportId).getTemplateName());
        data.put("ssId", JavaScriptUtils.javaScriptEscape(ssId));
        // Unlike the .do pages, this returns the merged script directly as the response body
        // rather than through a view.
        return TextTemplateUtil.mergingByClassPath("/vm/dis/reportStatus.js", data);
    }
    
    /**
     * 获取报表状态详情
     * */
    @RequestMapping(value="getReportStatus.ajax",params={"f=*.DISDS01"})
    @ResponseBody
    public Map<String,Object> getReportStatus(@RequestParam("start")int start,
            @RequestParam("limit")int limit,
            @RequestParam("ttId")String ttId,
            @RequestParam("dataDate")String dataDate,
            @RequestParam("reportId")String reportId){
        Map<String,Object> map = new HashMap<String, Object>();
        // As with task status, the total is counted with the same ttId, dataDate and reportId
        // filter but without start and limit.
        List<Map<String, Object>> reportStatusPagging = (List) taskStatusService.getReportStatusPagging(start, limit, ttId, dataDate, reportId);
        int reportStatusCount = taskStatusService.getReportStatusCount(ttId, dataDate,reportId);
        map.put("datas", reportStatusPagging);
        map.put("total", reportStatusCount);
        return map;
    }
    
    /**
     * 构造column
     * */
    private String getColumn(String dataIndex,String text,Integer width){
        // Renders one column definition per call from column.js. A null width is put into the map
        // as null.
        Map<String,Object> m = new HashMap<>();
        m.put("dataIndex", dataIndex);
        m.put("text", text);
        m.put("width", width);
        return TextTemplateUtil.mergingByClassPath(
                "/vm/dis/template/column.js", m);
    }

}
