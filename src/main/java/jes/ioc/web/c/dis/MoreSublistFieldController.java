/*
 * Describes the sub-tables attached to a template column and pages their rows, resolving every
 * template id through disCommonService.getTemplate. getSublistDefine reads the column's item-type
 * arguments as comma-separated sub-template ids. For each id it builds grid column definitions, a
 * field list and a business-key string for the client. getSublistData counts and pages rows of one
 * sub-template's business table for a given SUBLIST_KEY. When that sub-template's V7 is
 * "inst_auth", it narrows the rows to institutions the current user is authorised for in the
 * subsystem.
 */
package jes.ioc.web.c.dis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.dis.DisTemplateColumnMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.s.dis.DisCommonService;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 多附表配置信息
 */
@Controller
public class MoreSublistFieldController {

    private static final Logger logger = Logger.getLogger(MoreSublistFieldController.class);

    @Autowired
    private DisTemplateColumnMapper disTemplateColumnMapper;

    @Autowired
    private DisCommonService disCommonService;

    /**
     * 获取模板附表字段对应字段信息
     * @param ssId 子系统代码
     * @param templateId 模板代码
     * @param columnId 模板字段代码
     */
    @ResponseBody
    @RequestMapping(value = "getMoreSublistDefine.ajax")
    public List<Map<String, Object>> getSublistDefine(
            @RequestParam("ssId") String ssId,
            @RequestParam("templateId") String templateId,
            @RequestParam("columnId") String columnId) {

        List<Map<String, Object>> mores = new ArrayList<Map<String, Object>>();

        //获取主模板
        DisTemplateInfo mainTemplateInfo = disCommonService.getTemplate(templateId);

        //获取模板字段信息
        DisTemplateColumn theColumn = mainTemplateInfo.getColumn(columnId);

        // When columnId is not a column of the template, an empty list is returned.
        if (theColumn != null) {

            //附表字段列表
            List<DisTemplateColumn> disTemplateColumns = null;
            String columnIds = "";

            // Arguments "T1,T2" yield two entries in the result, in that order.
            for (String slTemplateId : theColumn.getItemTypeArguments().split(",")) {
                Map<String, Object> more = new HashMap<String, Object>();
                List<Map<String, String>> dataIndexList = new ArrayList<Map<String, String>>();
                List<String> fields = new ArrayList<String>();
                DisTemplateInfo slTemplateInfo=disCommonService.getTemplate(slTemplateId);
                // If reading a sub-template's columns throws, that sub-template is logged and
                // skipped. The result can therefore hold fewer entries than there are ids.
                try {
                	disTemplateColumns=slTemplateInfo.getDisTemplateColumn();
				} catch (Exception e) {
					logger.error("getSublistDefine(String, String, String) - ssId="+ssId+", columnId="+columnId+", mainTemplate="+mainTemplateInfo+",theColumn.getItemTypeArguments()="+slTemplateId, e);
					continue;
				}
                StringBuffer sb = new StringBuffer();
                for (DisTemplateColumn column : disTemplateColumns) {
                    // Each sub-template column becomes a grid column: its display name as the
                    // header text and its column id as the dataIndex, aligned left.
                    Map<String, String> dataIndexInfo = new HashMap<String, String>();
                    dataIndexInfo.put("text", column.getColumnName());
                    dataIndexInfo.put("dataIndex", column.getColumnId());
                    dataIndexInfo.put("align", "left");//sqlType should be defined
                    dataIndexList.add(dataIndexInfo);
                    columnIds += column.getColumnId() + ",";
                    fields.add(column.getColumnId());
                    if(StringUtil.isY(column.getBusinessKey())){
                        sb.append("," + column.getColumnId());
                    }
                }
                more.put("slTemplateName", slTemplateInfo.getTemplateName());
                more.put("slTemplateId", slTemplateId);
                more.put("buskey", sb.length() > 1 ? sb.substring(1) : "");
                more.put("fields", fields);
                more.put("dataIndexList", dataIndexList);
                mores.add(more);
            }


        }

        return mores;
    }

    /**
     * 获取附表字段对应的字段数据信息
     */
    @ResponseBody
    @RequestMapping(value = "getMoreSublistData.ajax")
    public Map<String, Object> getSublistData(@RequestParam("start") int start,
                                              @RequestParam("limit") int limit,
                                              @RequestParam("ssId") String ssId,
                                              @RequestParam("templateId") String templateId,
                                              @RequestParam("columnId") String columnId,
                                              @RequestParam("sublistKey") String sublistKey,
                                              @RequestParam("subTemplateId") String subTemplateId) {

        Map<String, Object> map = new HashMap<String, Object>();

        //获取模板字段信息
        disCommonService.getTemplate(templateId).getColumn(columnId);

        // Both the institution-filter flag and the table name come from the sub-template, not from
        // the main template.
        boolean instAuth="inst_auth".equals(disCommonService.getTemplate(subTemplateId).getV7());
        //模板对应的业务表
        String sublistTable=disCommonService.getTemplate(subTemplateId).getBussinessTName();

        // The table name is concatenated from template configuration; only the key and the user
        // values are bound.
        String countSql = "SELECT count(*) FROM  " + sublistTable + " WHERE SUBLIST_KEY=?";
        String sql;
        Object[] args;
        // In the filtered case the data and count queries both have three placeholders in the same
        // order: sublistKey, ssId, user id. The one args array therefore serves both queries.
        if(instAuth){//进行机构过滤
        	sql = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(),"select * from  " +sublistTable + " where SUBLIST_KEY=? AND DIS_BANK_ID in(select INST_ID from jes_inst_authority where "+
        			"SS_ID =? and USER_ID = ?)", start, limit);
        	args = new Object[]{sublistKey, ssId, LoginManager.getUserId()};
        	countSql += " AND DIS_BANK_ID in(select INST_ID from jes_inst_authority where SS_ID =? and USER_ID = ?)";
        }else{
        	sql = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(),"select * from  " +sublistTable + " where SUBLIST_KEY=?", start, limit);
        	args = new Object[]{sublistKey};
        }

        List<Map<String, Object>> result = null;
        Integer count = 0;

        // A failure leaves the rows null and the count 0, and the map is still returned.
        try {
            result = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, args);
            count = JdbcSupportDAO.getJdbcTemplate().queryForObject(countSql, args, Integer.class);
        }catch (Exception e){
        
        	logger.error("sublistTable="+sublistTable+",countSql="+countSql+",dataSql="+sql, e);
        }

        map.put("datas", result);
        map.put("total",count.intValue());
        return map;
    }

}
