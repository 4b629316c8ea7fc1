/*
 * Serves data-entry templates and the edits made to their business tables. getTemplate builds a
 * template from mapper rows, an optional stored Excel workbook and a set of appended system
 * columns, then caches it by template id. Almost every other method starts from that cached
 * template to get the table name, business keys and editable columns. Writes build SQL text by
 * filling ${...} placeholders through StringUtil.makeTruthString, doubling single quotes in
 * values, and run it through CommonMapper or JdbcSupportDAO's JdbcTemplate. Other methods read
 * task logs, lock rows, re-extract buffered data and count rows per operate flag and per flow
 * step.
 */
package jes.ioc.s.dis;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import jes.dis.tools.CreateSqlTool;
import jes.dis.v.comp.EditorFactory;
import jes.ioc.dao.dis.CommonMapper;
import jes.ioc.dao.dis.DisTemplateTaskMapper;
import jes.ioc.entity.dis.DataParams;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.DisUpdateDataPlugin;
import jes.ioc.s.vine.FlowService;
import jes.pub.entity.FileExpand;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.LoginManager;
import jes.subsystem.PluginCaller;
import jes.subsystem.dao.FileExpandMapper;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.JesScriptService;
import jes.subsystem.s.PluginService;
import jes.tools.EasyMap;
import jes.tools.ObjectBuilder;
import jes.utils.CacheUtil;
import jes.utils.JdbcUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;
import jes.vine.entity.Step;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
public class DisCommonService {
    private static final Logger logger = Logger.getLogger(DisCommonService.class);
    /**
     * Cache name under which getTemplate stores each built DisTemplateInfo, keyed by template id.
     * The static block registers it with CacheUtil when the class loads, so it exists before any
     * instance reads it.
     */
    public static String TEMPLATE_CACHE = "TEMPLATE_CACHE";
    static {
        CacheUtil.registerCache(TEMPLATE_CACHE, "模板信息缓存", "DIS");
    }
    @Autowired
    private CommonMapper commonMapper;

    @Autowired
    private DisTemplateTaskMapper disTemplateTaskmapper;

    @Autowired
    InstMapper instMapper;

    @Autowired
    private FileExpandMapper fileExpandMapper;

    @Autowired
    private JesScriptService jesScriptService;
    
    @Autowired
    private PluginService   pluginService;
    
    @Autowired
	private DictionaryService dictionaryService;

    @Autowired
	private FlowService flowService;
    
    /**
     * Runs after Spring has injected the fields, so EditorFactory receives a service whose mappers
     * and services are already set.
     */
    @PostConstruct
    private void init() {
    	EditorFactory.setDisCommonService(this);
    }
    
    /**
     * Returns the cached template for templateId and runs the ObjectBuilder only when CacheUtil
     * needs to build the value. Callers such as saveUpdateDataWrite use the result without a null
     * check, so an unknown id surfaces there as a NullPointerException.
     */
    public DisTemplateInfo getTemplate(final String templateId) {
    	return (DisTemplateInfo) CacheUtil.getCacheValue(TEMPLATE_CACHE, templateId, new ObjectBuilder(){
			@Override
			public Object getObject() {
		        DisTemplateInfo templateInfo = commonMapper.getTemplateInfo(templateId);
		        if(null == templateInfo){
		        	logger.error("模板【" + templateId + "】不存在！");
		        	return null;
		        }
		        // The workbook is stored as a file blob keyed by the subsystem id and
		        // 'dis.importTemplate.' plus the template id. Only when a blob exists is the
		        // template marked as Excel-based and the <define> sheet parsed for its start row
		        // and end column.
		        FileExpand fileImg = fileExpandMapper.getFileImg(templateInfo.getSsId(), "dis.importTemplate." + templateId);
		        if (fileImg != null && fileImg.getFileBlob() != null) {
		            templateInfo.setExcelTpl(true);
		            templateInfo.setExcelBlob(fileImg.getFileBlob());

		            parseExcelNum(templateInfo);

		        }

		        // itemGroup becomes the group of the last column, in mapper order, that has a
		        // group, is not a sublist column and is neither an uploadgrid nor a formSub item.
		        // The system columns below all join that group, or get null if no column
		        // qualifies. Example: A in G1, B in G2 but a sublist column, and C in G3 give G3.
		        List<DisTemplateColumn> templateColumn = commonMapper.getTemplateColumn(templateId);
		        String itemGroup = null;
		        if (0 < templateColumn.size()) {
		            for (DisTemplateColumn column : templateColumn) {
		                if (column.getItemGroup() != null && !column.isSublistColumn()
		                        && !"uploadgrid".equals(column.getItemType())
		                        && !"formSub".equals(column.getItemType())) {
		                    itemGroup = column.getItemGroup();
		                }
		            }
		        }
		        String ssId = templateInfo.getSsId();
		        // 添加操作人
		        DisTemplateColumn disUser = new DisTemplateColumn();
		        DisTemplateColumn disOpertionCol = new DisTemplateColumn();
		        DisTemplateColumn disDataFormCol = new DisTemplateColumn();
		        DisTemplateColumn disDataDateCol = new DisTemplateColumn();
		        DisTemplateColumn disBankCol = new DisTemplateColumn();
		        DisTemplateColumn disVerifyStatusCol = new DisTemplateColumn();
		        DisTemplateColumn disEdLockStatusCol = new DisTemplateColumn();
		        disUser.setColumnId("DIS_USER");
		        disUser.setColumnName(JesConfig.getConfigValue(ssId + ".disUserColumnName", "操作人"));
		        disUser.setBusinessKey("N");
		        disUser.setBankColumn("N");
		        disUser.setbTNameCol("N");
		        disUser.setDataDateColumn("N");
		        disUser.setValueType("S");
		        disUser.setEditable("N");
		        // DIS_USER is the only system column with displayInList 'N'; the other six are set
		        // to 'Y'.
		        disUser.setDisplayInList("N");
		        disUser.setViewOrder(1000001);
		        disUser.setMaxLength(20);
		        disUser.setItemGroup(itemGroup);
		
		        disOpertionCol.setColumnId("DIS_OPERATE_FLAG");
		        disOpertionCol
		                .setColumnName(JesConfig.getConfigValue(ssId + ".disOperFlagColumnName", "操作标识"));
		        disOpertionCol.setBusinessKey("N");
		        disOpertionCol.setBankColumn("N");
		        disOpertionCol.setbTNameCol("N");
		        disOpertionCol.setDataDateColumn("N");
		        disOpertionCol.setValueType("S");
		        disOpertionCol.setEditable("N");
		        disOpertionCol.setDisplayInList("Y");
		        disOpertionCol.setItemType("combo");// 类型为combo
		        disOpertionCol.setItemTypeArguments("DIS_OPERATE_FLAG");
		        disOpertionCol.setViewOrder(1000002);
		        disOpertionCol.setMaxLength(1);
		        disOpertionCol.setItemGroup(itemGroup);
		
		        // 添加数据来源
		        disDataFormCol.setColumnId("DIS_DATA_FROM");
		        disDataFormCol.setColumnName(JesConfig.getConfigValue(ssId + ".disDataFormColumnName", "数据来源"));
		        disDataFormCol.setBusinessKey("N");
		        disDataFormCol.setBankColumn("N");
		        disDataFormCol.setbTNameCol("N");
		        disDataFormCol.setDataDateColumn("N");
		        disDataFormCol.setValueType("S");
		        disDataFormCol.setEditable("N");
		        disDataFormCol.setDisplayInList("Y");
		        disDataFormCol.setItemType("combo");
		        disDataFormCol.setItemTypeArguments("DIS_DATA_FROM");
		        disDataFormCol.setViewOrder(1000003);
		        disDataFormCol.setMaxLength(4);
		        disDataFormCol.setItemGroup(itemGroup);
		
		        // 数据日期
		        disDataDateCol.setColumnId("DIS_DATA_DATE");
		        disDataDateCol.setColumnName(JesConfig.getConfigValue(ssId + ".disDataDateColumnName", "数据日期"));
		        // DIS_DATA_DATE and DIS_BANK_ID are the only system columns marked as business
		        // keys. getTmplateRecord therefore filters on them together with the template's
		        // own key columns.
		        disDataDateCol.setBusinessKey("Y");
		        disDataDateCol.setBankColumn("N");
		        disDataDateCol.setbTNameCol("N");
		        disDataDateCol.setDataDateColumn("N");
		        disDataDateCol.setValueType("S");
		        disDataDateCol.setEditable("N");
		        disDataDateCol.setDisplayInList("Y");
		        disDataDateCol.setViewOrder(1000004);
		        disDataDateCol.setItemType("datefield");
		        disDataDateCol.setMaxLength(10);
		        disDataDateCol.setItemGroup(itemGroup);
		
		        // 机构
		        disBankCol.setColumnId("DIS_BANK_ID");
		        disBankCol.setColumnName(JesConfig.getConfigValue(ssId + ".disBankColumnName", "机构"));
		        disBankCol.setBusinessKey("Y");
		        disBankCol.setBankColumn("N");
		        disBankCol.setbTNameCol("N");
		        disBankCol.setDataDateColumn("N");
		        disBankCol.setValueType("S");
		        disBankCol.setEditable("N");
		        disBankCol.setDisplayInList("Y");
		        disBankCol.setViewOrder(1000005);
		        disBankCol.setMaxLength(20);
		        disBankCol.setItemGroup(itemGroup);
		
		        // 校验状态
		        disVerifyStatusCol.setColumnId("DIS_VERIFY_STATUS");
		        disVerifyStatusCol
		                .setColumnName(JesConfig.getConfigValue(ssId + ".disVerifyStatusColumnName", "校验状态"));
		        disVerifyStatusCol.setBusinessKey("N");
		        disVerifyStatusCol.setBankColumn("N");
		        disVerifyStatusCol.setbTNameCol("N");
		        disVerifyStatusCol.setDataDateColumn("N");
		        disVerifyStatusCol.setValueType("S");
		        disVerifyStatusCol.setEditable("N");
		        disVerifyStatusCol.setDisplayInList("Y");
		        disVerifyStatusCol.setItemType("combo");
		        disVerifyStatusCol.setItemTypeArguments("DIS_VERIFY_STATUS");
		        // Only the verify-status column takes its view order from configuration, under
		        // ssId + '.ORDER_DIS_VERIFY_STATUS', defaulting to 1000006. The long setting is
		        // cast to int.
		        disVerifyStatusCol.setViewOrder((int) JesConfig.getConfigValue(ssId + ".ORDER_DIS_VERIFY_STATUS",
		                1000006L));
		        disVerifyStatusCol.setMaxLength(7);
		        disVerifyStatusCol.setItemGroup(itemGroup);
		
		        // 数据锁
		        disEdLockStatusCol.setColumnId("DIS_EDIT_LOCK");
		        disEdLockStatusCol.setColumnName(JesConfig.getConfigValue(ssId + ".disEdLockColumnName", "数据锁"));
		        disEdLockStatusCol.setBusinessKey("N");
		        disEdLockStatusCol.setBankColumn("N");
		        disEdLockStatusCol.setbTNameCol("N");
		        disEdLockStatusCol.setDataDateColumn("N");
		        disEdLockStatusCol.setValueType("S");
		        disEdLockStatusCol.setEditable("N");
		        disEdLockStatusCol.setDisplayInList("Y");
		        disEdLockStatusCol.setItemType("combo");
		        disEdLockStatusCol.setItemTypeArguments("DIS_EDIT_LOCK");
		        disEdLockStatusCol.setViewOrder(1000007);
		        disEdLockStatusCol.setMaxLength(1);
		        disEdLockStatusCol.setItemGroup(itemGroup);
		
		        // The table's field types are read so that the two extra status columns are added
		        // only when the table has both DIS_VERIFY_OUTER and DIS_WARN_STATUS. If the lookup
		        // fails, the error is logged and the template is built as if neither field
		        // existed.
		        Map<String, String> fieldType = null;
		        try {
		            fieldType = JdbcSupportDAO.getFieldType(templateInfo.getBussinessTName());
		        } catch (Exception e) {
		            logger.error("没有对应的表：" + templateInfo.getBussinessTName(), e);
		        }
		
		        if (fieldType != null && fieldType.containsKey("DIS_VERIFY_OUTER")
		                && fieldType.containsKey("DIS_WARN_STATUS")) {
		            // 添加表间校验状态
		            DisTemplateColumn disVerifyOuterCol = new DisTemplateColumn();
		            disVerifyOuterCol.setColumnId("DIS_VERIFY_OUTER");
		            disVerifyOuterCol.setColumnName("表间校验");
		            disVerifyOuterCol.setBusinessKey("N");
		            disVerifyOuterCol.setBankColumn("N");
		            disVerifyOuterCol.setbTNameCol("N");
		            disVerifyOuterCol.setDataDateColumn("N");
		            disVerifyOuterCol.setValueType("S");
		            disVerifyOuterCol.setEditable("N");
		            disVerifyOuterCol.setDisplayInList("Y");
		            disVerifyOuterCol.setItemType("combo");
		            disVerifyOuterCol.setItemTypeArguments("DIS_VERIFY_STATUS");
		            disVerifyOuterCol.setViewOrder(1000008);
		            disVerifyOuterCol.setMaxLength(7);
		            disVerifyOuterCol.setItemGroup(itemGroup);
		
		            // 添加预警状态
		            DisTemplateColumn disWarnStatusCol = new DisTemplateColumn();
		            disWarnStatusCol.setColumnId("DIS_WARN_STATUS");
		            disWarnStatusCol.setColumnName("预警状态");
		            disWarnStatusCol.setBusinessKey("N");
		            disWarnStatusCol.setBankColumn("N");
		            disWarnStatusCol.setbTNameCol("N");
		            disWarnStatusCol.setDataDateColumn("N");
		            disWarnStatusCol.setValueType("S");
		            disWarnStatusCol.setEditable("N");
		            disWarnStatusCol.setDisplayInList("Y");
		            disWarnStatusCol.setItemType("combo");
		            disWarnStatusCol.setItemTypeArguments("DIS_WARN_STATUS");
		            disWarnStatusCol.setViewOrder(1000009);
		            disWarnStatusCol.setMaxLength(7);
		            disWarnStatusCol.setItemGroup(itemGroup);
		
		            templateColumn.add(disWarnStatusCol);
		            templateColumn.add(disVerifyOuterCol);
		        }
		
		        templateColumn.add(disUser);
		        templateColumn.add(disOpertionCol);
		        templateColumn.add(disDataFormCol);
		        templateColumn.add(disDataDateCol);
		        templateColumn.add(disBankCol);
		        templateColumn.add(disVerifyStatusCol);
		        templateColumn.add(disEdLockStatusCol);
		        // The sort uses DisTemplateColumn's own ordering, so the final position of the
		        // appended columns depends on that comparison rather than on the order in which
		        // they were added.
		        Collections.sort(templateColumn);
		
		        // Every column, system ones included, gets the template's subsystem id.
		        // insertDataWrite later reads each column's ssId to look up the MCOMBO_DELIMITER
		        // setting.
		        for (DisTemplateColumn column : templateColumn) {
		            column.setSsId(templateInfo.getSsId());
		        }
		        templateInfo.setColumnList(templateColumn);
		
		        return templateInfo;
			}});
    }

    /**
     * Builds one INSERT into bussinessTName that lists every column in columnList, taking each
     * value from filterMap by column id. Empty values become SQL null; other values become quoted
     * text with single quotes doubled. Example: columns A and B with A="x" and B empty give INSERT
     * INTO T (A,B) VALUES ('x',null).
     */
    public int insertDataWrite(String bussinessTName, Map<String, Object> filterMap,
            List<DisTemplateColumn> columnList) {
        String insertSql = "INSERT INTO ${tableName} (${fields}) VALUES (${values})";

        EasyMap autoReportInTableMap = new EasyMap();
        autoReportInTableMap.putValue("tableName", bussinessTName);

        String columnNames = "";
        String values = "";
        for (DisTemplateColumn disColumn : columnList) {
            String colId = disColumn.getColumnId();
            columnNames = columnNames + "," + colId;

            // For an mcombo column whose subsystem configures a non-blank MCOMBO_DELIMITER, commas
            // in the value are replaced by that delimiter before quoting. Example: delimiter '|'
            // turns 'a,b' into 'a|b'.
            if("mcombo".equals(disColumn.getItemType()) && StringUtil.isNotBlank(JesConfig.getConfigValue(disColumn.getSsId() + ".MCOMBO_DELIMITER", ""))){
            	values = values + (StringUtil.isEmpty(filterMap.get(colId)) ? ",null"
    					: ",'" + filterMap.get(colId).toString().replaceAll(",", JesConfig.getConfigValue(disColumn.getSsId() + ".MCOMBO_DELIMITER", ",")).replaceAll("'", "''") + "'");
            	continue;
            }
            
            values = values + (StringUtil.isEmpty(filterMap.get(colId)) ? ",null"
					: ",'" + filterMap.get(colId).toString().replaceAll("'", "''") + "'");
        }

        // Each loop pass prepends a comma, so dropping the first character removes the leading
        // one. An empty columnList leaves both strings empty, and substring(1) then throws
        // StringIndexOutOfBoundsException.
        String fields = columnNames.substring(1);
        String insertValues = values.substring(1);

        autoReportInTableMap.putValue("fields", fields);
        autoReportInTableMap.putValue("values", insertValues);

        insertSql = StringUtil.makeTruthString(insertSql, autoReportInTableMap);
        return commonMapper.insertWriteData(insertSql);
    }

    /**
     * Updates the row matched by the template's business keys and sets each editable card column
     * from filterMap. It then stamps the current user, clears DIS_VERIFY_STATUS and recomputes
     * DIS_OPERATE_FLAG. When UPDATE_DATA_PLUGIN_WITH_DATA is Y, the old row is read first so that
     * changed values can be passed to DisUpdateDataPlugin implementations. The status reset at the
     * end runs in the same transaction.
     */
    @Transactional
    public int saveUpdateDataWrite(String templateId, final Map<String, Object> filterMap) {
        DisTemplateInfo templateInfo = getTemplate(templateId);

        String updateSql = "UPDATE ${tableName} SET ${updateSql} where ${updateCondition}";

        String keyValue = "";
        final List<String> businessKey = templateInfo.getBusinessKeys();
        final Map<String, Object> keyMap = new HashMap<String, Object>();
        // Key values are always quoted as text. A key missing from filterMap becomes the text
        // 'null', not SQL NULL, because String.valueOf turns null into that string. keyMap keeps
        // the raw values for the plugins. substring(4) below cuts the leading ' and' and throws if
        // the template has no business keys.
        for (int i = 0; i < businessKey.size(); i++) {
            String col = businessKey.get(i);
            keyValue += " and " + col + " = '" + String.valueOf(filterMap.get(col)).replaceAll("'", "''") + "'";
            keyMap.put(col, filterMap.get(col));
        }

        // 更新条件
        keyValue = keyValue.substring(4);
        List<DisTemplateColumn> updateColumns = templateInfo.getDisTemplateColumn();

        StringBuffer updateValues = new StringBuffer();
        for (DisTemplateColumn col : updateColumns) {
            String colId = col.getColumnId();
            // A column is written only when bTNameCol is anything other than 'N', displayInCard is
            // 'Y' and editable() holds. Every such column is set, so one that is missing or empty
            // in filterMap is overwritten with NULL instead of keeping its stored value.
            if (!("N").equals(col.getbTNameCol())) {
                // 只更新是表字段的,且允许录入的
                if (!("Y").equals(col.getDisplayInCard()) || !col.editable()) {
                    continue;
                }
                // update 时将所有数据更新为最新的
                Object obj = filterMap.get(colId);
                if (StringUtil.isEmpty(obj)) {
                    updateValues.append("," + colId + " = NULL");
                    continue;
                }
                String strValue = "";
                // datefield and other item types use the value's text unchanged. Only an mcombo
                // column with a configured delimiter has its commas replaced, as in
                // insertDataWrite.
                if ("datefield".equals(col.getItemType())) {
                    strValue = obj.toString();
                } else if("mcombo".equals(col.getItemType()) && StringUtil.isNotBlank(JesConfig.getConfigValue(templateInfo.getSsId() + ".MCOMBO_DELIMITER", ""))){
                	strValue = obj.toString().replaceAll(",", JesConfig.getConfigValue(templateInfo.getSsId() + ".MCOMBO_DELIMITER", ","));
                } else {
                	strValue = obj.toString();
                }
                updateValues.append("," + colId + " = '" + strValue.replaceAll("'", "''") + "'");
            }
        }

        // 添加操作人,需要在更新后，清空校验结果
        updateValues.append(",DIS_USER" + "=" + "'" + LoginManager.getUserId() + "',DIS_VERIFY_STATUS=null");
        // The SET list ends with DIS_USER taken from LoginManager and DIS_VERIFY_STATUS set to
        // null. The following CASE changes the flag to 'E' for ETL-sourced rows whose flag is 'D',
        // null or empty, and keeps every other flag unchanged.
        String tableName = templateInfo.getBussinessTName();

        // 如果更新的操作标识为D
        updateValues.append(",DIS_OPERATE_FLAG=CASE WHEN DIS_DATA_FROM='ETL' AND DIS_OPERATE_FLAG='D'  THEN 'E' WHEN DIS_DATA_FROM='ETL' AND (DIS_OPERATE_FLAG IS NULL OR DIS_OPERATE_FLAG ='')  THEN 'E' ELSE DIS_OPERATE_FLAG END");

        // updateValues always contains at least the DIS_USER part, so substring(1) only strips its
        // leading comma.
        EasyMap updateSqlEasyMap = new EasyMap().putValue("tableName", tableName)
                .putValue("updateSql", updateValues.substring(1)).putValue("updateCondition", keyValue);

        updateSql = StringUtil.makeTruthString(updateSql, updateSqlEasyMap);
        
        // Plugin notification with old and new values is switched on per subsystem. The default
        // 'N' skips both the extra read and the plugin calls.
        String patchUpdate = JesConfig.getConfigValue(templateInfo.getSsId() + ".UPDATE_DATA_PLUGIN_WITH_DATA","N");
        final Map<String,Object> oldValues = new HashMap<String, Object>();
        final Map<String,Object> newValues = new HashMap<String, Object>();
        if(StringUtil.isY(patchUpdate)){
        	// The current row is fetched before the UPDATE runs, so it holds the pre-update
        	// values. Only keys present in filterMap are compared, after passing both sides
        	// through StringUtil.trim. Only template columns whose id does not start with DIS_ are
        	// recorded, keyed by getColNameOrId rather than by column id.
        	Map<String, Object> tmplateRecord = getTmplateRecord(tableName, updateColumns, filterMap );
        	Iterator<String> iterator = filterMap.keySet().iterator();
        	if(tmplateRecord != null){
        	while(iterator.hasNext()){
        		String colId = iterator.next();
        		Object oldValue = tmplateRecord.get(colId);
        		Object newValue = filterMap.get(colId);
        		if(!StringUtil.trim(newValue).equals(StringUtil.trim(oldValue))){
        			DisTemplateColumn column = templateInfo.getColumn(colId);
        			if(null != column && !column.getColumnId().startsWith("DIS_")){
        				oldValues.put(column.getColNameOrId(), oldValue);
                		newValues.put(column.getColNameOrId(), newValue);
        			}
        		}
        	}
        	}
        }
        // The UPDATE runs through JdbcTemplate rather than the mapper. Its row count decides
        // whether the plugins are called and is the method's return value.
        int updateCount = JdbcSupportDAO.getJdbcTemplate().update(updateSql);
        
        // Plugins are called only when the update touched at least one row and some non-system
        // value changed. Each plugin that pluginService.forEach supplies receives the template id,
        // bank, data date, user, key map and the two change maps.
        if(StringUtil.isY(patchUpdate)){
        	if(updateCount>0){
        		if(!oldValues.isEmpty()){
        			final String userId = LoginManager.getUserId();
        			final String dataDate = (String) filterMap.get("DIS_DATA_DATE");
            		final String bankId = (String) filterMap.get("DIS_BANK_ID");
            		pluginService.forEach(DisUpdateDataPlugin.class, new PluginCaller<DisUpdateDataPlugin>(){
                		@Override
                		public void call(DisUpdateDataPlugin plugin) {
                			plugin.updateDataTriggerWithData(templateId, bankId, dataDate, userId, keyMap, oldValues, newValues);
                		}});
        		}
        	}
        }
        
        // 修改表后删除校验结果表中校验结果
        clearStatus(tableName, templateId, (String) filterMap.get("DIS_DATA_DATE"), (String) filterMap.get("DIS_BANK_ID"),
                keyValue);

        // clearStatus runs before this return whatever the update count, so the task's verify
        // status for this data date and institution is reset even when no row matched.
        return updateCount;
    }

    /**
     * Updates the row matched by every business-key column in getPhysColumns and sets every column
     * whose bTNameCol is not 'N' from filterMap, with empty values set to NULL. Unlike
     * saveUpdateDataWrite, it does not check editability, stamp the system columns, call plugins
     * or clear status. Returns the JdbcTemplate update count.
     */
    @Transactional
    public int updateSoloDataWrite(String templateId, Map<String, Object> filterMap) {
        DisTemplateInfo templateInfo = getTemplate(templateId);

        String updateSql = "UPDATE ${tableName} SET ${updateSql} where ${updateCondition}";

        String updateCondition = "";
        List<DisTemplateColumn> updateColumns = templateInfo.getPhysColumns();

        StringBuffer updateValues = new StringBuffer();
        for (DisTemplateColumn column : updateColumns) {
            String colId = column.getColumnId();
            // A business-key column whose bTNameCol is not 'N' is also in the SET list, where it
            // is set to the same value it is matched on.
            if (column.businessKey()) {
                updateCondition += " and " + colId + " = '" + String.valueOf(filterMap.get(colId)).replaceAll("'", "''") + "'";
            }

            if (("N").equals(column.getbTNameCol())) {
                continue;
            }
            // update 时将所有数据更新为最新的
            Object obj = filterMap.get(colId);
            if (StringUtil.isEmpty(obj)) {
                updateValues.append("," + colId + " = NULL");
                continue;
            }
            String strValue = "";
            if ("datefield".equals(column.getItemType())) {
                strValue = obj.toString();
            } else if("mcombo".equals(column.getItemType()) && StringUtil.isNotBlank(JesConfig.getConfigValue(templateInfo.getSsId() + ".MCOMBO_DELIMITER", ""))){
            	strValue = obj.toString().replaceAll(",", JesConfig.getConfigValue(templateInfo.getSsId() + ".MCOMBO_DELIMITER", ","));
            }else {
                strValue = obj.toString();
            }
            updateValues.append("," + colId + " = '" + strValue.replaceAll("'", "''") + "'");
        }

        String tableName = templateInfo.getBussinessTName();

        // 更新条件
        updateCondition = updateCondition.substring(4);

        // substring(1) here and the substring(4) above both assume at least one set column and one
        // key column. With none, they throw StringIndexOutOfBoundsException.
        EasyMap updateSqlEasyMap = new EasyMap().putValue("tableName", tableName)
                .putValue("updateSql", updateValues.substring(1)).putValue("updateCondition", updateCondition);

        updateSql = StringUtil.makeTruthString(updateSql, updateSqlEasyMap);

        return JdbcSupportDAO.getJdbcTemplate().update(updateSql);
    }

    /**
     * Appends a WHERE clause on keyColId to the given SQL, so sql must not already contain a
     * WHERE. selectValue is quoted with its single quotes doubled, and a null becomes the text
     * 'null'.
     */
    public Map<String, String> getAssistInputSql(String ssId, String sql, String keyColId, String selectValue) {
        String dataSql = sql + " WHERE " + keyColId + " = '" + String.valueOf(selectValue).replaceAll("'", "''") + "'";
        return commonMapper.getAssistInputData(dataSql);
    }

    /**
     * Reads one record, selecting every given column and filtering each business-key column, in
     * list order, by the next comma-separated value of pkRecordValue. Example: key columns K1 then
     * K2 with 'a,b' filter K1='a' and K2='b'. Fewer values than key columns throw
     * ArrayIndexOutOfBoundsException, and a null value string returns null without a query.
     */
    public Map<String, Object> getTmplateRecord(String tableName, List<DisTemplateColumn> disTemplateColumns,
            String pkRecordValue) {
    	if(null==pkRecordValue){
    		return null; 
    	}
    	
        String[] pkValues = pkRecordValue.split(",");
        DataParams dataParams = new DataParams();
        dataParams.setTableName(tableName);
        int index = 0;
        for (DisTemplateColumn disTemplateColumn : disTemplateColumns) {
            String columnId = disTemplateColumn.getColumnId();
            dataParams.addCol(columnId);
            if ("Y".equals(disTemplateColumn.getBusinessKey())) {
                dataParams.addFilter(columnId, pkValues[index]);
                index++;
            }
        }
        return commonMapper.getTmplateRecord(dataParams);
    }

    /**
     * Same read keyed by a map. Each business-key column takes its value from pkRecords as text,
     * or a null filter when the map has no value for it; what a null filter matches depends on the
     * mapper SQL.
     */
    public Map<String, Object> getTmplateRecord(String tableName, List<DisTemplateColumn> disTemplateColumns,
            Map<String,Object> pkRecords) {
    	if(null==pkRecords){
    		return null; 
    	}

        DataParams dataParams = new DataParams();
        dataParams.setTableName(tableName);
       
        for (DisTemplateColumn disTemplateColumn : disTemplateColumns) {
            String columnId = disTemplateColumn.getColumnId();
            dataParams.addCol(columnId);
            if ("Y".equals(disTemplateColumn.getBusinessKey())) {
            	Object object = pkRecords.get(columnId);
            	if(null == object){
            		dataParams.addFilter(columnId, null);
            	}else{
                	dataParams.addFilter(columnId, object+"");
            	}
            }
        }
        return commonMapper.getTmplateRecord(dataParams);
    }

    /**
     * Pages the rows of the template's table whose SUBLIST_KEY equals slId, using JdbcUtil's
     * paging SQL for the current database type. A query failure is logged and returns null rather
     * than an empty list.
     */
    public List<Map<String, Object>> getSubRecord(String tempId, String slId, int start, int limit) {
        DisTemplateInfo templateInfo = getTemplate(tempId);
        String sbTable = templateInfo.getBussinessTName();
        String showGridSql = "select * from  " + sbTable + " where SUBLIST_KEY=? ";

        String pagerSql = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), showGridSql, start, limit);

        List<Map<String, Object>> listMap = null;
        try {
            listMap = JdbcSupportDAO.getJdbcTemplate().queryForList(pagerSql, new Object[] { slId });
        } catch (Exception e) {
            logger.error("sublistTable=" + sbTable + ",dataSql=" + pagerSql, e);
        }
        return listMap;
    }

    /**
     * Passes a null mode, so only the DIS_DATA_FROM value decides which delete path runs.
     */
    public int deleteBusinessData(String tableName, Map<String, String> filterMap) {
        return deleteBusinessData(tableName, filterMap, null);
    }
    
    /**
     * Deletes rows of tableName that match every entry of filterMap as an equality filter.
     * DIS_DATA_FROM is excluded from the filter and only chooses the path: 'USER' data or SOLO
     * mode go to deleteManualData, everything else goes to deleteAutoData. A null filterMap
     * deletes nothing and returns 0, and null values become the text 'null'.
     */
    public int deleteBusinessData(String tableName, Map<String, String> filterMap,String businessMode) {
        if(null==filterMap){
        	return 0;
        }
        
        DataParams params = new DataParams();
        params.setTableName(tableName);

        Iterator<Map.Entry<String, String>> entrys = filterMap.entrySet().iterator();
        while (entrys.hasNext()) {
            Map.Entry<String, String> entry = entrys.next();
            String key = entry.getKey();

            if ("DIS_DATA_FROM".equals(key)) {
                continue;
            }
            params.addFilter(key, String.valueOf(entry.getValue()));
        }

        // 自动补录和手工补录数据删除
        return ("USER".equals(filterMap.get("DIS_DATA_FROM")) || "SOLO".equals(businessMode)) ? commonMapper.deleteManualData(params) : commonMapper.deleteAutoData(params);
    }

    /**
     * Resets VERIFY_STATUS in dis_task_inst_status for the report, data date and institution. The
     * whole task is marked unverified, not just one row.
     */
    public void clearStatus(String tableName, String templateId, String dataDate, String instId, String pkKey) {
        // 修改表后删除校验结果表中校验结果
        JdbcSupportDAO.getJdbcTemplate().update(
                "update dis_task_inst_status set VERIFY_STATUS=null where REPORT_ID=? and DATA_DATE=? and INST_ID=?",
                new Object[] { templateId, dataDate, instId });
    }

    /**
     * Sets DIS_EDIT_LOCK to flag on each record in pkRecords as one JDBC batch, matching rows on
     * all business keys. The returned array holds JdbcTemplate's update count for each record, in
     * list order. The where (1=1) prefix lets every key append ' and col=?' the same way.
     */
    public int[] isLockedDatas(String templateId, final List<Map<String, Object>> pkRecords, final String flag) {
        // 修改表字段DIS_EDIT_LOCK进行解锁操作
        DisTemplateInfo templateInfo = getTemplate(templateId);
        final List<String> businessKey = templateInfo.getBusinessKeys();
        String tableName = templateInfo.getBussinessTName();

        StringBuffer inKeys = new StringBuffer();
        for (String cName : businessKey) {
            inKeys.append(" and " + cName + "=?");
        }

        String isLockedSql = "update " + tableName + " set DIS_EDIT_LOCK=? where (1=1)"
                + inKeys.toString();

        return JdbcSupportDAO.getJdbcTemplate().batchUpdate(isLockedSql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                // Parameter 1 is the flag, so key j is bound at position j+1. Integer and Double
                // values use their own setters and other Numbers use setObject. Anything else is
                // cast to String, so a non-String value such as a date throws ClassCastException.
                ps.setString(1, flag);
                for (int j = 1; j <= businessKey.size(); j++) {
                    if (pkRecords.get(i).get(businessKey.get(j - 1)) instanceof Integer) {
                        ps.setInt(j + 1, (Integer) pkRecords.get(i).get(businessKey.get(j - 1)));
                    } else if (pkRecords.get(i).get(businessKey.get(j - 1)) instanceof Double) {
                        ps.setDouble(j + 1, (Double) pkRecords.get(i).get(businessKey.get(j - 1)));
                    } else if (pkRecords.get(i).get(businessKey.get(j - 1)) instanceof Number) {
                        ps.setObject(j + 1, pkRecords.get(i).get(businessKey.get(j - 1)));
                    } else {
                        ps.setString(j + 1, (String) pkRecords.get(i).get(businessKey.get(j - 1)));
                    }
                }
            }

            @Override
            public int getBatchSize() {
                // One batch entry per record in pkRecords, with index i selecting the record bound
                // above.
                return pkRecords.size();
            }
        });
    }

    /**
     * Sets DIS_EDIT_LOCK to flag on every row of the template's table for one data date and
     * institution, regardless of business keys. Returns the number of rows changed.
     */
    public int unlockedDataOfReport(String templateId, String instId, String dataDate, String flag) {
        // 修改表字段DIS_EDIT_LOCK进行解锁操作
        DisTemplateInfo templateInfo = getTemplate(templateId);
        String tableName = templateInfo.getBussinessTName();

        String unLockSql = "UPDATE " + tableName + " SET DIS_EDIT_LOCK = ?"
                + " WHERE DIS_DATA_DATE = ? and DIS_BANK_ID=?";

        return JdbcSupportDAO.getJdbcTemplate().update(unLockSql, new Object[] { flag, dataDate, instId });
    }

	/**
	 * Fetches log rows for a key built by joining the ssId, reportId, instId and dataDate pairs
	 * with a trailing '%' added for the mapper's match.
	 */
	public List<HashMap<String, String>> getTaskLog(String ssId, String dataDate, String instId, String reportId,
			String flowId, RowBounds rb) {
    	String[] params = new String[4];
        params[0] = "ssId="+ssId;
        params[1] = "reportId="+reportId;
        params[2] = "instId="+instId;
        params[3] ="dataDate="+dataDate;
        String OPER_OBJECT_KEY = StringUtil.safeJoin(params)+"%";
        // Each row's OPER_OBJECT_KEY is split on tabs. With six or more parts, the text after '='
        // in the fifth and sixth parts is looked up as step ids in flowId's flow. Only when both
        // are steps are FROM_STEP_ID and TO_STEP_ID set to the step names; other rows are returned
        // unchanged.
        List<HashMap<String,String>> list = disTemplateTaskmapper.getDisTaskLog(ssId,OPER_OBJECT_KEY,rb);
        // 将日志中的步骤ID替换为步骤名称
        LinkedHashMap<String, Step> steps = flowService.getFlow(flowId).getSteps();
       	for(HashMap<String,String> map:list){
      		String[] split = map.get("OPER_OBJECT_KEY").split("\t");
      		if(split.length>5){
      			if(null!=steps.get((split[4].substring(split[4].indexOf("=")+1)))&&null!=steps.get((split[5].substring(split[5].indexOf("=")+1)))){
	      			map.put("FROM_STEP_ID", steps.get((split[4].substring(split[4].indexOf("=")+1))).getStepName());
	      			map.put("TO_STEP_ID", steps.get((split[5].substring(split[5].indexOf("=")+1))).getStepName());
      			}
      		}
      	}
        return list;
    }

    /**
     * Builds the same key as getTaskLog so the count matches that list; no step names are mapped.
     */
    public List<HashMap<String, String>> getTaskLogCount(String ssId, String dataDate, String instId, String reportId) {
    	String[] params = new String[4];
    	params[0] = "ssId="+ssId;
        params[1] = "reportId="+reportId;
        params[2] = "instId="+instId;
        params[3] ="dataDate="+dataDate;
        String OPER_OBJECT_KEY = StringUtil.safeJoin(params)+"%";
        return disTemplateTaskmapper.getDisTaskLogCount(ssId,OPER_OBJECT_KEY);
    }
    
	/**
	 * Wraps LogKey and taskId in '%' on both sides before passing them to the mapper, unlike the
	 * trailing-only '%' of getTaskLog. rb carries the paging bounds.
	 */
	public List<HashMap<String, String>> getSingleTaskLog(String ssId, String LogKey, String taskId,
			RowBounds rb) {
        return disTemplateTaskmapper.getSingleDisTaskLog(ssId,"%"+LogKey+"%","%"+taskId+"%",rb);
    }

    /**
     * Count counterpart of getSingleTaskLog, using the same wrapped patterns.
     */
    public List<HashMap<String, String>> getSingleTaskLogCount(String ssId, String LogKey, String taskId) {
        return disTemplateTaskmapper.getSingleDisTaskLogCount(ssId,"%"+LogKey+"%","%"+taskId+"%");
    }

    // 重新抽取
    @Transactional
    public int disDataReextract(String instId, String dataDate, String templateId, String stepId) {
    	
    	 // Templates whose bufferFlag is not 'Y' return -10 without touching data. Otherwise the
    	 // buffer table's rows for the date and bank are deleted, then CreateSqlTool's extract SQL
    	 // runs. If that SQL changed any rows, the task status becomes NOPASS. The result is -1 on
    	 // any failure, otherwise the extract's update count.
    	 DisTemplateInfo templateInfo = getTemplate(templateId);
    	 if(!"Y".equals(templateInfo.getBufferFlag())){
    		return -10;
    	 }
    	 
         String deletesSql = "DELETE FROM "+templateInfo.getBufferTableName()+" WHERE DIS_DATA_DATE=? and DIS_BANK_ID=?";
         
         // count starts at -1 and stays there if the delete throws, so extraction is skipped and
         // -1 is returned. A delete that removes zero rows still proceeds.
         int count = -1;
        try{
         count = JdbcSupportDAO.getJdbcTemplate().update(deletesSql, new Object[]{dataDate, instId});
        }catch(Exception e){
        	logger.warn("删除缓存表中的数据失败！",e);
        }
        if (count >= 0) {
        	 String dataExtractSql = CreateSqlTool.getDataExtractSql(templateInfo,templateInfo.getDisTemplateColumn(), dataDate, instId, stepId);
        	 try{
                 count =JdbcSupportDAO.getJdbcTemplate().update(dataExtractSql);
                 if(count >0){
                	 //更新状态
                	 JdbcSupportDAO.getJdbcTemplate().update("UPDATE dis_task_inst_status SET VERIFY_STATUS=? WHERE REPORT_ID=? AND INST_ID=? AND DATA_DATE=? ", new Object[]{"NOPASS",templateId,instId,dataDate});
                 }
        	 }catch(Exception e){
        		 logger.warn("重新抽取数据失败！",e);
        		 // The exception is caught here, so without this call the transaction would commit
        		 // the earlier delete. Marking it rollback-only undoes the delete and any status
        		 // change together.
        		 TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        		 count = -1;
             }
        }
        return count;

    }

    /**
     * 解析自定义Excel模板的<define>页，取得结束列和起始行
     */
    private void parseExcelNum(DisTemplateInfo disTemp) {
        // Loads the stored blob and reads the sheet named <define>. If the workbook fails to load,
        // or that sheet is missing (which is logged), both numbers are left as they were.
        Workbook workBook = getWorkbook(disTemp);
        Sheet sheet;
        if (workBook != null) {
            sheet = workBook.getSheetAt(0);
            sheet = workBook.getSheet("<define>");
            if (sheet == null) {
                logger.error("ssId:" + disTemp.getSsId() + "模板id：" + disTemp.getTemplateId() + "自定义Excel的模板错误！！！");
                return;
            }
            // Rows are scanned from the top until a start row is found. A '**' cell in row 0 sets
            // maxCol to its index minus one, which also narrows the scan of later rows. A '**' in
            // a later row makes that row the start row. Example: '**' at column 5 of row 0 and
            // column 0 of row 3 give endColNum 4 and startRowNum 3.
            int starRowNum = 0;

            int rowCount = sheet.getLastRowNum();
            int maxCol = sheet.getRow(0).getLastCellNum();
            Row r;
            for (int row = 0; row <= rowCount; row++) {
                r = sheet.getRow(row);// 当前行
                if (starRowNum != 0) {
                    break;
                }
                if (r == null) {
                    continue;
                }
                for (int i = 0; i < maxCol; i++) {
                    if ("**".equals(StringUtil.trim(Poi4ExcelUtil.getCellValue(r.getCell(i))))) {
                        if (row == 0) {
                            maxCol = i - 1;
                        } else {
                            starRowNum = row;
                        }
                        break;
                    }
                }
            }
            // Without any '**' markers, endColNum is row 0's last cell number and startRowNum
            // stays 0.
            disTemp.setEndColNum(maxCol);
            disTemp.setStartRowNum(starRowNum);
        }
    }

    /**
     * Opens the blob as an HSSFWorkbook, so only the binary .xls format loads. A read failure is
     * logged and returns null, which parseExcelNum treats as no workbook. The stream is closed in
     * every case.
     */
    public Workbook getWorkbook(DisTemplateInfo disTemp) {
        Workbook hwb = null;
        InputStream inputStream = new ByteArrayInputStream(disTemp.getExcelBlob());
        try {
            hwb = new HSSFWorkbook(inputStream);
        } catch (IOException e) {
            logger.error("", e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e1) {
                logger.warn("", e1);
            }
        }
        return hwb;
    }

    /**
     * Falls back to 'return true;' so a template without a JS_VALIDATION script still gets a
     * validation body that accepts the input.
     */
    public String getExValidJS(String ssId, String templateId) {
        String content = jesScriptService.getScriptContent(ssId, templateId, "JS_VALIDATION");
        if (StringUtil.isBlank(content)) {
            content = "return true;";
        }
        return content;
    }

    /**
     * A blank JS_LISTENER script becomes an empty string, so the caller gets no listener code.
     */
    public String getExListenerJS(String ssId, String templateId) {
        String content = jesScriptService.getScriptContent(ssId, templateId, "JS_LISTENER");
        if (StringUtil.isBlank(content)) {
            content = "";
        }
        return content;
    }

    /**
     * Puts a 'renderer' JSON object into columnMap that maps each dictionary key to its value,
     * using the dictionary named by itemTypeArguments. An empty or missing dictionary leaves
     * columnMap untouched; with duplicate keys, the later value wins.
     */
    public void getRenderer(Map<String, Object> columnMap, DisTemplateColumn col) {
        Map<String, Object> dictmap = new HashMap<String, Object>();
        List<Map<String, String>> list = dictionaryService.getDictListFromCache(col.getItemTypeArguments());
        if (list == null || list.size() < 1) {
            return;
        }
        for (Map<String, String> m : list) {
            dictmap.put(m.get("key"), m.get("value"));
        }
        columnMap.put("renderer", StringUtil.jsonFromObject(dictmap));
    }

    /**
     * Builds the grid definition of a sublist column. columnId's itemTypeArguments names the
     * sublist template, whose columns yield field ids, rendered column scripts and a comma-joined
     * list of business keys. If columnId is not a column of templateId, fields and dataIndexList
     * are empty and slTemplateId and buskey are absent.
     */
    public Map<String, Object> getSublistDefine(String templateId, String columnId) {
        Map<String, Object> slMap = new HashMap<String, Object>();
        DisTemplateInfo tempInfo = getTemplate(templateId);
        List<String> columns = new ArrayList<String>();
        List<String> slfields = new ArrayList<String>();
        DisTemplateColumn slCol = tempInfo.getColumn(columnId);
        if (slCol != null) {
            String ssId = slCol.getSsId();
            // COMMON_FIELD_HIDE is a comma-separated list of column ids. They are left out of the
            // rendered columns but still appear in fields.
            String hideCol = JesConfig.getConfigValue(ssId + ".COMMON_FIELD_HIDE", "");
            Set<String> hideSet = new HashSet<String>();
            if (StringUtil.isNotBlank(hideCol)) {
                if (hideCol.indexOf(",") != -1) {
                    for (String col : hideCol.split(",")) {
                        hideSet.add(col);
                    }
                } else {
                    hideSet.add(hideCol);
                }
            }
            if (slCol != null) {
                List<DisTemplateColumn> disColumns=new ArrayList<DisTemplateColumn>();
                String slTempId = slCol.getItemTypeArguments();
                DisTemplateInfo slTempInfo = getTemplate(slTempId);
                // A failure reading the sublist template's columns, including a null template from
                // getTemplate, is logged and leaves the column list empty.
                try {
                    disColumns = slTempInfo.getDisTemplateColumn();
                } catch (Exception e) {
                    logger.error("getSublistDefine(String, String, String) - columnId=" + columnId + ", mainTemplate="
                            + tempInfo + ",theColumn.getItemTypeArguments()=" + slTempId, e);
                }
                StringBuffer bussinessKeyStr = new StringBuffer();
                for (DisTemplateColumn col : disColumns) {
                    Map<String, String> colMap = new HashMap<String, String>();
                    colMap.put("text", col.getColumnName());
                    colMap.put("dataIndex", col.getColumnId());
                    colMap.put("align", "left");
                    // combo columns get a renderer script that embeds the dictionary as JSON and
                    // shows the raw value with a missing-item marker when the value is not in the
                    // dictionary.
                    if ("combo".equalsIgnoreCase(col.getItemType())
                            && !StringUtil.isBlank(col.getItemTypeArguments())) {
                        Map<?, ?> dictMap = dictionaryService.getDictMapFromCache(col.getItemTypeArguments());

                        colMap.put("rendererScript",
                                "function(value){  if(Ext.isEmpty(value)){return '';} \n return Ext.isEmpty("
                                        + StringUtil.jsonFromObject(dictMap)
                                        + "[value])? value + '[字典项缺失]' : " + StringUtil.jsonFromObject(dictMap)
                                        + "[value]['value']}");
                    } 
                    if ("qnumberfield".equalsIgnoreCase(col.getItemType())) {
                    	colMap.put("rendererScript", "function(value){  return  Ext.ux.form.QNumberField.rendererZhMoney(value);}");
                    } 
                    // Only columns shown in lists and not hidden are rendered. sublistwinfield
                    // columns use the sublist column template with ssId and templateId added; all
                    // others use the plain column template.
                    if (col.displayInList() && !hideSet.contains(col.getColumnId())) {
                        if ("sublistwinfield".equals(col.getItemType())) {
                            colMap.put("ssId", col.getSsId());
                            colMap.put("templateId", slTempId);
                            columns.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/sublistColumn.js", colMap));
                        } else {
                            columns.add(TextTemplateUtil.mergingByClassPath("/vm/dis/template/column.js", colMap));
                        }

                    }
                    slfields.add(col.getColumnId());
                    if (StringUtil.isY(col.getBusinessKey())) {
                        bussinessKeyStr.append("," + col.getColumnId());
                    }
                }
                slMap.put("slTemplateId", slTempId);
                // Each key is appended with a leading comma, so a length above 1 means at least
                // one key, and substring(1) drops that comma. Example: keys K1 and K2 give
                // 'K1,K2'.
                slMap.put("buskey", bussinessKeyStr.length() > 1 ? bussinessKeyStr.substring(1) : "");
            }
        }
        slMap.put("fields", slfields);
        slMap.put("dataIndexList", columns);
        return slMap;
    }

    public JesScriptService getJesScriptService() {
        return jesScriptService;
    }
    
    /**
     * Counts rows of the template's table for one bank and data date, grouped by DIS_OPERATE_FLAG.
     * Returns one entry per DIS_OPERATE_FLAG dictionary item plus one extra entry, each with KEY,
     * TEXT and VAL. VAL is 0 for flags that have no rows.
     */
    public List<Map<String,Object>> getRecordOperateTotal(String templateId, String bankId, String dataDate){
    	List<Map<String,Object>> optTotalDatas = new ArrayList<Map<String,Object>>();
    	
    	DisTemplateInfo templateInfo = getTemplate(templateId);
    	String countSql = "select DIS_OPERATE_FLAG AS OPERATE_KEY, count(1) AS VAL from  " + templateInfo.getBussinessTName() + " where DIS_BANK_ID=? and DIS_DATA_DATE=? group by DIS_OPERATE_FLAG ";
    	@SuppressWarnings("unchecked")
		Map<String,Integer> result = (Map<String,Integer>) JdbcSupportDAO.getJdbcTemplate().query(countSql,new ResultSetExtractor(){
			@Override
			public Object extractData(ResultSet rs) throws SQLException,
					DataAccessException {
				Map<String,Integer> result = new HashMap<String,Integer>();
                while (rs.next()) {
                	String column = rs.getString("OPERATE_KEY");
                    result.put(column, rs.getInt("VAL"));
                }
                return result;
			}	
		},new Object[] {bankId,dataDate});
    	
    	// The appended entry has no 'key', so its lookup reads result.get(null), which is the
    	// count of rows whose flag is null. Example: 3 rows flagged U and 2 with a null flag give
    	// VAL 3 for U and VAL 2 for the extra entry.
    	List<Map<String, String>> optKeys = dictionaryService.getDictListFromCache("DIS_OPERATE_FLAG");
    	optKeys.add(new EasyMap().putValue("value","未修改"));
    	for(Map<String,String> keyInfo : optKeys){
    		Map<String,Object> optRecord = new HashMap<String,Object>();
    		String key = keyInfo.get("key");
    		Integer val = result.get(key);
    		optRecord.put("KEY", key);
    		optRecord.put("TEXT", keyInfo.get("value"));
    		optRecord.put("VAL", (null == val ? 0 : val));
    		optTotalDatas.add(optRecord);
    	}
    	
    	return optTotalDatas;
    }

    /**
     * True only when stepId is non-blank and is the single step with a positive DATA_COUNT in
     * dis_step_statistics for this report, bank and date. No steps, several steps or a different
     * step all give false. It reads the counts that updateStepStatistics writes.
     */
    public boolean isOnlyStep(String reportId, String bankId, String dataDate, String stepId) {
    	// 取得有数据的STEP
        List<String> stepIds = JdbcSupportDAO.getJdbcTemplate().
        		queryForList("select STEP_ID from dis_step_statistics where REPORT_ID=? and BANK_ID=? and DATA_DATE=? and DATA_COUNT > 0 group by STEP_ID", String.class, new Object[]{reportId, bankId, dataDate});
        
        if(null != stepIds && StringUtil.isNotBlank(stepId) && stepIds.size() == 1 && stepId.equals(stepIds.get(0))){
        	return true;
        }
    	return false;
    }
    
    /**
     * Recounts the template table's rows per DIS_STEP_ID for one bank and date, then replaces that
     * report, bank and date's dis_step_statistics rows with one row per non-auto step of flowId. A
     * step with no rows gets count 0. Counts for step ids that are not non-auto steps of the flow
     * are not written.
     */
    public void updateStepStatistics(String templateId, String bankId, String dataDate, String flowId) {
    	DisTemplateInfo templateInfo = getTemplate(templateId);
    	
    	// 查询当前表中有数据的所有STEP
        String dataStepCountSql = "select DIS_STEP_ID, count(1) as CT from " + templateInfo.getBussinessTName() + " where DIS_BANK_ID=? and DIS_DATA_DATE=? ";
        // targetFilter is filled as a template in which only BANK_ID is substituted, with the bank
        // id's single quotes doubled. The result is ANDed into the count query.
        String targetFilter = templateInfo.getTargetFilter();
        if(StringUtil.isNotBlank(targetFilter)){
        	Map<String,String> params = new HashMap<String,String>();
        	params.put("BANK_ID", bankId.replace("'", "''"));
        	dataStepCountSql = dataStepCountSql + " and " + StringUtil.makeTruthString(targetFilter, params);
        }
        dataStepCountSql = dataStepCountSql + " group by DIS_STEP_ID";
        @SuppressWarnings("unchecked")
		Map<String,Integer> stepDataCount = (Map<String,Integer>) JdbcSupportDAO.getJdbcTemplate().query(dataStepCountSql,new ResultSetExtractor(){
			@Override
			public Object extractData(ResultSet rs) throws SQLException,
					DataAccessException {
				Map<String,Integer> result = new HashMap<String,Integer>();
                while (rs.next()) {
                	String stepId = rs.getString("DIS_STEP_ID");
                    result.put(stepId, rs.getInt("CT"));
                }
                return result;
			}	
		},new Object[] {bankId,dataDate});
    	
    	// Deleting first means step ids no longer in the flow lose their old rows instead of
    	// keeping stale counts.
    	String delSql = "delete from dis_step_statistics where REPORT_ID=? and BANK_ID=? and DATA_DATE=?";
    	String sql = "insert into dis_step_statistics (REPORT_ID, BANK_ID, DATA_DATE, FLOW_ID, STEP_ID, DATA_COUNT) values (?,?,?,?,?,?)";
    	
    	// 先删除掉，然后 重新写入
    	JdbcSupportDAO.getJdbcTemplate().update(delSql, new Object[]{templateId, bankId, dataDate});
    	
		LinkedHashMap<String, Step> steps = flowService.getFlow(flowId).getSteps();
		for(Step step : steps.values()){
			// Auto steps are skipped, so they never get a statistics row and isOnlyStep can never
			// match one.
			if(!step.isAuto()){
				String stepId = step.getStepId();
				Integer count = stepDataCount.get(stepId);

				JdbcSupportDAO.getJdbcTemplate().update(sql, new Object[]{templateId, bankId, dataDate, flowId, stepId, null == count ? 0 : count});
			}
		}
    }
    
}
