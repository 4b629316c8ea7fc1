/*
 * Builds SQL text for data-source templates: table DDL from template columns; extract, count and
 * delete statements scoped to a date and institution; and ALTER TABLE scripts from column metadata
 * maps. Dates, bank ids, step ids and filters are concatenated directly into the text. A "Y"
 * buffer flag targets the buffer table, otherwise the entity table, and rows are scoped by the
 * DIS_DATA_DATE and DIS_BANK_ID system columns. DDL is written with Oracle-style types and
 * rewritten for DB2, MySQL and SQL Server according to JdbcSupportDAO.getDbType.
 */
package jes.dis.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.pub.model.ResultMsg;
import jes.pub.runtime.DBType;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;

/**
 * 生成sql的工具类
 *
 */

public class CreateSqlTool {

	/**
	 * 获取建表指令,生成一个原始的表,可就进行修改
	 * 
	 * @param colums
	 * @param tableName
	 * @return
	 */
	public static ResultMsg getCreateTableSql(List<DisTemplateColumn> colums, String tableName) {
		String sql = "CREATE TABLE " + tableName + " (";
		for (DisTemplateColumn column : colums) {
			String sql1 = sql + column.getColumnId();
			// S maps to VARCHAR2(maxLength), M to plain NUMBER, N to NUMBER(maxLength) and D to
			// NUMBER(maxLength,maxDigit), so a D column with length 12 and digit 2 becomes
			// NUMBER(12,2).
			if ("S".equals(column.getValueType())) {
				sql1 += " VARCHAR2(" + column.getMaxLength() + ")";
			} else if ("M".equals(column.getValueType())) {
				sql1 += " NUMBER";
			} else if ("N".equals(column.getValueType())) {
				sql1 += " NUMBER(" + column.getMaxLength() + ")";
			} else if ("D".equals(column.getValueType())) {
				sql1 += " NUMBER(" + column.getMaxLength() + "," + column.getMaxDigit() + ")";
			} else if ("X".equals(column.getValueType())) {
				// An X column aborts the whole build with a failed ResultMsg carrying no SQL.
				return new ResultMsg(false, "数据源物理表字段只能是字符型和数字型");
			}
			// Business-key columns are the ones getCreateTableKeySql places in the primary key.
			if (column.businessKey()) {
				sql1 = sql1 + " NOT NULL";
			}
			// Each column ends with a comma, so the system columns appended next follow without
			// another separator.
			sql = sql1 + ",";
		}
		sql = sql
				+ "DIS_USER  VARCHAR2(20), DIS_OPERATE_FLAG VARCHAR2(1), DIS_DATA_FROM VARCHAR2(4), DIS_EDIT_LOCK  VARCHAR2(1),"
				+ "DIS_VERIFY_STATUS VARCHAR2(7), DIS_DATA_DATE VARCHAR2(10) NOT NULL, DIS_BANK_ID VARCHAR2(20) NOT NULL, DIS_STEP_ID VARCHAR2(20)";
		sql += ")";
		if (DBType.db2.equals(JdbcSupportDAO.getDbType()) || DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
			// The lookahead rewrites NUMBER only when it is followed by "(", "," or " NOT NULL": "
			// NUMBER(10)" becomes " DECIMAL(10)" and " NUMBER," becomes " DECIMAL,". Any other
			// database type keeps the text unchanged.
			sql = sql.replaceAll(" VARCHAR2\\(", " VARCHAR(").replaceAll(" NUMBER(?=[(,]| NOT NULL)", " DECIMAL");
		} else if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
			sql = sql.replaceAll(" VARCHAR2\\(", " VARCHAR(").replaceAll(" NUMBER(?=[(,]| NOT NULL)", " NUMERIC");
		}
		return new ResultMsg(true, sql);
	}

	/**
	 * 通过业务主键生成主键sql
	 * 
	 * @return
	 */
	public static String getCreateTableKeySql(List<DisTemplateColumn> colums, String tableName) {
		// Business keys A and B give ALTER TABLE T  ADD PRIMARY KEY
		// (A,B,DIS_DATA_DATE,DIS_BANK_ID); with no business keys, the key is just the two system
		// columns.
		String sql = " ALTER TABLE " + tableName + "  ADD PRIMARY KEY (";
		for (DisTemplateColumn column : colums) {
			if (column.businessKey()) {
				sql = sql + column.getColumnId();
				sql = sql + ",";
			}
		}
		sql = sql + "DIS_DATA_DATE,DIS_BANK_ID)";
		return sql;
	}

	/**
	 * 无模板字段转换，提取数据的sql的修改和插入
	 * 
	 * @param info
	 * @param columns
	 * @param dataDate
	 * @param bankId
	 * @param stepId
	 * @return
	 */
	public static String getDataExtractSql(DisTemplateInfo info, List<DisTemplateColumn> columns, String dataDate,
			String bankId, String stepId) {
		// Only BANK_ID and DATA_DATE are offered to makeTruthString at the end, and DATA_DATE
		// keeps dataDate as passed, before any dash removal below.
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("BANK_ID", bankId);
		paramters.put("DATA_DATE", dataDate);
		String bankField = null;
		String dateField = null;
		// Whether DIS_STEP_ID is written depends on the business table's actual columns, not on
		// the template.
		boolean stepIdFlag = JdbcSupportDAO.getFieldType(info.getBussinessTName()).containsKey("DIS_STEP_ID");
		StringBuilder buf1 = new StringBuilder();
		StringBuilder whereSql = new StringBuilder();
		// 转换到的是缓冲表
		if ("Y".equals(info.getBufferFlag())) {
			// Buffer mode copies rows with INSERT INTO the buffer table SELECT from the source
			// table, listing the same non-DIS_ columns in the same order on both sides.
			buf1.append(" INSERT INTO " + info.getBufferTableName() + " ( ");
			StringBuilder buf2 = new StringBuilder("SELECT ");
			if (null != columns) {
				for (int i = 0; i < columns.size(); i++) {
					DisTemplateColumn column = columns.get(i);
					// 数据源可能有存在 DIS_字段的数据项
					if (!column.getColumnId().startsWith("DIS_")) {
						if ("Y".equals(column.getDataDateColumn())) {
							dateField = column.getColumnId();
						}
						if ("Y".equals(column.getBankColumn())) {
							bankField = column.getColumnId();
						}
						buf1.append(column.getColumnId() + " , ");
						buf2.append(column.getColumnId() + " , ");
					}
				}
			}
			// The optional DIS_STEP_ID target is matched by the optional step value in the SELECT
			// list, keeping both lists the same length.
			buf1.append(" DIS_DATA_FROM,DIS_EDIT_LOCK,DIS_DATA_DATE,DIS_BANK_ID").append(stepIdFlag ? ",DIS_STEP_ID ) " : " ) ");
			buf2.append(" 'ETL' as DIS_DATA_FROM,'N' as DIS_EDIT_LOCK," + "'" + dataDate + "'"
					+ " as DIS_DATA_DATE,'" + bankId + "' as DIS_BANK_ID " 
					+ (stepIdFlag? ",'"+stepId+"'":"")+ "FROM " + info.getTableName() + " WHERE 1=1 ");
			buf1.append(buf2);
			// 转换到的是实体表
		} else {
			if (null != columns) {
				for (int i = 0; i < columns.size(); i++) {
					DisTemplateColumn column = columns.get(i);
					// 数据源可能有存在 DIS_ 字段的数据项
					if (!column.getColumnId().startsWith("DIS_")) {
						if ("Y".equals(column.getDataDateColumn())) {
							dateField = column.getColumnId();
						}
						if ("Y".equals(column.getBankColumn())) {
							bankField = column.getColumnId();
						}
					}
				}
			}
			// Entity mode tags rows in place with an UPDATE of the source table, stamping the ETL
			// origin, an unlocked edit flag, the date, the bank and optionally the step.
			buf1.append("UPDATE ").append(info.getTableName()).append(" SET DIS_DATA_FROM='ETL"
					+ "', DIS_EDIT_LOCK='N'," + "DIS_DATA_DATE='" + dataDate + "'," + "DIS_BANK_ID='" + bankId + "' ");
			if (stepIdFlag) {
				buf1.append(" ,DIS_STEP_ID='" + stepId + "' ");
			}
			buf1.append("WHERE 1=1 ");
			//如果是大数据表且没有父子机构参数表不需要记录ETL维度字段 DIS_BANK_ID和日期字段
			if(StringUtil.isY(info.getBigData())&&!stepIdFlag){
				buf1.append(" AND DIS_BANK_ID IS NULL AND DIS_DATA_DATE IS NULL ");
			}
		}
		// Keeps rows whose bank column is any institution whose jes_inst_path starts with bankId's
		// path, that is, bankId and its whole subtree.
		if (null != bankField) {
			// 查询当前机构及其所有子机构
			whereSql.append(" AND "+bankField+" IN (SELECT  i.INST_ID FROM jes_inst i,  jes_inst_path p WHERE i.inst_id =p.inst_id ")
			.append("AND p.inst_path LIKE  (  SELECT  concat(inst_path,'%')  FROM  jes_inst_path WHERE inst_id ='")
			.append(bankId).append("'))");
		}
		if (null != dateField) {
			//日期有年月日分割的，需要去掉
			if("Ymd".equals(info.getColumn(dateField).getItemTypeArguments())){
				// Reassigning dataDate affects only this filter, because DIS_DATA_DATE was already
				// written above; with Ymd the stamp keeps its dashes while the comparison uses
				// YYYYMMDD.
				dataDate=dataDate.replace("-", "");
			}
			whereSql.append(" AND " + dateField + " = '" + dataDate +"'");
		}
		// Target and init filters are appended verbatim as extra AND conditions and apply in both
		// modes.
		if(!StringUtil.isEmpty(info.getTargetFilter())){
			whereSql.append(" AND "+info.getTargetFilter());
		}
		if(!StringUtil.isEmpty(info.getInitFilter())){
			whereSql.append(" AND "+info.getInitFilter());
		}
		buf1.append(whereSql);
		return StringUtil.makeTruthString(buf1.toString(), paramters);
	}

	/**
	 * 获取当次抽取数据量
	 * 
	 * @param info
	 * @param columns
	 * @param dataDate
	 * @param bankId
	 * @return
	 */
	public static String getCountSql(DisTemplateInfo info, List<DisTemplateColumn> columns, String dataDate,
			String bankId) {
		Map<String, String> paramters = new HashMap<String, String>();
		paramters.put("BANK_ID", bankId);
		String bankField = null;
		String dateField = null;
		StringBuilder buf1 = new StringBuilder();
		StringBuilder whereSql = new StringBuilder();
		// 转换到的是缓冲表
		if ("Y".equals(info.getBufferFlag())) {
			// The count is scoped only by the DIS_DATA_DATE and DIS_BANK_ID system columns, in the
			// buffer or the entity table.
			buf1.append(" SELECT COUNT(1) FROM " + info.getBufferTableName()).append(" WHERE 1=1 ");
			if (null != columns) {
				for (int i = 0; i < columns.size(); i++) {
					DisTemplateColumn column = columns.get(i);
					// 数据源可能有存在 DIS_字段的数据项
					if (!column.getColumnId().startsWith("DIS_")) {
						if ("Y".equals(column.getDataDateColumn())) {
							dateField = column.getColumnId();
						}
						if ("Y".equals(column.getBankColumn())) {
							bankField = column.getColumnId();
						}
					}
				}
			}
			// 转换到的是实体表
		} else {
			buf1.append(" SELECT COUNT(1) FROM ").append(info.getTableName()).append(" WHERE 1=1 ");
			if (null != columns) {
				for (int i = 0; i < columns.size(); i++) {
					DisTemplateColumn column = columns.get(i);
					// 数据源可能有存在 DIS_ 字段的数据项
					if (!column.getColumnId().startsWith("DIS_")) {
						if ("Y".equals(column.getDataDateColumn())) {
							dateField = column.getColumnId();
						}
						if ("Y".equals(column.getBankColumn())) {
							bankField = column.getColumnId();
						}
					}
				}
			}
		}
		whereSql.append(" AND DIS_DATA_DATE='"+dataDate+"'");
		whereSql.append(" AND DIS_BANK_ID='"+bankId+"'");
		buf1.append(whereSql);
		return StringUtil.makeTruthString(buf1.toString(), paramters);
	}

	/**
	 * 获得物理删除系统sql
	 * @param info
	 * @param columns
	 * @param dataDate
	 * @param bankId
	 * @return
	 */
	public static String getDeleteSql(DisTemplateInfo info, List<DisTemplateColumn> columns, String dataDate, String bankId) {
		String bankField = null;
		String dateField = null;
		StringBuilder buf1 = new StringBuilder();
		StringBuilder whereSql = new StringBuilder();
		// 转换到的是缓冲表
		if ("Y".equals(info.getBufferFlag())) {
			// Buffer rows for this date and bank are physically deleted.
			buf1.append(" DELETE  FROM " + info.getBufferTableName()).append(" WHERE 1=1 ");
			if (null != columns) {
				for (int i = 0; i < columns.size(); i++) {
					DisTemplateColumn column = columns.get(i);
					// 数据源可能有存在 DIS_字段的数据项
					if (!column.getColumnId().startsWith("DIS_")) {
						if ("Y".equals(column.getDataDateColumn())) {
							dateField = column.getColumnId();
						}
						if ("Y".equals(column.getBankColumn())) {
							bankField = column.getColumnId();
						}
					}
				}
			}
			// 转换到的是实体表
		} else {
			if (null != columns) {
				for (int i = 0; i < columns.size(); i++) {
					DisTemplateColumn column = columns.get(i);
					// 数据源可能有存在 DIS_ 字段的数据项
					if (!column.getColumnId().startsWith("DIS_")) {
						if ("Y".equals(column.getDataDateColumn())) {
							dateField = column.getColumnId();
						}
						if ("Y".equals(column.getBankColumn())) {
							bankField = column.getColumnId();
						}
					}
				}
			}
			// Entity rows are kept and only their DIS_DATA_DATE and DIS_BANK_ID are reset to empty
			// strings, which detaches them from this date and bank.
			buf1.append("UPDATE ").append(info.getTableName()).append(" SET DIS_DATA_DATE='" + ""
					+ "'," + "DIS_BANK_ID='" + "" + "' ").append("WHERE 1=1 ");
		}
		whereSql.append(" AND DIS_DATA_DATE='"+dataDate+"'");
		whereSql.append(" AND DIS_BANK_ID='"+bankId+"'");
		buf1.append(whereSql);
		return buf1.toString();
	}
	/**
	 * 创建创建字段sql
	 * 
	 * @param fieldList
	 * @return
	 */
	public static String getCreateFieldSql(List<Map<String, String>> fieldList, String tableName) {
		// An empty list yields an empty string rather than a script.
		if (fieldList.size() == 0) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(getAlterTableSql(fieldList, tableName, "ADD"));
		return buffer.toString();
	}

	/**
	 * 获取修改字段sql
	 * 
	 * @param fieldList
	 * @return
	 */
	public static String getModifyFieldSql(List<Map<String, String>> fieldList, String tableName) {
		if (fieldList.size() == 0) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(getAlterTableSql(fieldList, tableName, "MODIFY"));
		return buffer.toString();
	}

	/**
	 * 生成按指定动作修改表字段的ALTER TABLE语句
	 * 
	 * @param fieldList
	 * @param tableName
	 * @param action
	 * @return
	 */
	public static String getAlterTableSql(List<Map<String, String>> fieldList, String tableName, String action) {
		// Produces one statement per map, each ending with ";" and CRLF; COLUMN_NAME C,
		// COLUMN_TYPE DECIMAL, COLUMN_SIZE 10 and DECIMAL_DIGITS 2 with action ADD give ALTER
		// TABLE T ADD C DECIMAL(10,2);.
		StringBuffer buffer = new StringBuffer();
		List<String> filedTypes = initFieldType();
		for (Map<String, String> fields : fieldList) {
			buffer.append("ALTER TABLE ");
			buffer.append(tableName);
			buffer.append(" " + action + " ");
			buffer.append(fields.get("COLUMN_NAME") + " ");
			String fieldType = fields.get("COLUMN_TYPE");
			buffer.append(fieldType);
			// Size is written only for listed types with a positive size, and scale only when
			// positive: VARCHAR with size 20 gives VARCHAR(20), while a type such as DATE gets no
			// parentheses.
			if (filedTypes.contains(fieldType)) {
				int size = getInteger(fields.get("COLUMN_SIZE"));
				int decimal = getInteger(fields.get("DECIMAL_DIGITS"));
				if (size > 0) {
					buffer.append("(" + size);
					buffer.append((decimal > 0 ? "," + decimal : "") + ")");
				}
			}
			buffer.append(";");
			buffer.append("\r\n");
		}
		return buffer.toString();
	}

	/**
	 * 生成DB2修改字段类型的sql
	 * 
	 * @param fieldList
	 * @param tableName
	 * @return
	 */
	public static String getDb2ModifyFieldSql(List<Map<String, String>> fieldList, String tableName) {
		if (fieldList.size() == 0) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		List<String> filedTypes = initFieldType();
		for (Map<String, String> fields : fieldList) {
			String fieldType = fields.get("COLUMN_TYPE");
			// DB2 changes a type with ALTER COLUMN ... SET DATA TYPE instead of MODIFY, under the
			// same size rules, giving for example ALTER TABLE T ALTER COLUMN C  SET DATA TYPE
			// DECIMAL (10,2);.
			buffer.append("ALTER TABLE ");
			buffer.append(tableName);
			buffer.append(" " + "ALTER COLUMN ");
			buffer.append(fields.get("COLUMN_NAME") + " ");
			buffer.append(" SET DATA TYPE ");
			buffer.append(fieldType + " ");
			if (filedTypes.contains(fieldType)) {
				int size = getInteger(fields.get("COLUMN_SIZE"));
				int decimal = getInteger(fields.get("DECIMAL_DIGITS"));
				if (size > 0) {
					buffer.append("(" + size);
					buffer.append((decimal > 0 ? "," + decimal : "") + ")");
				}
			}
			buffer.append(";");
			buffer.append("\r\n");
		}
		return buffer.toString();
	}

	/**
	 * 初始化数据类型
	 * 
	 * @return
	 */
	private static List<String> initFieldType() {
		// Only these types receive size and scale, and List.contains compares them exactly and
		// case-sensitively.
		List<String> list = new ArrayList<String>();
		list.add("VARCHAR");
		list.add("VARCHAR2");
		list.add("NUMBER");
		list.add("DECIMAL");
		return list;
	}

	/**
	 * 将字符串转为整数，空值返回0
	 * 
	 * @param num
	 * @return
	 */
	public static int getInteger(String num) {
		// Null and "" map to 0; other non-numeric text makes Integer.parseInt throw
		// NumberFormatException.
		if (!"".equals(num) && null != num) {
			return Integer.parseInt(num);
		} else {
			return 0;
		}

	}
}
