/*
 * Stores and changes the column definitions of templates in dis_template_column. Inserts and
 * updates go through the MyBatis mapper, either one at a time or batched by MybatisBatchDAO. Raw
 * SQL runs through the JdbcTemplate returned statically by JdbcSupportDAO. Besides the column
 * rows, it creates an import table and its key from a column list with CreateSqlTool, and rebuilds
 * an index over a table's primary-key columns. It also copies all column rows from one template to
 * another, and deletes selected columns given as a comma-separated id list that splitInValues
 * parses.
 */
package jes.ioc.s.dis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jes.dis.tools.CreateSqlTool;
import jes.ioc.dao.dis.DisTemplateColumnMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.pub.model.ResultMsg;
import jes.pub.runtime.dao.BatchHandler;
import jes.pub.runtime.dao.MybatisBatchDAO;
import jes.subsystem.s.JdbcSupportDAO;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

@Service
public class DisTemplateColumnService {
	
	private static final Logger logger = Logger.getLogger(DisTemplateColumnService.class);
	
	@Autowired
	private MybatisBatchDAO mybatisBatchDAO;
	
	@Autowired
	private DisTemplateColumnMapper columnMapper;
	
	public int deleteColumnByTemplateId(final String templateId) {
		return columnMapper.deleteColumnByTemplateId(templateId);
	}

	/**
	 * Inserts each entry with insertSelective inside one batch run by MybatisBatchDAO; any
	 * exception is logged and reported as false instead of being thrown.
	 */
	public boolean saveTemplateColumnList(
			final List<DisTemplateColumn> datas) {
		try {
			mybatisBatchDAO.execute(DisTemplateColumnMapper.class, new BatchHandler<DisTemplateColumnMapper, DisTemplateColumn>() {

				@Override
				public void doIt(DisTemplateColumnMapper op, DisTemplateColumn data) {
					op.insertSelective(data);
				}

				public List<DisTemplateColumn> getDatas() {
					return datas;
				}
				
			});
			return true;
		} catch (Exception e) {
			logger.error("数据源物理表字段信息保存失败!", e);
		}
		return false;
	}

	/**
	 * Runs two statements in order: first the CREATE TABLE text that CreateSqlTool returns as the
	 * result message, then the key SQL for the same columns, which needs the table to exist. If
	 * the SQL cannot be built, its message is passed back in a failure result; a thrown exception
	 * becomes a failure carrying the exception message.
	 */
	public ResultMsg createTemporaryTable(final List<DisTemplateColumn> list,
			final String importTabelName) {
		try {
			ResultMsg rst = CreateSqlTool.getCreateTableSql(list, importTabelName);
			if (rst.isSuccess()) {
				JdbcSupportDAO.getJdbcTemplate().execute((String) rst.getMessage());
				JdbcSupportDAO.getJdbcTemplate().execute(CreateSqlTool.getCreateTableKeySql(list, importTabelName));
				return ResultMsg.getSuccessOnly();
			}else {
				return new ResultMsg(false, rst.getMessage());
			}
		} catch (Exception e) {
			logger.error("创建临时表失败！", e);
			return new ResultMsg(false, e.getMessage());
		}
	}

	/**
	 * Applies updateCols to each map in one batch; exceptions propagate to the caller, and the
	 * returned count is 0 whatever rows were changed.
	 */
	public int updateTemplateColumnList(final List<Map<String, Object>> datas) {
		mybatisBatchDAO.execute(DisTemplateColumnMapper.class, new BatchHandler<DisTemplateColumnMapper, Map<String, Object>>() {

			@Override
			public void doIt(DisTemplateColumnMapper op, Map<String, Object> data) {
				op.updateCols(data);
			}

			public List<Map<String, Object>> getDatas() {
				return datas;
			}
			
		});
		return 0;
	}

	/**
	 * Builds a composite index over the primary keys returned by getPrimaryKeys, in their given
	 * order; for example keys [A, B] on table T give "CREATE INDEX index_T ON T (A ASC,B ASC)".
	 * With no keys it returns false without touching the database.
	 */
	public boolean createIndex(String importTabelName) {
		String dropSql = "DROP INDEX index_" + importTabelName;
		String sql = "CREATE INDEX index_" + importTabelName + " ON " + importTabelName +" (";
		
		List<String> pks = columnMapper.getPrimaryKeys(importTabelName);
		if(pks==null || pks.size()==0) {
			logger.warn("补录模板【"+importTabelName+"】未设置主键！");
			return false;
		}
		for (String pkSql:pks) {
			sql += pkSql + " ASC,";
		}
		// 去掉末尾多余的逗号
		sql = sql.substring(0, sql.length()-1) + ")";
		// Drops any index of the same name first; a failure here, such as the index not existing,
		// is only logged so the create below still runs.
		try{
			JdbcSupportDAO.getJdbcTemplate().execute(dropSql);
		}catch (DataAccessException e) {
			logger.warn("删除索引【INDEX index_"+importTabelName+"】失败", e);
		} catch (Exception e) {
			logger.warn("删除索引【INDEX index_"+importTabelName+"】失败", e);
		}
		JdbcSupportDAO.getJdbcTemplate().execute(sql);
		return true;
	}

	/**
	 * Copies every column row of template "from" to template "to", changing only TEMPLATE_ID; the
	 * arguments {to, from} fill the select-list placeholder and then the where placeholder, and
	 * the result is the number of rows inserted.
	 */
	public int copyTemplateColumn(String from, String to) {
		String sql = new StringBuilder()
				.append("insert into dis_template_column (TEMPLATE_ID, COLUMN_ID, COLUMN_NAME, BUSINESS_KEY, DISPLAY_IN_CARD, BANK_COLUMN, DATA_DATE_COLUMN, VALUE_TYPE, CODE_TYPE, EDITABLE, MAX_LENGTH, MIN_LENGTH, MAX_DIGIT,")
				.append("VERIFY_TYPE, VERIFY_SCRIPT, NULLABLE, INIT_VALUE, VIEW_ORDER, DISPLAY_IN_LIST, EDIT_TYPE, DEFAULT_COMPARE,")
				.append(" WIDTH_IN_LIST, ITEM_TYPE, ITEM_TYPE_ARGUMENTS) select ")
				.append("?")
				.append(", COLUMN_ID, COLUMN_NAME, BUSINESS_KEY,")
				.append(" DISPLAY_IN_CARD, BANK_COLUMN, DATA_DATE_COLUMN, VALUE_TYPE, CODE_TYPE, EDITABLE, MAX_LENGTH, MIN_LENGTH, ")
				.append("MAX_DIGIT, VERIFY_TYPE, VERIFY_SCRIPT, NULLABLE, INIT_VALUE, VIEW_ORDER, DISPLAY_IN_LIST, EDIT_TYPE, ")
				.append("DEFAULT_COMPARE, WIDTH_IN_LIST, ITEM_TYPE, ITEM_TYPE_ARGUMENTS from dis_template_column where template_id = ?").toString();
		return JdbcSupportDAO.getJdbcTemplate().update(sql, new Object[]{to, from});
	}

	/**
	 * Deletes the listed columns with one placeholder per id; e.g. cols "'A', B" gives "COLUMN_ID
	 * in (?,?)" with arguments [templateId, A, B]. Database errors are logged and return 0.
	 */
	public int removeTemplateColumn(String templateId, String cols) {
		try {
			List<String> colList = splitInValues(cols);
			StringBuilder marks = new StringBuilder();
			List<Object> args = new ArrayList<Object>();
			args.add(templateId);
			for (String col : colList) {
				marks.append(marks.length() == 0 ? "?" : ",?");
				args.add(col);
			}
			String sql = "delete from dis_template_column where TEMPLATE_ID=? and COLUMN_ID in ("+marks+")";
			return JdbcSupportDAO.getJdbcTemplate().update(sql, args.toArray());
		} catch (DataAccessException e) {
			logger.error("", e);
		}
		return 0;
	}

	/**
	 * Splits on commas and trims each piece. It strips one pair of enclosing single quotes, turns
	 * doubled quotes into one, and drops empty pieces. Example: " 'O''K' ,,x" becomes [O'K, x].
	 * Null gives an empty list.
	 */
	private static List<String> splitInValues(String values) {
		List<String> result = new ArrayList<String>();
		if (values == null) {
			return result;
		}
		for (String v : values.split(",")) {
			String s = v.trim();
			if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
				s = s.substring(1, s.length() - 1).replace("''", "'");
			}
			if (s.length() > 0) {
				result.add(s);
			}
		}
		return result;
	}
}
