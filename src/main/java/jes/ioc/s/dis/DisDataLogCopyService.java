/*
 * Copies one report's rows for a data date and institution from its business table into its log
 * table, stamping the whole batch with one version timestamp, then writes an audit entry. If the
 * log table does not exist in the current schema, nothing is copied and 0 is returned. The INSERT
 * ... SELECT column list comes from the template columns plus a temporary VERSION_TIME column.
 */
package jes.ioc.s.dis;

import java.util.List;

import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.pub.entity.AuditLog;
import jes.pub.runtime.DBType;
import jes.pub.runtime.LoginManager;
import jes.pub.vine.IActionTrigger;
import jes.subsystem.s.AuditLogService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.DateUtil;
import jes.utils.JdbcUtil;
import jes.vine.context.ActionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 数据存储服务
 * 
 *
 */
@Service
public class DisDataLogCopyService implements IActionTrigger {
	@Autowired
	DisCommonService disCommonService;
	@Autowired
	private AuditLogService auditLogService;

	@Override
	public int trigger(ActionContext context) {
		String reportId = context.get("reportId").toString();
		String dataDate = context.get("dataDate").toString();
		String instId = context.get("instId").toString();
		DisTemplateInfo disTemplateInfo = disCommonService.getTemplate(reportId);
		String templateId = disTemplateInfo.getTemplateId();
		// 日志表名称
		String logTName = disTemplateInfo.getLogTName();
		//是否存在日志表
		int result=JdbcUtil.hasTable(JdbcSupportDAO.getDbType(), JdbcSupportDAO.getDatabaseInfo().getSchema(), logTName);
		// hasTable reports 1 when the table exists; any other result ends the trigger with no copy
		// and no audit entry.
		if(result!=1){
			return 0;
		}
		List<DisTemplateColumn> tableColumns = disTemplateInfo.getDisTemplateColumn();
		//增加版本字段
		DisTemplateColumn attachCol = new DisTemplateColumn();
		attachCol.setColumnId("VERSION_TIME");
		tableColumns.add(attachCol);
		// 业务信息表名
		String bussinessTName = disTemplateInfo.getBussinessTName();
		String columnsTemp = "";
		// For Oracle, DB2, MySQL and SQL Server the list is built the same way, as column ids
		// joined with commas plus a trailing comma that is cut off below.
		if (!JdbcSupportDAO.getDbType().equals(DBType.oracle)
				&& !JdbcSupportDAO.getDbType().equals(DBType.db2)) {
			if (DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
				for (int b = 0; b < tableColumns.size(); b++) {
					DisTemplateColumn disColumnsInfo = tableColumns.get(b);
					String columnName = disColumnsInfo.getColumnId();
					columnsTemp += columnName;
					columnsTemp += ",";
				}
			} else if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
				for (int b = 0; b < tableColumns.size(); b++) {
					DisTemplateColumn disColumnsInfo = tableColumns.get(b);
					String columnName = disColumnsInfo.getColumnId();
					columnsTemp += columnName;
					columnsTemp += ",";
				}
			}
		} else {
			for (int b = 0; b < tableColumns.size(); b++) {
				DisTemplateColumn disColumnsInfo = tableColumns.get(b);
				String columnName = disColumnsInfo.getColumnId();
				columnsTemp += columnName;
				columnsTemp += ",";
			}
		}
		String columnName = columnsTemp
				.substring(0, columnsTemp.length() - 1);
		String versionTime = DateUtil.getFullTimeStamp();
		// In the SELECT part the VERSION_TIME name is replaced by the timestamp followed by that
		// alias. Columns ID and AMT give INSERT INTO LOG (ID,AMT,VERSION_TIME) SELECT
		// ID,AMT,<timestamp> VERSION_TIME, so every copied row gets the same value.
		String insertSql = "INSERT INTO " + logTName
				+ " (" + columnName
				+ ") SELECT "
				+ columnName.replace("VERSION_TIME", versionTime+" VERSION_TIME")
				+ " ";
		String whereSql = insertSql
				+ "  FROM " + bussinessTName
				+ " A WHERE DIS_DATA_DATE=? and DIS_BANK_ID=?";
		//移除增加的版本字段
		tableColumns.remove(attachCol);
		JdbcSupportDAO.getJdbcTemplate().update(whereSql, dataDate, instId);
		//记录审计日志
		AuditLog auditLog = new AuditLog();
		auditLog.setSsId("DIS");
		auditLog.setOperType("对已补录的数据进行数据日志存储");
		auditLog.setOperDateTime(DateUtil.getNowTime());
		auditLog.setOperUser(LoginManager.getUserId());
		auditLog.setOperObject(logTName);
		auditLog.setOperContent("数据日期为：" + dataDate + "机构为：" + instId + "模板ID为："
				+ templateId + "的任务正常完成！");
		auditLog.setOperObject(templateId);
		auditLog.setOperObjectKey(templateId);
		auditLogService.addAuditLog(auditLog);
		return 0;
	}

}
