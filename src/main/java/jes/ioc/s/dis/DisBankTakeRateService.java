/*
 * Reports, for each template of an ss id and business type, a two-decimal percentage computed from
 * two counts returned by DnaRateRelationshipMapper. It also gathers, for one template, a flat list
 * of link rows. That list joins the mapper's relation and field rows, field-relation rows
 * relabelled with template column names, and the column metadata of the template's own table. Both
 * methods only read data.
 */
package jes.ioc.s.dis;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.dis.DisTemplateInfoMapper;
import jes.ioc.dao.dna.DnaRateRelationshipMapper;
import jes.ioc.dao.dna.DnaRateTableMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.DatabaseInfo;
import jes.utils.JdbcUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DisBankTakeRateService {

    @Autowired
    private DnaRateTableMapper dnaRateTableMapper;
    @Autowired
    private DnaRateRelationshipMapper dnaRateRelationshipMapper;
    @Autowired
    private DisCommonService disCommonService;
    @Autowired
    private DisTemplateInfoMapper disTemplateInfoMapper;
    @Autowired
    private DisTemplateInfoService disTemplateInfoService;

    public List<Map<String, Object>> getAllTemplate(String ssId, String busType) {
        List<Map<String, Object>> templateList = new ArrayList<Map<String, Object>>();
        List<DisTemplateInfo> entityList = disTemplateInfoMapper.getTemplateInfoListBySsIdR(ssId, busType);
        List<Map<String, String>> rateTableList = dnaRateTableMapper.getTableRela();
        Map<String, String> rateTable = null;
        // Indexes the rate rows by TEMPLATE_ID, so each template needs a single map lookup. If a
        // TEMPLATE_ID appears twice, the last row wins.
        Map<Object, Map<String, String>> rateTables = new HashMap<Object, Map<String, String>>();
        for (Map<String, String> row : rateTableList) {
            rateTables.put(row.get("TEMPLATE_ID"), row);
        }
        for (DisTemplateInfo entity : entityList) {
            Map<String, Object> templateRate = new HashMap<String, Object>();
            String templateName = entity.getTemplateName();
            // A template with a null table name throws a NullPointerException here, even when it
            // has no rate row.
            String tableName = entity.getTableName().toUpperCase();
            String templateId = entity.getTemplateId();
            rateTable = rateTables.get(templateId);
            // With no rate row, "value" is the Integer 0. Every other branch stores a String, so
            // consumers see mixed types.
            if (rateTable == null) {
                templateRate.put("text", templateName);
                templateRate.put("value", 0);
                templateRate.put("templateId", templateId);
            } else {
                // The rate is num / columnNum * 100 in float, formatted with two decimals. For
                // example, num 3 and columnNum 8 give "37.50". A non-zero num with columnNum 0
                // yields infinity rather than an exception.
                int columnNum = dnaRateRelationshipMapper.getTemplateColunmNum(tableName);
                int num = dnaRateRelationshipMapper.getTemplateNum(templateId);
                if (num != 0) {
                    DecimalFormat df = new DecimalFormat("0.00");//格式化小数
                    String value = df.format((float) num / columnNum * 100);
                    templateRate.put("text", templateName);
                    templateRate.put("value", value);
                    templateRate.put("templateId", templateId);
                } else {
                    templateRate.put("text", templateName);
                    templateRate.put("value", "0");
                    templateRate.put("templateId", templateId);
                }
            }
            templateList.add(templateRate);
        }
        return templateList;
    }

    public List<Map<String, Object>> getTakeRateLinks(String templateId) {
        List<Map<String, Object>> linkList = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> systemTableRela = dnaRateRelationshipMapper.getSystemTableRela(templateId);
        List<Map<String, Object>> systemTableField = dnaRateRelationshipMapper.getSystemTableField(templateId);
        List<Map<String, Object>> fieldRela = dnaRateRelationshipMapper.getFieldRela(templateId);
        // The template is looked up here and again for each field-relation row below.
        String selectTableName = disCommonService.getTemplate(templateId).getTableName().toUpperCase();
        // 模板对应表的字段信息
        DatabaseInfo dbInfo = JdbcSupportDAO.getDatabaseInfo();
        // The column metadata query runs on every call, even when its rows are later discarded.
        String sql = JdbcUtil.getColumnsSql(dbInfo.getDbType(), dbInfo.getSchema(), selectTableName, null);
        List<Map<String, Object>> tableFields = JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
        // Rows are added only when all three mapper lists are non-empty. Otherwise the result is
        // empty, even if the table has columns. The rows are kept in a fixed order: table
        // relations, fields, field relations, then table columns.
        if (!systemTableRela.isEmpty() && !systemTableField.isEmpty() && !fieldRela.isEmpty()) {
            for (Map<String, Object> map : systemTableRela) {
                linkList.add(map);
            }
            for (Map<String, Object> map : systemTableField) {
                linkList.add(map);
            }
            for (Map<String, Object> map : fieldRela) {
                // FIELD_R2 is overwritten in place on the mapper's map. It becomes the matching
                // template column's name, or a single space when the template has no such column.
                String fieldR2 = (String) map.get("FIELD_R2");
                DisTemplateColumn column = disCommonService.getTemplate(templateId).getColumn(fieldR2);
                if (column != null) {
                    String columnName = column.getColumnName();
                    map.put("FIELD_R2", columnName);
                } else {
                    map.put("FIELD_R2", " ");
                }
                linkList.add(map);
            }
            // 模板对应表的字段
            for (Map<String, Object> tableField : tableFields) {
                linkList.add(tableField);
            }
        }
        return linkList;
    }
}
