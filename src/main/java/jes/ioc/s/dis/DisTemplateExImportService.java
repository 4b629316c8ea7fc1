/*
 * Moves data-import templates between the database and XML files, and checks the database tables
 * against the template definitions. On export, each selected template row becomes a dom4j
 * document: a template root, a detailInfo element holding the row's other fields, and a tableName
 * element with one column element per column row and check elements under their column. Each
 * document is written to a temporary directory, and exportTemplate zips that directory into the
 * HTTP response and then deletes it. On import, an .xml file or a .zip of them is read back into
 * maps and inserted into dis_template_info, dis_template_column and dis_verify_config through the
 * transactional excuteSql on the self proxy. That step can also create log and buffer tables.
 * checkTemplateInfo compares live table columns with the template's column rows and returns one
 * row per missing, extra or differing column.
 */
package jes.ioc.s.dis;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.dis.tools.CreateSqlTool;
import jes.ioc.dao.dis.DisTemplateColumnMapper;
import jes.ioc.dao.dis.DisTemplateInfoMapper;
import jes.ioc.dao.dis.DisVerifyConfigMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.runtime.DBType;
import jes.pub.runtime.JesConfig;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.DatabaseInfo;
import jes.tools.EasyMap;
import jes.utils.DateUtil;
import jes.utils.FileUtil;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;
import jes.utils.ZipUtil;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;

@Service
public class DisTemplateExImportService {
	private static final Logger logger = Logger
			.getLogger(DisTemplateExImportService.class);

	/**
	 * Status strings returned by generalXmlFile.
	 */
	private static final String SUCCESS = "success";
	private static final String FAIL = "fail";
	/**
	 * Key names shared by the XML attributes and the database row maps, so an exported attribute
	 * maps straight back to a column name on import.
	 */
	private static final String TEMPLATEID = "TEMPLATE_ID";
	private static final String COLID = "COLUMN_ID";
	private static final String RULEIMPID = "RULE_IMP_ID";
	/**
	 * Labels placed in front of the TYPE text of comparison rows: log table, buffer table, extra
	 * column, missing column and column difference.
	 */
	private static final String LOGTABLEINFO = "日志表";
	private static final String BFTABLEINFO = "缓存表";
	private static final String MORECOLUMNINFO = "多字段";
	private static final String LESSCOLUMNINFO = "缺字段";
	private static final String DISCOLUMNINFO = "字段差异";
	
	@Autowired
	private DisTemplateColumnMapper disTemplateColumnMapper;
	
	@Autowired
	private DisVerifyConfigMapper configMapper;
	
	@Autowired
	private DisTemplateInfoMapper disTemplateInfoMapper;

	@Autowired
	private DisTemplateExImportService self;

	/**
	 * 导出选择模板信息
	 * 
	 * @param templateMaps
	 *            模板信息集合
	 * @return
	 */
	public EasyResult4FormSubmit exportTemplateInfo(
			List<Map<String, Object>> templateMaps) {
		EasyResult4FormSubmit result = new EasyResult4FormSubmit();
		// A random UUID gives each export its own directory, so concurrent exports never mix
		// files.
		String dirUrl = FileUtil.TEMP_PATH_NAME + File.separator + "tempXml"
				+ UUID.randomUUID();
		// An empty selection fails before any directory is created.
		if (templateMaps.size() == 0) {
			result.setSuccess(false);
			result.setMsg("请选择模板");
			return result;
		}
		// Each template produces its own file named after its TEMPLATE_ID, so the same id selected
		// twice overwrites one file.
		for (Map templateMap : templateMaps) {
			Document document = DocumentHelper.createDocument();
			Element element = document.addElement("template");
			element.addAttribute(TEMPLATEID, (String) templateMap
					.get(TEMPLATEID));
			element.addAttribute("TEMPLATE_NAME", (String) templateMap
					.get("TEMPLATE_NAME"));
			createTemplateElement(templateMap, element);
			generalXmlFile(document, (String) templateMap.get(TEMPLATEID),
					dirUrl);
		}
		// The message carries the directory path, which the caller later passes as url to
		// exportTemplate.
		result.setMsg(dirUrl);
		return result;
	}

	/**
	 * Streams every file in the url directory as one zip attachment, using each file's name as its
	 * entry name, then removes the directory.
	 */
	public void exportTemplate(HttpServletResponse response,
			HttpServletRequest request, String url) {
		ZipOutputStream zo = null;
		File file = new File(url);
		try {
			response.setContentType("application/bin");
			// The download name is "template" plus DateUtil.getToday2() plus ".zip", URL-encoded
			// as UTF-8.
			response.addHeader("Content-Disposition", "attachment;" + "filename="
					+ URLEncoder.encode("template" + DateUtil.getToday2()+".zip","UTF-8"));
			zo = new ZipOutputStream(response.getOutputStream());
			File[] files = file.listFiles();
			for (File f : files) {

				ZipEntry entry = new ZipEntry(f.getName());
				InputStream in = null;
				// A read or write failure on one file is logged and the loop goes on to the next
				// file, so the other entries are still sent.
				try {
					if (zo != null) {
						zo.putNextEntry(entry);
						in = new FileInputStream(f);
						byte[] b = new byte[in.available()];
						in.read(b);
						zo.write(b);
					}
				} catch (IOException e) {
					logger.error(
							"exportTemplate(HttpServletResponse response, HttpServletRequest request, String url)",
							e);
				} finally {
					// Each input stream is closed in its own finally, even when copying that file
					// failed.
					if (in != null)
						try {
							in.close();
						} catch (IOException e) {
							logger.error(
									"exportTemplate(HttpServletResponse response, HttpServletRequest request, String url)",
									e);
						}
				}
			}
		} catch (IOException e) {
			logger
					.warn(
							"fileToZip(List<FileExpand>, HttpServletResponse) - exception ignored",
							e);
		} finally {
			// The temporary directory is deleted whether or not zipping succeeded; by this point
			// the file contents are already in the zip stream.
			try {
				FileUtil.deleteDir(new File(url));
				zo.flush();
				zo.close();
			} catch (IOException e) {
			}
		}

	}
	/**
	 * 导入模板xml
	 * 
	 * @param file
	 *            上传的文件
	 * @return
	 */
	@SuppressWarnings("static-access")
	public EasyResult4FormSubmit importTemplate(MultipartFile file,Map<String,String> condition) {
		OutputStream out = null;
		EasyResult4FormSubmit result = null;
		// Per-call extraction directory for uploaded zips; xml uploads never touch it.
		String tempPath = FileUtil.TEMP_PATH_NAME + "tempXml"
				+ UUID.randomUUID();
		File desFile = null;
		// The extension check is case-sensitive on the client's file name, so "a.ZIP" is rejected.
		if( !(file.getOriginalFilename().endsWith(".zip")||file.getOriginalFilename().endsWith(".xml"))){
			return new EasyResult4FormSubmit(false, "请上传zip包或xml文件");
		}
		try {
			// A single xml file is parsed straight from the upload stream and its result is
			// returned as is.
			if(file.getOriginalFilename().endsWith(".xml")){
				return getTemplateByXml(file.getInputStream(), condition);
			}else{
			desFile = new File(tempPath);
			if (!desFile.exists())
				desFile.mkdirs();
			
				// ZipUtil extracts the archive into tempPath; only top-level entries ending in
				// .xml are used below.
				ZipUtil.unzip(file.getInputStream(), tempPath);
			
			// Files are processed in the order File.list returns them, and each one is imported in
			// its own transaction.
			for (String fileUrl : new File(tempPath).list()) {
				if (fileUrl.endsWith(".xml")) {
					InputStream xmlIn = new FileInputStream(tempPath
							+ File.separator + fileUrl);
					EasyResult4FormSubmit fileResult = getTemplateByXml(xmlIn, condition);
					xmlIn.close();
					// result follows each file while all succeed and keeps the first failure after
					// that. Example: A ok, B fails, C ok gives A, then B, and B stays, so B's
					// failure is returned, but C was still imported.
					if (result == null || result.isSuccess())
						result = fileResult;
				}
			}
			FileUtil.deleteDir(new File(tempPath));
			// An archive with no .xml file gives a failure rather than a null result.
			if(result==null)
				return new EasyResult4FormSubmit(false, "没有正确的文件");
			}
		} catch (FileNotFoundException e) {
			logger.error(
					"importTemplate(MultipartFile file, Map<String, String> templateInfo)没有找到文件",
					e);
			return new EasyResult4FormSubmit(false, "没有找到文件");
		} catch (IOException e) {
			logger.error(
					"importTemplate(MultipartFile file, Map<String, String> templateInfo)输入流异常",
					e);
			return new EasyResult4FormSubmit(false, "输入流异常");
		} finally {
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (IOException e) {
				return new EasyResult4FormSubmit(false, "关闭流发生异常");
			}
		}
		return result;
	}

	/**
	 * 根据xml文件穿件模板
	 * 
	 * @param in
	 *            xml文件输入流
	 * @param condition
	 *            操作前台表单条件
	 * @return
	 */
	private EasyResult4FormSubmit getTemplateByXml(InputStream in,
			Map<String, String> condition) {
		// Expected shape: a root with TEMPLATE_ID and TEMPLATE_NAME, a detailInfo child, a
		// tableName element under it, column elements under that, and check elements under each
		// column.
		SAXReader reader = new SAXReader();
		// 禁止DOCTYPE声明，防止外部实体注入
		try {
			reader.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl",
					true);
		} catch (SAXException e) {
			logger.warn("getTemplateByXml(InputStream, Map<String, String>)", e);
		}
		HashMap<String, String> templateMap = new HashMap<String, String>();
		List<HashMap<String, String>> columnMaps = new ArrayList<HashMap<String, String>>();
		List<HashMap<String, String>> checkMaps = new ArrayList<HashMap<String, String>>();
		Document document = null;
		try {
			// Parse errors are turned into a failure result in the catch below.
			document = reader.read(in);
			Element rootElement = document.getRootElement();
			Element detailElement = rootElement.element("detailInfo");
			Element tableNameElement = detailElement.element("tableName");
			String templateId = rootElement.attributeValue(TEMPLATEID);
			String templateName = rootElement.attributeValue("TEMPLATE_NAME");
			// 获取模板正文
			String tableName = tableNameElement.attributeValue("NAME");
			// The template row is every detailInfo attribute plus TEMPLATE_ID. Name and table name
			// are added back because export stored them on the root and on tableName.
			templateMap = getMapByXml(templateId, detailElement);
			templateMap.put("TEMPLATE_NAME", templateName);
			templateMap.put("TABLE_NAME", tableName);

			// 获取字段信息和交易校验信息
			Iterator<Element> tableIt = tableNameElement.elements().iterator();
			while (tableIt.hasNext()) {
				Element element = tableIt.next();
				columnMaps.add(getMapByXml(templateId, element));
				Iterator<Element> checkIt = element.elements().iterator();
				while (checkIt.hasNext()) {
					HashMap<String, String> checkMap = getMapByXml(templateId, checkIt.next());
					// COL_ID is taken from the parent column's COLUMN_ID, because export leaves it
					// off check elements; it links the config row to its column.
					checkMap.put("COL_ID", element.attributeValue(COLID));
					checkMaps.add(checkMap);
				}
			}

			// All database work for this file goes through the proxy, so it commits or rolls back
			// as one unit.
			return self.excuteSql(templateMap, columnMaps, checkMaps, condition);
		} catch (DocumentException e) {
			logger.error("getTemplateByXml(String fileName)" + "文件解析失败", e);
			return new EasyResult4FormSubmit(false, "文件解析失败");
		}

	}

	

	/**
	 * 执行sql拼装方法
	 * 
	 * @param templateMap
	 * @param columnMaps
	 * @param checkMaps
	 * @param condition
	 * @return
	 */
	@Transactional
	public EasyResult4FormSubmit excuteSql(
			HashMap<String, String> templateMap,
			List<HashMap<String, String>> columnMaps,
			List<HashMap<String, String>> checkMaps,
			Map<String, String> condition) {
		// With dealType "1" an existing template is deleted and reimported. Otherwise an existing
		// template is skipped but still reported as imported. Example: the id exists and dealType
		// is "0", so nothing runs and the result is success.
		String templateId = templateMap.get(TEMPLATEID);
		try {
			if (!isExistTemplate(templateId)
					|| "1".equals(condition.get("dealType"))) {
				if ("1".equals(condition.get("dealType"))) {
					delTemplate(templateId);
				}
				excuteSql(templateId, templateMap, columnMaps, checkMaps);
				// Tables are created after the inserts because createLogTable reads the log table
				// name back from the newly inserted template row.
				createLogTable(templateMap, columnMaps, condition);
				createBfTable(templateMap, columnMaps, condition);
			}
		} catch (Exception e) {
			logger
					.error(
							"excuteSql(HashMap<String, String> templateMap, List<HashMap<String, String>> columnMaps,List<HashMap<String, String>> checkMaps, Map<String, String> condition)",
							e);
			// The exception is swallowed here, so rollback is requested explicitly; this needs the
			// active transaction that the proxy call opens.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			return new EasyResult4FormSubmit(false, "sql执行失败");
		}
		return new EasyResult4FormSubmit(true, "导入成功");
	}

	/**
	 * 创建日志表
	 * 
	 * @param templateMap
	 * @param columnMaps
	 * @param condition
	 */
	private void createLogTable(HashMap<String, String> templateMap,
			List<HashMap<String, String>> columnMaps,
			Map<String, String> condition) {
		// A fresh column list, so adding VERSION_TIME below does not change columnMaps or the
		// buffer table's columns.
		List<DisTemplateColumn> mColumns = getDisTemplatColumnList(columnMaps);

		// Runs when either the template's own flag or the form option is Y, and records Y in both
		// the map and the database row.
		if (StringUtil.isY(templateMap.get("LOG_STATUS"))
				|| StringUtil.isY(condition.get("createLogTable"))) {
			String logTableName = disTemplateInfoMapper
					.selectByPrimaryKey(templateMap.get(TEMPLATEID)).getLogTName();
			templateMap.put("LOG_STATUS", "Y");
			JdbcSupportDAO.getJdbcTemplate().update("update dis_template_info set LOG_STATUS='Y' where TEMPLATE_ID=?",
					templateMap.get(TEMPLATEID));
			// An existing log table is left as it is; only a missing one is created.
			if (!isExistTable(logTableName)) {
				// The log table alone gets an extra string column, VERSION_TIME, of length 20.
				DisTemplateColumn column = new DisTemplateColumn();
				column.setColumnId("VERSION_TIME");
				column.setValueType("S");
				column.setMaxLength(20);
				mColumns.add(column);
				try {
					// The table name and every COLUMN_ID are checked before they are concatenated
					// into DDL; VERSION_TIME is a constant and is not checked.
					checkIdentifiers(logTableName, columnMaps);
					// CreateSqlTool returns the CREATE TABLE text in the message of its result;
					// the key statement is run separately afterwards.
					JdbcSupportDAO.getJdbcTemplate().execute(
							(String) CreateSqlTool.getCreateTableSql(mColumns,
									logTableName).getMessage());
					JdbcSupportDAO.getJdbcTemplate().execute(
							CreateSqlTool.getCreateTableKeySql(mColumns,
									logTableName));
				} catch (Exception e) {
					logger.error("创建日志表失败", e);
				}
			}
		}
	}

	/**
	 * 创建缓存表
	 * 
	 * @param templateMap
	 * @param columnMaps
	 * @param condition
	 */
	private void createBfTable(HashMap<String, String> templateMap,
			List<HashMap<String, String>> columnMaps,
			Map<String, String> condition) {
		String tableName;
		List<DisTemplateColumn> columns = getDisTemplatColumnList(columnMaps);
		if (StringUtil.isY(templateMap.get("BUFFER_FLAG"))
				|| StringUtil.isY(condition.get("createBfTable"))) {
			tableName = templateMap.get("BUFFER_TABLE_NAME");
			// A bare "dis_bf_" in any case is completed with the template id, for example T01
			// gives dis_bf_T01; any other name is used unchanged.
			if ("dis_bf_".equalsIgnoreCase(tableName)) {
				tableName = "dis_bf_" + templateMap.get(TEMPLATEID);
			}
			templateMap.put("BUFFER_TABLE_NAME", tableName);
			templateMap.put("BUFFER_FLAG", "Y");
			try {
				// The name is validated before the update stores it, so an invalid name leaves the
				// row's buffer settings unchanged and is only logged.
				checkIdentifiers(tableName, columnMaps);
				JdbcSupportDAO.getJdbcTemplate().update("update dis_template_info set BUFFER_TABLE_NAME=?, BUFFER_FLAG='Y' where TEMPLATE_ID=?",
						tableName, templateMap.get(TEMPLATEID));
				// As with the log table, an existing buffer table is never altered.
				if (!isExistTable(tableName)) {
					JdbcSupportDAO.getJdbcTemplate().execute(
							(String) CreateSqlTool.getCreateTableSql(columns,
									tableName).getMessage());
					JdbcSupportDAO.getJdbcTemplate().execute(
							CreateSqlTool.getCreateTableKeySql(columns,
									tableName));
				}
			} catch (Exception e) {
				logger.error("创建缓存表失败", e);
			}
		}
	}

	/**
	 * 核对模板和数据库中的表结构
	 * 
	 * @param templateMaps
	 * @return
	 */
	public List<HashMap<String, String>> checkTemplateInfo(
			List<Map<String, Object>> templateMaps) {
		List<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();
		// An empty selection returns null, not an empty list.
		if (templateMaps.size() == 0)
			return null;
		HashMap<String, String> contentColumnMap = null;
		HashMap<String, String> dbColumnMap = null;
		for (Map templateMap : templateMaps) {
			contentColumnMap = null;
			dbColumnMap = null;
			String templateId = (String) templateMap.get(TEMPLATEID);
			String logFlag = (String) templateMap.get("LOG_STATUS");
			String bfFlag = (String) templateMap.get("BUFFER_FLAG");
			String bfTable = (String) templateMap.get("BUFFER_TABLE_NAME");

			String ssId = (String) templateMap.get("SS_ID");
			// The log table name is always DIS_LOG_ plus the template id; compare labels it by the
			// configured prefix.
			String logTableName = "DIS_LOG_" + templateId;
			// compare returns null when the flag is not Y, so a disabled log or buffer table adds
			// no rows.
			List<HashMap<String, String>> voList = compare(ssId, logTableName,
					templateId, logFlag);
			if (null != voList)
				resultList.addAll(voList);
			voList = compare(ssId, bfTable, templateId, bfFlag);
			if (null != voList)
				resultList.addAll(voList);
			// The main table is always compared, with no flag check.
			voList = compare((String) templateMap.get("TABLE_NAME"), templateId);
			if (null != voList)
				resultList.addAll(voList);
		}
		return resultList;
	}

	/**
	 * 比较数据库中的表和模板中表结构
	 * 
	 * @param ssId
	 * @param tableName
	 * @param key
	 * @param flag
	 * @return
	 */
	private List<HashMap<String, String>> compare(String ssId,
			String tableName, String key, String flag) {
		List<HashMap<String, String>> chrList = null;
		// null means the table is not enabled, as opposed to an empty list, which means the table
		// matches.
		if (!StringUtil.isY(flag))
			return chrList;
		String type = tableName;
		// The log prefix comes from the config key "<ssId>.LOG_TABLE_PREFIX" with DIS_LOG_ as
		// default. Example: DIS_LOG_T01 gets the log-table label.
		if (tableName.toLowerCase().startsWith(
				JesConfig.getConfigValue(ssId + ".LOG_TABLE_PREFIX", "DIS_LOG_").toLowerCase())) {
			type = LOGTABLEINFO + tableName;
		} else if (tableName.toLowerCase().startsWith("dis_bf_")) {
			type = BFTABLEINFO + tableName;
		}
		if (StringUtil.isY(flag)) {
			// An existing table gets a column-by-column diff; a missing one gives a single row
			// saying it does not exist.
			if (isExistTable(tableName)) {
				chrList = compare(tableName, key);
			} else {
				chrList = new ArrayList<HashMap<String, String>>();
				chrList.add(new EasyMap().putValue("TYPE",
						"【" + key.toUpperCase() + "】 : " + type + "在数据库中不存在")
						.putValue("TEMPLATENAME", key));
			}
		}
		return chrList;
	}

	/**
	 * Compares the live table tableName with the column rows stored under template id key.
	 */
	private List<HashMap<String, String>> compare(String tableName, String key) {
		return compareableList(tableName, key);
	}

	/**
	 * 将HashMap集合转变为DisTemplateColumn集合
	 * 
	 * @param columnMaps
	 * @return
	 */
	private List<DisTemplateColumn> getDisTemplatColumnList(
			List<HashMap<String, String>> columnMaps) {
		// Builds new objects on each call, and numeric fields go through CreateSqlTool.getInteger.
		List<DisTemplateColumn> columnList = new ArrayList<DisTemplateColumn>();
		Iterator<HashMap<String, String>> columnIt = columnMaps.iterator();
		while (columnIt.hasNext()) {
			HashMap<String, String> map = columnIt.next();
			DisTemplateColumn column = new DisTemplateColumn();
			column.setColumnId(map.get(COLID));
			column.setColumnName(map.get("COLUMN_NAME"));
			column.setBusinessKey(map.get("BUSINESS_KEY"));
			column.setMaxDigit(CreateSqlTool.getInteger(map.get("MAX_DIGIT")));
			column.setMaxLength(CreateSqlTool.getInteger(map.get("MAX_LENGTH")));
			column.setMinLength(CreateSqlTool.getInteger(map.get("MIN_LENGTH")));
			column.setValueType(map.get("VALUE_TYPE"));
			column.setNullable(map.get("NULLABLE"));
			columnList.add(column);
		}
		return columnList;
	}

	/**
	 * 验证表是否存在
	 * 
	 * @param tableName
	 * @return
	 */
	private boolean isExistTable(String tableName) {
		// The name is upper-cased and its quotes doubled, then embedded in a filter appended to
		// the catalog query from JdbcUtil.getTablesSql.
		String sql = " AND TABLE_NAME = '" + tableName.toUpperCase().replace("'", "''") + "'";
		DatabaseInfo dbInfo = JdbcSupportDAO.getDatabaseInfo();
		DBType dbType = dbInfo.getDbType();

		if (dbType.equals(DBType.db2)) {
			// The DB2 catalog names the column TABNAME instead of TABLE_NAME.
			sql = " AND TABNAME = '" + tableName.toUpperCase().replace("'", "''") + "'";
		}
		List<Map<String, Object>> tables = JdbcSupportDAO.getJdbcTemplate()
				.queryForList(
						JdbcUtil.getTablesSql(dbType, dbInfo.getSchema(),
								sql));
		return tables.size() != 0;
	}

	/**
	 * 执行sql语句将数据导入到表中
	 * 
	 * @param templateId
	 * @param templateMap
	 * @param columnMaps
	 * @param checkMaps
	 */
	private void excuteSql(String templateId,
			HashMap<String, String> templateMap,
			List<HashMap<String, String>> columnMaps,
			List<HashMap<String, String>> checkMaps) {
		// VERIFY_SCRIPT is written separately as a CLOB by JdbcUtil.blobUpdate, which finds the
		// row through conditionSql, so the insert must run first.
		Map<String, String> blob = new HashMap<String, String>();
		blob.put("NAME", "VERIFY_SCRIPT");
		blob.put("TYPE", "CLOB");
		blob.put("VALUE", templateMap.get("VERIFY_SCRIPT"));

		// Quotes in the id are doubled because it is placed inside a literal.
		String conditionSql = " TEMPLATE_ID = '" + templateId.replace("'", "''") + "'";
		JdbcSupportDAO.getJdbcTemplate().execute(
				generalSql("dis_template_info", templateMap));
		if (!StringUtil.isEmpty(templateMap.get("VERIFY_SCRIPT")))
			JdbcUtil.blobUpdate(JdbcSupportDAO.getJdbcTemplate()
					.getDataSource(), "DIS_TEMPLATE_INFO", conditionSql, blob);
		// Insert order is template, then columns, then verify configs, the reverse of delTemplate.
		for (HashMap<String, String> columnMap : columnMaps) {
			JdbcSupportDAO.getJdbcTemplate().execute(
					generalSql("dis_template_column", columnMap));
		}
		for (HashMap<String, String> checkMap : checkMaps) {
			JdbcSupportDAO.getJdbcTemplate().execute(
					generalSql("dis_verify_config", checkMap));
		}
	}

	/**
	 * 验证模板是否存在
	 * 
	 * @param templateId
	 * @return
	 */
	private boolean isExistTemplate(String templateId) {
		// A template exists when the mapper returns a row for its id.
		return disTemplateInfoMapper.getTemplateInfo(templateId) != null;
	}

	/**
	 * 删除模板
	 * 
	 * @param templateId
	 */
	private void delTemplate(String templateId) {
		// Children go first: verify configs, then columns, then the template row.
		JdbcSupportDAO.getJdbcTemplate().update("delete from dis_verify_config where TEMPLATE_ID=?", templateId);
		this.disTemplateColumnMapper.deleteColumnByTemplateId(templateId);
		this.disTemplateInfoMapper.deleteByPrimaryKey(templateId);
	}

	/**
	 * 根据表名,和字段信息拼装sql语句
	 * 
	 * @param tableName
	 * @param elements
	 * @return
	 */
	private String generalSql(String tableName, HashMap<String, String> elements) {
		// Builds one INSERT whose column list and value list follow the map's iteration order, so
		// keys and values always line up.
		StringBuffer result = new StringBuffer();
		StringBuffer keys = new StringBuffer();
		StringBuffer values = new StringBuffer();
		Iterator<Map.Entry<String, String>> it = elements.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			// Keys come from XML attribute names and become column names, so anything other than
			// an identifier aborts the statement and the transaction.
			if (!isIdentifier(entry.getKey())) {
				throw new IllegalArgumentException("非法的字段名: " + entry.getKey());
			}
			keys.append("," + entry.getKey());

			String param = entry.getValue();
			// Single quotes are doubled so the value stays inside its SQL literal.
			if (param.indexOf("'") != -1) {
				param = param.replaceAll("'", "''");
			}
			// Only 2 to 10 digit numbers without a leading zero go unquoted. Example: "12" stays
			// 12, while "0023" and "5" become '0023' and '5'.
			if (!isNumeric(param)) {
				param = "'" + param + "'";
			}
			values.append("," + param);
		}
		result.append("INSERT INTO " + tableName + " (");
		// substring(1) drops the leading comma. Maps from getMapByXml always hold TEMPLATE_ID, so
		// the lists are never empty.
		result.append(keys.substring(1));
		result.append(") VALUES (");
		result.append(values.substring(1));
		result.append(")");
		return result.toString();
	}

	/**
	 * 根据当前节点形成mpa集合
	 * 
	 * @param templateId
	 * @param node
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, String> getMapByXml(String templateId, Element node) {
		// TEMPLATE_ID is put first, but a node attribute of the same name replaces it.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(TEMPLATEID, templateId);
		Iterator<Attribute> it = node.attributes().iterator();
		while (it.hasNext()) {
			Attribute attr = it.next();
			map.put(attr.getName(), attr.getStringValue());
		}
		return map;
	}

	/**
	 * 首先为整个文档添加一个节点为detailInfo的节点，而后在其下添加表的子节点。
	 * 
	 * @param templateMap
	 *            模板详细信息
	 * @param element
	 *            节点
	 * @return
	 */
	private Element createTemplateElement(Map<String, Object> templateMap,
			Element element) {
		// Every template field except TEMPLATE_NAME and TEMPLATE_ID becomes a detailInfo
		// attribute, because the root already carries those two. TABLE_NAME becomes a tableName
		// child that holds the columns.
		Element elem = element.addElement("detailInfo");
		String templateId = (String) templateMap.get(TEMPLATEID);
		for (Map.Entry<String, Object> entry : templateMap.entrySet()) {
			if (entry.getKey().equals("TABLE_NAME")) {
				Element tableNameElem = elem.addElement("tableName");
				tableNameElem.addAttribute("NAME", (String) entry.getValue());
				columnElement(tableNameElem, templateId);
			} else if (entry.getKey().equals("TEMPLATE_NAME")
					|| entry.getKey().equals(TEMPLATEID)) {
				continue;
			} else {
				// A Clob is read in full with getSubString(1, length); if reading fails, that
				// attribute is left out.
				if (entry.getValue() instanceof Clob) {
					Clob param = (Clob) entry.getValue();
					try {
						elem.addAttribute(entry.getKey(), param.getSubString(1,
								(int) param.length()));
					} catch (SQLException e) {
					}
				} else {
					elem.addAttribute(entry.getKey(), entry.getValue() == null ? null
							: String.valueOf(entry.getValue()));
				}
			}
		}
		return elem;
	}

	/**
	 * 为节点添加字段子节点
	 * 
	 * @param map
	 *            字段信息
	 * @param elem
	 *            节点
	 * @return
	 */
	private Element createColumnElement(HashMap<String, String> map,
			Element elem) {
		// COLUMN_ID and COLUMN_NAME are written first, then every other field except TEMPLATE_ID,
		// which import restores from the root. null becomes "".
		Element column = elem.addElement("column");
		column.addAttribute(COLID, map.get(COLID));
		column.addAttribute("COLUMN_NAME", map.get("COLUMN_NAME"));
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (!entry.getKey().equals(TEMPLATEID)
					&& !entry.getKey().equals(COLID)
					&& !entry.getKey().equals("COLUMN_NAME")) {
				column.addAttribute(entry.getKey(),
						entry.getValue() == null ? "" : String.valueOf(entry
								.getValue()));
			}
		}
		return column;
	}

	/**
	 * 为字段节点添加校验子节点
	 * 
	 * @param map
	 *            交易信息
	 * @param elem
	 *            字段节点
	 * @return
	 */
	private Element creatCheckElement(HashMap<String, String> map,
			Element elem, String colId) {
		// A check is added only under the column it belongs to; otherwise nothing is added and
		// null is returned.
		Element check = null;
		if (colId.equals(map.get("COL_ID"))) {
			check = elem.addElement("check");
			check.addAttribute(RULEIMPID, map.get(RULEIMPID));
			check.addAttribute("RULE_DES", map.get("RULE_DES"));
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// COL_ID, COL_NAME and TEMPLATE_ID are left out because import rebuilds COL_ID
				// from the parent column and TEMPLATE_ID from the root.
				if (!entry.getKey().equals(RULEIMPID)
						&& !entry.getKey().equals("COL_ID")
						&& !entry.getKey().equals("COL_NAME")
						&& !entry.getKey().equals(TEMPLATEID)
						&& !entry.getKey().equals("RULE_DES")) {
					check.addAttribute(entry.getKey(), entry.getValue());
				}
			}
		}
		return check;
	}

	@SuppressWarnings("unchecked")
	private Element columnElement(Element tableNameElem, String templateId) {
		// All verify configs are loaded once, and each column scans the whole list, so the work
		// grows with columns times checks.
		List<HashMap<String, String>> columnList = disTemplateColumnMapper
				.getColumnList(templateId);
		List<HashMap<String, String>> checkList = configMapper
				.getDisVerifyConfigList(templateId);
		Iterator<HashMap<String, String>> columnIt = columnList.iterator();
		while (columnIt.hasNext()) {
			HashMap<String, String> columnMap = columnIt.next();
			Element columnElem = createColumnElement(columnMap, tableNameElem);
			Iterator<HashMap<String, String>> checkIt = checkList.iterator();
			while (checkIt.hasNext()) {
				HashMap<String, String> checkMap = checkIt.next();
				creatCheckElement(checkMap, columnElem, columnMap
						.get(COLID));
			}
		}
		return tableNameElem;

	}

	/**
	 * Writes the document as templateId.xml in UTF-8 with four-space indents, creating the
	 * directory first if needed.
	 */
	private String generalXmlFile(Document document, String templateId,
			String url) {
		FileOutputStream fos = null;
		XMLWriter writer = null;
		File elementDir = new File(url);
		if (!elementDir.exists()) {
			elementDir.mkdirs();
		}
		try {
			File file = new File(url + File.separator + templateId + ".xml");
			OutputFormat format = new OutputFormat();
			format.setNewlines(true);
			format.setIndent(true);
			format.setIndent("    ");
			format.setEncoding("UTF-8");
			fos = new FileOutputStream(file);
			writer = new XMLWriter(fos, format);
			writer.write(document);

			writer.close();
			fos.close();
		} catch (IOException e) {
			// A write failure gives FAIL instead of an exception.
			return FAIL;
		}

		return SUCCESS;
	}

	@SuppressWarnings("static-access")
	private List<HashMap<String, String>> compareableList(
			String dbColumnTname, String templateColumnTname) {
		// Live columns come from JDBC metadata and template columns from the mapper; both use
		// COLUMN_ID as the match key, compared case-insensitively.
		List<HashMap<String, String>> dbColumn = this
				.getFileldByTableName(dbColumnTname);
		List<HashMap<String, String>> templateColumn = disTemplateColumnMapper
				.getColumnList(templateColumnTname);

		String frontInfo = "【" + templateColumnTname.toUpperCase() + "】 : ";

		// Here the label uses the literal prefixes dis_log and dis_bf_ rather than the configured
		// log prefix.
		if (dbColumnTname.toLowerCase().startsWith("dis_log")) {
			frontInfo += "日志表";
		} else if (dbColumnTname.toLowerCase().startsWith("dis_bf_")) {
			frontInfo += "缓存表";
		}
		String type = frontInfo + dbColumnTname;
		List<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();
		boolean flag;
		HashMap<String, String> matchedColumn = null;
		for (HashMap<String, String> dbMap : dbColumn) {
			flag = false;
			boolean differs = false;

			for (HashMap<String, String> templateMap : templateColumn) {
				// Database columns starting with DIS_ never match, so they never give a difference
				// row.
				if (!dbMap.get(COLID).startsWith("DIS_")
						&& dbMap.get(COLID).equalsIgnoreCase(
								templateMap.get(COLID))) {
					flag = true;
					differs = this.compareable(dbMap, templateMap);
					matchedColumn = templateMap;
					break;
				}
			}
			// A database column with no template counterpart is reported as missing from the
			// template, except DIS_ columns and the VERSION_TIME column that log tables add.
			if (!flag
					&& !dbMap.get(this.COLID).startsWith("DIS_")
					&& !dbMap.get(COLID).equals(
							"VERSION_TIME")) {
				EasyMap<String, String> map = getResultMap(dbMap, null);
				map.putValue("TYPE", type + LESSCOLUMNINFO);
				map.putValue("TEMPLATENAME", templateColumnTname);
				resultList.add(map);
			}
			// differs is reset for each database column, so matchedColumn is read only right after
			// it was set.
			if (differs) {
				EasyMap<String, String> map = getResultMap(dbMap,
						matchedColumn);
				map.putValue("TYPE", type + this.DISCOLUMNINFO);
				map.putValue("TEMPLATENAME", templateColumnTname);
				resultList.add(map);
			}

		}
		// Second pass: template columns with no database column of the same name are reported as
		// extra.
		for (HashMap<String, String> templateMap : templateColumn) {
			flag = false;
			for (HashMap<String, String> dbMap : dbColumn) {
				if (dbMap.get(COLID).equalsIgnoreCase(
						templateMap.get(COLID))) {
					flag = true;
				}
			}
			if (!flag) {
				EasyMap<String, String> map = getResultMap(null, templateMap);
				map.putValue("TYPE", type + this.MORECOLUMNINFO);
				map.putValue("TEMPLATENAME", templateColumnTname);
				resultList.add(map);
			}
		}
		return resultList;
	}

	/**
	 * 根据两个表格字段信息产生的比较结果
	 * 
	 * @param dbColumn
	 * @param templateColumn
	 * @return
	 */
	private EasyMap<String, String> getResultMap(
			HashMap<String, String> dbColumn,
			HashMap<String, String> templateColumn) {
		// Database values go under plain keys and template values under keys ending in 1, so one
		// row shows both sides.
		EasyMap<String, String> map = new EasyMap<String, String>();
		String columnType = "[S]字符";
		if (null != dbColumn) {
			map.putValue("COLUMN_ID", dbColumn.get(COLID));
			// COLUMN_TYPE holds the java.sql.Types code as text, as stored by
			// getFileldByTableName.
			if (JdbcUtil.isIntType(Integer.parseInt(dbColumn
					.get("COLUMN_TYPE")))) {
				columnType = "[N]数值";
			}
			map.putValue("COLUMN_TYPE", columnType);
			map
					.putValue("MAX_LENGTH", String.valueOf(dbColumn
							.get("MAX_LENGTH")));
			map.putValue("MAX_DIGIT", String
					.valueOf(dbColumn.get("MAX_DIGIT")));
		}
		if (null != templateColumn) {
			if ("N".equalsIgnoreCase(templateColumn.get("VALUE_TYPE"))) {
				columnType = "[N]数值";
			}
			map.putValue("COLUMN_ID1", templateColumn.get(COLID));
			map.putValue("COLUMN_TYPE1", columnType);
			map.putValue("MAX_LENGTH1", String.valueOf(templateColumn
					.get("MAX_LENGTH")));
			map.putValue("MAX_DIGIT1", String.valueOf(templateColumn
					.get("MAX_DIGIT")));
		}
		return map;
	}

	/**
	 * 两个表字段比较方法 true:表示两个表字段类型不同 false:表示两个表字段类型相同
	 * 
	 * @param dbColumn
	 * @param templateColumn
	 * @return
	 */
	private boolean compareable(HashMap<String, String> dbColumn,
			HashMap<String, String> templateColumn) {
		// Returns true when the type class differs, or, for template types other than M, when
		// length or scale differs. Example: an integer database column against a template type S
		// is a difference.
		String columnType = "S";
		if (JdbcUtil.isIntType(Integer.parseInt(dbColumn
				.get("COLUMN_TYPE")))) {
			columnType = "N";
		}
		// 模板的 M/N/D 建为数字列（M 不带长度），其余为字符列
		String valueType = templateColumn.get("VALUE_TYPE");
		if (!columnType.equals("S".equals(valueType) ? "S" : "N")
				|| !"M".equals(valueType) && (CreateSqlTool.getInteger(dbColumn.get("MAX_LENGTH")) != CreateSqlTool
					.getInteger(Objects.toString(templateColumn.get("MAX_LENGTH"), null))
					|| CreateSqlTool.getInteger(dbColumn
							.get("MAX_DIGIT")) != CreateSqlTool
					.getInteger(Objects.toString(templateColumn.get("MAX_DIGIT"), null)))) {
			return true;
		}
		return false;
	}

	private List<HashMap<String, String>> getFileldByTableName(String tableName) {
		List<HashMap<String, String>> columnList = new ArrayList<HashMap<String, String>>();
		ResultSet rs = null;
		Connection con = null;
		try {
			con = JdbcSupportDAO.getJdbcTemplate().getDataSource()
					.getConnection();
			// Uses its own pooled connection, closed in the finally, and the metadata lookup has
			// no catalog or schema filter.
			rs = con.getMetaData().getColumns(null, null,
					this.getTableName(tableName), null);

			while (rs.next()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("NULLABLE ", rs.getString("NULLABLE"));
				map.put("COLUMN_TYPE", rs.getString("DATA_TYPE"));
				map.put(COLID, rs.getString("COLUMN_NAME"));
				// Size and scale go through getInteger and back to text, so they compare the same
				// way as the template's values.
				map.put("MAX_LENGTH", String.valueOf(CreateSqlTool
						.getInteger(rs.getString("COLUMN_SIZE"))));
				map.put("MAX_DIGIT", String.valueOf(CreateSqlTool
						.getInteger(rs.getString("DECIMAL_DIGITS"))));
				columnList.add(map);
			}
		} catch (SQLException e) {
			logger.error("getFileldByTableName(String)", e);
			// A metadata failure is rethrown, so checkTemplateInfo fails as a whole rather than
			// returning partial rows.
			throw new RuntimeException("读取表结构失败：" + tableName, e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error("关闭RS失败", e);
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					logger.error("关闭CN失败", e);
				}
			}
		}
		return columnList;
	}

	
	/**
	 * On Oracle the name is upper-cased, since unquoted names are stored that way in its
	 * dictionary; other databases use the name as given.
	 */
	private String getTableName(String tableName) {
		if (JdbcSupportDAO.getDbType().equals(DBType.oracle))
			return tableName.toUpperCase();
		return tableName;
	}

	/**
	 * 判断字符串是否是数字

	 * 
	 * @param param
	 *            要验证的字符串
	 * @return 是返回true，否则返回false
	 */
	private static boolean isNumeric(String param) {
		// Matches 2 to 10 digits with a non-zero first digit. Example: "123" gives true, while "7"
		// and "0023" give false.
		Pattern pattern = Pattern.compile("^([1-9]\\d{1,9})$");
		if (!pattern.matcher(param).matches()) {
			return false;
		}
		return true;
	}

	/**
	 * 判断字符串是否为合法的表名或字段名
	 */
	private static boolean isIdentifier(String name) {
		// Allows letters, digits, underscore, $ and #; null or empty is rejected.
		if (name == null || name.length() == 0) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '$'
					&& c != '#') {
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验建表使用的表名和字段名
	 */
	private static void checkIdentifiers(String tableName,
			List<HashMap<String, String>> columnMaps) {
		// Checks the table name first, then each COLUMN_ID, and stops at the first invalid one.
		if (!isIdentifier(tableName)) {
			throw new IllegalArgumentException("非法的表名: " + tableName);
		}
		for (HashMap<String, String> map : columnMaps) {
			if (!isIdentifier(map.get(COLID))) {
				throw new IllegalArgumentException("非法的字段名: " + map.get(COLID));
			}
		}
	}

	// 测试
	public static void main(String[] args) {
		// Prints false, since a leading zero fails the isNumeric pattern.
		System.out.println(DisTemplateExImportService.isNumeric("0023"));
	}
}
