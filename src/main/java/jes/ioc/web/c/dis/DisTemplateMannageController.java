/*
 * Serves the template-maintenance screen and its ajax calls: it renders the page script from
 * cached dictionaries, lists, loads, saves and deletes templates, and keeps each template's column
 * rows in step with its source table. It also builds DDL text for buffer, import and log tables
 * and creates the log and import tables directly. saveTemplate runs in a fixed order: write the
 * template row, build its columns, optionally create the buffer table, then write the resulting
 * status flags back. The controller holds no mutable state of its own; every request works through
 * the injected mappers and services. The database is reached either through MyBatis mappers or
 * through the static JdbcSupportDAO accessors.
 */
package jes.ioc.web.c.dis;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.dis.tools.CreateSqlTool;
import jes.ioc.dao.dis.DisTemplateColumnMapper;
import jes.ioc.dao.dis.DisTemplateInfoMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.dis.DisTemplateColumnService;
import jes.ioc.s.dis.DisTemplateInfoService;
import jes.pub.entity.Inst;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.ResultMsg;
import jes.pub.runtime.DBType;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.ButtonService;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.tools.frequence.FrequenceModel;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 补录模板管理
 */
@Controller
public class DisTemplateMannageController {
	/**
	 * 日志记录
	 */
	private static final Logger logger = Logger
			.getLogger(DisTemplateMannageController.class);

	/**
	 * Used for paged listing, inserts and the selective updates that persist the field, buffer and
	 * log status flags.
	 */
	@Autowired
	private DisTemplateInfoMapper disTemplateInfoMapper;
	/**
	 * Only used for the department query that fills the department dropdown on the page.
	 */
	@Autowired
	private JdbcSupportDAO jdbcSupportDao;

	@Autowired
	private DisTemplateInfoService disTemplateInfoService;

	@Autowired
	private DisTemplateColumnService disTemplateColumnService;

	/**
	 * Reads and updates the stored column rows of a template, as opposed to the live column
	 * metadata of the source table.
	 */
	@Autowired
	private DisTemplateColumnMapper disTemplateColumnMapper;

	@Autowired
	private DictionaryService dictionaryService;
	
	@Autowired
	private InstMapper instMapper;
	
	
	/**
	 * Only used by removeTemplateColumn, to load a template together with its columns.
	 */
	@Autowired
	private DisCommonService commonService;
	
	@Autowired
	private ButtonService buttonService;
	
	/**
	 * 
	 * @Title: 模板管理页面
	 * @param model
	 * @param ssId
	 * @return
	 */
	@RequestMapping(value = "templateMannage.do", params = "f=*.DIS0102")
	public String gotoPage(ModelMap model, @RequestParam("ssId") String ssId) {

		// Collects every value merged into the page script template at the end of gotoPage.
		Map dataMap = new HashMap();

		// 字段类型
		List inputTypes = dictionaryService.getDictListFromCache("DIS_INPUTTYPE");

		// The list form feeds dropdown stores and the map form resolves a stored key to its label
		// for display.
		Map inputTypesMap = dictionaryService.getDictMapFromCache("DIS_INPUTTYPE");

		// 字段初始值
		List initValues = dictionaryService.getDictListFromCache("DIS_INITVALUE");
		// Inserts an empty-key entry at index 0 so the dropdown opens on a localized select prompt
		// instead of the first real option.
		initValues.add(
				0,
				new EasyMap().putValue("key", "").putValue(
						"value",
						MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.qxz", null, "请选择",null)));

		// Map used to show the label of a stored initial value.
		Map intitValuesMap = dictionaryService.getDictMapFromCache("DIS_INITVALUE");

		// Validation rules feed both the dropdown list and dicMap below.
		List validations = dictionaryService
				.getDictListFromCache("DIS_VALIDATION");

		// List of query-required options; it also gets a prompt entry at index 0 below.
		List queryRequireds = dictionaryService
				.getDictListFromCache("DIS_QUERY_REQUIRED");
		
		
		// Same prompt entry as for initial values, so an empty query-required choice can be
		// selected.
		queryRequireds.add(
				0,
				new EasyMap().putValue("key", "").putValue(
						"value",
						MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.qxz", null, "请选择",null)));
		
		// Label lookup for stored query-required keys.
		Map queryRequiredsMap = dictionaryService.getDictMapFromCache("DIS_QUERY_REQUIRED");
		
		// The prompt is added before dicMap is built, so dicMap also maps the empty key to the
		// prompt text.
		validations.add(
				0,
				new EasyMap().putValue("key", "").putValue(
						"value",
						MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.qxz", null, "请选择",null)));

		// Key-to-label map for validations, built from the list so it matches the dropdown
		// exactly. For example, an entry with key "" maps to the prompt and every other key maps
		// to its label.
		Map dicMap = new HashMap();
		for (int i = 0; i < validations.size(); i++) {
			Map item = (Map) validations.get(i);
			dicMap.put(item.get("key"), item.get("value"));
		}
		// Looks up the login user's institution in the cached institution map; the result can be
		// null, which is why ownerBankName is only set when a match exists.
		Inst ownerBank = Login.getCachedBank(instMapper).get(LoginManager.getLogin().getInstId());
		
		dataMap.put("valiList", validations);
		dataMap.put("dicMap", dicMap);
		dataMap.put("disInputTypeMap", inputTypesMap);
		dataMap.put("disInputTypes", inputTypes);
		dataMap.put("initValueList", initValues);
		dataMap.put("initValueMap", intitValuesMap);
		// 频率
		dataMap.put("freqs", FrequenceModel.getFreqs(ssId));
		dataMap.put("freqsMap", FrequenceModel.getFreqsMap(ssId));
		// 归属机构
		dataMap.put("ownerBank", LoginManager.getLogin().getInstId());
		
		dataMap.put("queryRequiredList", queryRequireds);
		dataMap.put("queryRequiredMap", queryRequiredsMap);
		dataMap.put("ssId", ssId);
		// Embeds a button's script text into the page so the client can render it.
		dataMap.put("reExtract", buttonService.getButtonByKey(ssId, "data.reExtract").getExtJsSimpleScript());
		if(null!=ownerBank){
			dataMap.put("ownerBankName", ownerBank.getInstName());
		}
		// Script text of a second button, embedded the same way as reExtract.
		dataMap.put("sigleTableInput", buttonService.getButtonByKey(ssId, "templateManager.sigleTableInput").getExtJsSimpleScript());
		// Raw department rows; a placeholder with an empty DEPART_ID and the prompt text followed
		// by an ellipsis is prepended so no department is preselected.
		List list = jdbcSupportDao.queryForList("select DEPART_ID,DEPART_NAME from jes_department");
		list.add(
				0,
				new EasyMap().putValue("DEPART_ID", "").putValue(
						"DEPART_NAME",
						MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.qxz", null, "请选择",null)+"……"));
		
		dataMap.put("depts", list);
		// Merges all collected values into the classpath script template; the generated script
		// text is handed to the view as "content".
		model.put("content",
				TextTemplateUtil.mergingByClassPath(
						"/vm/dis/templateMannage.js", dataMap));

		// Named view that writes the merged script out as the response body.
		return "nojspDownload";
	}

	/**
	 * 
	 * @Title: 模板列表查询
	 * @param page
	 * @param row
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "getTemplateList.ajax", params = "f=*.DIS0102")
	@ResponseBody
	public HashMap<String, Object> getTemplateList(
			@RequestParam("start") int page, @RequestParam("limit") int row,
			@RequestParam HashMap<String, String> params) {

		// Response holding one page of rows under "tempList" and the unpaged total under
		// "templateCount".
		HashMap map = new HashMap();

		// 查询参数 归属机构
		params.put("bankId", LoginManager.getLogin().getInstId());
		
		// Like bankId just above, deptId is written over any value the client sent, so the list is
		// always limited to the login user's institution and department.
		params.put("deptId", LoginManager.getLogin().getUser().getDepartId());

		// 分页查询
		RowBounds rowBounds = new RowBounds(page, row);
		// RowBounds takes the client's "start" as an offset and "limit" as a row count. For
		// example, start=20 and limit=10 returns rows 21 to 30 of the filtered list.
		List tempList = disTemplateInfoMapper.getTemplateList(rowBounds,
				params);

		// The count uses the same params without paging, so the total matches the filter and is
		// not capped by the page size.
		int templateCount = disTemplateInfoMapper.templateListCount(params);

		map.put("tempList", tempList);
		map.put("templateCount", templateCount);

		return map;
	}

	/**
	 * 
	 * @Title: 根据模板id获取模板信息及所有表
	 * @param templateId
	 * @param ssId
	 * @return
	 */
	@RequestMapping(value = "getTemplateById.ajax", params = "f=*.DIS0102")
	@ResponseBody
	public List<Object> getTemplateById(
			@RequestParam("templateId") String templateId,
			@RequestParam("ssId") String ssId) {

		// Positional result: index 0 holds the template (which may be null) and index 1 holds
		// every table for the subsystem, so the client reads the two by position.
		List list = new ArrayList();
		list.add(disTemplateInfoService.selectByPrimaryKey(templateId));
		list.add(disTemplateInfoMapper.getAllTables(ssId));
		return list;
	}

	/**
	 * 
	 * @Title: 判断缓冲表名是否已存在
	 * @param bufferTableName
	 * @return
	 */
	@RequestMapping(value = "isExistBufferTableName.ajax", params = "f=*.DIS0102")
	@ResponseBody
	public int isExistBufferTableName(@RequestParam("bufferTableName") String bufferTableName) {

		// Returns the service's integer result directly; the caller interprets it as whether the
		// buffer table name is already taken.
		return disTemplateInfoService.isExistBufferTableName(bufferTableName);
	}

	/**
	 * 
	 * @Title: 根据id删除模板
	 * @param templateId
	 * @return
	 */
	@RequestMapping(value = "deleteTemplateById.ajax", params = "f=*.DIS0102")
	@ResponseBody
	public String deleteTemplateById(
			@RequestParam("templateId") String templateId) {

		// Column object keyed by the template id; the deletion itself is delegated to the service
		// in the try block.
		DisTemplateColumn disTemplateColumn = new DisTemplateColumn();
		disTemplateColumn.setTemplateId(templateId);

		try {
			// Any exception is logged, and the failure text followed by the exception message is
			// returned instead of being thrown.
			disTemplateInfoService.deleteTemplate(templateId);

		} catch (Exception e) {
			logger.error("删除任务失败", e);
			return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.scsb", null, "删除失败！",null)+e.getMessage();
		}

		return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.sccg", null, "删除成功！",null);
	}

	/**
	 * 
	 * @Title: 查询模板数据条数
	 * @param templateId
	 * @param ssId
	 * @return
	 */
	@RequestMapping(value = "getReportByTemplateId.ajax", params = "f=*.DIS0102")
	@ResponseBody
	public int getReportByTemplateId(
			@RequestParam("templateId") String templateId,
			@RequestParam("ssId") String ssId) {

		// Stays 0 when the service throws, so the caller sees the same value for a failed query
		// and for a template with no data.
		int countTable = 0;

		try {
			countTable = disTemplateInfoService.getReportCountById(templateId, ssId);
		} catch (Exception e) {
			logger.error("查询失败！", e);
		}
		return countTable;
	}

	/**
	 * 
	 * @Title: 保存模板信息
	 * @param disTemplateInfo
	 * @param copyId
	 * @return
	 */
	@RequestMapping(value = "saveTemplate.ajax", params = "f=*.DIS0102")
	@ResponseBody
	public Map<String, Object> saveTemplate(DisTemplateInfo disTemplateInfo,@RequestParam(value="copyId",required=false)String copyId) {

		// Response keys: "success", "msg", "filedIsSuccess" (key spelled as used by the client)
		// and "tableIsSuccess"; the last two are set only on branches that attempt that step.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			// 根据模板id验证模板信息是否存在存在就做修改，不存在就做创建
			DisTemplateInfo oldTemplate = disTemplateInfoService.selectByPrimaryKey(disTemplateInfo.getTemplateId());
			if (!StringUtil.isEmpty(oldTemplate)) {

				// 修改模板信息
				disTemplateInfoMapper.updateByPrimaryKeySelective(disTemplateInfo);

				// The default text is itself looked up under the same message key.
				map.put("msg",MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.bcmbxxcg", null, MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.bcmbxxcg", null, "保存模板信息成功",null),null));
				map.put("success", true);

				// 创建字段信息
				if (!"Y".equals(oldTemplate.getFieldStatus())) {
					List<DisTemplateColumn> sourceTabelInfo = disTemplateInfoService.getSourceTabelInfo(
									disTemplateInfo.getTableName(),disTemplateInfo.getTemplateId() ,
									false);
					// 保存字段信息。
					if (disTemplateColumnService.saveTemplateColumnList(sourceTabelInfo)) {
						map.put("filedIsSuccess", "Y");
						// The status is set on the incoming object only; it reaches the database
						// through the second selective update after the column step.
						disTemplateInfo.setFieldStatus("Y");
					} else {
						map.put("filedIsSuccess", "N");
						disTemplateInfo.setFieldStatus("N");
					}
				} else {
					map.put("filedIsSuccess", "Y");
				}

				// 创建缓冲表，如果缓冲表已经存在不做修改。
				if (!"Y".equals(oldTemplate.getBufferStatus())) {
					if ("Y".equals(disTemplateInfo.getBufferFlag())) {
						List<DisTemplateColumn> sourceTabelInfo = disTemplateInfoService
								.getSourceTabelInfo(
										disTemplateInfo.getTableName(),disTemplateInfo.getTemplateId() , false);
						// Generates and runs the buffer table DDL from the live source-table
						// columns; the flag follows the ResultMsg success.
						if (disTemplateColumnService.createTemporaryTable(
								sourceTabelInfo,
								disTemplateInfo.getBufferTableName())
								.isSuccess()) {
							map.put("tableIsSuccess", "Y");
							disTemplateInfo.setBufferStatus("Y");
						} else {
							map.put("tableIsSuccess", "N");
							disTemplateInfo.setBufferStatus("N");
						}
					}
				} else {
					map.put("tableIsSuccess", "Y");
				}

				// Column edits arrive as JSON. Line breaks in each dataDesc become "</BR>" so they
				// render as HTML breaks. For example, "a\r\nb" becomes "a</BR>b", because the
				// "\r\n" alternative is tried first and matches the pair as one break.
				List<Map> columnList = StringUtil.listFromjson(disTemplateInfo.getColumnsJson());
				for(Map column:columnList){
					String dataDesc=(String)column.get("dataDesc");
					if(StringUtil.isNotBlank(dataDesc)){
						column.put("dataDesc",dataDesc.replaceAll("(\r\n|\r|\n|\n\r)", "</BR>"));
					}
				}
				// Writes the edited column settings after any regeneration above, so the client's
				// edits are applied on top of freshly saved rows.
				disTemplateColumnService.updateTemplateColumnList((List) columnList);

				// 更改表状态
				disTemplateInfoMapper.updateByPrimaryKeySelective(disTemplateInfo);
				map.put("success", true);
			} else {
				//新增模板信息
				int rows=disTemplateInfoMapper.insertSelective(disTemplateInfo);
				// 创建字段信息
				if (rows==1) {
					List<DisTemplateColumn> sourceTabelInfo = null;
					map.put("msg",MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.bcmbxxcg", null, "保存模板信息成功",null));
					// Without copyId, columns come from the source table's live metadata; with
					// copyId, another template's column rows are copied.
					if(StringUtil.isBlank(copyId)){
						sourceTabelInfo = disTemplateInfoService.getSourceTabelInfo(disTemplateInfo.getTableName(),disTemplateInfo.getTemplateId() ,false);
						// 保存字段信息。
						if (disTemplateColumnService.saveTemplateColumnList(sourceTabelInfo)) {
							map.put("filedIsSuccess", "Y");
							disTemplateInfo.setFieldStatus("Y");
						} else {
							map.put("filedIsSuccess", "N");
							disTemplateInfo.setFieldStatus("N");
						}
						
					}else{
						//复制其他模板字段信息
						disTemplateColumnService.copyTemplateColumn(copyId,disTemplateInfo.getTemplateId());
						// Reads back the copied columns so the buffer table below is built from
						// the same columns the template now holds; in this branch the field status
						// is set to "Y" without checking the copy.
						sourceTabelInfo= disTemplateColumnMapper.getTamplateColumnData(disTemplateInfo.getTemplateId());
						map.put("filedIsSuccess", "Y");
						disTemplateInfo.setFieldStatus("Y");
					}
					
					// 创建缓冲表
					if ("Y".equals(disTemplateInfo.getBufferFlag())) {
						// sourceTabelInfo is the list from whichever column branch ran, either
						// source-table metadata or copied rows.
						if (disTemplateColumnService.createTemporaryTable(sourceTabelInfo,disTemplateInfo.getBufferTableName()).isSuccess()) {
							map.put("tableIsSuccess", "Y");
							disTemplateInfo.setBufferStatus("Y");
						} else {
							map.put("tableIsSuccess", "N");
							disTemplateInfo.setBufferStatus("N");
						}
					}
					// 更改表状态
					disTemplateInfoMapper.updateByPrimaryKeySelective(disTemplateInfo);
					map.put("success", true);
				}else {
					map.put("msg",MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.bcmbxxcg", null, "保存模板信息成功",null));
					// rows other than 1 mean the template row was not inserted, so no columns or
					// buffer table are created and success is false.
					map.put("success", false);
				}
			}

		} catch (Exception e) {
			// Any exception during either path yields success false with a generic failure
			// message; the exception goes only to the log.
			logger.error("模板保存失败！！！", e);
			map.put("success", false);
			map.put("msg",MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.bcsb", null, "保存失败！",null));
		}

		return map;
	}
	
	

	/**
	 * 
	 * @Title: 根据源表获取创建缓冲表的sql
	 * @param tableName
	 * @param bufferTableName
	 * @param templateId
	 * @return
	 */
	@RequestMapping(value = "sourceTableState.ajax", params = "f=*.DIS0203")
	@ResponseBody
	public ResultMsg sourceTableState(@RequestParam("tableName") String tableName,
												@RequestParam("bufferTableName") String bufferTableName,
												@RequestParam("templateId") String templateId ){
		try {
			// Builds the buffer table CREATE statement from the named source table's current
			// columns and returns it inside the ResultMsg without running it.
			return CreateSqlTool.getCreateTableSql(disTemplateInfoService.getSourceTabelInfo(tableName, templateId,false),bufferTableName);
		} catch (Exception e) {
			logger.error("sourceTableState",e);
			return new ResultMsg(false,e.getMessage());
		}
	}
	
	
	/**
	 * 
	 * @Title: 根据模板ID获得创建缓冲表的sql
	 * @param templateId
	 * @return
	 */
	@RequestMapping(value = "getCreateTableSql.ajax", params = "f=*.DIS0203")
	@ResponseBody
	public String getCreateTableSql(@RequestParam("templateId") String templateId ){
		try {
			// A missing template returns the localized "template does not exist" text instead of
			// SQL.
			DisTemplateInfo template = disTemplateInfoService.selectByPrimaryKey(templateId);
			if(StringUtil.isEmpty(template)){
				return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.mbbcz", null, "模板不存在",null);
			}
			List<DisTemplateColumn> bufferTabelInfo = disTemplateInfoService.getSourceTabelInfo(template.getTableName(), template.getTemplateId(), false);
			
			ResultMsg createTableSql = CreateSqlTool.getCreateTableSql(bufferTabelInfo,template.getBufferTableName());
			if(createTableSql.isSuccess()){
				// The key statement is added only when table generation succeeded, giving "<table
				// DDL>;\n<key DDL>"; on failure only the generator's message is returned.
				String sql =CreateSqlTool.getCreateTableKeySql(bufferTabelInfo,template.getBufferTableName());
				return createTableSql.getMessage() +";\n"+sql;
			}else{
				return (String)createTableSql.getMessage();
			}
		} catch (Exception e) {
			logger.error("获取创建临时表的sql失败",e);
			return e.getMessage();
		}
	}
	
	/**
	 * 
	 * @Title: 根据模板ID获得创建导入临时表的sql
	 * @param templateId
	 * @return
	 */
	@RequestMapping(value = "getCreateExportTempTableSql.ajax", params = "f=*.DIS0203")
	@ResponseBody
	public String getCreateExportTempSql(@RequestParam("templateId") String templateId ){
		try {
			DisTemplateInfo template = disTemplateInfoService.selectByPrimaryKey(templateId);
			if(StringUtil.isEmpty(template)){
				return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.mbbcz", null, "模板不存在",null);
			}
			List<DisTemplateColumn> bufferTabelInfo = disTemplateInfoService.getSourceTabelInfo(template.getTableName(), template.getTemplateId(), false);
			
			// Uses the same column list as the buffer DDL but targets "dis_import_" plus the
			// template id as given. For example, "T01" gives dis_import_T01.
			ResultMsg createTableSql = CreateSqlTool.getCreateTableSql(bufferTabelInfo,"dis_import_" + templateId);
			return (String) createTableSql.getMessage() ;
		} catch (Exception e) {
			logger.error("获取创建导入临时表的sql失败",e);
			return e.getMessage();
		}
	}
	
	
	/**
	 * 
	 * @Title: 根据模板ID获得抽取数据SQL
	 * @param templateId
	 * @return
	 */
	@RequestMapping(value = "getDataExtractSql.ajax", params = "f=*.DIS0203")
	@ResponseBody
	public String getDataExtractSql(@RequestParam("templateId") String templateId ){
		try {
			
			DisTemplateInfo template = disTemplateInfoService.selectByPrimaryKey(templateId);
			if(StringUtil.isEmpty(template)){
				return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.mbbcz", null, "模板不存在",null);
			}
			List<DisTemplateColumn> sourceTabelInfo = disTemplateInfoService.getSourceTabelInfo(template.getTableName(), template.getTemplateId(), false);
			// Passes literal "${dataDate}", "${instIdSql}" and "${stepId}" tokens instead of real
			// values, so the SQL is produced without a data date, institution filter or step.
			return CreateSqlTool.getDataExtractSql(template,sourceTabelInfo,"${dataDate}","${instIdSql}","${stepId}");
		} catch (Exception e) {
			logger.error("获取抽取数据的sql失败",e);
			return e.getMessage();
		}
	}
	
	/**
	 * 
	 * @Title: 创建数据日志表
	 * @param templateId
	 * @return
	 */
	@RequestMapping(value = "creterDataLogTable.ajax", params = "f=*.DIS0203")
	@ResponseBody
	public ResultMsg creterDataLogTable(@RequestParam("templateId") String templateId ){
		try {
			
			DisTemplateInfo template = disTemplateInfoService.selectByPrimaryKey(templateId);
			if(StringUtil.isEmpty(template)){
				return new ResultMsg(false,MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.mbbcz", null, "模板不存在",null));
			}
			String logTName = template.getLogTName();
			// A result of 1 means the log table already exists in the current schema; the method
			// then reports success without touching the template.
			int hasTable = JdbcUtil.hasTable(JdbcSupportDAO.getDbType(), JdbcSupportDAO.getDatabaseInfo().getSchema(), logTName);
			if(1 == hasTable){
				return new ResultMsg(true,MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.yjcjlsjrzjlb", null, "已经创建了数据日志记录表",null));
			}
			List<DisTemplateColumn> sourceTabelInfo = disTemplateInfoService.getSourceTabelInfo(template.getTableName(), template.getTemplateId(), false);
			DisTemplateColumn disTemplateColumn = new DisTemplateColumn();
			// Adds a VERSION_TIME string column of length 20 to the source columns. Unlike
			// getDataLogTable, it is not marked as a business key, and no key SQL is run here.
			disTemplateColumn.setColumnId("VERSION_TIME");
			disTemplateColumn.setValueType("S");
			disTemplateColumn.setMaxLength(20);
			sourceTabelInfo.add(disTemplateColumn);
			ResultMsg createTableSql = CreateSqlTool.getCreateTableSql(sourceTabelInfo,logTName);
			if(createTableSql.isSuccess()){
				// Only the table DDL is executed, and logStatus becomes "Y" only after it runs
				// without throwing.
				JdbcSupportDAO.getJdbcTemplate().execute((String)createTableSql.getMessage());
				template.setLogStatus("Y");
				disTemplateInfoMapper.updateByPrimaryKeySelective(template);
				return new ResultMsg(true,MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.wmb", null, "为模板",null)+templateId+MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.cjsjrzjlbcg", null, "创建数据日志记录表成功",null));
			}else{
				// When DDL generation fails, logStatus "N" is persisted and the generator's
				// message is appended to the failure text.
				template.setLogStatus("N");
				disTemplateInfoMapper.updateByPrimaryKeySelective(template);
				return new ResultMsg(false,MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.wmb", null, "为模板",null)+templateId+MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.cjsjrzjlbsb", null, "创建数据日志记录表失败，",null)+createTableSql.getMessage());
			}
		} catch (Exception e) {
			// Execution or lookup errors are logged with the template id; the client gets a
			// message pointing to the log.
			logger.error("为模板"+ templateId+"创建数据日志记录表失败 ",e);
			return new ResultMsg(false,MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.wmb", null, "为模板",null)+templateId+MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.cjsjrzjlbsbqckrzxx", null, "创建数据日志记录表失败,请查看日志信息",null));
		}
	}
	
	/**
	 * 
	 * @Title: 创建导入临时表
	 * @param templateId
	 * @return
	 */
	@RequestMapping(value = "creterImportTempTabel.ajax", params = "f=*.DIS0203")
	@ResponseBody
	public ResultMsg creterImportTempTabel(@RequestParam("templateId") String templateId ){
		try {
			
			DisTemplateInfo template = disTemplateInfoService.selectByPrimaryKey(templateId);
			if(StringUtil.isEmpty(template)){
				return new ResultMsg(false,MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.mbbcz", null, "模板不存在",null));
			}
			// The template id is lower-cased for this name. For example, "T01" gives
			// dis_import_t01, and that name is also the one checked for existence.
			String logTName = "dis_import_" + templateId.toLowerCase();
			int hasTable = JdbcUtil.hasTable(JdbcSupportDAO.getDbType(), JdbcSupportDAO.getDatabaseInfo().getSchema(), logTName);
			if(1 == hasTable){
				return new ResultMsg(true,MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.yjcjlsjdrlsb", null, "已经创建了数据导入临时表",null));
			}
			String sql = null;
			
			// Copies only the structure of the template's business table: DB2 uses CREATE TABLE
			// LIKE, SQL Server uses SELECT INTO, and other databases use CREATE TABLE AS SELECT;
			// the always-false WHERE 1=2 leaves the copy empty.
			if(DBType.db2.equals(JdbcSupportDAO.getDbType())){
				sql ="CREATE TABLE " + logTName+" LIKE "+ template.getBussinessTName();
			}else if(DBType.sqlserver.equals(JdbcSupportDAO.getDbType())){
				sql ="SELECT * INTO  "+ logTName+"  FROM " + template.getBussinessTName() + " WHERE 1=2";
			}else {
				sql ="CREATE TABLE "+ logTName+" AS SELECT * FROM " + template.getBussinessTName() + " WHERE 1=2";
			}
		
			// Runs directly over JDBC; unlike the log table path, no status flag is stored on the
			// template.
			JdbcSupportDAO.getJdbcTemplate().execute(sql);
			
			return new ResultMsg(true,MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.wmb", null, "为模板",null)+templateId+MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.cjsjdrlsbcg", null, "创建数据导入临时表成功 ",null));
			
		} catch (Exception e) {
			logger.error("为模板"+ templateId+"创建数据导入临时表失败 ",e);
			return new ResultMsg(false,MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.wmb", null, "为模板",null)+templateId+MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.cjsjdrlsbsbqckrzxx", null, "创建数据导入临时表失败,请查看日志信息 ",null));
		}
	}
	
	/**
	 * 
	 * @Title: 根据ID获得创建数据日志表的sql
	 * @param templateId
	 * @return
	 */
	@RequestMapping(value = "getDataLogTableSql.ajax", params = "f=*.DIS0203")
	@ResponseBody
	public String getDataLogTable(@RequestParam("templateId") String templateId ){
		try {
			DisTemplateInfo template = disTemplateInfoService.selectByPrimaryKey(templateId);
			if(StringUtil.isEmpty(template)){
				return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.mbbcz", null, "模板不存在",null);
			}
			// Produces the same log table as creterDataLogTable, but only as text.
			String logTName = template.getLogTName();
			List<DisTemplateColumn> sourceTabelInfo = disTemplateInfoService.getSourceTabelInfo(template.getTableName(), template.getTemplateId(), false);
			DisTemplateColumn disTemplateColumn = new DisTemplateColumn();
			disTemplateColumn.setColumnId("VERSION_TIME");
			disTemplateColumn.setValueType("S");
			// Here VERSION_TIME is marked as a business key, so the key statement built below
			// includes it.
			disTemplateColumn.setBusinessKey("Y");
			disTemplateColumn.setMaxLength(20);
			sourceTabelInfo.add(disTemplateColumn);
			ResultMsg createTableSql = CreateSqlTool.getCreateTableSql(sourceTabelInfo,logTName);
			if(createTableSql.isSuccess()){
				String sql =CreateSqlTool.getCreateTableKeySql(sourceTabelInfo,logTName);
				// Returns "<table DDL>;\n<key DDL>", in the same shape as getCreateTableSql.
				return createTableSql.getMessage() +";\n"+sql;
			}else{
				return (String)createTableSql.getMessage();
			}
		} catch (Exception e) {
			logger.error("获取创建数据日志表的sql失败",e);
			return e.getMessage();
		}
	}
	
	
	
	/**
	 * 
	 * @Title: 获取所有表
	 * @param ssId
	 * @return
	 */
	@RequestMapping(value = "getAllTables.ajax", params = "f=*.DIS0102")
	@ResponseBody
	public List<String> getAllTables(@RequestParam("ssId") String ssId){
		
		// Same table list that getTemplateById returns at index 1.
		return disTemplateInfoMapper.getAllTables(ssId);

	}
	
	/**
	 * 
	 * @Title: 列信息查询
	 * @param templateId
	 * @param isFresh
	 * @param isBuffer
	 * @return
	 */
	@RequestMapping(value = "getTableColumns.ajax", params = "f=*.DIS0102")
	@ResponseBody
	public List<DisTemplateColumn> getTableColumns(@RequestParam(value="templateId",required = false) String templateId,
			@RequestParam(value = "isFresh", required = false) Boolean isFresh,
			@RequestParam(value = "isBuffer", required = false) Boolean isBuffer) {
		// Three modes: isBuffer takes precedence over isFresh, and with neither flag set the
		// stored column rows are returned unchanged.
		List<DisTemplateColumn> templateColumnList = null;
		try {
			
			if (null != isBuffer && isBuffer) {
				// 缓冲表操作
				DisTemplateInfo disTemplateInfo = disTemplateInfoService.selectByPrimaryKey(templateId);
				// Buffer columns are read only when the buffer table is recorded as created;
				// otherwise the response is null.
				if ("Y".equals(disTemplateInfo.getBufferStatus())) {
					// The true flag marks this read as coming from the buffer table rather than
					// the source table.
					templateColumnList = disTemplateInfoService.getSourceTabelInfo(disTemplateInfo.getBufferTableName(),disTemplateInfo.getTemplateId(), true);
				}else{
					return null;
				}
			} else if (null != isFresh && isFresh) {
				// 刷新操作
				DisTemplateInfo disTemplateInfo = disTemplateInfoService
						.selectByPrimaryKey(templateId);
				// Refresh reads the live source-table columns, which set the order and membership
				// of the result.
				templateColumnList = disTemplateInfoService
						.getSourceTabelInfo(disTemplateInfo.getTableName(),disTemplateInfo.getTemplateId(),false);
				List<DisTemplateColumn> oldColumnList = disTemplateColumnMapper.getTamplateColumnData(templateId);
				// 组装字典数据
				Map dic = new HashMap();
				for (DisTemplateColumn column : oldColumnList) {
					dic.put(column.getColumnId(), column);
				}
				// 对比
				List tempList = new LinkedList();
				// 如果维护表中没有数据或者有新加字段，就新增
				for (DisTemplateColumn column : templateColumnList) {
					// New columns are taken as read from the source table. Existing columns keep
					// their saved settings and take only the new length and digits. Stored columns
					// missing from the source are dropped. For example, stored A,B and source A,C
					// give A (saved settings, new length) and C.
					DisTemplateColumn oldColumn = (DisTemplateColumn) dic.get(column.getColumnId());
					if (StringUtil.isEmpty(oldColumn)) {
						tempList.add(column);
					} else {
						oldColumn.setMaxLength(column.getMaxLength());
						oldColumn.setMaxDigit(column.getMaxDigit());
						tempList.add(oldColumn);
					}
				}
				// 删除原字段
				disTemplateColumnService.deleteColumnByTemplateId(templateId);
				// 保存新字段
				disTemplateColumnService.saveTemplateColumnList(tempList);
				templateColumnList = tempList;
			} else {
				templateColumnList = disTemplateColumnMapper.getTamplateColumnData(templateId);
			}
		} catch (SQLException e) {
			logger.error("刷新获取字段信息失败！！！", e);
			return null;
		}

		return templateColumnList;
	}
	
	/**
	 * 
	 * @Title: 更新列信息
	 * @param disTemplateColumn
	 * @return
	 */
	@RequestMapping(value = "updateTableColumns.ajax", params = "f=*.DIS0102")
	@ResponseBody
	public Object updateTableColumns(DisTemplateColumn disTemplateColumn) {

		int count = 0;
		try {
			count = disTemplateColumnMapper
					.updateByPrimaryKeySelective(disTemplateColumn);
			// Exactly one updated row counts as success; 0 means no column matched the key, and
			// that is reported as a failure.
			if (count == 1) {
				return new EasyResult4FormSubmit(true, MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.lxxbccg", null, "列信息保存成功！！！",null));
			} else {
				return new EasyResult4FormSubmit(false, MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.lxxbcsb", null, "列信息保存失败！！！",null));
			}
		} catch (Exception e) {
			logger.error("列信息保存失败！！！", e);
			return new EasyResult4FormSubmit(false, MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.lxxbcsb", null, "列信息保存失败！！！",null));
		}
	}
	
	/**
	 * 
	 * @Title: 获取创建单表补录菜单的SQL
	 * @param ssId
	 * @param templateId
	 * @return
	 */
	@RequestMapping(value = "addSoloMenu.ajax", params = "f=*.DIS0102")
	@ResponseBody
	public String addSoloMenu(@RequestParam("ssId") String ssId,@RequestParam("templateId") String templateId) {
		
		try {
			DisTemplateInfo disTemplateInfo = disTemplateInfoService.selectByPrimaryKey(templateId);

			if(StringUtil.isEmpty(disTemplateInfo)){
				return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.mbbcz", null, "模板不存在",null);
			}
			// Builds INSERT text for a menu entry and does not run it. The menu id follows the
			// pattern 'M012_dis_data_N'+templateId+'_SoloAddRecord' under parent 'M012_dis_data',
			// and its URL carries the ssId and templateId.
			String sql="insert into jes_menu_info (MENU_ID, MENU_NAME, PARENT_ID, DISPLAY, MENU_URL, SYS_ADMIN_ONLY, SS_ADMIN_ONLY, SHOW_TYPE, SS_ID) " +
					"values ('M012_dis_data_N"+templateId+"_SoloAddRecord', '单表补录:"+disTemplateInfo.getTemplateName()+"', " +
							"'M012_dis_data', 'Y', " +
							"'soloAddRecord.do?f=*.1111&ssId="+ssId+"&templateId="+templateId+"', 'N', 'N', 'normal', '"+ssId+"')";
			// The localized instruction text is placed before the SQL, so the caller receives a
			// single string with both.
			return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.long", null, "如果ss_id不是DIS(补录系统)，请修改PARENT_ID的值为对应上级菜单的MENU_ID," +
					"菜单创建完成后，需要在系统管理中分配菜单权限非admin用户才能使用",null)+sql;
			
		} catch (Exception e) {
			logger.error("获取创建单表补录菜单SQL失败", e);
			return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.hqcjdbblcdSQLsbqckrzxx", null, "获取创建单表补录菜单SQL失败，请查看日志信息",null);
		}
	}
	
	/**
	 * 
	 * @Title: 获取删除单表补录菜单的SQL
	 * @param ssId
	 * @param templateId
	 * @return
	 */
	@RequestMapping(value = "removeSoloMenu.ajax", params = "f=*.DIS0102")
	@ResponseBody
	public String removeSoloMenu(@RequestParam("ssId") String ssId,@RequestParam("templateId") String templateId) {
		
		try {
			DisTemplateInfo disTemplateInfo = disTemplateInfoService.selectByPrimaryKey(templateId);
			
			if(StringUtil.isEmpty(disTemplateInfo)){
				return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.mbbcz", null, "模板不存在",null);
			}
			// Targets the same menu id pattern that addSoloMenu generates, limited to the given
			// ssId; the SQL is returned, not executed.
			String sql="delete from jes_menu_info where MENU_ID='M012_dis_data_N"+templateId+"_SoloAddRecord' and SS_ID='"+ssId+"'";
			
			return sql;
			
		} catch (Exception e) {
			logger.error("获取删除单表补录菜单SQL失败", e);
			return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.DisTemplateMannageController.hqscdbblcdSQLsbqckrzxx", null, "获取删除单表补录菜单SQL失败，请查看日志信息",null);
		}
	}
	
	/**
	 * 
	 * @Title: 获取表结构列表
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "getTableStructureList.ajax", params = "f=*.DIS0102.getTableStructureList")
	@ResponseBody
	public String getTableStructureList(@RequestParam Map<String,String> params) {
		
		// The service builds the response string.
		return disTemplateInfoService.getTableStructureList(params);
	}
	
	/**
	 * 
	 * @Title: 执行差异SQL
	 * @param sql
	 * @return
	 */
	@RequestMapping(value = "excuteDifSql.ajax", params = "f=*.DIS0102.excuteDifSql")
	@ResponseBody
	public EasyResult4FormSubmit excuteDifSql(@RequestParam("sql") String sql) {
		// The SQL text from the request is handed as-is to the service, which returns the
		// form-submit result.
		return disTemplateInfoService.excuteDifSql(sql);
	}
	
	/**
	 * 
	 * @Title: 删除字段
	 * @param templateId
	 * @param columnIds
	 * @return
	 */
	@RequestMapping(value = "removeTemplateColumn.ajax", params = "f=*.DIS0102.removeColumn")
	@ResponseBody
	public String removeTemplateColumn(@RequestParam("templateId") String templateId,
			@RequestParam("columnIds") String[] columnIds) {
		// Collects the selected ids as a quoted, comma-separated list. For example, A and B give
		// 'A','B'.
		StringBuffer builder = new StringBuffer();
		DisTemplateInfo template = commonService.getTemplate(templateId);

		for (String str : columnIds) {

			// A single business-key column in the selection rejects the whole request before
			// anything is deleted.
			if (StringUtil.isY(template.getColumn(str).getBusinessKey())) {
				return "主键不能删除，请重新选择!";
			}
			builder.append("'").append(str).append("',");
		}

		// Drops the trailing comma. An empty columnIds array leaves the buffer empty, so
		// deleteCharAt(-1) throws StringIndexOutOfBoundsException.
		builder.deleteCharAt(builder.length() - 1);
		// The service's count is read as removed rows; any positive count is reported as success.
		if (disTemplateColumnService.removeTemplateColumn(templateId,builder.toString()) > 0) {

			return "删除成功！";
		}
		return "删除失败！";
	}
	
}
