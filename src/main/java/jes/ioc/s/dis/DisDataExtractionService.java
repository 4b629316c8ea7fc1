/*
 * Acts as a transactional action trigger that extracts data for one template, data date and
 * institution. It first counts existing rows with SQL from CreateSqlTool. Depending on the resend
 * flag and the template's big-data setting, it then skips, deletes first, or keeps those rows. It
 * then runs the generated extraction statement and writes an audit log entry when rows were
 * affected. The returned value is the number of rows that statement affected or, when skipped, the
 * existing row count.
 */
package jes.ioc.s.dis;

import java.util.List;

import jes.dis.tools.CreateSqlTool;
import jes.ioc.dao.dis.CommonMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.pub.entity.AuditLog;
import jes.pub.runtime.LoginManager;
import jes.pub.vine.IActionTrigger;
import jes.subsystem.dao.AuditLogMapper;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.vine.context.ActionContext;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 数据抽取服务类
 *
 * @ClassName: DisDataExtractionService
 */
@Service
public class DisDataExtractionService implements IActionTrigger {

    @Autowired
    CommonMapper commonMapper;

    @Autowired
    InstMapper instMapper;

    @Autowired
    DisCommonService disCommonService;

    @Autowired
    private AuditLogMapper auditLogMapper;

    private static final Logger logger = Logger.getLogger(DisDataExtractionService.class);


    @Transactional
    public int trigger(ActionContext context) {
        String reportId = context.get("reportId").toString();
        String dataDate = context.get("dataDate").toString();
        String instId = context.get("instId").toString();
        // A missing reSendFlag becomes "", which counts as not resending. reportId, dataDate and
        // instId must be present, or the calls above throw.
        String reSendFlag = context.get("reSendFlag") == null ? "" : context.get("reSendFlag").toString();

        DisTemplateInfo disTemplateInfo = disCommonService.getTemplate(reportId);
        List<DisTemplateColumn> columns = disTemplateInfo.getDisTemplateColumn();


        String sql = CreateSqlTool.getCountSql(disTemplateInfo, columns, dataDate, instId);
        int count = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, Integer.class);

        // When the resend flag is "Y" and rows exist, extraction is skipped and the existing count
        // is returned. In every other case it extracts. Without resend, existing rows are first
        // deleted unless getBigData is Y. For example, no resend, 5 rows and bigData "N" means
        // delete, then extract.
        boolean rtn = true;
        if ("Y".equals(reSendFlag)) {
            if (count > 0)
                rtn = false;
        } else {
            if (count > 0) {
                if (!StringUtil.isY(disTemplateInfo.getBigData())) {
                    String sql2 = CreateSqlTool.getDeleteSql(disTemplateInfo, columns, dataDate, instId);
                    JdbcSupportDAO.getJdbcTemplate().update(sql2);
                }
            }
        }

        if (rtn) {
            // nextStepId must be in the context, or this line throws before any insert runs.
            String insertSql = CreateSqlTool.getDataExtractSql(disTemplateInfo, columns, dataDate, instId, context.get("nextStepId").toString());
            try {
                count = JdbcSupportDAO.getJdbcTemplate().update(insertSql);
            } catch (Exception e) {
                logger.warn("数据抽取失败！", e);
                throw e;
            }
            // The audit entry is written only when the statement affected at least one row. A zero
            // result leaves no log.
            if (count > 0) {
                //记录抽取日志
                dataExtractionLog(context, insertSql);
            }
        }

        return count;
    }


    /**
     * 功能描述：抽取日志
     *
     * @param context
     * @param sql
     */
    private void dataExtractionLog(ActionContext context, String sql) {
        // Builds the audit entry from the context and the SQL that ran. ttId is optional and
        // becomes "" when it is missing. ssId is cast directly, so a non-String value fails with a
        // ClassCastException.
        AuditLog log = new AuditLog();
        String reportId = context.get("reportId").toString();
        String dataDate = context.get("dataDate").toString();
        String instId = context.get("instId").toString();
        String ttId = "";
        if (!StringUtil.isEmpty(context.get("ttId")))
            ttId = context.get("ttId").toString();
        log.setSsId((String) context.get("ssId"));
        log.setOperType("数据抽取");
        log.setOperObject("ActionContext");
        log.setOperObjectKey("模板id：" + reportId + ";数据日期：" + dataDate + ";机构：" + instId + "任务模板id" + ttId);
        log.setOperContent(sql);
        log.setOperDateTime(DateUtil.getNowTime());
        log.setOperUser(LoginManager.getUserId());
        auditLogMapper.insert(log);
    }

}
