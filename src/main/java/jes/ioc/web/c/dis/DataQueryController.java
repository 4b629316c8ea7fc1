/*
 * Serves the data query screens: it renders page scripts, describes the grid and search controls
 * for a template, and returns paged query results, record details and Excel exports. Each request
 * loads a template with commonService.getTemplate, and the tableType parameter (temporary,
 * logTable, fileTable or source) decides which table name of the template is read. getDisplayInfo
 * delegates the per-column work to setListValue, which fills parallel lists that the page uses for
 * its store, grid columns, search fields and optional conditions. Data and export requests
 * restrict rows to the institutions the current user holds in jes_inst_authority. For version
 * tables, getLogSql can swap the table for a join that keeps only each group's latest
 * VERSION_TIME.
 */
package jes.ioc.web.c.dis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.s.dis.DataQueryService;
import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.dis.DisDataWriteSubService;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.ExcelExportService;
import jes.subsystem.s.InstTreeService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.JesScriptService;
import jes.subsystem.s.MessagesSupport;
import jes.tools.EasyMap;
import jes.utils.BeanUtil;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DataQueryController {
	private static final Logger logger = Logger
			.getLogger(DataQueryController.class);

	@Autowired
	private InstTreeService instTreeService;

	@Autowired
	private DataQueryService dataQueryService;

	@Autowired
	private DisCommonService commonService;

	@Autowired
	private DictionaryService dictionaryService;

	@Autowired
	private ExcelExportService excelExportService;

	@Autowired
	private DisDataWriteSubService disDataWriteSubService;

	/**
	 * Called once per template column in setListValue to look up a MULTI_FIELD_QUERY script, which
	 * replaces the generated search field with a remote combobox.
	 */
	@Autowired
	private JesScriptService jesScriptService;

	/**
	 * 跳转准入数据查询页面<br>
	 * eng desc : To query the query pre-data page
	 * 
	 * @param model
	 * @return 数据采集查询页面
	 */
	@RequestMapping(value = "dataQuery.do", params = "f=*.DIS0301")
	public String gotoPage(ModelMap model,
			@RequestParam(value = "ssId", required = false) String ssId,
			@RequestParam(value = "isShowBf", required = false, defaultValue = "Y") String isShowBf) {

		// Collects the values merged into /vm/dis/dataQuery.js below; the merged text, not this
		// map, is what reaches the view.
		Map page = new HashMap<>();

		// 模板信息
		page.put("tmplateIdAndNames", dataQueryService
				.getAllTtIdAndTtName(ssId));
		page.put("ssId", ssId);
		page.put("isShowBf", isShowBf);

		Map byteParams = new HashMap<>();

		// JES_BYTE_CODE falls back to 2 (as a Long) when not configured. It is merged into
		// byteVerify.js, and the resulting script text is stored as byteverify, so the outer
		// template receives generated code rather than the number.
		byteParams.put("bytelen", JesConfig.getConfigValue("JES_BYTE_CODE", 2L));
		page.put("byteverify", TextTemplateUtil.mergingByClassPath(
				"/vm/dis/byteVerify.js", byteParams));

		// 是否显示版本表
		page.put("logShowed", !StringUtil.isEmpty(JesConfig
				.getConfigValue(ssId + ".LOG_TABLE_PREFIX")));

		// 是否显示文件表
		page.put(
				"fileShowed",
				!StringUtil.isEmpty(JesConfig.getConfigValue(ssId + ".FILE_TABLE_PREFIX"))
						|| !StringUtil.isEmpty(JesConfig.getConfigValue(ssId + ".FILE_TABLE_SUFFIX")));

		// For ssId S1, logShowed reads S1.LOG_TABLE_PREFIX, and fileShowed is true when either
		// S1.FILE_TABLE_PREFIX or S1.FILE_TABLE_SUFFIX is non-empty. The merged script is returned
		// as the content attribute of the nojspDownload view.
		model.put("content", TextTemplateUtil.mergingByClassPath(
				"/vm/dis/dataQuery.js", page));
		return "nojspDownload";
	}

	/**
	 * POALL0301跳转准入数据查询页面<br>
	 * 
	 * @param model
	 * @return 数据采集查询页面
	 */
	@RequestMapping(value = "dataQuery.do", params = "f=*.POALL0301")
	public String gotoPagee(ModelMap model,
						   @RequestParam(value = "ssId", required = false) String ssId,
						   @RequestParam(value = "isShowBf", required = false, defaultValue = "Y") String isShowBf) {

		// Builds the same model as gotoPage; only the function code in the mapping and the
		// template dataQueryy.js differ, so a change to a shared key has to be repeated in all
		// three page handlers.
		Map page = new HashMap<>();

		// 模板信息
		page.put("tmplateIdAndNames", dataQueryService
				.getAllTtIdAndTtName(ssId));
		page.put("ssId", ssId);
		page.put("isShowBf", isShowBf);

		Map byteParams = new HashMap<>();

		byteParams.put("bytelen", JesConfig.getConfigValue("JES_BYTE_CODE", 2L));
		page.put("byteverify", TextTemplateUtil.mergingByClassPath(
				"/vm/dis/byteVerify.js", byteParams));

		// 是否显示版本表
		page.put("logShowed", !StringUtil.isEmpty(JesConfig
				.getConfigValue(ssId + ".LOG_TABLE_PREFIX")));

		// 是否显示文件表
		page.put(
				"fileShowed",
				!StringUtil.isEmpty(JesConfig.getConfigValue(ssId + ".FILE_TABLE_PREFIX"))
						|| !StringUtil.isEmpty(JesConfig.getConfigValue(ssId + ".FILE_TABLE_SUFFIX")));

		model.put("content", TextTemplateUtil.mergingByClassPath(
				"/vm/dis/dataQueryy.js", page));
		return "nojspDownload";
	}
	/**
	 * 跳转准入数据查询页面<br>
	 * 
	 * @param model
	 * @return 数据采集查询页面
	 */
	@RequestMapping(value = "dataQuerys.do", params = "f=*.DIS0301")
	public String gotoPages(ModelMap model,
			@RequestParam(value = "ssId", required = false) String ssId,
			@RequestParam(value = "isShowBf", required = false, defaultValue = "Y") String isShowBf,
			@RequestParam("templateId") String templateId,
			@RequestParam("templateName") String templateName) {

		// Like gotoPage, but mapped on dataQuerys.do. It requires templateId and templateName and
		// passes them as TEMPLATE_ID and TEMPLATE_NAME to dataQuerys.js.
		Map page = new HashMap<>();

		// 模板信息
		page.put("tmplateIdAndNames", dataQueryService
				.getAllTtIdAndTtName(ssId));
		page.put("TEMPLATE_ID", templateId);
		page.put("TEMPLATE_NAME", templateName);
		page.put("ssId", ssId);
		page.put("isShowBf", isShowBf);

		Map byteParams = new HashMap<>();

		byteParams.put("bytelen", JesConfig.getConfigValue("JES_BYTE_CODE", 2L));
		page.put("byteverify", TextTemplateUtil.mergingByClassPath(
				"/vm/dis/byteVerify.js", byteParams));

		// 是否显示版本表
		page.put("logShowed", !StringUtil.isEmpty(JesConfig
				.getConfigValue(ssId + ".LOG_TABLE_PREFIX")));

		// 是否显示文件表
		page.put(
				"fileShowed",
				!StringUtil.isEmpty(JesConfig.getConfigValue(ssId + ".FILE_TABLE_PREFIX"))
						|| !StringUtil.isEmpty(JesConfig.getConfigValue(ssId + ".FILE_TABLE_SUFFIX")));

		model.put("content", TextTemplateUtil.mergingByClassPath(
				"/vm/dis/dataQuerys.js", page));
		return "nojspDownload";
	}

	/**
	 * 获取查询页面需要的信息ComplexProperty: {fields: [], columns: [],
	 * storeFields: [], pkNames: [], queryRequiredColumn : [], colConditionList :
	 * []}<br>
	 * 
	 * @param tableType
	 *            表类型(temporary:临时表,logTable:版本表,fileTable:过程中间表,source:源表)
	 * @param templateId
	 *            模板ID
	 * @param ssId
	 *            子系统ID
	 * @return ComplexProperty: {fields: [], columns: [], storeFields: [],
	 *         pkNames: [], queryRequiredColumn : [], colConditionList : []}
	 */
	@RequestMapping(value = "getDisplayInfo.ajax", params = "f=*.DIS0301")
	@ResponseBody
	public Object getDisplayInfo(@RequestParam("tableType") String tableType,
			@RequestParam("templateId") String templateId,
			@RequestParam("ssId") String ssId) {
		// setListValue fills the lists declared here for each column: storeFields gets every
		// column id, columns gets grid definitions, fields gets search control scripts, and two
		// lists get the required and optional query conditions. pkNames comes straight from the
		// template's business keys.
		DisTemplateInfo template = commonService.getTemplate(templateId);
		List<String> fields = new LinkedList<String>();
		List<Map<String, Object>> columns = new LinkedList<Map<String, Object>>();
		List<String> storeFields = new LinkedList<String>();
		// 是否展示公共字段
		// 公共展示开关 , 默认为打开 ; 即 Y ,如果配置值不存在,默认为 Y ;
		String showCommonFlag = JesConfig.getConfigValue(ssId + "."
				+ ssId + "_SHOW_COMMON_FIELD_FLAG", "Y");
		// For ssId S1 the flag above is read from key S1.S1_SHOW_COMMON_FIELD_FLAG; only the exact
		// value N hides the common fields in setListValue.
		List<String> queryRequiredColumns = new ArrayList<String>();
		List<Map<String, String>> colConditionList = new ArrayList<Map<String, String>>();
		// Without a custom select SQL, every template column is processed in template order. With
		// one, the set and order of columns follow the SQL's select list instead.
		if (StringUtil.isBlank(template.getSelecteSql())) {
			for (DisTemplateColumn column : template.getDisTemplateColumn()) {
				setListValue(tableType, fields, columns, storeFields,
						showCommonFlag, queryRequiredColumns, colConditionList,
						column);
			}	
		} else {
			DisTemplateColumn column = null;
			List<String> selectKey = null;
			try {
				// If the SQL cannot be parsed into field names, the error is logged and an empty
				// list is used, so the response has no template columns instead of failing.
				selectKey = JdbcSupportDAO.getFieldName(template
						.getSelecteSql());
			} catch (Exception e) {
				selectKey = new ArrayList<String>();
				logger.error("模板id：" + templateId + "的模板查询sql配置有误！", e);
			}
			for (String key : selectKey) {
				column = template.getColumn(key);
				if (column != null) {
					setListValue(tableType, fields, columns, storeFields,
							showCommonFlag, queryRequiredColumns,
							colConditionList, column);
				} else {
					// A selected field that is not a template column gets a copy of the DIS_USER
					// column's settings under its own id and name; unknown fields starting with
					// DIS_ are dropped.
					if (!key.startsWith("DIS_")) {
						column = template.getColumn("DIS_USER");
						DisTemplateColumn newColumn = new DisTemplateColumn();
						BeanUtil.copyProperties(column, newColumn);
						newColumn.setColumnId(key);
						newColumn.setColumnName(key);
						setListValue(tableType, fields, columns, storeFields,
								showCommonFlag, queryRequiredColumns,
								colConditionList, newColumn);
					}
				}
			}
		}
		// temporary adds nothing. logTable and fileTable append a VERSION_TIME grid column and
		// store field after the template columns. source passes unchanged. Any other type returns
		// an empty map and discards the lists built above.
		if (!"temporary".equals(tableType)) {
			if (("logTable".equals(tableType) || "fileTable".equals(tableType))) {
				// 版本表添加版本号字段
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("text", MessagesSupport.getMessage(
						"dis.jes.ioc.web.c.dis.DataQueryController.sjc", null,
						"时间戳", null));
				map.put("align", "center");
				map.put("dataIndex", "VERSION_TIME");
				map.put("width", "20");
				columns.add(map);
				storeFields.add("VERSION_TIME");
			} else if (!"source".equals(tableType)) {
				// 未知的表类型返回空结果
				return new EasyMap();
			}
		}
		return new EasyMap().putValue("fields", fields)
				.putValue("columns", columns)
				.putValue("storeFields", storeFields)
				.putValue("pkNames", template.getBusinessKeys())
				.putValue("colConditionList", colConditionList)
				.putValue("queryRequiredColumn", queryRequiredColumns);
	}

	/**
	 * 获取模板的列信息并渲染<br>
	 * eng desc :[Get info and rendering columns template]
	 * 
	 * @param tableType
	 *            表类型(temporary:临时表,logTable:版本表,fileTable:过程中间表) <br>
	 *            eng desc: [Type (temporary: temporary table, logTable: The
	 *            version of the table, fileTable: an intermediate process
	 *            table)]
	 * @param fields
	 *            查询条件控件
	 * @param columns
	 *            列表列定义
	 * @param storeFields
	 *            数据字段
	 * @param showCommonFlag
	 *            公共字段是否显示 (N：隐藏，否则：显示) <br>
	 *            eng desc :[Public field is hidden (N: hide, display
	 *            otherwise)]
	 * @param queryRequiredColumns
	 *            必填查询字段
	 * @param colConditionList
	 *            非必填查询条件
	 * @param column
	 *            模板列 <br>
	 *            eng desc :[Column template]
	 */
	private void setListValue(String tableType, List<String> fields,
			List<Map<String, Object>> columns, List<String> storeFields,
			String showCommonFlag, List<String> queryRequiredColumns,
			List<Map<String, String>> colConditionList, DisTemplateColumn column) {
		// Placeholder values for makeTruthString when a required field's query default is filled
		// in. The map is rebuilt on every call, so each column reads the current login and date.
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("lastMonthDay", DateUtil.getLastMonthDay());
		paramMap.put("userId", LoginManager.getUserId());
		paramMap.put("today", DateUtil.getToday());
		paramMap.put("bankId", LoginManager.getLogin().getUser().getInstId());
		Map<String, Object> colDefMap;
		Map<String, Object> valueMap = null;
		DisTemplateColumn tempColumn = null;
		String key = column.getColumnId();
		String compare = column.getDefaultCompare();
		String type = column.getItemType();
		// The column id is stored before any checks, so it stays in the store even when the column
		// is not listed or is skipped as a DIS_ field of a source table.
		storeFields.add(key);

		// Columns not marked Y for list display contribute only their store field: no grid column,
		// search field or condition entry.
		if ("Y".equals(column.getDisplayInList())) {
			// Source tables drop the DIS_ system columns from the grid and the search form
			// entirely.
			if ("source".equals(tableType)
					&& key.startsWith("DIS_")) {
				return;
			}
			/* 复制字段信息,防止多次转换为editor信息时造成的只读属性一致 */
			if (column.editable()) {
				tempColumn = column;
			} else {
				// The copy is forced editable so that the search editor built from it accepts
				// input, while the template's own column keeps its read-only flag. If copying
				// fails, the error is only logged and the partly filled copy is still used.
				tempColumn = new DisTemplateColumn();
				try {
					PropertyUtils.copyProperties(tempColumn, column);
				} catch (Exception e) {
					logger.error("", e);
				}
				tempColumn.setEditable("Y");
			}
			// Editor model for the search control; it is merged into the editor JS templates
			// together with the keys added below (allowBlank, value, columnId, columnName).
			valueMap = EditorFactory.getFieldModel(tempColumn, null);
			colDefMap = new HashMap<String, Object>();
			// A required query column goes into queryRequiredColumn, cannot be left blank, and may
			// get a default built from the paramMap placeholders. Optional columns instead get an
			// entry in colConditionList further down.
			if (StringUtil.isY(column.getQueryRequiredFlag())) {
				queryRequiredColumns.add(key);
				valueMap.put("allowBlank", false);
				// 添加默认值
				if (StringUtil.isNotBlank(column.getQueryDefault())) {
					valueMap.put("value", StringUtil.makeTruthString(
							column.getQueryDefault(), paramMap));
				}

			} else {
				valueMap.put("allowBlank", true);
			}
			//判断公共字段是否展示
			if("N".equals(showCommonFlag)){
				if ("DIS_OPERATE_FLAG".equals(key)
						|| "DIS_DATA_FROM".equals(key) || "DIS_EDIT_LOCK".equals(key)
						|| "DIS_VERIFY_STATUS".equals(key)
						|| "DIS_DATA_DATE".equals(key)
						|| "DIS_BANK_ID".equals(key) || "DIS_USER".equals(key)) {
					colDefMap.put("hidden", true);
				}else{
					//获取多字段查询js脚本，从字段脚本列表中获取
					Map<String,Object> script = jesScriptService.getScriptMap(column.getTemplateId()+"_"+column.getColumnId(), column.getSsId(), "MULTI_FIELD_QUERY");
					String scriptContext = null;
					if(null != script){
						scriptContext = StringUtil.convertToStr(script.get("SCRIPT_CONTENT"));
					}
					// Non-blank script content turns the field into a remote combobox filtering as
					// f.KEY:eq. Its label is the script's V2 value, or the display name when V2 is
					// blank, and its options come from getCustomFieldDict.ajax for this template
					// and column.
					if(StringUtil.isNotBlank(scriptContext)){
						String columnName = StringUtil.convertToStr(script.get("V2"));
						if(StringUtil.isBlank(columnName)){
							columnName = column.getDisplayName();
						}
						valueMap.put("columnId", "f." + key + ":eq");
						
						fields.add(
								 "{ xtype : 'combobox',"+
								 "\tfieldLabel : '"+columnName+"',"+
								 "\tlabelWidth : 80,"+
								 "\tname: 'f." + key + ":eq',"+
								 "\tqueryMode: 'remote',"+
								 "\tdisplayField: 'DICT_VALUE',"+
								 "\tvalueField: 'DICT_KEY',"+
								 "\tforceSelection: true,"+
								 "\tminChars:2,"+
								 "\tstore:Ext.create('Ext.data.Store', {"+
								 "\t\tautoLoad : true,"+
								 "\t\tfields: ['DICT_KEY', 'DICT_VALUE'],"+
								 "\t      proxy: {"+
								 "\t          type: 'ajax',"+
								 "\t          url: 'getCustomFieldDict.ajax?f=*.DIS0201&ssId="+column.getSsId()+"',"+
								 "\t          reader: {"+
								 "\t              type: 'json'"+
								 "\t          },"+
								 "\t          extraParams: {"+
								 "\t          \ttemplateId : '"+column.getTemplateId()+"',"+
								 "\t          \tcolumnId : '" + key + "'"+
								 "\t          }"+
								 "\t      }"+
								 "\t})"+
								 "\t}");
					}else{
						// Combo columns always filter by equality, whatever their defaultCompare
						// is.
						if ("combo".equals(type)) {
							valueMap.put("columnId", "f." + key + ":eq");
							fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+type+".js", valueMap));
						} else {
							// defaultCompare picks the operator suffix of the field name: = or
							// empty gives eq, like gives like, =><= gives a ge/le pair, and >< a
							// gt/lt pair. Any other value adds no search field.
							if ("=".equals(compare) || StringUtil.isEmpty(compare)) {
								valueMap.put("columnId", "f." + key + ":eq");
								// 子列表控件，默认使用文本框
								if ("sublistwinfield".equals(type)) {
									fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+"textfield"+".js", valueMap));
								} else {
									fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+type+".js", valueMap));
								}
							} else if ("=><=".equals(compare)) {
								// valueMap is reused for both bounds, but each merge happens
								// before the next put, so the two fields get distinct names: key
								// AMT yields f.AMT:ge and f.AMT:le.
								valueMap.put("columnName", key + ">=");
								valueMap.put("columnId", "f." + key + ":ge");
								fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+type+".js", valueMap));
		
								valueMap.put("columnName", key + "<=");
								valueMap.put("columnId", "f." + key + ":le");
								fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+type+".js", valueMap));
							} else if ("><".equals(compare)) {
								valueMap.put("columnName", key + ">");
								valueMap.put("columnId", "f." + key + ":gt");
								fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+type+".js", valueMap));
		
								valueMap.put("columnName", key + "<");
								valueMap.put("columnId", "f." + key + ":lt");
								fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+type+".js", valueMap));
							} else if ("like".equals(compare)) {
								valueMap.put("columnId", "f." + key + ":like");
								// 子列表控件，默认使用文本框
								if ("sublistwinfield".equals(type)) {
									fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+"textfield"+".js", valueMap));
								} else {
									fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+type+".js", valueMap));
								}
							} 
						}
					}
					// Optional columns are offered as extra query conditions with their display
					// name, code, item type arguments and compare mode, even when no search field
					// was generated for them.
					if (!StringUtil.isY(column.getQueryRequiredFlag())) {
						EasyMap easyMap = new EasyMap();
						easyMap.putValue("text", column.getDisplayName());
						easyMap.putValue("code", key);
						easyMap.putValue("type", column.getItemTypeArguments());
						easyMap.putValue("itemType", type);
						easyMap.putValue("defaultCompare", compare);
						colConditionList.add(easyMap);
					}
				
				}
			}else{
				//获取多字段查询js脚本，从字段脚本列表中获取
				Map<String,Object> script = jesScriptService.getScriptMap(column.getTemplateId()+"_"+column.getColumnId(), column.getSsId(), "MULTI_FIELD_QUERY");
				String scriptContext = null;
				if(null != script){
					scriptContext = StringUtil.convertToStr(script.get("SCRIPT_CONTENT"));
				}
				if(StringUtil.isNotBlank(scriptContext)){
					String columnName = StringUtil.convertToStr(script.get("V2"));
					if(StringUtil.isBlank(columnName)){
						columnName = column.getDisplayName();
					}
					valueMap.put("columnId", "f." + key + ":eq");
					
					fields.add(
							 "{ xtype : 'combobox',"+
							 "\tfieldLabel : '"+columnName+"',"+
							 "\tlabelWidth : 80,"+
							 "\tname: 'f." + key + ":eq',"+
							 "\tqueryMode: 'remote',"+
							 "\tdisplayField: 'DICT_VALUE',"+
							 "\tvalueField: 'DICT_KEY',"+
							 "\tforceSelection: true,"+
							 "\tminChars:2,"+
							 "\tstore:Ext.create('Ext.data.Store', {"+
							 "\t\tautoLoad : true,"+
							 "\t\tfields: ['DICT_KEY', 'DICT_VALUE'],"+
							 "\t      proxy: {"+
							 "\t          type: 'ajax',"+
							 "\t          url: 'getCustomFieldDict.ajax?f=*.DIS0201&ssId="+column.getSsId()+"',"+
							 "\t          reader: {"+
							 "\t              type: 'json'"+
							 "\t          },"+
							 "\t          extraParams: {"+
							 "\t          \ttemplateId : '"+column.getTemplateId()+"',"+
							 "\t          \tcolumnId : '" + key + "'"+
							 "\t          }"+
							 "\t      }"+
							 "\t})"+
							 "\t}");
				}else{
					if ("combo".equals(type)) {
						valueMap.put("columnId", "f." + key + ":eq");
						fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+type+".js", valueMap));
					} else {
						if ("=".equals(compare) || StringUtil.isEmpty(compare)) {
							valueMap.put("columnId", "f." + key + ":eq");
							// 子列表控件，默认使用文本框
							if ("sublistwinfield".equals(type)) {
								fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+"textfield"+".js", valueMap));
							} else {
								fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+type+".js", valueMap));
							}
						} else if ("=><=".equals(compare)) {
							valueMap.put("columnName", key + ">=");
							valueMap.put("columnId", "f." + key + ":ge");
							fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+type+".js", valueMap));
	
							valueMap.put("columnName", key + "<=");
							valueMap.put("columnId", "f." + key + ":le");
							fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+type+".js", valueMap));
						} else if ("><".equals(compare)) {
							valueMap.put("columnName", key + ">");
							valueMap.put("columnId", "f." + key + ":gt");
							fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+type+".js", valueMap));
	
							valueMap.put("columnName", key + "<");
							valueMap.put("columnId", "f." + key + ":lt");
							fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+type+".js", valueMap));
						} else if ("like".equals(compare)) {
							valueMap.put("columnId", "f." + key + ":like");
							// 子列表控件，默认使用文本框
							if ("sublistwinfield".equals(type)) {
								fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+"textfield"+".js", valueMap));
							} else {
								fields.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+type+".js", valueMap));
							}
						} 
					}
				}
				if (!StringUtil.isY(column.getQueryRequiredFlag())) {
					EasyMap easyMap = new EasyMap();
					easyMap.putValue("text", column.getDisplayName());
					easyMap.putValue("code", key);
					easyMap.putValue("type", column.getItemTypeArguments());
					easyMap.putValue("itemType", type);
					easyMap.putValue("defaultCompare", compare);
					colConditionList.add(easyMap);
				}
			}
			
			// Grid column definition: the header comes from getColNameOrId and the width from the
			// column's maximum length.
			colDefMap.put("text", column.getColNameOrId());
			colDefMap.put("align", "center");
			colDefMap.put("dataIndex", key);
			colDefMap.put("width", column.getMaxLength());
	
			// For a combo with dictionary arguments, the cached dictionary is embedded as a JSON
			// literal in a renderer function. A known value shows its value property, an unknown
			// one shows the raw value followed by a bracketed missing-item message, and an empty
			// value renders as an empty string.
			if ("combo".equalsIgnoreCase(type)
					&& !StringUtil.isBlank(column.getItemTypeArguments())) {
				Map<String, Object> combo = dictionaryService.getDictMapFromCache(column .getItemTypeArguments());
				String rendererScript = "function(value){ "
						+ " if(Ext.isEmpty(value)){return '';} \n"
						+ " return Ext.isEmpty(" + StringUtil.jsonFromObject(combo)
						+ "[value])? value + "
						+ "'["
						+ MessagesSupport.getMessage(
								"dis.jes.ioc.web.c.dis.DataQueryController.zdxqs", null, "字典项缺失", null)
						+ "]' : "
						+ StringUtil.jsonFromObject(combo)
						+ "[value]['value']"
						+ "}";
				colDefMap.put("rendererScript", rendererScript);
			}
			// colDefMap may already hold hidden=true from the common-field check.
			columns.add(colDefMap);
		}
	}

	/**
	 * 转义SQL字符串值中的单引号
	 * 
	 * @param value
	 *            原始值
	 * @return 转义后的值，null 原样返回
	 */
	private static String escapeSqlValue(String value) {
		// Doubling single quotes keeps a quote inside the value from ending the SQL string
		// literal, e.g. O'X becomes O''X.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 判断逗号分隔的字段名是否均为模板中的列
	 * 
	 * @param template
	 *            模板
	 * @param names
	 *            逗号分隔的字段名
	 * @return 均为模板列时返回 true
	 */
	private static boolean isTemplateColumnList(DisTemplateInfo template,
			String names) {
		// Blank input is rejected. Java's split drops trailing empty strings, so 'A,B,' is checked
		// as A and B, whereas 'A,,B' fails on its empty middle part.
		if (StringUtil.isBlank(names)) {
			return false;
		}
		for (String name : names.split(",")) {
			String trimmed = name.trim();
			if (trimmed.isEmpty() || template.getColumn(trimmed) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取查询结果集<br>
	 * eng desc : [Get range of query result set]
	 * 
	 * @param start
	 *            开始记录 <br>
	 *            eng desc : [Begin the record]
	 * @param limit
	 *            页面大小 <br>
	 *            eng desc : [The size of the page]
	 * @param params
	 *            请求参数 <br>
	 *            eng desc : [Request parameters]
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "getQueryReportDatas.ajax", params = "f=*.DIS0301")
	public Map<String, Object> getQueryReportDatas(
			@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam Map<String, String> params) {

		// The whole request map, including templateId, tableType, ssId and any f.COLUMN:op
		// filters, is passed on to the data service.
		DisTemplateInfo template = commonService
				.getTemplate(params.get("templateId"));
		String tName = "";
		String tableType = params.get("tableType");
		String ssId = params.get("ssId");
		List<DisTemplateColumn> columns = template.getDisTemplateColumn();
		
		// Subquery listing the institutions the current user holds for this subsystem; the bank
		// column is restricted to it with IN.
		String authSql = "select inst_id from jes_inst_authority where ss_id='"
				+ escapeSqlValue(ssId)
				+ "' and user_id= '"
				+ LoginManager.getUserId() + "'";
		String bankColumn = null;
		String targetSql = "";
		// 如果colId存在，并且colValue非空，则，将其加入到参数中
		if (StringUtil.isNotBlank(params.get("colId"))
				&& !StringUtil.isEmpty(params.get("colValue"))) {
			params.put("f." + params.get("colId") + ":eq",
					params.get("colValue"));
		}
		// If several columns are marked as bank columns, the last one in template order is used.
		for (DisTemplateColumn column : columns) {
			if (column.bankColumn()) {
				bankColumn = column.getColumnId();
			}
		}
		if ("temporary".equals(tableType)) {
			tName = template.getBussinessTName();
			if (bankColumn != null) {
				targetSql += (StringUtil.isBlank(targetSql) ? "" : " and ");
				targetSql += bankColumn + " in (" + authSql + ")";
			}
		} else if ("logTable".equals(tableType) || "fileTable".equals(tableType)) {
			// 版本表
			tName = "logTable".equals(tableType) ? template.getLogTName()
					: template.getFileTName();
			// VERSION_TIME_PK names the grouping columns. When all of them are template columns,
			// the table name is replaced by a join that keeps only the latest version per group
			// (see getLogSql).
			String uniqueColumn = params.get("VERSION_TIME_PK");
			if (null != uniqueColumn && !uniqueColumn.equals("")
					&& isTemplateColumnList(template, uniqueColumn)) {
				// 重写表名，采用分组查询，最新结果集
				tName = getLogSql(tName, uniqueColumn);
			}
			if (bankColumn != null) {
				targetSql += (StringUtil.isBlank(targetSql) ? "" : " and ");
				targetSql += bankColumn + " in (" + authSql + ")";
			}
		} else if (("source".equals(tableType))) {
			// A target filter of the form ='${BANK_ID}' is rewritten to IN the authority subquery,
			// e.g. DIS_BANK_ID='${BANK_ID}' becomes DIS_BANK_ID in (select inst_id ...). A filter
			// without the placeholder gets the bank column restriction appended with and.
			tName = template.getTableName();
			String strSql = template.getTargetFilter();
			if (!StringUtil.isEmpty(strSql)) {
				targetSql = strSql.replaceAll("\\=\\s*\\'\\$\\{BANK_ID\\}\\'",
						" in (" + authSql + ")");
				if (!strSql.contains("${BANK_ID}")) {
					if (bankColumn != null) {
						targetSql += (StringUtil.isBlank(targetSql) ? "" : " and ");
						targetSql += bankColumn + " in (" + authSql + ")";
					}
				}
			} else {
				if (bankColumn != null) {
					targetSql += (StringUtil.isBlank(targetSql) ? "" : " and ");
					targetSql += bankColumn + " in (" + authSql + ")";
				}
			}

		}
		// Any other tableType leaves tName and targetSql empty.
		List<Map<String, Object>> dataList = null;
		String selecteSql = template.getSelecteSql();
		EasyMap extMap = new EasyMap();// 存放额外的参数

		// 将机构字段名写入额外参数中
		extMap.putValue("DIS_BANK_ID", bankColumn);
		// A template with its own select SQL is queried through getDataList, which receives the
		// bank column name via extMap instead of targetSql. Otherwise the table query uses tName
		// and targetSql.
		if (StringUtil.isBlank(selecteSql)) {
			dataList = dataQueryService.getQueryReportDatas(start, limit, tName,
					params, targetSql);
		} else {
			dataList = dataQueryService.getDataList(template, params, extMap,
					start, limit);
		}

		Map<String, Object> infoMap = new HashMap<String, Object>();
		// Big-data templates skip the count query and report a fixed total of 999999.
		if ("Y".equals(template.getBigData())) {
			infoMap.put("count", "999999");
		} else {
			if (StringUtil.isBlank(selecteSql)) {
				infoMap.put("count", dataQueryService.getQueryReportDataCount(
						tName, params, targetSql));
			} else {
				infoMap.put("count", dataQueryService.getDataCount(selecteSql,
						params, extMap));
			}
		}
		infoMap.put("reportData", dataList);
		return infoMap;
	}

	/**
	 * 获得版本表查询最新版本的SQL 中间表返回表名和条件<br>
	 * eng desc : [
	 * <p>
	 * Version of the table To get the latest version of the query SQL
	 * Intermediate output table name and conditions
	 * </p>
	 * ]
	 * 
	 * @param tName
	 *            表名 <br>
	 *            eng desc : [The table name]
	 * @param uniqueColumn
	 *            分组字段 <br>
	 *            eng desc : [The packet field]
	 */
	public String getLogSql(String tName, String uniqueColumn) {
		// With tName T_LOG and uniqueColumn A,B this yields: T_LOG f1 inner join (select
		// A,B,max(VERSION_TIME) as VERSION_TIME from T_LOG group by A,B) f2 on f1.A = f2.A and
		// f1.B = f2.B and f1.VERSION_TIME=f2.VERSION_TIME. The last pk's trailing and is closed by
		// the VERSION_TIME condition.
		StringBuffer sql = new StringBuffer();
		sql.append(tName);
		sql.append(" f1 inner join (select ");
		sql.append(uniqueColumn);
		sql.append(",max(VERSION_TIME) as VERSION_TIME from ");
		sql.append(tName);
		sql.append(" group by ");
		sql.append(uniqueColumn);
		sql.append(") f2 on ");
		for (String pk : uniqueColumn.split(",")) {
			sql.append("f1." + pk + " = f2." + pk);
			sql.append(" and ");
		}
		sql.append("f1.VERSION_TIME=f2.VERSION_TIME");
		return sql.toString();
	}

	/**
	 * 获得记录详细信息<br>
	 * eng desc : [Get the record details]
	 * 
	 * @param templateId
	 *            模板ID <br>
	 *            eng desc : [Template ID]
	 * @param tableType
	 *            表类型(temporary:临时表,logTable:版本表,fileTable:过程中间表) <br>
	 *            eng desc : [Type (temporary: temporary table, logTable: Version
	 *            table, process fileTable intermediary table)]
	 * @param record
	 *            业务主键 <br>
	 *            eng desc : [Business key]
	 * @return ComplexProperty: {detailInfo: []}
	 */
	@RequestMapping(value = "getDetailInfo.ajax", params = "f=*.DIS0301")
	@ResponseBody
	public Object getDetailInfo(@RequestParam("templateId") String templateId,
			@RequestParam("tableType") String tableType,
			@RequestBody Map<String, Object> record) {
		// tName stays null for an unknown tableType, but then neither branch below runs and
		// detailInfo comes back empty.
		DisTemplateInfo template = commonService.getTemplate(templateId);
		String tName = null;
		if ("temporary".equals(tableType)) {
			tName = template.getBussinessTName();
		} else if ("logTable".equals(tableType)) {
			tName = template.getLogTName();
		} else if ("fileTable".equals(tableType)) {
			tName = template.getFileTName();
		} else if ("source".equals(tableType)) {
			tName = template.getTableName();
		}
		List<String> details = new LinkedList<String>();
		if ("temporary".equals(tableType)) {
			List<DisTemplateColumn> columns = template.getDisTemplateColumn();
			// The posted record is passed with the column list to getTmplateRecord to load the row
			// that the card fields display.
			Map<String, Object> tmplateRecord = commonService.getTmplateRecord(
					tName, columns, record);
			for (DisTemplateColumn column : columns) {
				if ("Y".equals(column.getDisplayInCard())) {
					Map<String, Object> paramMap = EditorFactory.getFieldModel(
							column, tmplateRecord);
					// Every card field is forced read-only; the other table types below also set
					// view=Y.
					paramMap.put("readOnly", true);
					details.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+column.getItemType()+".js",
							paramMap));
				}
			}
		} else if ("logTable".equals(tableType) || "source".equals(tableType)
				|| "fileTable".equals(tableType)) {
			// Version and file tables get an extra read-only VERSION_TIME text field marked as a
			// business key. It is appended to the physical columns before getTmplateRecord is
			// called, so it is part of the list that call receives.
			DisTemplateColumn verColumn = new DisTemplateColumn();
			List<DisTemplateColumn> columns = template.getPhysColumns();
			if ("logTable".equals(tableType) || "fileTable".equals(tableType)) {
				verColumn.setColumnId("VERSION_TIME");
				verColumn.setColumnName("时间戳");
				verColumn.setBusinessKey("Y");
				verColumn.setBankColumn("N");
				verColumn.setbTNameCol("N");
				verColumn.setDataDateColumn("N");
				verColumn.setValueType("S");
				verColumn.setEditable("N");
				verColumn.setDisplayInList("Y");
				verColumn.setDisplayInCard("Y");
				verColumn.setViewOrder(1000001);
				verColumn.setMaxLength(50);
				verColumn.setItemType("textfield");
				columns.add(verColumn);
			}
			Map<String, Object> tmplateRecord = commonService.getTmplateRecord(
					tName, columns, record);
			String itemType = null;
			for (DisTemplateColumn column : columns) {
				if ("Y".equals(column.getDisplayInCard())) {
					itemType = column.getItemType();
					Map<String, Object> paramMap = EditorFactory.getFieldModel(
							column, tmplateRecord);
					paramMap.put("readOnly", true);
					paramMap.put("view", "Y");
					details.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/"+itemType+".js",
							paramMap));
				}
			}
		}
		return new EasyMap().putValue("detailInfo", details);
	}

	/**
	 * 导出Excel
	 * 
	 * @param response
	 * @param params
	 * @param colId
	 *            字段ID，当点击字段值链接时要传入
	 * @param colValue
	 *            字段值，当点击字段值链接时要传入
	 */
	@ResponseBody
	@RequestMapping(value = "export2Excel.do", params = "f=*.DIS0301")
	public void export2Excel(HttpServletResponse response,
			@RequestParam Map<String, String> params,
			@RequestParam(value = "colId", required = false) String colId,
			@RequestParam(value = "colValue", required = false) String colValue,
			@RequestParam(value = "fs", required = false) String[] fs,
			@RequestParam(value = "vs", required = false) String[] vs,
			@RequestParam("ssId") String ssId) {
		// This map, not the request map, is what the export receives: only the fs/vs filters, the
		// clicked colId/colValue, an optional VERSION_TIME subquery and targetSql end up in it.
		Map<String, String> param = new HashMap<String, String>();
		String authSql = "select inst_id from jes_inst_authority where ss_id='" 
				+ escapeSqlValue(ssId) + "' and user_id= '" + LoginManager.getUserId() + "'"
		;
		String templateId = params.get("templateId");
		// tableType is trimmed before any comparison.
		String tableType = params.get("tableType").trim();
		DisTemplateInfo template = commonService.getTemplate(templateId);
		String tableName = "";
		String bankColumn = null;
		String targetSql = "";
		DisTemplateInfo tempDis = commonService.getTemplate(templateId);
		DisTemplateColumn column = null;
		List<DisTemplateColumn> columns = tempDis.getDisTemplateColumn();
		for (DisTemplateColumn column1 : columns) {
			if (column1.bankColumn()) {
				bankColumn = column1.getColumnId();
			}
		}

		// Only source tables build targetSql here; the other table types pass just the table name
		// and the collected filters.
		if ("temporary".equals(tableType)) {
			tableName = template.getBussinessTName();
		} else if ("logTable".equals(tableType)
				|| "fileTable".equals(tableType)) {
			tableName = "logTable".equals(tableType) ? template.getLogTName()
					: template.getFileTName();
			// VERSION_TIME is appended to the template's own column list for the export and
			// removed again after it returns, leaving just the template columns.
			columns = tempDis.getDisTemplateColumn();
			column = new DisTemplateColumn();
			column.setColumnId("VERSION_TIME");
			column.setColumnName("时间戳");
			columns.add(column);
			// The value carries the grouping columns plus one trailing character, e.g. 'A,B,'.
			// After that character is dropped and A and B are confirmed as template columns, the
			// filter becomes (select max(VERSION_TIME) from T group by A,B).
			String key = params.get("f.VERSION_TIME:eq");
			if (StringUtil.isNotBlank(key)
					&& isTemplateColumnList(template, key.substring(0, key.length() - 1))) {
				String sql = "(select max(VERSION_TIME) from " + tableName;
				param.put("f.VERSION_TIME:eq",
						sql + " group by " + key.substring(0, key.length() - 1)
								+ ")");
			}
		} else if ("source".equals(tableType)) {
			tableName = template.getTableName();
			String strSql = template.getTargetFilter();
			if (!StringUtil.isEmpty(strSql)) {
				targetSql = strSql.replaceAll("\\=\\s*\\'\\$\\{BANK_ID\\}\\'",
						" in (" + authSql + ")");
				if (!strSql.contains("${BANK_ID}")) {
					if (bankColumn != null) {
						targetSql += (StringUtil.isBlank(targetSql) ? "" : " and ");
						targetSql += bankColumn + " in (" + authSql + ")";
					}
				}
			} else {
				if (bankColumn != null) {
					targetSql += (StringUtil.isBlank(targetSql) ? "" : " and ");
					targetSql += bankColumn + " in (" + authSql + ")";
				}
			}
		}
		// 将查询条件放入集合
		if (fs != null) {
			// fs and vs are parallel name/value arrays. Every t. is removed from a name, so t.NAME
			// becomes NAME, and names without a matching value are skipped.
			for (int i = 0; i < fs.length; i++) {
				if (vs.length > i) {
					param.put(fs[i].replaceAll("t\\.", ""), vs[i]);
				}
			}
		}
		// 如果字段值不为空
		if (!StringUtil.isBlank(colId) && !StringUtil.isBlank(colValue)) {
			// The clicked field filter is added after the fs/vs pairs, so it wins over an fs entry
			// with the same key.
			param.put("f." + colId + ":eq", colValue);
		}

		if (StringUtil.isNotBlank(targetSql)) {
			param.put("targetSql", targetSql);
		}
		// 导出数据
		disDataWriteSubService.exportByToTemplate(templateId, param, response,
				tableName, "source".equals(tableType));
		if ("logTable".equals(tableType) || "fileTable".equals(tableType)) {
			columns.remove(column);
		}
	}
}
