/*
 * Serves a single-table record maintenance screen that is driven by the template looked up by
 * templateId on every request. The page action walks the template's physical columns to build grid
 * column scripts, store fields, search conditions and business keys. It merges them through
 * classpath text templates into one script that the view renders. The other endpoints page through
 * the rows, build the insert and update forms, save, update or delete one row, and export. No
 * per-request state is kept in fields; each handler reads the template again and works only
 * through the injected services and static helpers.
 */
package jes.ioc.web.c.dis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.dao.dis.CommonMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.s.dis.DisCommonService;
import jes.ioc.s.dis.DisDataWriteSubService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.ButtonService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.MessagesSupport;
import jes.utils.MapUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 导航至模板展现页
 */
@Controller
public class SoloAddRecordController {

	/**
	 * Written to only in the catch blocks of the save, update and delete handlers.
	 */
	private static final Logger logger = Logger.getLogger(SoloAddRecordController.class);

	@Autowired
	private DisCommonService commonService;

	@Autowired
	private CommonMapper commonMapper;

	@Autowired
	private DisDataWriteSubService disDataWriteSubService;

	@Autowired
	private ButtonService buttonService;

	/**
	 * 查询数据
	 * 
	 * @param model
	 * @param templateId
	 *            模板id
	 * @param ssId
	 *            子系统id
	 * @return
	 */
	@RequestMapping(value = "soloAddRecord.do", params = "f=*.1111")
	public String soloAddRecord(ModelMap model, @RequestParam("ssId") String ssId, @RequestParam("templateId") String templateId) {
		// 查询模板根据模板ID
		DisTemplateInfo template = commonService.getTemplate(templateId);
		// Every physical column is added to storeFields, but only columns shown in the list get a
		// grid column script and a search condition.
		List<DisTemplateColumn> columnList = template.getPhysColumns();
		List<String> storeFields = new ArrayList<String>();
		List<String> columnJsList = new ArrayList<String>();
		List<Map<String, String>> colConditionList = new ArrayList<Map<String, String>>();
		List<String> businessKeys = new ArrayList<String>();
		// 拼接参数
		for (DisTemplateColumn column : columnList) {
			String columnId = column.getColumnId();

			// Business-key columns are collected whether or not they are shown in the list.
			if (column.businessKey()) {
				businessKeys.add(columnId);
			}

			// A fresh model is needed per column because column.js is merged once for each column,
			// and a shared map would carry editorJs or renderer over from an earlier column.
			Map<String, Object> columnJsModel = new HashMap<String, Object>();

			storeFields.add(columnId);
			if (column.displayInList()) {// 设置展现的列
				// The editor script path is built from the item type, so an item type of "text"
				// loads /vm/dis/template/editor/text.js, and the renderer comes from the same
				// column model.
				if ("Y".equals(column.getEditable())) {// 表格设置可编辑控件
					// 添加列编辑配置
					Map<String, Object> data = EditorFactory.getColumnModel(column);
					String script = TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/" + column.getItemType() + ".js", data);
					columnJsModel.put("editorJs", script);
					columnJsModel.put("renderer", data.get("rendererMap"));
				} else {
					// A read-only column gets a renderer only when it has item type arguments;
					// getRenderer fills columnJsModel in place.
					if (!StringUtil.isBlank(column.getItemTypeArguments())) {
						commonService.getRenderer(columnJsModel, column);
					}
				}
				columnJsModel.put("dataIndex", columnId);
				columnJsModel.put("text", column.getColNameOrId());
				columnJsList.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/column.js", columnJsModel));

				// The search condition uses the display name as its label, while the grid header
				// above uses getColNameOrId.
				colConditionList.add(MapUtil.mapAnything(new HashMap<String, String>(), "text", column.getDisplayName(), "code", columnId,
						"type", column.getItemTypeArguments(), "itemType", column.getItemType(), "defaultCompare",
						column.getDefaultCompare()));
			}
		}

		// The array holds alternating keys and values, so "ssId" is paired with ssId, "templateId"
		// with templateId, and so on.
		Map<String, Object> dataParam = MapUtil.mapAnything(new Object[] { "ssId", ssId, "templateId", templateId, "colConditionList",
				colConditionList, "columnList", columnJsList, "storeFiledList", storeFields, "businessKey", businessKeys, "addNewAble",
				template.getAddnewable(), "canFindHistory", template.getCanFindHistory(), "deleteAbled", template.getDeleteable() });
		// The config key is prefixed with the subsystem id: ssId "A1" reads "A1.EXPORT_WAY" and
		// falls back to "add".
		dataParam.put("exportWay", JesConfig.getConfigValue(ssId + ".EXPORT_WAY", "add"));

		// 追加上传下载数据下载错误日志窗口
		dataParam.put("uploadWin", TextTemplateUtil.mergingByClassPath("/vm/dis/uploadWin.js", dataParam));
		dataParam.put("uploadWinLog", TextTemplateUtil.mergingByClassPath("/vm/pub/onlineLogWindow.js", dataParam));

		Map<String, Object> delDataParam = new HashMap<String, Object>();
		// The byte-check script gets its own model holding only bytelen, read from JES_BYTE_CODE
		// with a default of 2.
		delDataParam.put("bytelen", JesConfig.getConfigValue("JES_BYTE_CODE", 2L));
		dataParam.put("byteverify", TextTemplateUtil.mergingByClassPath("/vm/dis/byteVerify.js", delDataParam));

		// The page script is merged last so that it can embed every fragment above, and the view
		// name returned renders the model's content.
		model.put("content", TextTemplateUtil.mergingByClassPath("/vm/dis/secend/soloAddRecord.js", dataParam));
		return "nojspDownload";
	}

	@ResponseBody
	@RequestMapping(value = "selectSoloColumnData.ajax", params = "f=*.1111")
	public HashMap<String, Object> selectSoloColumnData(@RequestParam("templateId") String templateId, @RequestParam("ssId") String ssId,
			@RequestParam("start") int start, @RequestParam("limit") int limit, @RequestParam Map<String, String> sqlParam) {
		// sqlParam holds every request parameter, including templateId, ssId, start and limit, and
		// it is passed whole to both mapper queries together with the keys added below.
		DisTemplateInfo template = commonService.getTemplate(templateId);

		// A non-empty colValue adds a key built from colId; colId NAME and colValue "ab" give
		// "f.t.NAME:like" = "ab".
		if (!StringUtil.isEmpty(sqlParam.get("colValue"))) {// 设置模糊搜索
			sqlParam.put("f.t." + sqlParam.get("colId") + ":like", sqlParam.get("colValue"));
		}

		// When the buffer flag is not "Y", tableName is replaced by a subquery over the business
		// table, so the mapper reads only the filtered rows.
		if (!"Y".equals(template.getBufferFlag())) {
			String filterSql = null;
			String targetFilter = template.getTargetFilter();

			// 重新处理targetFilter中BANK_ID
			if (StringUtil.isNotBlank(targetFilter)) {
				// Each "= '${BANK_ID}'" (spaces before the quote allowed) becomes the login's
				// institution id, e.g. "BANK_CODE = '${BANK_ID}'" turns into "BANK_CODE = '001'"
				// for institution 001. The filter is then ORed with rows this user entered.
				String targetfilterbankid = targetFilter.replaceAll("\\=\\s*\\'\\$\\{BANK_ID\\}\\'",
						" = '" + LoginManager.getLogin().getInstId() + "'");
				filterSql = "((" + targetfilterbankid + ") or ( DIS_USER='" + LoginManager.getUserId() + "' and DIS_DATA_FROM='USER'))";
			} else {
				// With no target filter, every row of the business table is selected.
				filterSql = " 1=1";
			}

			sqlParam.put("tableName", " (select * from " + template.getBussinessTName() + " where  " + filterSql + " )");
		}

		// 获取模板数据集合
		List<?> commonColumnList = commonMapper.getSoloDataPagging(new RowBounds(start, limit), sqlParam);
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("commonColumnList", commonColumnList);
		// For big-data templates the count query is skipped and a fixed string is returned as the
		// total.
		if ("Y".equals(template.getBigData())) {
			result.put("commonColumnListC", "999999");
		} else {
			// 获取结果行数
			result.put("commonColumnListC", commonMapper.getSoloDataCount(sqlParam));
		}
		return result;
	}

	/**
	 * 跳转到新增页面, 点击新增按钮触发
	 * 
	 * @param templateId
	 *            模板id
	 * @param ssId
	 *            子系统id
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "getSoloInsertPage.ajax", params = "f=*.1111")
	public String getSoloInsertPage(@RequestParam("templateId") String templateId, @RequestParam("ssId") String ssId) {

		Map<String, Object> dataParam = new HashMap<String, Object>();
		// Field models are built from an empty map, so the insert form starts with no values
		// filled in.
		DisTemplateInfo dti = commonService.getTemplate(templateId);
		List<DisTemplateColumn> columnList = dti.getPhysColumns();
		// LinkedHashMap keeps the item groups in the order in which their first column appears.
		LinkedHashMap<String, List<String>> columnJsMap = new LinkedHashMap<String, List<String>>();
		for (DisTemplateColumn column : columnList) {
			// Any column with an item type gets an editor; unlike the update page, displayInCard
			// is not checked here.
			if (!StringUtil.isBlank(column.getItemType())) {// 是新增编辑项的数据
															// 添加column的js到list
				addColumnJs(columnJsMap, column, EditorFactory.getFieldModel(column, new HashMap<String, Object>()));
			}
		}

		dataParam.put("columnJsMap", columnJsMap);

		// 新增时关闭按钮是否显示
		dataParam.put("closable", "Y");
		dataParam.put("templateId", templateId);
		dataParam.put("title", MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.SoloAddRecordController.ywsjxz", null, "业务数据新增", null));
		// The save URL carries ssId, while templateId reaches the template through dataParam.
		dataParam.put("saveUpdateUrl", "saveSoloDataWrite.ajax?f=*.1111&ssId=" + ssId);
		dataParam.put("bKeys", dti.getBussinessKey());
		dataParam.put("ssId", ssId);
		dataParam.put("exValid", commonService.getExValidJS(templateId, ssId));
		dataParam.put("exListener", commonService.getExListenerJS(templateId, ssId));
		dataParam.put("fillingInstructions", buttonService.getButtonByKey(ssId, "fillingInstructions").getExtJsSimpleScript());
		// Insert and update share one template and differ only in the keys set, such as title,
		// saveUpdateUrl and the record passed on update.
		return TextTemplateUtil.mergingByClassPath("/vm/dis/template/updateTemplate.js", dataParam);
	}

	/**
	 * Groups editor scripts by the column's item group, creating each group's list on first use; a
	 * null group becomes its own key.
	 */
	private void addColumnJs(Map<String, List<String>> columnJsMap, DisTemplateColumn column, Map<String, Object> fieldModel) {
		String itemGroup = column.getItemGroup();
		List<String> colList = columnJsMap.get(itemGroup);
		if (null == colList) {
			colList = new ArrayList<String>();
			columnJsMap.put(itemGroup, colList);
		}
		String script = TextTemplateUtil.mergingByClassPath("/vm/dis/template/editor/" + column.getItemType() + ".js", fieldModel);
		colList.add(script);
	}

	/**
	 * 保存新增数据
	 * 
	 * @param dataParam
	 *            新增的数据
	 * @param templateId
	 *            模板ID
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "saveSoloDataWrite.ajax", params = "f=*.1111")
	public EasyResult4FormSubmit saveSoloDataWrite(@RequestParam Map<String, Object> dataParam,
			@RequestParam(value = "templateId", required = false) String templateId) {
		try {

			DisTemplateInfo template = commonService.getTemplate(templateId);
			String bussinessTName = template.getBussinessTName();
			// Before inserting, a count query checks the business keys; keys starting with "DIS_"
			// are skipped.
			List<String> keysList = template.getBusinessKeys();
			StringBuffer filter = new StringBuffer();
			List<Object> filterArgs = new ArrayList<Object>();
			// Keys [ID, DIS_USER, CODE] give " and ID=? and CODE=?". Each value is bound through
			// String.valueOf, so a key absent from the request is compared as the text "null".
			for (String filed : keysList) {
				if (filed.startsWith("DIS_")) {
					continue;
				}
				filter.append(" and " + filed + "=?");
				filterArgs.add(String.valueOf(dataParam.get(filed)));
			}
			// If every key starts with "DIS_", the filter is empty and the count covers the whole
			// table, so any existing row blocks the insert.
			String querysql = "select count(1) from " + bussinessTName + " where (1=1) " + filter;
			int count = JdbcSupportDAO.getJdbcTemplate().queryForObject(querysql, filterArgs.toArray(), Integer.class);
			if (count != 0) {
				return new EasyResult4FormSubmit(false, MessagesSupport.getMessage(
						"dis.jes.ioc.web.c.dis.SoloAddRecordController.gsjyjczqxgzj", null, "该数据已经存在，请修改主键", null));
			}
			// Success is reported only when exactly one row is inserted. Any exception is logged
			// and answered with the same failure message.
			int num = commonService.insertDataWrite(bussinessTName, dataParam, template.getPhysColumns());
			if (num == 1) {
				return new EasyResult4FormSubmit(true, MessagesSupport.getMessage(
						"dis.jes.ioc.web.c.dis.SoloAddRecordController.xzywsjcg", null, "新增业务数据成功！", null));
			}
			return new EasyResult4FormSubmit(false, MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.SoloAddRecordController.xzyesjsb",
					null, "新增业务数据失败！", null));

		} catch (Exception e) {
			logger.error("", e);
			return new EasyResult4FormSubmit(false, MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.SoloAddRecordController.xzyesjsb",
					null, "新增业务数据失败！", null));
		}
	}

	/**
	 * 跳转到修改页面, 表格中编辑按钮触发
	 * 
	 * @param pkObject
	 *            传入的默认主键参数
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "getSoloUpdatePage.do", params = "f=*.1111")
	public String getSoloUpdatePage(@RequestBody Map<String, Object> pkObject) {
		// The JSON body must hold templateId, ssId and pkObject; the record found by pkObject
		// prefills every field model below.
		String templateId = (String) pkObject.get("templateId");
		String ssId = (String) pkObject.get("ssId");
		Map<?, ?> query = (Map<?, ?>) pkObject.get("pkObject");
		DisTemplateInfo dti = commonService.getTemplate(templateId);
		String btname = dti.getBussinessTName();
		List<DisTemplateColumn> columnList = dti.getPhysColumns();
		Map<String, Object> tmplateRecord = commonService.getTmplateRecord(btname, columnList, (Map) query);
		LinkedHashMap<String, List<String>> columnJsMap = new LinkedHashMap<String, List<String>>();
		for (DisTemplateColumn column : columnList) {
			// Only columns shown in the card that also have an item type get an editor.
			if (!column.displayInCard()) {
				continue;
			}
			if (StringUtil.isBlank(column.getItemType())) {
				continue;
			}
			Map<String, Object> fieldModel = EditorFactory.getFieldModel(column, tmplateRecord);
			// Columns that are not editable, or whose editable flag is "A", are shown read-only
			// through disabledField.
			if (!column.editable() || ("A".equals(column.getEditable()))) {// 直接显示不可编辑
				disabledField(fieldModel);
			}
			addColumnJs(columnJsMap, column, fieldModel);
		}

		Map<String, Object> dataParam = new HashMap<String, Object>();
		dataParam.put("columnJsMap", columnJsMap);
		// The whole loaded record is also passed to the template under dataParam.
		dataParam.put("dataParam", tmplateRecord);
		dataParam.put("templateId", templateId);
		dataParam.put("title", MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.SoloAddRecordController.ywsjxg", null, "业务数据修改", null));
		// Unlike the insert page, the update URL carries no ssId.
		dataParam.put("saveUpdateUrl", "updateSoloDataWrite.ajax?f=*.1111");
		dataParam.put("bKeys", dti.getBussinessKey());
		dataParam.put("ssId", ssId);
		// 修改时关闭按钮是否显示
		dataParam.put("closable", "Y");

		dataParam.put("exValid", commonService.getExValidJS(templateId, ssId));
		dataParam.put("exListener", commonService.getExListenerJS(templateId, ssId));
		dataParam.put("fillingInstructions", buttonService.getButtonByKey(ssId, "fillingInstructions").getExtJsSimpleScript());
		return TextTemplateUtil.mergingByClassPath("/vm/dis/template/updateTemplate.js", dataParam);
	}

	@ResponseBody
	@RequestMapping(value = "updateSoloDataWrite.ajax", params = "f=*.1111")
	public EasyResult4FormSubmit updateDataWrite(@RequestParam Map<String, Object> dataParam,
			@RequestParam(value = "templateId", required = false) String templateId) {
		try {

			// The update is left wholly to the service; on failure the exception message is
			// appended to the user message.
			commonService.updateSoloDataWrite(templateId, dataParam);
			return new EasyResult4FormSubmit(true, MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.SoloAddRecordController.xgyesjcg",
					null, "修改业务数据成功！", null));
		} catch (Exception e) {
			logger.error("", e);
			return new EasyResult4FormSubmit(false, MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.SoloAddRecordController.xgywsjsb",
					null, "修改业务数据失败！", null) + e.getMessage());
		}
	}

	@ResponseBody
	@RequestMapping(value = "deleteSoloColumnData.ajax", params = "f=*.1111")
	public String deleteColumnData(@RequestBody Map<String, Object> pkObject) {
		try {
			// The deletable flag is checked before anything is removed. This handler returns a
			// plain message string rather than a result object.
			Map<?, ?> query = (Map<?, ?>) pkObject.get("pkObject");
			DisTemplateInfo template = commonService.getTemplate((String) pkObject.get("templateId"));
			if (!"Y".equals(template.getDeleteable())) {
				return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.SoloAddRecordController.gmbbyxscysj", null, "该模板不允许删除源数据！",
						null);
			}

			String bussinessTName = template.getBussinessTName();
			// Success needs exactly one deleted row; zero or several rows give the failure
			// message.
			if (commonService.deleteBusinessData(bussinessTName, (Map) query, "SOLO") == 1) {
				return MessagesSupport
						.getMessage("dis.jes.ioc.web.c.dis.SoloAddRecordController.scywsjcg", null, "删除业务数据成功！", null);
			}
			return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.SoloAddRecordController.scywsjsb", null, "删除业务数据失败！", null);
		} catch (Exception e) {
			logger.error("删除业务数据失败！", e);
			return MessagesSupport.getMessage("dis.jes.ioc.web.c.dis.SoloAddRecordController.scywsjsb", null, "删除业务数据失败！", null);
		}
	}

	@RequestMapping(value = "exportSoloReport.do", params = "f=*.1111")
	public void exportReport(HttpServletResponse response, @RequestParam("templateId") String templateId,
			@RequestParam("ssId") String ssId,
			@RequestParam(value = "fs", required = false) String[] queryFields,
			@RequestParam(value = "vs", required = false) String[] fieldValues) {
		// fs[i] is paired with vs[i] up to the shorter array, and every "t." is removed from the
		// name, so "t.NAME" becomes "NAME". If either array is missing, no filters are passed.
		Map<String, String> params = new HashMap<String, String>();
		if (queryFields != null && fieldValues != null) {
			for (int i = 0; i < queryFields.length && fieldValues.length > i; i++) {
				params.put(queryFields[i].replaceAll("t\\.", ""), fieldValues[i]);
			}
		}
		disDataWriteSubService.exportByToTemplate(templateId,params, response, null, true);
	}
	 
	
	/**
	 * Marks a field model read-only and sets its base CSS class before the editor script is
	 * merged.
	 */
	private void disabledField(Map<String, Object> field) {
		field.put("readOnly", true);
		field.put("baseCls", "x-item-disabled");
	}
}
