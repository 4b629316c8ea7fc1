/*
 * Reads table structure from the live database and turns it into template column definitions. It
 * compares a template's source table with its buffer, log and import tables to produce SQL that
 * adds or widens columns, and it runs that SQL. Column facts come from JDBC metadata:
 * DatabaseMetaData, and the ResultSetMetaData of a query whose "where (1=0)" returns no rows.
 * Column comments come from a catalog query chosen by JdbcSupportDAO.getDbType().
 * getTableStructureList builds a semicolon-separated script in which bracketed notes mark tables
 * that were skipped, and excuteDifSql later splits that script and runs every piece except those
 * notes. Deleting a template removes its info row, its columns and its task relations in one
 * transaction.
 */
package jes.ioc.s.dis;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jes.dis.tools.CreateSqlTool;
import jes.ioc.dao.dis.DisTemplateAndTaskRelationMapper;
import jes.ioc.dao.dis.DisTemplateColumnMapper;
import jes.ioc.dao.dis.DisTemplateInfoMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.runtime.DBType;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DisTemplateInfoService {

	@Autowired
	DisTemplateInfoMapper disTemplateInfoMapper;
	@Autowired
	DisTemplateColumnMapper disTemplateColumnMapper;
	@Autowired
	private DisTemplateAndTaskRelationMapper disTemplateAndTaskRelationMapper;

	@Autowired
	private JdbcSupportDAO jdbcSupportDAO;
	
	private static final Logger logger = Logger.getLogger(DisTemplateInfoService.class);

	
	/**
	 * Reads only the result metadata of an empty query and returns one map per column, with keys
	 * columnName and columnType (the database type name), in column order. The extractor fills the
	 * outer list and returns null.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, String>> getFieldType(final String tableName) throws SQLException{	
		final List<Map<String, String>> tablecolumnList = new ArrayList<Map<String,String>>();
		
		String sql = "SELECT * FROM " + tableName+" where (1=0)";
		
		JdbcSupportDAO.getJdbcTemplate()
		.query(sql, new ResultSetExtractor(){

			@Override
			public Map<String, String> extractData(ResultSet rs) throws SQLException,
					DataAccessException {
				ResultSetMetaData rssMeta = rs.getMetaData();
				int columnCount = rssMeta.getColumnCount();
				for (int i = 0; i < columnCount; i++) {
					
					Map<String, String> maptable = new HashMap<String, String>();
					
					maptable.put("columnName" , rssMeta.getColumnName(i+1));
					maptable.put("columnType" , rssMeta.getColumnTypeName(i+1));
					
					tablecolumnList.add(maptable);
				}
				return null;
			}
		});
		return tablecolumnList;
	}
	
	/**
	 * Builds unsaved DisTemplateColumn objects for every column of tableName. It first collects
	 * the primary-key names, then reads the column metadata and the comments. When containDis is
	 * false, columns beginning with DIS_ are skipped, but viewOrder still uses the metadata index,
	 * so the order numbers can have gaps.
	 */
	public List<DisTemplateColumn> getSourceTabelInfo(final String tableName,final String templateId, final Boolean containDis)
			throws SQLException {
		final HashSet<String> pks = JdbcSupportDAO.getJdbcTemplate().execute(new ConnectionCallback<HashSet<String>>() {

			@Override
			public HashSet<String> doInConnection(Connection con) throws SQLException, DataAccessException {
				HashSet<String> ret=new HashSet<String>();
				ResultSet pkRsSet = null;
				// The key lookup differs per database. MySQL uses the lower-case name with no
				// catalog or schema; DB2 and SQL Server use the upper-case name with no catalog or
				// schema; any other type uses the upper-case name within the connection catalog
				// and the configured schema. Column 4 of getPrimaryKeys is COLUMN_NAME.
				if (DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
					pkRsSet = con.getMetaData().getPrimaryKeys(null, null, tableName.toLowerCase());
				}else if (!DBType.db2.equals(JdbcSupportDAO.getDbType()) && !DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
					pkRsSet = con.getMetaData().getPrimaryKeys(con.getCatalog(), JdbcSupportDAO.getDatabaseInfo().getSchema(), tableName.toUpperCase());
				}else {
					pkRsSet = con.getMetaData().getPrimaryKeys(null, null, tableName.toUpperCase());
				}
				while (pkRsSet.next()) {
					ret.add(pkRsSet.getString(4));
				}
				pkRsSet.close();
				return ret;
			}
		});
		final List<DisTemplateColumn> tablecolumnList = new ArrayList<DisTemplateColumn>();
		String sql = "SELECT * FROM " + tableName+" where (1=0)";
		
		JdbcSupportDAO.getJdbcTemplate()
		.query(sql, new ResultSetExtractor<Map<String, String>>(){

			@Override
			public Map<String, String> extractData(ResultSet rs) throws SQLException,
					DataAccessException {
				//添加注释信息 
				Map<String,String> commentMap=new HashMap<String, String>();
				List<Map<String,Object>> list = null;
				// Each branch aliases the comment column to COLUMN_COMMENT and the name column to
				// COLUMN_NAME, so the loop below reads them all the same way; an unsupported
				// database gets an empty list, so no column names are set.
				if (DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
					list = JdbcSupportDAO.getJdbcTemplate()
							.queryForList("select  COLUMN_NAME,COLUMN_COMMENT  from Information_schema.columns  where TABLE_NAME =? and TABLE_SCHEMA=?",
									new Object[] { tableName, JdbcSupportDAO.getDatabaseInfo().getSchema() });
				} else if (DBType.oracle.equals(JdbcSupportDAO.getDbType())) {
					list = JdbcSupportDAO.getJdbcTemplate()
							.queryForList(
									" select   COLUMN_NAME,COMMENTS as COLUMN_COMMENT   from   user_col_comments where Table_Name=?",
									new Object[] { tableName.toUpperCase() });
				} else if (DBType.db2.equals(JdbcSupportDAO.getDbType())) {
					list = JdbcSupportDAO.getJdbcTemplate()
							.queryForList(
									" select t.REMARKS as COLUMN_COMMENT,t.COLNAME as COLUMN_NAME from syscat.COLUMNS t where  t.tabname=? and t.tabschema=? ",
									new Object[] { tableName.toUpperCase(),JdbcSupportDAO.getDatabaseInfo().getSchema().toUpperCase()  });
				} else if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
					list = JdbcSupportDAO
							.getJdbcTemplate()
							.queryForList(
									" SELECT t.name,c.name AS COLUMN_NAME,cast(ep.value as varchar(100)) AS COLUMN_COMMENT FROM sys.tables AS t INNER JOIN sys.columns  AS c ON t.object_id = c.object_id LEFT JOIN sys.extended_properties AS ep  ON ep.major_id = c.object_id AND ep.minor_id = c.column_id left join INFORMATION_SCHEMA.TABLES tb on tb.TABLE_NAME=t.NAME WHERE ep.class =1 AND t.name= ? and tb.TABLE_CATALOG=? ",
									new Object[] { tableName.toUpperCase(), JdbcSupportDAO.getDatabaseInfo().getSchema().toUpperCase() });
				}else {
					list = new ArrayList<Map<String,Object>>();
					logger.info("暂不支持:"+JdbcSupportDAO.getDbType()+"此数据库类型,不解析中文名称。");
				}
				// A null comment becomes an empty string, which counts as blank below and leaves
				// the column name unset.
				for (Map<String, Object> maps : list) {
					String comment = null==maps.get("COLUMN_COMMENT")?"":maps.get("COLUMN_COMMENT").toString();
					commentMap.put((String) maps.get("COLUMN_NAME"),comment);
				}
				ResultSetMetaData rssMeta = rs.getMetaData();
				int columnCount = rssMeta.getColumnCount();
				for (int i = 0; i < columnCount; i++) {
					DisTemplateColumn column = new DisTemplateColumn();
					column.setTemplateId(templateId);
					String columnId = rssMeta.getColumnName(i+1);
					if(!containDis) {
						if(columnId.startsWith("DIS_")) {
							continue;
						}
					}
					column.setColumnId(columnId);
					
					
					// maxLength is the precision for every type. Numeric types with scale 0 become
					// N. Other numeric scales, apart from -127, become D with maxDigit set to the
					// scale, so NUMBER(10,2) gives D, length 10, digit 2. Types JdbcUtil
					// recognizes as neither string nor numeric become X.
					int columnType = rssMeta.getColumnType(i+1);
					column.setMaxLength(rssMeta.getPrecision(i+1));
					if (JdbcUtil.isStringType(columnType)) {
						column.setValueType("S");
					}else if(JdbcUtil.isIntType(columnType)) {
						if (rssMeta.getScale(i+1) == -127) {
							//如果不指定scale,oracle的number类型返回为-127
							column.setValueType("M");
						}else if (rssMeta.getScale(i+1)==0) {
							column.setValueType("N");
						}else {
							column.setValueType("D");
							column.setMaxDigit(rssMeta.getScale(i+1));
						}
					}else {
						column.setValueType("X");
						logger.warn("JdbcUtil中未定义的valueType");
					}
					
					// The lookup uses the metadata column name exactly as given, so a case
					// difference from the catalog query leaves the name unset.
					String columnName =	commentMap.get(column.getColumnId());
					if(!StringUtil.isBlank(columnName)) {
						//防止名称过长,强制名称的字符串,包含回车换行符,去掉
						if(columnName.indexOf("\n")>=0) {
							columnName = columnName.replaceAll("\n", "");
						}
						if(columnName.indexOf("\r")>=0) {
							columnName = columnName.replaceAll("\r", "");
						}
						// Keeps at most 15 characters; a 20-character comment keeps its first 15.
						columnName = columnName.length()>15?columnName.substring(0, 15):columnName;
						column.setColumnName(columnName);
					}
					// Only isNullable == 1 (columnNullable) maps to Y; no-nulls (0) and unknown
					// (2) both give N. Primary-key columns become business keys, are shown in the
					// list and are not editable; all other columns are editable.
					column.setNullable(rssMeta.isNullable(i+1)==1?"Y":"N");
					column.setBusinessKey(pks.contains(columnId)?"Y":"N");
					column.setDisplayInList(pks.contains(columnId)?"Y":"N");
					column.setEditable(pks.contains(columnId)?"N":"Y");
					column.setViewOrder(i);
					column.setDefaultCompare("=");
					tablecolumnList.add(column);
				}
				return null;
			}
		});
		return tablecolumnList;
	
		 
	}

	public DisTemplateInfo selectByPrimaryKey(String templateId) {
		return disTemplateInfoMapper.selectByPrimaryKey(templateId);
	}
	
	/**
	 * All three deletes share one transaction, so a runtime exception in any of them rolls back
	 * the others.
	 */
	@Transactional
	public void deleteTemplate(String templateId) {
		disTemplateInfoMapper.deleteByPrimaryKey(templateId);
		disTemplateColumnMapper.deleteColumnByTemplateId(templateId);
		disTemplateAndTaskRelationMapper.deleteTemAndTaskRelationByTemplateId(templateId);
	}

	public int getReportCountById(String templateId, String taskId) {
		return disTemplateAndTaskRelationMapper.getReportCountByTemplateId(templateId, taskId);
	}

	/**
	 * Returns 1 if "select * from" the table runs, and 0 on any DataAccessException, such as a
	 * missing table; the rows themselves are never read.
	 */
	public int isExistBufferTableName(String tableName) {
		try {
			JdbcSupportDAO.getJdbcTemplate()
			.query("select * from " + tableName, new ResultSetExtractor<Object>(){

				@Override
				public Object extractData(ResultSet rs) throws SQLException,
						DataAccessException {
					return null;
				}
			});
		} catch (DataAccessException e) {
			return 0;
		}
		return 1;
	}

	/**
	 * Compares the source columns with three tables: the buffer table when bufferStatus is "Y",
	 * the log table named in the template info when logStatus is "Y", and dis_import_<templateId
	 * in lower case> when JdbcUtil.hasTable returns 1. Each skipped table adds a bracketed note
	 * ending in ";\n", which excuteDifSql ignores.
	 */
	public String getTableStructureList(Map<String, String> reqMap) {
		String diffSql = "";
		String bufferStatus = reqMap.get("bufferStatus");//暂存表
		String tableName = reqMap.get("tableName");//源表
		String logStatus = reqMap.get("logStatus");//日志表
		String bufferTableName = reqMap.get("bufferTableName");
		String templateId = reqMap.get("templateId");
		DisTemplateInfo disTemplate = selectByPrimaryKey(templateId);
		
		//获取模版信息中源表的字段信息
		List<Map<String, String>> resource = getFileldByTableName(tableName);
		
		List<Map<String, String>> target = null;
		if(bufferStatus.equals("Y")){
			target = getFileldByTableName(bufferTableName);
			diffSql += getDiffSql(resource, target, bufferTableName);
		} else {
			diffSql += "[没有创建暂存表];\n";
		}
		
		if(logStatus.equals("Y")){
			target = getFileldByTableName(disTemplate.getLogTName());
			diffSql += getDiffSql(resource, target, disTemplate.getLogTName());
		} else {
			diffSql += "[没有创建日志表];\n";
		}
		
		String impTableName = "dis_import_" + templateId.toLowerCase();
		if(1 == JdbcUtil.hasTable(JdbcSupportDAO.getDbType(),JdbcSupportDAO.getDatabaseInfo().getSchema(), impTableName)){
			target = getFileldByTableName(impTableName);
			diffSql += getDiffSql(resource, target, impTableName);
		} else {
			diffSql += "[没有创建数据导入临时表];\n";
		}
		
		return diffSql;
	}

	/**
	 * Takes a connection directly from the data source rather than through JdbcTemplate, so it
	 * must close the connection itself in finally. Any SQLException is wrapped in a
	 * RuntimeException naming the table.
	 */
	private List<Map<String, String>> getFileldByTableName(String tableName) {
		List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
		ResultSet rs = null;
		Connection conn = null;
		try{
			conn = JdbcSupportDAO.getJdbcTemplate().getDataSource().getConnection();
			rs = conn.getMetaData().getColumns(null, null, getTableName(tableName), null);
			while (rs.next()) {
				Map<String, String> maptable = new HashMap<String, String>();
				maptable.put("NULLABLE ", rs.getString("NULLABLE"));			//0(columnNoNulls)-不允许为空，1(columnNullable)-允许为空，2(columnNullableUnknown)-不知道
				maptable.put("COLUMN_TYPE", rs.getString("TYPE_NAME"));			//字段类型
				maptable.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));		//字段名
				maptable.put("COLUMN_SIZE", rs.getString("COLUMN_SIZE"));		//字段长度
				maptable.put("DECIMAL_DIGITS", rs.getString("DECIMAL_DIGITS"));	//小数点后位数
				resultList.add(maptable);
			}
		}catch (SQLException e) {
			logger.error("getFileldByTableName(String)", e);
			throw new RuntimeException("读取表结构失败：" + tableName, e);
		}finally{
			if(null != rs)
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error("关闭RS失败", e);
				}
			if(null != conn)
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error("关闭CN失败", e);
				}
		}
		return resultList;
	}
	
	/**
	 * Oracle下表名转为大写
	 */
	private String getTableName(String tableName){
		return JdbcSupportDAO.getDbType().equals(DBType.oracle)?
			tableName.toUpperCase():tableName;
	}

	/**
	 * @param resource(模版信息中源表字段信息)
	 * @param target(实际表字段信息)
	 * @return 两表字段信息比较结果
	 */
	private String getDiffSql(List<Map<String, String>> resource, List<Map<String, String>> target, String tableName){
		StringBuffer result = new StringBuffer();
		List<Map<String, String>> modify = new ArrayList<Map<String, String>>();//需要更改字段的信息
		List<Map<String, String>> create = new ArrayList<Map<String, String>>();//需要创建字段的信息
		for (Map<String, String> map_r : resource) {
			boolean hasOut = false;
			for (Map<String, String> map_t : target) {
				if(map_r.get("COLUMN_NAME").equals(map_t.get("COLUMN_NAME"))){
					hasOut = true;
					//字段名（模版表和实际表都存在该字段）
					if(map_r.get("COLUMN_TYPE").equals(map_t.get("COLUMN_TYPE"))){
						//字段名相同，字段类型相同
						if(compareField(map_r, map_t)){
							modify.add(map_r);
						}
					}
				}
			}
			if(!hasOut){
				//增加字段（模版表存在，实际表不存在该字段）
				create.add(map_r);
			}
		}
		if(create.size() == 0 && modify.size() == 0){
			return "";
		}else{
			result.append(CreateSqlTool.getCreateFieldSql(create, tableName));
			if(JdbcSupportDAO.getDbType().equals(DBType.db2)){
				result.append(CreateSqlTool.getDb2ModifyFieldSql(modify, tableName));
			} else {
				result.append(CreateSqlTool.getModifyFieldSql(modify, tableName));
			}
			return result.toString();
		}
	}
	
	/**
	 * @param map_r(模版信息中源表字段信息)
	 * @param map_t(实际表字段信息)
	 * @return 两字段信息比较结果
	 */
	private boolean compareField(Map<String, String> map_r, Map<String, String> map_t){
		// Both sizes and digit counts are converted with CreateSqlTool.getInteger before
		// comparing; only a source value larger than the target's counts as a change.
		if(CreateSqlTool.getInteger(map_r.get("COLUMN_SIZE")) > CreateSqlTool.getInteger(map_t.get("COLUMN_SIZE")) ||
				CreateSqlTool.getInteger(map_r.get("DECIMAL_DIGITS")) > CreateSqlTool.getInteger(map_t.get("DECIMAL_DIGITS"))){
				return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes CR and LF, splits on ';' and runs each piece that does not start with '['. The first
	 * failing statement stops the loop and returns failure, while statements already run stay
	 * applied, since this method has no transaction.
	 */
	public EasyResult4FormSubmit excuteDifSql(String difSql) {
		try {
			difSql = difSql.replaceAll("\r", "").replaceAll("\n", "");
			String[] sqlStrArr = difSql.split(";");
			for(String sql : sqlStrArr){
				if(!sql.startsWith("[")){
					JdbcSupportDAO.getJdbcTemplate().execute(sql);
				}
			}
		} catch (Exception e) {
			logger.error("excuteDifSql(String)", e);
			return new EasyResult4FormSubmit(false, "执行失败");
		}
		return new EasyResult4FormSubmit(true, "执行成功");
	}

	/**
	 * Uses one placeholder per id from splitInValues; e.g. "'T1','T2'" gives "in (?,?)" with
	 * arguments [T1, T2].
	 */
	public List<Map<String, Object>> getTemplateListByIds(String templateIds) {
		StringBuffer querySql = new StringBuffer();
		StringBuilder marks = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		for (String id : splitInValues(templateIds)) {
			marks.append(marks.length() == 0 ? "?" : ",?");
			args.add(id);
		}
		querySql.append("SELECT * FROM dis_template_info WHERE template_id in (" + marks + ")");
		return JdbcSupportDAO.getJdbcTemplate().queryForList(querySql.toString(), args.toArray());
	}

	/**
	 * Same parsing as above: comma split, trim, one pair of enclosing quotes removed with doubled
	 * quotes unescaped, empty pieces dropped, and null gives an empty list.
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
