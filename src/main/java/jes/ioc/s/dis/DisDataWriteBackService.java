/*
 * Writes one report's edited data for a data date and institution back to its business table.
 * Without buffering, rows already flagged D are deleted from the business table and the count is
 * returned. With buffering, buffer rows flagged A are inserted when their business key is absent,
 * rows flagged E overwrite the editable columns of matching business rows, and rows flagged D are
 * deleted when the template allows it. The buffer rows are then cleared unless clearing is
 * deferred to task completion, and an audit entry is written.
 */
package jes.ioc.s.dis;

import java.util.List;

import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.pub.entity.AuditLog;
import jes.pub.runtime.DBType;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.LoginManager;
import jes.pub.vine.IActionTrigger;
import jes.subsystem.s.AuditLogService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.vine.context.ActionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 数据回写服务
 * 
 *
 */
@Service
public class DisDataWriteBackService implements IActionTrigger {
	@Autowired
	DisCommonService disCommonService;
	@Autowired
	private AuditLogService auditLogService;

	@Override
	public int trigger(ActionContext context) {
		String sql = null;
		Object[] sqlParams = null;
		String finalSql = null;
		String reportId = context.get("reportId").toString();
		String dataDate = context.get("dataDate").toString();
		String instId = context.get("instId").toString();
		DisTemplateInfo disTemplateInfo = disCommonService.getTemplate(reportId);
		
		if (!"Y".equals(disTemplateInfo.getBufferFlag())) {
			// 不使用缓存表功能，直接删除业务表中的被删除的数据。
			String deletetSql = "DELETE FROM " + disTemplateInfo.getBussinessTName()
					+ " WHERE DIS_DATA_DATE=? and DIS_BANK_ID=? and DIS_OPERATE_FLAG='D'";
			// This path returns the deleted row count and writes no audit entry.
			return JdbcSupportDAO.getJdbcTemplate().update(deletetSql, dataDate, instId);
		} else {
			// 获取模板对应的字段
			List<DisTemplateColumn> tableColumns = disTemplateInfo.getDisTemplateColumn();
			// 缓存表名称
			String bufferTableName = disTemplateInfo.getBufferTableName();
			// 主键
			StringBuilder pkValue = new StringBuilder();
			// 业务表名
			String finalBusinessTable = disTemplateInfo.getTableName();
			String columnsTemp = "";

			// 不同数据库，数据回写操作有所不同，根据数据库类型，构造、执行不同的sql语句
			if (JdbcSupportDAO.getDbType().equals(DBType.oracle)
					|| JdbcSupportDAO.getDbType().equals(DBType.db2)) {
				// Update鉴别
				String updateBefore = "UPDATE " + finalBusinessTable
						+ " A SET( ";
				String updateAfter = " SELECT ";

				for (int b = 0; b < tableColumns.size(); b++) {
					DisTemplateColumn disColumnsInfo = tableColumns.get(b);
					String columnName = disColumnsInfo.getColumnId();
					// Columns whose ids start with DIS_, such as DIS_OPERATE_FLAG and DIS_BANK_ID,
					// are left out of key matching, the copied column list and the update.
					if (columnName.startsWith("DIS_")) {
						continue;
					}
					// Each business key column adds a join condition: key ID appends AND
					// A.ID=B.ID, pairing business alias A with buffer alias B.
					if ("Y".equals(disColumnsInfo.getBusinessKey())) {
						pkValue.append(" AND ").append("A." + columnName).append("=B." + columnName);
					}
					columnsTemp += columnName;
					columnsTemp += ",";
					// Only editable columns are overwritten, key columns included if marked
					// editable. getEditable is called directly, so every non-DIS_ column needs a
					// non-null value there.
					if (disColumnsInfo.getEditable().equals("Y")) {
						updateBefore += "A." + columnName;
						updateBefore += ",";
						updateAfter += "B." + columnName;
						updateAfter += ",";
					}
				}
				columnsTemp = columnsTemp.substring(0, columnsTemp.length() - 1);

				updateBefore = updateBefore.substring(0,
						updateBefore.length() - 1);

				updateAfter = updateAfter.substring(0, updateAfter.length() - 1);

				updateAfter += " FROM " + bufferTableName
						+ " B WHERE DIS_OPERATE_FLAG = 'E' " + pkValue.toString()
						+ " and DIS_DATA_DATE=? and DIS_BANK_ID=?";
				sql = updateBefore
						+ " ) = ("
						+ updateAfter
						+ ") where exists(select 1 FROM "
						+ bufferTableName
						+ " B WHERE DIS_OPERATE_FLAG = 'E' "
						+ pkValue.toString()
						+ " and B.DIS_OPERATE_FLAG = 'E' and DIS_DATA_DATE=?"
						+ " and DIS_BANK_ID=?)";
				sqlParams = new Object[] { dataDate, instId, dataDate, instId };
			} else if (DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
				StringBuffer updateSb = new StringBuffer();
				updateSb.append("UPDATE ").append(finalBusinessTable).append(",")
						.append(bufferTableName).append(" SET ");
				for (int b = 0; b < tableColumns.size(); b++) {
					DisTemplateColumn disColumnsInfo = tableColumns.get(b);
					String columnName = disColumnsInfo.getColumnId();
					if (columnName.startsWith("DIS_")) {
						continue;
					}
					if ("Y".equals(disColumnsInfo.getBusinessKey())) {
						pkValue.append(" AND ").append(finalBusinessTable).append(".").append(columnName).append("=")
								.append(bufferTableName).append(".")
								.append(columnName);
					}
					columnsTemp += columnName;
					columnsTemp += ",";
					if (disColumnsInfo.getEditable().equals("Y")) {
						updateSb.append(finalBusinessTable).append(".").append(columnName);
						updateSb.append(" = ")
								.append(bufferTableName).append(".")
								.append(columnName).append(",");
					}
				}
				updateSb.delete(updateSb.length() - 1, updateSb.length());
				columnsTemp = columnsTemp.substring(0,
						columnsTemp.length() - 1);
				updateSb.append(" WHERE ")
						.append(bufferTableName).append(".")
						.append("DIS_OPERATE_FLAG = 'E' ");
				updateSb.append(pkValue);
				updateSb.append(" and ").append(bufferTableName)
						.append(".DIS_DATA_DATE=?")
						.append(" and ")
								.append(bufferTableName)
						.append(".DIS_BANK_ID=?");
				sql = updateSb.toString();
				sqlParams = new Object[] { dataDate, instId };
			} else if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
				StringBuffer updateSb = new StringBuffer();
				updateSb.append("UPDATE ").append(finalBusinessTable).append(" SET ");
				for (int b = 0; b < tableColumns.size(); b++) {
					DisTemplateColumn disColumnsInfo = tableColumns.get(b);
					String columnName = disColumnsInfo.getColumnId();
					if (columnName.startsWith("DIS_")) {
						continue;
					}
					if ("Y".equals(disColumnsInfo.getBusinessKey())) {
						pkValue.append(" AND ").append(finalBusinessTable).append(".").append(columnName).append("=")
								.append(bufferTableName).append(".")
								.append(columnName);
					}
					columnsTemp += columnName;
					columnsTemp += ",";
					if (disColumnsInfo.getEditable().equals("Y")) {
						updateSb.append(finalBusinessTable).append(".").append(columnName);
						updateSb.append(" = ")
								.append(bufferTableName).append(".")
								.append(columnName).append(",");
					}
				}
				updateSb.delete(updateSb.length() - 1, updateSb.length());
				columnsTemp = columnsTemp.substring(0,
						columnsTemp.length() - 1);
				updateSb.append(" from ").append(finalBusinessTable).append(",").append(bufferTableName).append(" WHERE ")
						.append(bufferTableName).append(".")
						.append("DIS_OPERATE_FLAG = 'E' ");
				updateSb.append(pkValue);
				updateSb.append(" and ").append(bufferTableName)
						.append(".DIS_DATA_DATE=?")
						.append(" and ")
								.append(bufferTableName)
						.append(".DIS_BANK_ID=?");
				sql = updateSb.toString();
				sqlParams = new Object[] { dataDate, instId };
			}

			// Insert鉴别
			String cColumnTemp = columnsTemp + ",DIS_BANK_ID,DIS_DATA_DATE";
			// 判断业务表是否有机构和数据日期字段
			try {
				// The condition 1<>1 returns no rows, so the query only tests whether the business
				// table has DIS_BANK_ID and DIS_DATA_DATE. If it fails, bank and date are left out
				// of the insert column list, though buffer rows are still filtered by them.
				String checkSql = "select DIS_BANK_ID,DIS_DATA_DATE from " + finalBusinessTable + " where 1<>1";
				JdbcSupportDAO.getJdbcTemplate().queryForList(checkSql);
			} catch (Exception e) {
				// 业务表没有机构和数据日期字段。
				cColumnTemp = columnsTemp;
			}
			String insertBefore = "INSERT INTO " + finalBusinessTable
					+ " (" + cColumnTemp
					+ ") SELECT "
					+ cColumnTemp;
			String whereSql = insertBefore
					+ "  FROM " + bufferTableName
					+ " A WHERE DIS_OPERATE_FLAG = 'A' and DIS_DATA_DATE=? and DIS_BANK_ID=?";
			if (!JdbcSupportDAO.getDbType().equals(DBType.oracle)
					&& !JdbcSupportDAO.getDbType().equals(DBType.db2)) {
				if (DBType.mysql.equals(JdbcSupportDAO.getDbType())
						|| DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
					// The buffer table name in the key conditions is rewritten to alias A, so
					// T.ID=BUF.ID becomes T.ID=A.ID and NOT EXISTS compares business rows with the
					// buffer row being inserted. The delete keeps full table names.
					whereSql += " and not exists (select 1 from " + finalBusinessTable + "  where 1=1 "
							+ pkValue.toString().replaceAll("=" + bufferTableName + "\\.", "=A.")+")";

					finalSql = "delete from " + finalBusinessTable + " WHERE EXISTS " +
							"(SELECT 1 FROM " + bufferTableName + " WHERE " + bufferTableName + ".DIS_OPERATE_FLAG = 'D' AND "
							+ bufferTableName + ".DIS_DATA_DATE=? AND " + bufferTableName + ".DIS_BANK_ID=? " + pkValue + ")";
				}
			} else {
				// The A/B aliases fit as they stand. In the insert, A is the buffer row and B the
				// business table. In the delete, A is the business table and B the buffer table.
				whereSql += " and not exists (select 1 from " + finalBusinessTable + " B where 1=1 "
						+ pkValue.toString() +")";
				finalSql = "DELETE FROM " + finalBusinessTable + " A WHERE exists " +
						"(SELECT 1 FROM " + bufferTableName + " B WHERE " +
						" B.DIS_OPERATE_FLAG = 'D' and B.DIS_DATA_DATE=? and B.DIS_BANK_ID=? " + pkValue + ")";
			}
			// Runs insert, then update, then the optional delete. All three read the buffer table,
			// so clearing it has to come after them.
			JdbcSupportDAO.getJdbcTemplate().update(whereSql, dataDate, instId);
			JdbcSupportDAO.getJdbcTemplate().update(sql, sqlParams);
			// 如果为Y表示允许删除即删除标志的另删除动作否则只是逻辑删除
			if(StringUtil.isY(disTemplateInfo.getDeleteable())){
				// 删除标志为D的数据进行删除操作
				JdbcSupportDAO.getJdbcTemplate().update(finalSql, dataDate, instId);
			}
			//系统配置为Y时,回写后不清理缓存表,改为结束任务时清理
			String exeSsId = String.valueOf(context.get("ssId"));
			// The key uses the context's ssId; String.valueOf turns a missing entry into the text
			// null inside the key.
			String Key_Value = JesConfig.getConfigValue(exeSsId+".FINISH_TASK_CLEAR_BUFFER","N");
			if(!StringUtil.isY(Key_Value)){
				// 清空缓存表
				String clearSql = "DELETE FROM " + bufferTableName
						+ " WHERE DIS_DATA_DATE=? and DIS_BANK_ID=?";
				JdbcSupportDAO.getJdbcTemplate().update(clearSql, dataDate, instId);
			}
			//记录审计日志
			AuditLog auditLog = new AuditLog();
			auditLog.setSsId("DIS");
			auditLog.setOperType("数据回写");
			auditLog.setOperDateTime(DateUtil.getNowTime());
			auditLog.setOperUser(LoginManager.getUserId());
			auditLog.setOperObject(finalBusinessTable);
			auditLog.setOperContent("数据日期为：" + dataDate + "机构为：" + instId + "模板ID为："
					+ disTemplateInfo.getTemplateId() + "的任务正常完成！");
			auditLog.setOperObject(disTemplateInfo.getTemplateId());
			auditLog.setOperObjectKey(disTemplateInfo.getTemplateId());
			auditLogService.addAuditLog(auditLog);
		}
		// The buffered path returns 0 whatever the row counts are.
		return 0;
	}

}
