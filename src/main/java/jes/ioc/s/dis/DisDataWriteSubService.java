/*
 * Moves template-defined report data between database tables and Excel files, and checks stored
 * rows against configured rules. Export queries a business table and streams rows into HSSF
 * workbooks with hidden header and dictionary sheets, spooling each full workbook to a temp file
 * and then sending either one .xls or a zip of several. Import runs on the async runner: each
 * Excel file or zip entry is parsed into ReportData, optionally checked, batch-inserted into a
 * temp table, and then merged into the business table by import type, with sub-list tables merged
 * after the main one and the temp tables dropped or emptied last. Verification writes messages to
 * dis_verify_info and then derives row and task status columns from those messages. State is
 * passed between steps only through method-local lists and maps, such as the spooled file names
 * and the per-column sub-table info.
 */
package jes.ioc.s.dis;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import jes.dis.model.BaseBatchFunc;
import jes.dis.model.BaseEachFunc;
import jes.dis.model.BaseVerify;
import jes.dis.mvel.engine.Engine;
import jes.dis.tools.InitValueTool;
import jes.ioc.dao.dis.DisDataWriteAndSubMapper;
import jes.ioc.dao.dis.RuleMapper;
import jes.ioc.entity.dis.CellValue;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.DisUpdateDataPlugin;
import jes.ioc.entity.dis.ReportData;
import jes.ioc.entity.dis.Rule;
import jes.pub.entity.Inst;
import jes.pub.runtime.DBType;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.PluginCaller;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.AuthorityService;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.OnlineLogService;
import jes.subsystem.s.PluginService;
import jes.tools.EasyMap;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.FileUtil;
import jes.utils.InputStreamUtil;
import jes.utils.JdbcUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtil;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.object.BatchSqlUpdate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;

@Service
public class DisDataWriteSubService
{
	/**
	 * Directory where export workbooks are spooled before being streamed or zipped. It ends with a
	 * separator, so writeWorkbook and writeZipEntry can append a bare file name to it.
	 */
	private static final String EXPORT_PATH_NAME = FileUtil.TEMP_PATH_NAME
			+ File.separator + "export" + File.separator;
	/** 批量数量 */
	static final int BATCH_SIZE = 1000;
	/** 日志处理器 */
	private static final Logger logger = Logger
			.getLogger(DisDataWriteSubService.class);
	
	/**子表信息中临时表名的键*/
	private static final String TEMP_TABLENAME = "TEMPTABLENAME";
	/**子表信息中模板ID的键*/
	private static final String TEMPLATEID = "TEMPLATEID";
	/**excel数据导入主表汇总*/
	private static final String REPORTDATA = "MAINREPORTDATA";
	
	private static final String EXPORT_SHEET_NAME = "data";
	
	
	@Autowired
	DisDataWriteAndSubMapper disDataWriteAndSubMapper;
	@Autowired
	AuthorityService authorityService;
	@Autowired
	DisCommonService commonService;
	@Autowired
	InstMapper instMapper;
	@Autowired
	DictionaryService dictionaryService;
	@Autowired
	private OnlineLogService onlineLogService;
	/**
	 * Runs disThreadUpload's work off the request thread, so the login must be handed over
	 * explicitly.
	 */
	@Autowired
	AsynRunner asynRunner;
	@Autowired
	private RuleMapper ruleMapper;
	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	private PluginService pluginService;

	/**
	 * Takes the institutions visible to the current login's institution for the subsystem from the
	 * mapper, and puts a synthetic entry with INST_ID "ALL" in front of them. The empty list
	 * created first is replaced by the mapper result.
	 */
	public List<Map<String, String>> getInsts(String ssId) {
		List<Map<String, String>> datas = new ArrayList<Map<String, String>>();

		Map<String, String> emptyInst = new HashMap<String, String>();
		emptyInst.put("INST_ID", "ALL");
		emptyInst.put("INST_NAME", "全部");

		datas = disDataWriteAndSubMapper.getInsts(LoginManager.getLogin()
				.getInstId(), ssId);
		// Index 0 keeps the "all" choice first. The list returned by the mapper is modified in
		// place.
		datas.add(0, emptyInst);

		return datas;
	}

	/**
	 * Builds a quoted, comma-separated list for use in a SQL IN clause from the login's
	 * institution authority set. For example, {A, B} gives "'A','B'", in set iteration order. An
	 * empty set gives "".
	 */
	public String getInstPs(String ssId) {
		Set<String> instSet = LoginManager.getLogin().getInstAuthority(
				authorityService, ssId);

		String retVal = "";
		for (String inst : instSet) {
			retVal += ",'" + inst + "'";
		}
		String newStr = "";
		// Drops the leading comma that every appended element brings. For an empty set retVal
		// stays "" and so does the result.
		if (retVal.length() > 1) {
			newStr = retVal.substring(1);
		}
		return newStr;
	}

	/**
	 * Uses the template's own business table and excludes rows whose DIS_OPERATE_FLAG is 'D',
	 * because no override table is given and noDisFlag is false.
	 */
	public void export(String templateId, Map<String, String> params,
			HttpServletResponse response, String ssId)
	{
		export(templateId, params, response, ssId, null, false);
	}
	
	/**
	 * Runs one query and lets the ResultSetExtractor fill HSSF workbooks. When a sheet is full,
	 * the workbook is spooled to a temp file and a fresh one is started. The final workbook is
	 * spooled too, and writeResponse sends one .xls when exactly one file exists, or a zip of all
	 * spooled files otherwise. otherTname replaces the business table, and noDisFlag limits the
	 * columns to those not starting with DIS_.
	 */
	public void export(final String templateId, final Map<String, String> params, HttpServletResponse response, String ssId, 
			String otherTname, boolean noDisFlag)
	{
		
		// File.mkdir creates only the last path element, so the parent temp directory must already
		// exist for the spooled files to be written.
		File file = new File(EXPORT_PATH_NAME);
		if (!file.exists())
		{
			file.mkdir();
		}
		// Collects spooled file names in order. It is filled inside the extractor and read by
		// writeResponse, and its size decides between .xls and zip output.
		final List<String> tempNames = new ArrayList<String>();
		
		DisTemplateInfo info = commonService.getTemplate(templateId);	
		
		/** noDisFlag 为真时只导出非 DIS_ 开头的列 */
		final List<DisTemplateColumn> columns = noDisFlag ? info.findNoDisStartColumn2() : info.getDisTemplateColumn();
		// With noDisFlag the filter is the tautology 1=1, so rows flagged 'D' are exported as
		// well.
		final String condition =  noDisFlag ? " 1=1 " : " (DIS_OPERATE_FLAG is null or DIS_OPERATE_FLAG <> 'D') ";
		/**真实表名*/
		final String tableName = StringUtil.isBlank(otherTname) ? info.getBussinessTName() : otherTname;
		// A caller-supplied SQL fragment, appended as an extra "and" condition when present.
		String targetSql = StringUtil.isBlank(params.get("targetSql")) ? "" : " and " + params.get("targetSql");
		/**excel单sheet最大行数 */
		final long maxRowNum = JesConfig.getConfigValue(ssId + ".SINGLE_FILE_EXPORT_NUM", SpreadsheetVersion.EXCEL97.getLastRowIndex() - 2);
		final String sql = JdbcUtil.makeSqlCondition(params, "select * from " 
				+ tableName + " where " + condition +targetSql);
		/** 模板配置最大导出行数*/
		final long maxRow = JesConfig.getConfigValue(ssId + ".MAX_EXPORT_NUM", -1L);
		/**获取是否导出补录字段的配置值*/
		final boolean isShowDISField = StringUtil.isY(JesConfig.getConfigValue(ssId + "." + ssId + "_SHOW_COMMON_FIELD_FLAG", "Y"));
		
		//excel数据集文件
		final Workbook workbook = JdbcSupportDAO.getJdbcTemplate().query(sql, 
				new ResultSetExtractor<Workbook>() {
            @Override
            public Workbook extractData(final ResultSet resultSet) throws SQLException, DataAccessException
            {
                // Rows 0 and 1 hold the hidden column IDs and the visible captions, so data starts
                // at row 2.
                int rowIndex = 2;
                HSSFWorkbook workbook = new HSSFWorkbook();

				// Redefines custom palette slot 12 with the given RGB value. barStyle and
				// barNumberStyle2 fill with slot 12, while the non-editable styles use slot 22
				// unchanged.
				workbook.getCustomPalette().setColorAtIndex((short) 12,
						(byte) 152, (byte) 203, (byte) 254);

				// Builtin format "@" is the text format, so the string styles keep values as text.
				// The two number styles carry only a fill, so numeric cells keep the general
				// format. A CellStyle belongs to one workbook, which is why all five are rebuilt
				// on rollover.
				CellStyle writeStyle = workbook.createCellStyle();
				writeStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));

				CellStyle barStyle = workbook.createCellStyle();
				barStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
				barStyle.setFillForegroundColor((short) 12);
				barStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);

				CellStyle barNumberStyle2 = workbook.createCellStyle();
				barNumberStyle2.setFillForegroundColor((short) 12);
				barNumberStyle2.setFillPattern(CellStyle.SOLID_FOREGROUND);

				CellStyle unWriteStyle = workbook.createCellStyle();
				unWriteStyle
						.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
				unWriteStyle.setFillForegroundColor((short) 22);
				unWriteStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);

				CellStyle unWriteNumber2 = workbook.createCellStyle();
				unWriteNumber2.setFillForegroundColor((short) 22);
				unWriteNumber2.setFillPattern(CellStyle.SOLID_FOREGROUND);

				// Holds one entry per sublist column: its column ID, the sub-template's physical
				// columns and the child SELECT. The entries are reused for every row and for every
				// rollover workbook.
				List<Map<String, Object>> fristSubFile = new ArrayList<Map<String,Object>>();
				
				// The main sheet is created before any sub sheet. createSheet's hidden-sheet index
				// arithmetic relies on sheets being appended in creation order.
				createSheet(workbook, columns, maxRowNum, tableName, barStyle, unWriteStyle, isShowDISField);
                for (DisTemplateColumn dt : columns) {
                	// A sublist column with a sub-template argument gets its own sheet named after
                	// the column ID. That sheet holds the child rows whose SUBLIST_KEY equals the
                	// parent's value.
                	if ("sublistwinfield".equalsIgnoreCase(dt.getItemType()) && StringUtil.isNotEmpty(dt.getItemTypeArguments())) {
                		Map<String, Object> fileMap = new HashMap<String, Object>();
                		DisTemplateInfo tempDt = commonService.getTemplate(dt.getItemTypeArguments());
                		List<DisTemplateColumn> tmpColumnsList = tempDt.getPhysColumns();
                		StringBuffer itemsBf = new StringBuffer();
                		for (DisTemplateColumn dtt : tmpColumnsList) {
                			itemsBf.append("," + dtt.getColumnId());
                		}
                		// For example, sub-template columns A and B on table T give "SELECT A,B
                		// FROM T WHERE SUBLIST_KEY = ?". substring(1) removes the leading comma.
                		String sql = "SELECT " + itemsBf.substring(1) + " FROM " + tempDt.getBussinessTName() + " WHERE SUBLIST_KEY = ?";
                		fileMap.put("columnId", dt.getColumnId());
                		fileMap.put("subCols", tmpColumnsList);
                		fileMap.put("subSql", sql);
                		fristSubFile.add(fileMap);
        				// excelToReportData reads this sheet back by the same column-ID name on
        				// import.
        				createSheet(workbook, tmpColumnsList, maxRowNum, dt.getColumnId(), barStyle, unWriteStyle, isShowDISField);
                	}
                }
				// One counter serves all sub sheets of the current workbook. It starts at row 2
				// below their headers and is reset to 2 on rollover.
				int subRowIndex = 2;
                // A 1-based count of main rows written across all files. Unlike rowIndex it is
                // never reset, so maxRow caps the export as a whole.
                int subOutIndex = 1;
                while (resultSet.next())
                {
                	// Rollover happens when the sheet is full. For example, with maxRowNum 3 the
                	// rows go to indexes 2, 3 and 4, and the fourth record sees rowIndex 5, so the
                	// workbook is spooled and writing restarts at row 2 of a new workbook.
                	if (rowIndex == maxRowNum + 2)
                	{
                		rowIndex = 2;
                		// The full workbook goes to disk and its name is added to tempNames. Only
                		// the last workbook stays in memory for writeResponse.
                		writeWorkbook(workbook, tempNames);
                		workbook = new HSSFWorkbook();
                		writeStyle = workbook.createCellStyle();
						workbook.getCustomPalette().setColorAtIndex((short) 12,
								(byte) 152, (byte) 203, (byte) 254);
                		writeStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));

                		barStyle = workbook.createCellStyle();
                		barStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
                		barStyle.setFillForegroundColor((short) 12);
						barStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
						
                		barNumberStyle2 = workbook.createCellStyle();
                		barNumberStyle2.setFillForegroundColor((short) 12);
                		barNumberStyle2.setFillPattern(CellStyle.SOLID_FOREGROUND);

                		unWriteStyle = workbook.createCellStyle();
						unWriteStyle
								.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
						unWriteStyle.setFillForegroundColor((short) 22);
						unWriteStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);

						unWriteNumber2 = workbook.createCellStyle();
						unWriteNumber2.setFillForegroundColor((short) 22);
						unWriteNumber2.setFillPattern(CellStyle.SOLID_FOREGROUND);
						
                		// The new workbook gets the same main and sub-sheet headers, so each
                		// spooled file can be imported on its own.
                		createSheet(workbook, columns, maxRowNum, tableName, barStyle,
								unWriteStyle, isShowDISField);
                		for (Map<String, Object> hm : fristSubFile) {
                			createSheet(workbook, (List<DisTemplateColumn>) hm.get("subCols"), maxRowNum,
                					(String) hm.get("columnId"), barStyle, unWriteStyle, isShowDISField);
                		}
                		subRowIndex = 2;
                	}
                	// For each sublist column whose value in the current row is not empty, fetches
                	// the child rows and appends them to that column's sheet.
                	for (Map<String, Object> hm : fristSubFile) {
	                
	                	String columnId = (String) hm.get("columnId");
	                	if (StringUtil.isNotEmpty(resultSet.getString(columnId))) {
	                		List<DisTemplateColumn> tmpColumnsList1 = (List<DisTemplateColumn>) hm.get("subCols");
	                		List<Map<String, Object>> subList;
	                		// The parent cell's string value is bound to the SUBLIST_KEY
	                		// placeholder.
	                		subList = JdbcSupportDAO.getJdbcTemplate().queryForList((String) hm.get("subSql"), new Object[] {resultSet.getString(columnId)});
	                		writeSubList(workbook.getSheet(columnId),subRowIndex, tmpColumnsList1, subList,
	                				writeStyle, barStyle, barNumberStyle2, unWriteNumber2, unWriteStyle);
	                		subRowIndex = subRowIndex + subList.size();
	                	}
	                }
                	// The main row is written after its child rows, at the position rowIndex,
                	// which restarts per workbook.
                	createRow(workbook.getSheet(tableName), rowIndex, columns, resultSet,
							writeStyle, barStyle, barNumberStyle2, unWriteNumber2, unWriteStyle);
					// The cap is checked after writing. With maxRow 5 the fifth record is written
					// and the loop then stops.
					if( (maxRow != -1) && maxRow <= subOutIndex){
						break;
					}
                    rowIndex++;
                    subOutIndex++;
                }
					// The description sheet takes its columns from the EXP_TEMPLATE config, a
					// comma-separated list of "column as title" items. The default gives one
					// column data_desc titled 填报说明.
					List<String> tbTitles = new ArrayList<String>();
					Map<String, String> tbMap = new HashMap<String, String>();

					/**获取导出填报说明字段*/
					final String dataCol = JesConfig.getConfigValue(ssId + ".EXP_TEMPLATE",
							"data_desc as 填报说明");

					String[] dataConfigs = dataCol.split(",");
					for (int i = 0; i < dataConfigs.length; i++) {
						// Splits at the first occurrence of the letters "as", so every item must
						// contain them and the column part must not. For example "col_name as 列名"
						// gives column "col_name" and title "列名".
						int  asIndex = dataConfigs[i].indexOf("as");
						String dataColumns=dataConfigs[i].substring(0, asIndex);
						String show=dataConfigs[i].substring(asIndex+2,dataConfigs[i].length());
						tbTitles.add(show.trim());
						tbMap.put(show.trim(), dataColumns.trim());
					}
					
					// Built only on the final workbook after the loop, so earlier spooled files
					// have no description sheet.
					createTBSheet(workbook, tbTitles, maxRowNum, "填报说明", barStyle,
							unWriteStyle, isShowDISField);
					
					// The configured list is used verbatim as the select list, so the aliases
					// become the keys of the result maps, and tbMap leads each alias back to its
					// source column for createTBRow.
					String tbSql = "select " + dataCol + " from dis_template_column where template_id = ? ";
					List<Map<String, Object>> data1 = JdbcSupportDAO.getJdbcTemplate().queryForList(tbSql,new Object[]{templateId});
					for (int i = 0; i < data1.size(); i++) {
						// Starts at row 1 because row 0 holds the titles.
						createTBRow(workbook.getSheet("填报说明"), i + 1, tbMap, data1.get(i));
					}

				return workbook;
            }
        });
		// The last workbook is spooled as well, so tempNames holds at least one name whenever the
		// extractor succeeds.
		writeWorkbook(workbook, tempNames);
		writeResponse(templateId, params, response, tempNames, workbook);
	}

	/**
	 * The download name is templateId_bank_date, taken from the f.DIS_BANK_ID:eq and
	 * f.DIS_DATA_DATE:eq filter params and URL-encoded as UTF-8. For example, template T1 with
	 * bank 001 and no date gives "T1_001_". If encoding throws, realName stays null.
	 */
	private void writeResponse(final String templateId,
			final Map<String, String> params, HttpServletResponse response,
			final List<String> tempNames, Workbook workbook) {

		String realName = null;
		try {
			realName = URLEncoder.encode(
					templateId
							+ "_"
							+ (StringUtil.isBlank(params
									.get("f.DIS_BANK_ID:eq")) ? "" : params
									.get("f.DIS_BANK_ID:eq"))
							+ "_"
							+ (StringUtil.isBlank(params
									.get("f.DIS_DATA_DATE:eq")) ? "" : params
									.get("f.DIS_DATA_DATE:eq")), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			logger.error("导出数据名称生成失败：", e1);
		}

		// With a single spooled file, the in-memory workbook is written straight to the response
		// instead of reading the file back.
		if (1 == tempNames.size()) {
			try {
				response.setContentType("application/vnd.ms-excel");
				response.addHeader("Content-Disposition", "attachment;filename="
						+ realName + ".xls");
				workbook.write(response.getOutputStream());
			} catch (IOException e) {
				logger.error("导出数据失败：", e);
			}

		} else {
			// Several files are zipped with a binary content type. If opening the stream fails,
			// out stays null and writeZipEntry skips every entry.
			ZipOutputStream out = null;
			try {
				response.setContentType("application/bin");
				response.addHeader("Content-Disposition", "attachment;filename="
						+ realName + ".zip");
				out = new ZipOutputStream(response.getOutputStream());
			} catch (IOException e) {
				logger.error("导出数据失败：", e);
			}
			for (int i = 0; i < tempNames.size(); i++) {
				// Entries are named templateId.1.xls, templateId.2.xls and so on, in spool order.
				ZipEntry ze = new ZipEntry(templateId + "." + (i + 1) + ".xls");
				writeZipEntry(tempNames.get(i), out, ze);
			}
			try {
				if (null != out) {
					out.flush();
					out.close();
				}
			} catch (IOException e) {
				logger.error("导出数据失败：", e);
			}
		}
	}

	/**
	 * Copies one spooled file into the zip as a single entry and then deletes the file. Nothing
	 * happens when out is null. Read and write errors are logged, not rethrown, so the remaining
	 * entries are still attempted.
	 */
	private void writeZipEntry(String tempFileName, ZipOutputStream out,
			ZipEntry ze) {

		try {
			if (null != out) {
				out.putNextEntry(ze);

				File file = new File(EXPORT_PATH_NAME + tempFileName);

				FileInputStream in = new FileInputStream(file);
				// The buffer is sized from available(), which for a local file is the bytes left
				// to read, and the whole file is read into memory at once.
				byte[] b = new byte[in.available()];
				in.read(b);
				in.close();
				out.write(b);
				file.delete();
			}
		} catch (FileNotFoundException e) {
			logger.error("数据导出读取临时文件失败：", e);
		} catch (IOException e) {
			logger.error("数据导出压缩临时文件失败：", e);
		}
	}

	/**
	 * Spools a workbook under a random 32-character hex name (a UUID without dashes).
	 */
	private void writeWorkbook(Workbook workbook, List<String> tempNames) {
		String tempName = UUID.randomUUID().toString().replace("-", "");
		FileOutputStream filestream = null;
		try {
			filestream = new FileOutputStream(EXPORT_PATH_NAME + tempName);
			workbook.write(filestream);
			// The name is recorded only after a successful write, so a failed file is never
			// zipped. Errors are logged and not rethrown.
			tempNames.add(tempName);
			filestream.close();
		} catch (Exception e1) {
			logger.error("数据导出写入临时文件失败：", e1);
			if (null != filestream) {
				try {
					filestream.close();
				} catch (IOException e2) {
					logger.error("数据导出写入临时文件失败，关闭文件流失败：", e2);
				}
			}
		}
	}

	/**
	 * Lays out one sheet: hidden row 0 with column IDs, row 1 with captions, and a freeze below
	 * both. Header cells are styled by required or non-editable status. Each combo or treepicker
	 * column with a dictionary gets a hidden sheet named after the column, a workbook name
	 * pointing at its list, and list validation on that column.
	 */
	private void createSheet(Workbook workbook ,List<DisTemplateColumn> columns,
			long maxRowNum, String tableName, CellStyle barStyle, CellStyle unWriteStyle, boolean isShowDISField) {
		Sheet thissheet = workbook.createSheet(tableName);
		// The index the next appended sheet will get. It is incremented for each dictionary sheet,
		// so setSheetHidden hits the sheet just created. For example, a main sheet at 0 puts the
		// first combo sheet at 1 and the next at 2.
		int sheetFlag = workbook.getSheetIndex(thissheet) + 1;
		Row titleRow = thissheet.createRow(0);
		// The hidden row carries the column IDs that excelToReportData matches against template
		// columns, while users see the captions in row 1.
		titleRow.setZeroHeight(true);
		
		Row caption = thissheet.createRow(1);
		String col;
		String colName;
		Cell cell;
		Cell caCell;
		thissheet.createFreezePane(0, 2, 0, 2);
		for (int i = 0; i < columns.size(); i++)
		{
			DisTemplateColumn dtc = columns.get(i);
			col = dtc.getColumnId();
			
			cell = titleRow.createCell(i);
			caCell = caption.createCell(i);
			cell.setCellValue(new HSSFRichTextString(col));
			colName = dtc.getColNameOrId();
			caCell.setCellValue(new HSSFRichTextString(colName));
			// 必填列与不可编辑列的表头样式
			if (!dtc.nullable())
			{
				cell.setCellStyle(barStyle);
				caCell.setCellStyle(barStyle);
			}
			else if (!StringUtil.isY(dtc.getEditable()))
			{
				cell.setCellStyle(unWriteStyle);
				caCell.setCellStyle(unWriteStyle);
			}
			
			String itemArgument = dtc.getItemTypeArguments();

			// The dictionary list is shown in the "[key]value" form produced by getItemArg.
			if ("combo".equals(dtc.getItemType()) && !StringUtil.isBlank(itemArgument))
			{
				Sheet hiddensheet = workbook.createSheet(col);
				List<Map<String, String>> datas = dictionaryService
						.getDictListFromCache(itemArgument);

				if (null != datas && 0 != datas.size()) {
					// The sheet is hidden only when the dictionary has entries. Otherwise it stays
					// visible and shows a message in A1 naming the missing dictionary.
					workbook.setSheetHidden(sheetFlag, true);

					for (int j = 0; j < datas.size(); j++) {
						Map<String, String> map = datas.get(j);
						Row row = hiddensheet.createRow(j);
						Cell rCell = row.createCell(0);
						rCell.setCellValue(getItemArg(map));
					}

					Name ramgeName = workbook.createName();
					ramgeName.setNameName(col);
					// For example, column COL1 with 3 entries gives "COL1!$A$1:$A$3". The name
					// equals the column ID, and the list constraint refers to that name.
					ramgeName.setRefersToFormula(col + "!$A$1" + ":$A$"+ datas.size());
					DVConstraint constraint = DVConstraint
							.createFormulaListConstraint(col);

					// Validation covers rows 2 to maxRowNum+2 of column i.
					CellRangeAddressList addressList = new CellRangeAddressList(
							2, (int) (maxRowNum + 2), i, i);
					HSSFDataValidation hval = new HSSFDataValidation(
							addressList, constraint);
					thissheet.addValidationData(hval);
				} else {
					Row row = hiddensheet.createRow(0);
					Cell rCell = row.createCell(0);
					rCell.setCellValue("字典项【" + itemArgument
							+ "】没有数据，请联系管理员进行添加！");
				}

				// Incremented whether or not the dictionary had data, because the sheet was
				// created either way.
				sheetFlag++;
			}
			// Same layout as combo. An item type cannot equal both strings, so each column adds at
			// most one dictionary sheet.
			if ("treepicker".equals(dtc.getItemType()) && !StringUtil.isBlank(itemArgument))
			{
				Sheet hiddensheet = workbook.createSheet(col);
				List<Map<String, String>> datas = dictionaryService.getDictListFromCache(itemArgument);

				if (null != datas && 0 != datas.size()) {
					workbook.setSheetHidden(sheetFlag, true);

					for (int j = 0; j < datas.size(); j++) {
						Map<String, String> map = datas.get(j);
						Row row = hiddensheet.createRow(j);
						Cell rCell = row.createCell(0);
						rCell.setCellValue(getItemArg(map));
					}

					Name ramgeName = workbook.createName();
					ramgeName.setNameName(col);
					ramgeName.setRefersToFormula(col + "!$A$1" + ":$A$"+ datas.size());
					DVConstraint constraint = DVConstraint
							.createFormulaListConstraint(col);

					CellRangeAddressList addressList = new CellRangeAddressList(
							2, (int) (maxRowNum + 2), i, i);
					HSSFDataValidation hval = new HSSFDataValidation(
							addressList, constraint);
					thissheet.addValidationData(hval);
				} else {
					Row row = hiddensheet.createRow(0);
					Cell rCell = row.createCell(0);
					rCell.setCellValue("字典项【" + itemArgument
							+ "】没有数据，请联系管理员进行添加！");
				}
				sheetFlag++;
			}

			// Only the column is hidden; its header and the data written later stay in the file.
			if (!isShowDISField && col.startsWith("DIS_")) {
				thissheet.setColumnHidden(i, true);
			}
		}
	}
	
	/**
	 * Writes one frozen title row with the given titles. The row-count, style and flag parameters
	 * do not affect the result.
	 */
	private void createTBSheet(Workbook workbook ,List<String> columns,
			long maxRowNum, String tableName, CellStyle barStyle, CellStyle unWriteStyle, boolean isShowDISField) {
		Sheet thissheet = workbook.createSheet(tableName);
		Row titleRow = thissheet.createRow(0);

		Cell cell;
		thissheet.createFreezePane(0, 1, 0, 1);
		for (int i = 0; i < columns.size(); i++)
		{
			cell = titleRow.createCell(i);
			cell.setCellValue(new HSSFRichTextString(columns.get(i)));
		}
	}

	/**
     * 按模板列把结果集当前行写入sheet
     */
    private void createRow(Sheet sheet, int rowIndex, List<DisTemplateColumn> columns,
            ResultSet resultSet, CellStyle writeStyle, CellStyle barStyle, CellStyle barNumberStyle2, CellStyle unWriteNumber, CellStyle unWriteStyle) throws SQLException {
        // Creates the row and one cell per column, even when all values are null. Dictionary
        // columns show "[key]value" when the value is a key in the cached map, and the raw value
        // otherwise. N and D columns become numbers, and other values are cast to String, so they
        // must already be strings.
        Row row = sheet.createRow(rowIndex);
        for (int i = 0; i < columns.size(); i++)
        {
            DisTemplateColumn dtc = columns.get(i);
            Cell cell = row.createCell(i);
            Object o = resultSet.getObject(dtc.getColumnId());
            if (null != o)
            {
            	// Styling here happens only when the dictionary map exists. Dictionary cells take
            	// the number styles, which carry a fill but no text format.
            	if ("treepicker".equals(dtc.getItemType())
				 && !StringUtil.isBlank(dtc.getItemTypeArguments()))
				{
					
					Map<String, Map<String, String>> datas = dictionaryService.getDictMapFromCache(dtc.getItemTypeArguments());
					if (null != datas)
					{
						Map<String, String> data = datas.get(o.toString());
						
						if (null != data)
						{
							cell.setCellValue(getItemArg(data));
						}
						else
						{
							cell.setCellValue(o.toString());
						}
						if (!dtc.nullable()) 
						{
							cell.setCellStyle(barNumberStyle2);
						} 
						else if (!dtc.editable()) 
						{
							cell.setCellStyle(unWriteNumber);
						}
					}
				}
            	else if ("combo".equals(dtc.getItemType())
						&& !StringUtil.isBlank(dtc.getItemTypeArguments()))
				{
					Map<String, Map<String, String>> datas = dictionaryService
							.getDictMapFromCache(dtc.getItemTypeArguments());
					if (null != datas)
					{
						Map<String, String> data = datas.get(o.toString());
						if (null != data)
						{
							cell.setCellValue(getItemArg(data));
						}
						else
						{
							cell.setCellValue(o.toString());
						}
						if (!dtc.nullable()) 
						{
							cell.setCellStyle(barNumberStyle2);
						} 
						else if (!dtc.editable()) 
						{
							cell.setCellStyle(unWriteNumber);
						}
					}
				}
				else if ("N".equals(dtc.getValueType()) || "D".equals(dtc.getValueType()))
				{
					// A Number is stored as its double value. A numeric string is parsed through
					// BigDecimal, so "12.50" becomes 12.5. Anything else becomes 0 and is logged.
					cell.setCellType(Cell.CELL_TYPE_NUMERIC);
					if (o instanceof Number) {
						cell.setCellValue(((Number) o).doubleValue());
					} 
					else if (o instanceof String)
					{
						if (StringUtil.isNumeric((String) o)) 
						{
							BigDecimal fn = new BigDecimal((String) o);
        					cell.setCellValue(fn.doubleValue());
						} 
						else
						{
        					logger.warn("数据值不正常(需要数值):v:" + o + "col:" + dtc.getColumnId());
							cell.setCellValue(0);
						}
					} 
					else
					{
						logger.warn("数据类型不正常:v:" + o + "col:" + dtc.getColumnId());
						cell.setCellValue(0);
					}
					if (!dtc.nullable()) 
					{
						cell.setCellStyle(barNumberStyle2);
					} 
					else if (!dtc.editable()) 
					{
						cell.setCellStyle(unWriteNumber);
					}
				}
				else 
				{
					// The style is chosen before the value: required columns get barStyle,
					// editable ones writeStyle, and the rest unWriteStyle.
					cell.setCellType(Cell.CELL_TYPE_STRING);
					if (!dtc.nullable()) 
					{
						cell.setCellStyle(barStyle);
					} 
					else if (dtc.editable()) 
					{
						cell.setCellStyle(writeStyle);
					} 
					else 
					{
						cell.setCellStyle(unWriteStyle);
					}
					cell.setCellValue((String) o);
				}
            }
        }
    }
    
    /**
     * Writes one description row. The cell positions follow the key order of the Spring column
     * map, which keeps select-list order, so the cells line up with the titles from createTBSheet.
     */
    private void createTBRow(Sheet sheet, int rowIndex, Map<String, String> columns,
            Map<String, Object> result) throws SQLException {
    	
        Row row = sheet.createRow(rowIndex);
        Set<String> keys = result.keySet();
        int index = 0;
        for (String key: keys)
        {
        	String rowStr = "";
        	if(result.get(key) != null){
        		rowStr = String.valueOf(result.get(key));
        	}
        	
            final String column = "VALUE_TYPE";
            //数据类型列按字典项 DIS_VALUE_TYPE 转成名称
            if(column.equals(columns.get(key).toUpperCase()) && !"".equals(rowStr)){
            	// For the VALUE_TYPE source column, the code is replaced by its name from
            	// dictionary DIS_VALUE_TYPE. Every result key must be an alias in the columns map,
            	// because the lookup result is upper-cased without a null check.
            	rowStr = dictionaryService.getDictMapFromCache("DIS_VALUE_TYPE").get(rowStr).get("value");
			} 
            // Boolean-like columns are listed in DIS.DIS_TEMPLATE_BOOL_FIELD, default NULLABLE,
            // and matched with a substring check on that string. Y, N and A become 是, 否 and 新增可编辑,
            // and other values pass through unchanged.
            if(JesConfig.getConfigValue("DIS.DIS_TEMPLATE_BOOL_FIELD","NULLABLE").contains(columns.get(key).toUpperCase()) && !"".equals(rowStr)){
            	if("Y".equals(rowStr)){
            		rowStr = "是";
            	}else if("N".equals(rowStr)){
            		rowStr = "否";
            	}else if("A".equals(rowStr)){
            		rowStr = "新增可编辑";
            	}
            } 
            // Columns are laid out by position index in key order, not by title lookup.
            Cell cell = row.createCell(index);
			if (null != rowStr) {
				cell.setCellType(Cell.CELL_TYPE_STRING);
				cell.setCellValue(rowStr);
			}
			index++;
        }
    }

    /**
     * Same cell rules as createRow, but values come from query maps and there is no treepicker
     * branch. rowIndex is a local copy, so the caller advances its own counter by subList.size().
     */
    private void writeSubList(Sheet sheet,int rowIndex, List<DisTemplateColumn> columns,
    		List<Map<String, Object>> subList, CellStyle writeStyle , CellStyle barStyle, CellStyle barNumberStyle2, CellStyle unWriteNumber,
			CellStyle unWriteStyle) throws SQLException {
        for (Map<String, Object> map : subList) {
			Row row = sheet.createRow(rowIndex);
			rowIndex++;
			for (int i = 0; i < columns.size(); i++) {
				DisTemplateColumn dtc = columns.get(i);
				Cell cell = row.createCell(i);
				Object o = map.get(dtc.getColumnId());
				if (null != o) {
					if ("combo".equals(dtc.getItemType())
							&& !StringUtil.isBlank(dtc.getItemTypeArguments())) {
						Map<String, Map<String, String>> datas = dictionaryService
								.getDictMapFromCache(dtc.getItemTypeArguments());
						if (null != datas) {
							Map<String, String> data = datas.get(o.toString());
							if (null != data) {
								cell.setCellValue(getItemArg(data));
							} else {
								cell.setCellValue(o.toString());
							}
							if (!dtc.nullable()) {
								cell.setCellStyle(barNumberStyle2);
							} else if (!dtc.editable()) {
								cell.setCellStyle(unWriteNumber);
							}
						}
					} else if ("N".equals(dtc.getValueType())
							|| "D".equals(dtc.getValueType())) {
						cell.setCellType(Cell.CELL_TYPE_NUMERIC);
						if (o instanceof Number) {
							cell.setCellValue(((Number) o).doubleValue());
						} else if (o instanceof String) {
							if (StringUtil.isNumeric((String) o)) {
								BigDecimal fn = new BigDecimal((String) o);
								cell.setCellValue(fn.doubleValue());
							} else {
								logger.warn("数据值不正常(需要数值):v:" + o + "col:" + dtc.getColumnId());
								cell.setCellValue(0);
							}
						} else {
							logger.warn("数据类型不正常:v:" + o + "col:"
									+ dtc.getColumnId());
							cell.setCellValue(0);
						}
						if (!dtc.nullable()) {
							cell.setCellStyle(barNumberStyle2);
						} else if (!dtc.editable()) {
							cell.setCellStyle(unWriteNumber);
						}
					} else {
						cell.setCellType(Cell.CELL_TYPE_STRING);
						if (!dtc.nullable()) {
							cell.setCellStyle(barStyle);
						} else if (dtc.editable()) {
							cell.setCellStyle(writeStyle);
						} else {
							cell.setCellStyle(unWriteStyle);
						}
						cell.setCellValue((String) o);
					}
				}
				
			}
		}
    }

	/**
	 * 字典项获取
	 * 
	 * @param map
	 * @return
	 */
	private String getItemArg(Map<String, String> map) {
		// For example key 01 with value Cash gives "[01]Cash". Import recovers the key as the text
		// between the first character and the first "]".
		return "[" + map.get("key") + "]" + map.get("value");
	}

	/**
	 * 把导入的Excel解析成主表数据(REPORTDATA)和各子表数据(以子表列ID为键)
	 */
	private Map<String, ReportData> excelToReportData(InputStream in, String templateId, String bankId,
			String dataDate, String threadId, String userId) {
		// Reads the first sheet's rows from startRow on, matching each column to a template column
		// by the ID in the title row. Cell values are converted by value type, item type and init
		// value, and the main rows go into bodyData, indexed from 0 at startRow. For sublist
		// columns, child rows from the sheet named after the column are collected under that
		// column ID. Missing template columns and business keys are logged, not raised.
		ReportData bodyData = new ReportData();
		Map<String, ReportData> result = new HashMap<String, ReportData>();
		DisTemplateInfo info = commonService.getTemplate(templateId);
		Set<String> keyCols = new HashSet<String>();
		List<String> businessKeys = info.getBusinessKeys();
		try {
			Workbook workbook = WorkbookFactory.create(in);
			// Row 0 of the first sheet holds the hidden column IDs written by createSheet, which
			// is why data starts at row 2 by default.
			Sheet sheet = workbook.getSheetAt(0);
			Row titleRow = sheet.getRow(0);
			int startRow = 2;
			int lastCellNum = titleRow.getLastCellNum();
			// For an Excel-template export, the start row and last column come from the template,
			// and the column IDs come from row 0 of the stored template's "<define>" sheet.
			if (info.isExcelTpl()) {
				startRow = info.getStartRowNum();
				lastCellNum = info.getEndColNum();
				Workbook tplWorkbook = commonService.getWorkbook(info);
				if (tplWorkbook != null) {
					titleRow = tplWorkbook.getSheet("<define>").getRow(0);
				}
			}
			// Runs to getLastRowNum inclusive. A missing row is logged and skipped, and the loop
			// goes on.
			for (int rowIndex = startRow; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
				Row row = sheet.getRow(rowIndex);
				if (null == row) {
					onlineLogService.insertOnlineLog(threadId, "文件第[" + rowIndex + "]行数据为空", userId);
					continue;
				}
				// getLastCellNum is the last cell index plus one, so the loop reaches one index
				// past the last cell, where getCell returns null and the column is skipped.
				for (int colIndex = 0; colIndex <= lastCellNum; colIndex++) {
					Cell titleCell = titleRow.getCell(colIndex);
					if (null == titleCell) {
						continue;
					}
					String title = titleCell.getStringCellValue();
					// A title with no template column is logged once, on the first data row, and
					// ignored on every row.
					DisTemplateColumn dtc = info.getColumn(title);
					if (null == dtc) {
						if (rowIndex == startRow) {
							onlineLogService.insertOnlineLog(threadId, "模板信息配置中不存在列名为：”" + title
									+ "“,该列将不会被导入！", LoginManager.getUserId());
						}
						continue;
					}
					// Business-key columns are collected from the first data row only and checked
					// after that row.
					if (rowIndex == startRow && dtc.businessKey()) {
						keyCols.add(dtc.getColumnId());
					}
					String initValue = dtc.getInitValue();
					Cell cell = row.getCell(colIndex);
					// An empty cell is skipped only when there is no init value. With an init
					// value it goes on, so the value can be generated.
					if (null == cell && StringUtil.isBlank(initValue)) {
						continue;
					}
					String value = null;
					String cellValue = Poi4ExcelUtil.getCellValue(cell);
					// Character columns keep the cell text. With init value "bankId", the trimmed
					// text is looked up in the cached institution map and replaced by that
					// institution's ID; when no entry is found, value stays null and nothing is
					// stored for the column.
					if ("C".equals(dtc.getValueType())) {
						if (null == cellValue) {
							continue;
						}
						if ("bankId".equals(initValue)) {
							Map<String, Inst> allBank = Login.getCachedBank(instMapper);
							Inst inst = allBank.get(cellValue.trim());
							if (null == inst) {
								if (allBank.containsKey(cellValue.trim())) {
									value = cellValue.trim();
								}
							} else {
								value = inst.getInstId();
							}
						} else {
							value = cellValue;
						}
					} else if (!StringUtil.isBlank(initValue)) {
						InitValueTool tool = new InitValueTool(bankId, dataDate, dtc.getItemTypeArguments());
						if (!StringUtil.isY(dtc.getEditable()) && !StringUtil.isY(dtc.getBusinessKey())) {
							value = tool.getInitValue(initValue);
						} else {
							value = Poi4ExcelUtil.getCellValue(cell);
							if (StringUtil.isEmpty(value)) {
								value = tool.getInitValue(initValue);
							} else if ("combo".equals(dtc.getItemType())
									&& !StringUtil.isBlank(dtc.getItemTypeArguments())) {
								// Strips the dictionary prefix when "]" is at index 2 or later:
								// "[1]x" gives "1", while "[]x" and plain text stay unchanged.
								if (1 < value.indexOf("]")) {
									value = value.substring(1, value.indexOf("]"));
								}
							} else if ("treepicker".equals(dtc.getItemType())
									&& !StringUtil.isBlank(dtc.getItemTypeArguments())) {
								if (1 < value.indexOf("]")) {
									value = value.substring(1, value.indexOf("]"));
								}
							} else if ("datefield".equals(dtc.getItemType())) {
								// Excel date cells are formatted with the column's pattern. "Y",
								// "m" and "d" are expanded in that order, so the default "Y-m-d"
								// becomes "yyyy-MM-dd". Text cells keep their text.
								if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC && HSSFDateUtil.isCellDateFormatted(cell)) {
									String format = (StringUtil.isBlank(dtc.getItemTypeArguments()) ? "Y-m-d"
											: dtc.getItemTypeArguments()).replace("Y", "yyyy").replace("m", "MM")
											.replace("d", "dd");
									value = DateUtil.formatDateTime(cell.getDateCellValue(), format);
								}
							} else if (!StringUtil.isBlank(value) && "textfield".equals(dtc.getItemType())) {
								// Line breaks in text fields become spaces, so each value stays on
								// one line.
								value = value.replace("\n", " ").replace("\r", " ");
							}
						}
					} else {
						// Without an init value, the cell was known to be non-null at the skip
						// check above, and it goes through the same dictionary, date and text
						// conversions.
						value = Poi4ExcelUtil.getCellValue(cell);
						if ("combo".equals(dtc.getItemType())
								&& !StringUtil.isBlank(dtc.getItemTypeArguments())) {
							if (1 < value.indexOf("]")) {
								value = value.substring(1, value.indexOf("]"));
							}
						} else if ("treepicker".equals(dtc.getItemType())
								&& !StringUtil.isBlank(dtc.getItemTypeArguments())) {
							if (1 < value.indexOf("]")) {
								value = value.substring(1, value.indexOf("]"));
							}
						} else if ("datefield".equals(dtc.getItemType())) {
							if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC && HSSFDateUtil.isCellDateFormatted(cell)) {
								String format = (StringUtil.isBlank(dtc.getItemTypeArguments()) ? "Y-m-d"
										: dtc.getItemTypeArguments()).replace("Y", "yyyy").replace("m", "MM")
										.replace("d", "dd");
								value = DateUtil.formatDateTime(cell.getDateCellValue(), format);
							}
						} else if (!StringUtil.isBlank(value) && "textfield".equals(dtc.getItemType())) {
							value = value.replace("\n", " ").replace("\r", " ");
						}
					}
					String columnId = dtc.getColumnId();
					// For a sublist column, the whole sub sheet is scanned again for each parent
					// row. Each child row whose SUBLIST_KEY equals the parent cell text is stored
					// under this column, with its SUBLIST_KEY replaced by the parent's resolved
					// value.
					if ("sublistwinfield".equals(dtc.getItemType())
							&& StringUtil.isNotEmpty(dtc.getItemTypeArguments())) {
						if (value.equals(cellValue)) {
							value = new InitValueTool(bankId, dataDate, dtc.getItemTypeArguments())
									.getInitValue("uuId");
						}
						if (info.getBusinessKeys().contains(columnId) || !StringUtil.isY(columnId)) {
							value = cellValue;
						}
						// Creates the column's ReportData on first use, so a sublist column that
						// appears in the file always has an entry, even with no children.
						if (StringUtil.isEmpty(result.get(columnId))) {
							result.put(columnId, new ReportData());
						}
						// 子表数据在与列ID同名的sheet中，按 SUBLIST_KEY 关联主表行
						Sheet subSheet = workbook.getSheet(columnId);
						List<DisTemplateColumn> subColumns = commonService.getTemplate(dtc.getItemTypeArguments())
								.getDisTemplateColumn();
						// Maps sub-sheet positions to sub-template columns using the IDs in that
						// sheet's hidden row 0.
						Map<Integer, DisTemplateColumn> colMap = getColMap(subSheet.getRow(0), subColumns);
						for (int subIndex = 2; subIndex <= subSheet.getLastRowNum(); subIndex++) {
							Row subRow = subSheet.getRow(subIndex);
							if (null == subRow) {
								onlineLogService.insertOnlineLog(threadId, "子文件第[" + subIndex + "]行数据为空", userId);
								continue;
							}
							String subKey = null;
							// Finds the SUBLIST_KEY cell first. The sub sheet must have a
							// SUBLIST_KEY header, because subKey is dereferenced right after.
							for (int j = 0; j <= subRow.getLastCellNum(); j++) {
								if (null != colMap.get(j) && colMap.get(j).getColumnId().equals("SUBLIST_KEY")) {
									subKey = Poi4ExcelUtil.getCellValue(subRow.getCell(j));
									break;
								}
							}
							if (subKey.equals(cellValue)) {
								for (int j = 0; j <= subRow.getLastCellNum(); j++) {
									DisTemplateColumn subDtc = colMap.get(j);
									if (null == subDtc) {
										continue;
									}
									String subInitValue = subDtc.getInitValue();
									Cell subCell = subRow.getCell(j);
									if (null != subCell) {
										String subValue = Poi4ExcelUtil.getCellValue(subCell);
										if (!StringUtil.isBlank(subValue)) {
											String disposed = disposeCellValue(bankId, dataDate, subDtc, subInitValue,
													subValue);
											if ("SUBLIST_KEY".equalsIgnoreCase(subDtc.getColumnId())) {
												disposed = value;
											}
											if (!StringUtil.isBlank(disposed)) {
												// Child rows are indexed by sheet position (subIndex
												// - 2), so children of different parents never share
												// an index.
												result.get(columnId).put(subIndex - 2, subDtc.getColumnId(),
														new CellValue(disposed, subDtc.getValueType()));
											}
										}
									}
								}
							}
						}
					}
					// Blank values are not stored, so later lookups see null for them. Stored
					// values are trimmed.
					if (!StringUtil.isBlank(value)) {
						bodyData.put(rowIndex - startRow, dtc.getColumnId(),
								new CellValue(StringUtil.trim(value), dtc.getValueType()));
					}
				}
				// After the first data row, any business key not starting with DIS_ that is
				// missing from the titles is logged. Only the first such key is reported, and
				// parsing continues.
				if (rowIndex == startRow) {
					for (String key : businessKeys) {
						if (!key.startsWith("DIS_") && !keyCols.contains(key)) {
							onlineLogService.insertOnlineLog(threadId, "Excel中缺少主键列：”" + key
									+ "“,数据无法导入，请使用正确的Excel模板！", LoginManager.getUserId());
							break;
						}
					}
				}
			}
			// The main rows are added last, after every sublist column has been handled.
			result.put(REPORTDATA, bodyData);
		} catch (InvalidFormatException e) {
			// Format and IO errors are rethrown unchecked, so the import thread's catch logs the
			// file as failed.
			logger.error("生成Excel失败", e);
			throw new RuntimeException(e);
		} catch (IOException e) {
			logger.error("生成Excel失败", e);
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * 导入数据校验：必填、数值格式、长度及字典项
	 */
	public List<String> importCheck(String templateId, ReportData bodyData) {
		// Checks every template column of every row and returns all messages found. An empty list
		// means the data passed. Each message carries the Excel row, the column name with its ID,
		// and the value.
		List<String> errors = new ArrayList<String>();
		// Lengths are measured in bytes of this database encoding, default GBK, where a Chinese
		// character takes two bytes; for example "中a" is 3 bytes.
		String encode = JesConfig.getConfigValue("BSYS_DATABASE_ENCODE", "GBK");
		List<DisTemplateColumn> columns = commonService.getTemplate(templateId).getDisTemplateColumn();
		// {0} is the Excel row number (index 0 is row 3), {1} the column description and {2} the
		// value.
		String msgTemplate = "第【{0}】行【{1}】列，值【{2}】，";
		for (int i = 0; i < bodyData.getSize(); i++) {
			Map<String, CellValue> rowData = bodyData.get(i);
			for (DisTemplateColumn dtc : columns) {
				String colDesc = dtc.getColumnName() + "[" + dtc.getColumnId() + "]";
				CellValue cv = rowData.get(dtc.getColumnId());
				// Excel中数据从第3行开始
				int rowNum = i + 3;
				if (null == cv) {
					if (!dtc.nullable()) {
						errors.add(msgTemplate.replace("{0}", String.valueOf(rowNum)).replace("{1}", colDesc)
								.replace("{2}", "") + "不能为空");
					}
					continue;
				}
				String value = cv.getValue();
				int maxLength = dtc.getMaxLength();
				// Integers must match the regex: "-12" passes, while "012" and "1.0" fail.
				if ("N".equals(cv.getType()) && !matches("^-?(0|[1-9][0-9]*)$", value)) {
					errors.add(msgTemplate.replace("{0}", String.valueOf(rowNum)).replace("{1}", colDesc)
							.replace("{2}", value) + "必须为整数");
				} else if ("M".equals(cv.getType()) || "D".equals(cv.getType())) {
					// For M and D values, maxLength is reduced to the allowed integer digits by
					// subtracting the decimals and one place for the point, or set to 1 when both
					// limits are equal. For example, 18 with 2 decimals allows 15 integer digits,
					// and "1234.567" fails on its 3 decimals.
					if (StringUtil.isNumeric(value)) {
						int maxDigit = dtc.getMaxDigit();
						maxLength = maxLength == maxDigit ? 1 : maxLength - maxDigit - 1;
						String[] parts = value.split("\\.");
						if (parts.length > 1 && maxDigit < parts[1].length()) {
							errors.add(msgTemplate.replace("{0}", String.valueOf(rowNum)).replace("{1}", colDesc)
									.replace("{2}", value) + "小数位数为【" + parts[1].length() + "】，超过最大小位数【"
									+ maxDigit + "】");
						}
						if (maxLength < parts[0].length()) {
							errors.add(msgTemplate.replace("{0}", String.valueOf(rowNum)).replace("{1}", colDesc)
									.replace("{2}", value) + "整数位长度为【" + parts[0].length() + "】，超过最大长度【"
									+ maxLength + "】");
						}
					} else {
						errors.add(msgTemplate.replace("{0}", String.valueOf(rowNum)).replace("{1}", colDesc)
								.replace("{2}", value) + "必须为数字");
					}
				}
				int minLength = dtc.getMinLength();
				int byteLength = 0;
				try {
					byteLength = value.getBytes(encode).length;
				} catch (Exception e) {
					logger.error("字节长度校验失败", e);
				}
				// The byte-length limit applies only while maxLength still equals the configured
				// length, which means the numeric rewrite above did not change it. For example, a
				// 10-character column rejects an 11-byte value.
				if (maxLength == dtc.getMaxLength().intValue() && maxLength < byteLength) {
					errors.add(msgTemplate.replace("{0}", String.valueOf(rowNum)).replace("{1}", colDesc)
							.replace("{2}", value) + "长度为【" + byteLength + "】，超过最大长度【" + dtc.getMaxLength()
							+ "】");
				}
				// The minimum is compared with the byte length. If encoding failed, the byte
				// length stays 0.
				if (minLength > byteLength) {
					errors.add(msgTemplate.replace("{0}", String.valueOf(rowNum)).replace("{1}", colDesc)
							.replace("{2}", value) + "长度为【" + byteLength + "】，小于最小长度【" + minLength + "】");
				}
				String itemArgument = dtc.getItemTypeArguments();
				// Combo values are checked against the dictionary keys, which works because import
				// has already stripped the "[key]" prefix. A missing dictionary yields one message
				// and moves on to the next column.
				if ("combo".equals(dtc.getItemType()) && !StringUtil.isBlank(itemArgument)) {
					Map<String, Map<String, String>> datas = dictionaryService.getDictMapFromCache(itemArgument);
					if (CollectionUtils.isEmpty(datas)) {
						errors.add(msgTemplate.replace("{0}", String.valueOf(rowNum)).replace("{1}", colDesc)
								.replace("{2}", value) + "字典项【" + itemArgument + "】不存在");
						continue;
					}
					if (!datas.containsKey(value)) {
						errors.add(msgTemplate.replace("{0}", String.valueOf(rowNum)).replace("{1}", colDesc)
								.replace("{2}", value) + "字典项【" + itemArgument + "】中未找到值【" + value + "】");
					}
				}
			}
		}
		return errors;
	}

	/**
	 * Compiles the pattern on each call.
	 */
	private boolean matches(String regex, String value) {
		return Pattern.compile(regex).matcher(value).matches();
	}

	/**
	 * 异步导入Excel(或zip中的多个Excel)：先写入临时存储空间，再按导入方式写入业务表
	 */
	public void disThreadUpload(final String templateId, final String bankId, final String dataDate,
			final String opType, final File file, final String ssId, final String threadId, final String dataCheck,
			final boolean hasDis, final String flowId, final String stepId) {
		// The login is captured on the request thread because the runnable restores it with
		// LoginManager.setLogin. Every LoginManager call inside the runnable depends on that
		// restore.
		final Login login = LoginManager.getLogin();
		onlineLogService.insertOnlineLog(threadId, "准备执行数据导入，请稍候！", LoginManager.getUserId());
		asynRunner.run(new Runnable() {
			@Override
			public void run() {
				String userId = login.getUserId();
				// 异步线程沿用发起导入时的登录信息
				LoginManager.setLogin(login);
				Map<String, Map<String, String>> subTables = new HashMap<String, Map<String, String>>();
				DisTemplateInfo info = commonService.getTemplate(templateId);
				List<DisTemplateColumn> physColumns = info.getPhysColumns();
				boolean needCheck = "Y".equals(dataCheck);
				// In temp-table mode (default Y), a per-run table is created as an empty copy of
				// the business table and dropped at the end. Otherwise the fixed table
				// dis_import_<templateId> is used, which must already exist, and it is only
				// emptied.
				boolean useTempTable = "Y".equals(JesConfig.getConfigValue(ssId + ".DIS_IMPORT_BY_TEMP_TABEL", "Y"));
				String tempTName;
				if (useTempTable) {
					// For example, user U1 gives "t_u1_<timestamp>" after lower-casing.
					tempTName = ("T_" + LoginManager.getUserId() + "_" + DateUtil.getShortTimeStamp()).toLowerCase();
					createTempTable(tempTName, info, threadId);
				} else {
					tempTName = "dis_import_" + templateId.toLowerCase();
				}
				// Each sublist column gets a sibling table named <temp>_<columnId>. In fixed-table
				// mode the name is built the same way but the table is not created.
				for (DisTemplateColumn dtc : physColumns) {
					if ("sublistwinfield".equals(dtc.getItemType())
							&& StringUtil.isNotEmpty(dtc.getItemTypeArguments())) {
						Map<String, String> subTable = new HashMap<String, String>();
						String columnId = dtc.getColumnId();
						String subTempTName = tempTName + "_" + columnId;
						String subTemplateId = dtc.getItemTypeArguments();
						DisTemplateInfo subInfo = commonService.getTemplate(subTemplateId);
						if (useTempTable) {
							createTempTable(subTempTName, subInfo, threadId);
						}
						subTable.put(TEMP_TABLENAME, subTempTName.toLowerCase());
						subTable.put(TEMPLATEID, subTemplateId);
						subTables.put(columnId, subTable);
					}
				}
				// Holds the temp-table insert SQL, an empty log-table SQL (isExport is true) and
				// the argument types.
				Object[] insertSql = buildInsertSql(info, true, tempTName, hasDis);
				DataSource dataSource = JdbcSupportDAO.getJdbcTemplate().getDataSource();
				onlineLogService.insertOnlineLog(threadId, "开始执行数据导入！", userId);
				// Treated as a zip when ".zip" occurs after index 1. For example "a.zip" has it at
				// index 1 and is parsed as an Excel file.
				if (1 < file.getName().indexOf(".zip")) {
					FileInputStream in = null;
					ZipInputStream zipIn = null;
					try {
						in = new FileInputStream(file);
						zipIn = new ZipInputStream(in);
						ZipEntry entry = zipIn.getNextEntry();
						onlineLogService.insertOnlineLog(threadId, "文件：" + file.getName()
								+ "开始导入临时存储空间：[" + tempTName + "]", userId);
						int fileCount = 0;
						int dataCount = 0;
						// Every entry loads into the same temp tables, and dataCount sums the main
						// rows for the ignored-count log. A failed check stops the whole import,
						// leaving earlier entries' rows only in the temp table until it is
						// cleared.
						for (; null != entry; entry = zipIn.getNextEntry()) {
							fileCount++;
							// The entry is buffered so the parser reads only this entry's bytes,
							// and zipIn stays positioned for getNextEntry.
							byte[] bytes = InputStreamUtil.inputStreamTOByte(zipIn);
							Map<String, ReportData> reportDatas = excelToReportData(new ByteArrayInputStream(bytes), templateId,
									bankId, dataDate, threadId, userId);
							ReportData bodyData = reportDatas.get(REPORTDATA);
							dataCount += bodyData.getSize();
							if (needCheck) {
								List<String> errors = importCheck(templateId, bodyData);
								if (!CollectionUtils.isEmpty(errors)) {
									onlineLogService.insertOnlineLog(threadId, "第" + fileCount + "文件："
											+ entry.getName() + "导入失败！", userId);
									for (String error : errors) {
										onlineLogService.insertOnlineLog(threadId,
												"<span style=\"color:red;\">" + error + "</span>", userId);
									}
									// The finally block still closes the streams and deletes the
									// uploaded file.
									clearTempTable(useTempTable, tempTName, threadId);
									return;
								}
							}
							try {
								List<Object[]> data = buildInsertData(info, bankId, dataDate, bodyData, false, hasDis);
								batch(dataSource, insertSql, data, threadId, "临时");
								onlineLogService.insertOnlineLog(threadId, "第" + fileCount + "文件："
										+ entry.getName() + ",导入临时存储空间：[" + tempTName + "]成功", userId);
								generalSubTableInfo(bankId, dataDate, entry.getName(), threadId, subTables, reportDatas);
							} catch (DataAccessException e) {
								onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">临时存储空间：["
										+ tempTName + "]导入失败.</span>", userId);
								// Rethrown to the outer catch, which logs the failure; the
								// remaining entries are not read.
								throw e;
							}
						}
						onlineLogService.insertOnlineLog(threadId, "文件全部导入临时存储空间：[" + tempTName + "]成功",
								userId);
						onlineLogService.insertOnlineLog(threadId, "数据开始执行[" + opType + "]操作", userId);
						// The merge into the business table starts only after all entries are in
						// the temp table.
						saveReportData2(templateId, bankId, dataDate, opType, tempTName, threadId, dataCount, hasDis,
								flowId, stepId);
						// Sub tables are merged after the main table, because saveSubReortData
						// joins the main temp table against the business rows.
						for (Map.Entry<String, Map<String, String>> subEntry : subTables.entrySet()) {
							String columnId = subEntry.getKey();
							String subTemplateId = subEntry.getValue().get(TEMPLATEID);
							String subTempTName = subEntry.getValue().get(TEMP_TABLENAME);
							saveSubReortData(threadId, templateId, subTemplateId, tempTName, subTempTName, bankId,
									dataDate, columnId, hasDis);
						}
						onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">文件："
								+ file.getName() + "导入完毕！</span>", userId);
					} catch (Exception e) {
						logger.error("数据导入失败templateId【" + templateId + "】,bankId【" + bankId + "】,dataDate【"
								+ dataDate + "】,opType【" + opType + "】：", e);
						onlineLogService.insertOnlineLog(threadId,
								"<span style=\"color:red;\">数据导入失败templateId【" + templateId + "】,bankId【" + bankId
										+ "】,dataDate【" + dataDate + "】,opType【" + opType + "】：</span>", userId);
					} finally {
						try {
							if (null != zipIn) {
								zipIn.close();
							}
							if (null != in) {
								in.close();
							}
						} catch (IOException e) {
						}
						try {
							// The uploaded file is removed whatever the outcome. Delete errors are
							// ignored.
							file.delete();
						} catch (Exception e) {
						}
					}
				} else {
					FileInputStream in = null;
					try {
						in = new FileInputStream(file);
						onlineLogService.insertOnlineLog(threadId, "开始解析文件", userId);
						Map<String, ReportData> reportDatas = excelToReportData(in, templateId, bankId, dataDate,
								threadId, userId);
						ReportData bodyData = reportDatas.get(REPORTDATA);
						// With checking, the main rows are validated and loaded first. The
						// sub-tables are then validated and loaded one by one, and a true result
						// means one failed, so the import ends before any merge.
						if (needCheck) {
							List<String> errors = importCheck(templateId, bodyData);
							if (!CollectionUtils.isEmpty(errors)) {
								onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">文件："
										+ file.getName() + "导入失败！</span>", userId);
								for (String error : errors) {
									onlineLogService.insertOnlineLog(threadId,
											"<span style=\"color:red;\">" + error + "</span>", userId);
								}
								clearTempTable(useTempTable, tempTName, threadId);
								return;
							}
							List<Object[]> data = buildInsertData(info, bankId, dataDate, bodyData, false, hasDis);
							batch(dataSource, insertSql, data, threadId, "临时");
							onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">文件："
									+ file.getName() + ",导入临时存储空间：[" + tempTName + "]成功</span>", userId);
							if (generalCheckSubTableInfo(bankId, dataDate, file.getName(), threadId, subTables,
									useTempTable, reportDatas)) {
								return;
							}
						} else {
							List<Object[]> data = buildInsertData(info, bankId, dataDate, bodyData, false, hasDis);
							batch(dataSource, insertSql, data, threadId, "临时");
							onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">文件："
									+ file.getName() + ",导入临时存储空间：[" + tempTName + "]成功</span>", userId);
							generalSubTableInfo(bankId, dataDate, file.getName(), threadId, subTables, reportDatas);
						}
						onlineLogService.insertOnlineLog(threadId, "数据开始执行[" + opType + "]操作", userId);
						saveReportData2(templateId, bankId, dataDate, opType, tempTName, threadId,
								bodyData.getSize(), hasDis, flowId, stepId);
						for (Map.Entry<String, Map<String, String>> subEntry : subTables.entrySet()) {
							String columnId = subEntry.getKey();
							String subTemplateId = subEntry.getValue().get(TEMPLATEID);
							String subTempTName = subEntry.getValue().get(TEMP_TABLENAME);
							saveSubReortData(threadId, templateId, subTemplateId, tempTName, subTempTName, bankId,
									dataDate, columnId, hasDis);
						}
						onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">文件："
								+ file.getName() + "导入完毕！</span>", userId);
					} catch (Exception e) {
						logger.error("导入文件解析失败:", e);
						onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">文件："
								+ file.getName() + "导入失败！</span>"
								+ StringUtil.safeCut(StringUtil.getErrorStackString(e), 1000), userId);
					} finally {
						try {
							if (null != in) {
								in.close();
							}
						} catch (IOException e) {
						}
						try {
							file.delete();
						} catch (Exception e) {
						}
					}
				}
				// Runs after either path unless an early return happened: each temp table is
				// dropped in temp-table mode, or emptied in fixed-table mode.
				clearTempTable(useTempTable, tempTName, threadId);
				for (Map.Entry<String, Map<String, String>> subEntry : subTables.entrySet()) {
					clearTempTable(useTempTable, subEntry.getValue().get(TEMP_TABLENAME), threadId);
				}
			}
		});
	}

	/**
	 * 把子表临时存储空间的数据写入子表业务表
	 */
	private void saveSubReortData(String threadId, String templateId, String subTemplateId, String tempTName,
			String subTempTName, String bankId, String dataDate, String columnId, boolean isShowDisFlag) {
		// Deletes the business child rows whose SUBLIST_KEY belongs to parent rows matching the
		// main temp table's keys. It then inserts the sub temp rows that are not already present
		// and logs inserted against ignored. For example, 10 temp rows with 8 inserted logs 2
		// ignored.
		String userId = LoginManager.getUserId();
		String countSql = "select SUBLIST_KEY from " + subTempTName;
		int size = JdbcSupportDAO.getJdbcTemplate().queryForList(countSql).size();
		DisTemplateInfo mi = commonService.getTemplate(templateId);
		DisTemplateInfo subMi = commonService.getTemplate(subTemplateId);
		String subTName = subMi.getBussinessTName();
		// Returns a SELECT of the parent's sublist column values, used as the IN list of the
		// delete.
		String keySql = jointUpdateConditon(tempTName, mi, bankId, dataDate, columnId, isShowDisFlag);
		String deleteSql = "DELETE FROM " + subTName + " WHERE SUBLIST_KEY IN(" + keySql + ")";
		JdbcSupportDAO.getJdbcTemplate().update(deleteSql);
		// stepId is null, so no DIS_STEP_ID column is written for child rows.
		String insertSql = jointInsertSql(subTempTName, subMi, bankId, dataDate, isShowDisFlag, null);
		int affectit = JdbcSupportDAO.getJdbcTemplate().update(insertSql);
		onlineLogService.insertOnlineLog(threadId, "子表：" + subTName + "更新了" + affectit + "条记录;忽略了"
				+ (size - affectit) + "条数据", userId);
	}

	/**
	 * Loads each sublist column's parsed child rows into its sub temp table without DIS_
	 * bookkeeping columns. reportDatas must contain an entry for every sublist column in
	 * subTables.
	 */
	private void generalSubTableInfo(String bankId, String dataDate, String fileName, String threadId,
			Map<String, Map<String, String>> subTables, Map<String, ReportData> reportDatas) {
		DataSource dataSource = JdbcSupportDAO.getJdbcTemplate().getDataSource();
		String userId = LoginManager.getUserId();
		for (Map.Entry<String, Map<String, String>> entry : subTables.entrySet()) {
			String columnId = entry.getKey();
			ReportData bodyData = reportDatas.get(columnId);
			Map<String, String> subTable = entry.getValue();
			String subTemplateId = subTable.get(TEMPLATEID);
			String subTempTName = subTable.get(TEMP_TABLENAME);
			DisTemplateInfo subInfo = commonService.getTemplate(subTemplateId);
			batch(dataSource, buildInsertSql(subInfo, true, subTempTName, false),
					buildInsertData(subInfo, bankId, dataDate, bodyData, false, false), threadId,
					"子表【" + subTempTName + "】临时");
			onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">文件：" + fileName + "子表"
					+ columnId + ",导入临时存储空间：[" + subTempTName + "]成功</span>", userId);
		}
	}

	/**
	 * 校验并导入子表数据，有子表校验失败时返回true
	 */
	private boolean generalCheckSubTableInfo(String bankId, String dataDate, String fileName, String threadId,
			Map<String, Map<String, String>> subTables, boolean cleanTempTableMode,
			Map<String, ReportData> reportDatas) {
		// Validates and loads sub-tables in map order and stops at the first one with errors.
		// Sub-tables loaded before it keep their rows here.
		String userId = LoginManager.getUserId();
		DataSource dataSource = JdbcSupportDAO.getJdbcTemplate().getDataSource();
		for (Map.Entry<String, Map<String, String>> entry : subTables.entrySet()) {
			String columnId = entry.getKey();
			ReportData bodyData = reportDatas.get(columnId);
			Map<String, String> subTable = entry.getValue();
			String subTemplateId = subTable.get(TEMPLATEID);
			String subTempTName = subTable.get(TEMP_TABLENAME);
			DisTemplateInfo subInfo = commonService.getTemplate(subTemplateId);
			Object[] insertSql = buildInsertSql(subInfo, true, subTempTName, false);
			List<String> errors = importCheck(subTemplateId, bodyData);
			if (CollectionUtils.isEmpty(errors)) {
				batch(dataSource, insertSql, buildInsertData(subInfo, bankId, dataDate, bodyData, false, false),
						threadId, "临时");
				onlineLogService.insertOnlineLog(threadId, "<span style=\"color:blue;\">文件：" + fileName + "中"
						+ columnId + ",导入临时存储空间：[" + subTempTName + "]成功</span>", userId);
				continue;
			}
			onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">文件：" + fileName + "中"
					+ columnId + "导入失败！</span>", userId);
			for (String error : errors) {
				onlineLogService.insertOnlineLog(threadId,
						"<span style=\"color:red;\">" + columnId + ":" + error + "</span>", userId);
			}
			// Only the failing sub-table is cleared here.
			clearTempTable(cleanTempTableMode, subTempTName, threadId);
			return true;
		}
		return false;
	}

	/**
	 * 方法描述：查询与临时表主键匹配的主表记录中子表关联列的值.
	 */
	private String jointUpdateConditon(String tempTName, DisTemplateInfo mi, String bankId, String dataDate,
			String columnId, Boolean isShowDisFlag) {
		// Builds "select distinct <columnId> from <business> r where exists (select 1 from <temp>
		// t where <key matches>)". With the flag it adds unlocked, bank and date filters. For
		// example, keys ID and SEQ give "t.ID=r.ID and t.SEQ=r.SEQ".
		String tempName = "t";
		String bizName = "r";

		String subTemp = "";

		List<String> keys = mi.getBusinessKeys();

		for (String s : keys)
		{
			if (s.startsWith("DIS_"))
			{
				continue;
			}

			subTemp += " " + tempName + "." + s + "=" + bizName + "." + s
					+ " and";
		}

		// Cutting 4 characters removes the trailing " and". At least one business key must not
		// start with DIS_, or substring gets a negative end.
		subTemp = subTemp.substring(0, subTemp.length() - 4);

		StringBuffer conditionSql = new StringBuffer();
		if (!JdbcSupportDAO.getDbType().equals(DBType.oracle) && !JdbcSupportDAO.getDbType().equals(DBType.db2)) {
			if (DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
				conditionSql.append("select distinct " + columnId);
				conditionSql.append(" from " + mi.getBussinessTName() + " " + bizName + " ");
				// Removes the space after the alias so that " where " follows it directly.
				conditionSql.deleteCharAt(conditionSql.length() - 1);
				conditionSql.append(" where ");
				conditionSql.append(" exists (select 1 from ").append(tempTName).append(" ").append(tempName)
						.append(" where ").append(subTemp).append(")");
				if (isShowDisFlag) {
					conditionSql.append(" and (").append(bizName).append(".DIS_EDIT_LOCK !='Y' or ")
							.append(bizName).append(".DIS_EDIT_LOCK is null) ");
					conditionSql.append(" and ").append(bizName).append(".DIS_BANK_ID='").append(bankId).append("'");
					conditionSql.append(" and ").append(bizName).append(".DIS_DATA_DATE='").append(dataDate)
							.append("'");
				}
			}
		} else {
			conditionSql.append("select distinct " + columnId);
			conditionSql.append(" from " + mi.getBussinessTName() + " " + bizName + " ");
			conditionSql.deleteCharAt(conditionSql.length() - 1);
			conditionSql.append(" where ");
			conditionSql.append(" exists (select 1 from ").append(tempTName).append(" ").append(tempName)
					.append(" where ").append(subTemp).append(")");
			if (isShowDisFlag) {
				conditionSql.append(" and (").append(bizName).append(".DIS_EDIT_LOCK !='Y' or ").append(bizName)
						.append(".DIS_EDIT_LOCK is null)");
				conditionSql.append(" and ").append(bizName).append(".DIS_BANK_ID='").append(bankId).append("'");
				conditionSql.append(" and ").append(bizName).append(".DIS_DATA_DATE='").append(dataDate).append("'");
			}
		}
		return conditionSql.toString();
	}

	/**
	 * 按业务表结构创建临时存储空间
	 */
	private void createTempTable(String tempTName, DisTemplateInfo mi, String threadId) {
		// Creates an empty copy of the business table: LIKE on DB2, SELECT INTO on SQL Server, and
		// CREATE TABLE AS with a false WHERE elsewhere, so the structure is copied without rows.
		onlineLogService.insertOnlineLog(threadId, "创建临时存储空间：[" + tempTName + "]", LoginManager.getUserId());
		String createSql;
		if (DBType.db2.equals(JdbcSupportDAO.getDbType())) {
			createSql = "CREATE TABLE " + tempTName + " LIKE " + mi.getBussinessTName();
		} else if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
			createSql = "SELECT * INTO  " + tempTName + "  FROM " + mi.getBussinessTName() + " WHERE 1=2";
		} else {
			createSql = "CREATE TABLE " + tempTName + " AS SELECT * FROM " + mi.getBussinessTName() + " WHERE 1=2";
		}
		try {
			JdbcSupportDAO.getJdbcTemplate().execute(createSql);
			onlineLogService.insertOnlineLog(threadId, "创建临时存储空间：[" + tempTName + "]成功",
					LoginManager.getUserId());
		} catch (DataAccessException e) {
			onlineLogService.insertOnlineLog(threadId, "<span style=\"color:red;\">创建临时存储空间失败：[" + tempTName
					+ "],可能权限不足.</span>", LoginManager.getUserId());
			logger.error("createTempTable(String, DisTemplateInfo, String) - e=" + e, e);
			// Rethrown after logging. It is called before the import try blocks, so the run stops
			// before any file is parsed.
			throw e;
		}
	}

	/**
	 * 分批写入临时存储空间，每满一批记录一次日志
	 */
	private void batch(DataSource dataSource, Object[] insertSql, List<Object[]> data, String threadId,
			String desc) {
		// Spring's BatchSqlUpdate queues each update and executes the queue whenever it reaches
		// BATCH_SIZE entries. The loop mirrors that count only for logging.
		BatchSqlUpdate update = new BatchSqlUpdate(dataSource, (String) insertSql[0], (int[]) insertSql[2],
				BATCH_SIZE);
		int count = 0;
		int total = 0;
		for (Object[] args : data) {
			update.update(args);
			count++;
			total++;
			// When the data length is an exact multiple of BATCH_SIZE, the last batch has already
			// run and count is back to 0, so no extra flush or log is needed.
			if (count == BATCH_SIZE) {
				batchLog(threadId, total, desc);
				count = 0;
			}
		}
		// The remainder is executed here. An empty list executes nothing and logs nothing.
		if (count > 0) {
			update.flush();
			batchLog(threadId, total, desc);
		}
	}

	private void batchLog(String threadId, int total, String desc) {
		onlineLogService.insertOnlineLog(threadId, "当前文件已导入" + desc + "数据" + total + "条！",
				LoginManager.getUserId());
	}

	/**
	 * 创建数据插入临时表的SQL
	 * 
	 * @param dtmp
	 * @param isExport
	 * @return
	 */
	private Object[] buildInsertSql(DisTemplateInfo dtmp, boolean isExport,
			String tempTName, Boolean isShowDisFlag) {
		
		// The returned array holds the temp-table insert, a log-table insert (empty when isExport
		// is true) and the JDBC types. Columns with bTNameCol N are left out. For example, columns
		// A (N) and B (C) give "insert into t(A,B) values (?,?)" with types DOUBLE and VARCHAR.
		List<DisTemplateColumn> columns = dtmp.getDisTemplateColumn();
		List<Integer> argtypes = new ArrayList<Integer>();

		StringBuilder colsInfo = new StringBuilder();
		StringBuilder colsTemp = new StringBuilder();
		
		for (DisTemplateColumn dtc : columns) 
		{
			if ("N".equals(dtc.getbTNameCol())) 
			{
				continue;
			}

			colsInfo.append(",").append(dtc.getColumnId());
			colsTemp.append(",").append("?");

			argtypes.add(getArgType(dtc.getValueType()));
		}

		// These seven DIS_ columns must stay in the order buildInsertData appends their values.
		if (!"N".equals(dtmp.getBufferFlag()) && isShowDisFlag)
		{
			colsInfo.append(",").append(
					"DIS_OPERATE_FLAG,DIS_USER,DIS_DATA_FROM,DIS_BANK_ID,DIS_DATA_DATE,DIS_VERIFY_STATUS,DIS_EDIT_LOCK");
			colsTemp.append(",").append("?,?,?,?,?,?,?");

			argtypes.add(Types.VARCHAR);
			argtypes.add(Types.VARCHAR);
			argtypes.add(Types.VARCHAR);
			argtypes.add(Types.VARCHAR);
			argtypes.add(Types.VARCHAR);
			argtypes.add(Types.VARCHAR);
			argtypes.add(Types.VARCHAR);
		}
		
		// Removes the leading commas. The template must contribute at least one column, or
		// deleteCharAt(0) fails on an empty builder.
		colsInfo = colsInfo.deleteCharAt(0);
		colsTemp = colsTemp.deleteCharAt(0);
		
		String tSql = "insert into " + tempTName + "(" + colsInfo.toString() + ") values ("
				+ colsTemp.toString() + ")";

		String gtSql = "";
		if (!isExport) {
			gtSql = "insert into " + dtmp.getLogTName() + "("
					+ colsInfo.toString() + ") values (" + colsTemp.toString()
					+ ")";
		}

		return new Object[] { tSql, gtSql, buildArgtypes(argtypes) };
	}

	/**
	 * 方法描述：取得参数类型.
	 * 
	 * @param valueType
	 * @return 参数类型
	 */
	private int getArgType(String valueType)
	{
		// D is handled as a number in this class, so both N and D bind as DOUBLE, and everything
		// else as VARCHAR.
		if ("N".equals(valueType) || "D".equals(valueType)) 
		{
			return Types.DOUBLE;
		}

		return Types.VARCHAR;
	}

	/**
	 * 方法描述：创建参数类型数组.
	 * 
	 * @param argTypes
	 * @return 参数类型数组
	 */
	private int[] buildArgtypes(List<Integer> argTypes) {
		int[] res = new int[argTypes.size()];
		for (int i = 0; i < argTypes.size(); i++) {
			res[i] = argTypes.get(i);
		}
		return res;
	}

	/**
	 * 数据集合生成
	 * 
	 * @param dtmp
	 * @param bankId
	 * @param dataDate
	 * @param bodyData
	 * @param dataExist
	 * @return
	 */
	private List<Object[]> buildInsertData(DisTemplateInfo dtmp,
			String bankId, String dataDate, ReportData bodyData,
			boolean dataExist, Boolean isShowDisFlag) {
		// Produces one argument array per row, in the column order of buildInsertSql, with null
		// for missing cells.
		List<DisTemplateColumn> columns = dtmp.getDisTemplateColumn();
		
		List<Object[]> data = new ArrayList<Object[]>();
		
		List<String> bTNameCol = dtmp.getBusinessKeys();
		List<String> args;
		CellValue cv;
		for (int i = 0; i < bodyData.getSize(); i++)
		{
			args = new ArrayList<String>();
			// When dataExist is true, rows already found in the business table by key, date and
			// bank are skipped. Every caller in this class passes false.
			if (dataExist)
			{
				Map<String, CellValue> map = bodyData.get(i);
				Map<String, Object> keyValueMap = new HashMap<String, Object>();
				for (String bn : bTNameCol)
				{
					cv = map.get(bn);
					if (null != cv)
					{
						keyValueMap.put(bn, cv.getValue());
					}
				}
				keyValueMap.put("DIS_DATA_DATE", dataDate);
				keyValueMap.put("DIS_BANK_ID", bankId);
				Map<String, Object> rMap = commonService.getTmplateRecord(
						dtmp.getBussinessTName(), dtmp.getDisTemplateColumn(), keyValueMap);
				
				if (null != rMap) 
				{
					continue;
				}
			}
			for (DisTemplateColumn dtc : columns) 
			{
				if ("N".equals(dtc.getbTNameCol())) 
				{
					continue;
				}
				cv = bodyData.get(i, dtc.getColumnId());
				
				args.add(null == cv ? null : cv.getValue());
			}

			// The DIS_ values come from the row where present. The user comes from the login, and
			// bank and date always come from the parameters, overriding any file values.
			if (!"N".equals(dtmp.getBufferFlag()) && isShowDisFlag)
			{
				args.add(null == bodyData.get(i, "DIS_OPERATE_FLAG") ? null : bodyData.get(i, "DIS_OPERATE_FLAG").getValue()); 

				args.add(LoginManager.getLogin().getUserId());
				
				args.add(null == bodyData.get(i, "DIS_DATA_FROM") ? null : bodyData.get(i, "DIS_DATA_FROM").getValue());

				args.add(bankId);
				args.add(dataDate);

				args.add(null == bodyData.get(i, "DIS_VERIFY_STATUS") ? null : bodyData.get(i, "DIS_VERIFY_STATUS").getValue());

				args.add(null == bodyData.get(i, "DIS_EDIT_LOCK") ? null : bodyData.get(i, "DIS_EDIT_LOCK").getValue());
				
			}

			data.add(args.toArray(new Object[0]));
		}
		return data;
	}
	
    public List<Map<String, Object>> getExtendBtns(String ssId,
                                                   String templateId) {
        // Lists the extra buttons configured for the subsystem and template, with INFO_KEY as the
        // ID and V2 as the name.
        String sql = "SELECT INFO_KEY as ID, V2 as NAME FROM jes_dev_info WHERE INFO_TYPE='DIS_BUTTON_INFO' AND SS_ID=? AND V4=?";

        return JdbcSupportDAO.getJdbcTemplate().queryForList(sql,
                                                             new Object[] {
                                                                     ssId,
                                                                     templateId });
    }
    
    public void btnFunc(String buttonKey, String ssId, final String templateId,
                        final String dataDate, final String bankId) {
        // Looks up the bean name (V1) and mode (V3) of one button. Spring's queryForMap throws
        // when no row matches.
        String sql = "SELECT V1, V3 FROM jes_dev_info WHERE INFO_TYPE='DIS_BUTTON_INFO' AND INFO_KEY=? AND SS_ID=? AND V4=?";

        Map<String, Object> infoMap =
                                    JdbcSupportDAO
                                            .getJdbcTemplate()
                                            .queryForMap(sql,
                                                         new Object[] {
                                                                 buttonKey,
                                                                 ssId,
                                                                 templateId });
        Object type = infoMap.get("V3");
        String beanKey = infoMap.get("V1").toString();

        // BATCH calls the bean once for the template, date and bank. EACH streams the non-deleted
        // rows of that bank and date and calls the bean once per row with a map of the template
        // columns. Other modes do nothing.
        if ("BATCH".equals(infoMap.get("V3"))) {
            BaseBatchFunc func =
                                 (BaseBatchFunc) applicationContext.getBean(beanKey);

            func.call(templateId, dataDate, bankId);
        } else if ("EACH".equals(type)) {
            final BaseEachFunc func =
                                      (BaseEachFunc) applicationContext.getBean(beanKey);
            final DisTemplateInfo info = commonService.getTemplate(templateId);
            String tbName = info.getBussinessTName();
            final List<DisTemplateColumn> cols = info.getDisTemplateColumn();
            String qSql =
                          "SELECT * FROM " + tbName
                                  + " WHERE (DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL) and DIS_BANK_ID=? and DIS_DATA_DATE=?";

            JdbcSupportDAO.getJdbcTemplate().query(qSql,
                                                   new Object[] {
                                                           bankId,
                                                           dataDate },
                                                   new RowCallbackHandler() {
                                                       @Override
                                                       public void processRow(ResultSet rs)
                                                               throws SQLException {
                                                           Map<String, Object> map =
                                                                                    new HashMap<String, Object>();
                                                           Object o;
                                                           for (DisTemplateColumn dtc : cols) {
                                                               String col =
                                                                            dtc.getColumnId();
                                                               o = rs.getObject(col);
                                                               map.put(col, o);
                                                           }
                                                           func.call(map,
                                                                     templateId,
                                                                     dataDate,
                                                                     bankId);
                                                       }
                                                   });

        }
    }
	
	/**
	 * Reads the verify type from "<ssId>.RUN_VERIFY_TYPE" and checks a single row.
	 */
	public void singleVerify(String templateId, String instId, String dataDate, Map<String, Object> rowData){
		DisTemplateInfo tb = commonService.getTemplate(templateId);
		singleVerify(templateId, instId, dataDate,rowData,JesConfig.getConfigValue(tb.getSsId()+".RUN_VERIFY_TYPE",""));
    }
	/**
	 * Checks one row identified by the business-key values in rowData. It deletes that row's old
	 * messages, runs each configured rule SQL restricted to the row, sets the status columns from
	 * the count of inserted messages, and forces NOPASS when any sublist template reports
	 * failures.
	 */
	public void singleVerify(String templateId, String instId, String dataDate, Map<String, Object> rowData,String verifyType){
		String dbName = JdbcSupportDAO.getDbType().toString();
		DisTemplateInfo tb = commonService.getTemplate(templateId);
		/** 删除相应校验信息 **/
		StringBuilder delSql = new StringBuilder("DELETE FROM dis_verify_info where TEMPLATE_ID=? and INST_ID=? and DATA_DATE=? and DATA_KEY=?");
		List<String> keyFields = tb.getBusinessKeys();
		StringBuilder dataKey = new StringBuilder();
		StringBuffer conditionSql = new StringBuffer();
		// For example, keys ID and SEQ with values 7 and 2 give DATA_KEY "7,2" and the condition "
		// and ID='7' and SEQ='2'".
		for (String kF : keyFields) {
			Object d = rowData.get(kF);
			dataKey.append(",").append(d);
			conditionSql.append(" and ").append(kF).append("='").append(d).append("'");
		}
		if(0< dataKey.length())dataKey.deleteCharAt(0);
		JdbcSupportDAO.getJdbcTemplate().update(delSql.toString(),new Object[]{templateId,instId,dataDate,dataKey.toString()});
		String insertVerifySql = "INSERT INTO dis_verify_info (TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID, RULE_IMP_ID)";
		String condition = "(DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL) and DIS_BANK_ID=? and DIS_DATA_DATE=?";
		String userID=LoginManager.getLogin().getUserId();
		String tableName = tb.getBussinessTName();
		int ruleAffectit = 0;
		List<Rule> ruleList = ruleMapper.queryRule();
		Map<String, Rule> ruleMap = new HashMap<String, Rule>();
		for (Rule rule : ruleList) {
			ruleMap.put(rule.getRuleId(), rule);
		}
		List<Map<String, Object>> usableRuleConfigList = (List) ruleMapper.queryVerifyConfig(templateId,tb.getSsId());
		for (Map<String, Object> usableRuleConfig : usableRuleConfigList) {
			// 优先取带数据库类型前缀的规则
			Rule rule = ruleMap.get(dbName + "." + (String) usableRuleConfig.get("RULE_ID"));
			// The rule keyed "<dbType>.<RULE_ID>" takes precedence, and the plain RULE_ID is the
			// fallback. A rule found under neither is logged and skipped.
			if (rule == null) {
				rule = ruleMap.get(usableRuleConfig.get("RULE_ID"));
			}
			if (rule == null) {
				logger.error("", new JesMetaDataDefineException("模板:[" + templateId + "]列:[" + (String) usableRuleConfig.get("COL_ID") + "] 的Rule设置不正确，或Rule信息定义不正确"));
				continue;
			} else {
				if (StringUtil.isEmpty((String) usableRuleConfig.get("FILTER_SQL"))) 
				{
					// An empty filter becomes " 1=1 ", so the rule template still produces a valid
					// condition.
					usableRuleConfig.put("FILTER_SQL", " 1=1 ");
				}
				String ruleTemp = StringUtil.makeTruthString(rule.getDomeSql(), usableRuleConfig);
				// One insert-select per rule writes a message for the row when it matches the rule
				// condition, with the template, date, institution, user, key and rule details
				// embedded as literals.
				String verifySql = insertVerifySql + " SELECT '" + templateId + "','" + dataDate + "','" + instId + "','" + userID + "','"
						+ dataKey.toString()+"','"+ (String) usableRuleConfig.get("RULE_DES") + "', '" + (String) usableRuleConfig.get("COL_ID") + "', '" + (String) usableRuleConfig.get("RULE_IMP_ID") + "' " 
						+ "FROM " + tableName + " WHERE (" + ruleTemp + ") and " + condition + conditionSql.toString();
				EasyMap map = new EasyMap();
				// START_DATE is computed with Frequence from the template's frequency and the data
				// date, and is available to the rule SQL.
				map.putValue("START_DATE", Frequence.getInstance(dataDate, FrequenceType.getTypeByString(tb.getFreqence())).prev().getFirstDate(dataDate));
				map.putValue("DATA_DATE", dataDate);
				map.putValue("BANK_ID", instId);
				map.putValue("tableName", tableName);
				String sql = StringUtil.makeTruthString(verifySql,map);
				// The two placeholders are DIS_BANK_ID and DIS_DATA_DATE in condition.
				// ruleAffectit sums the messages inserted.
				ruleAffectit+= JdbcSupportDAO.getJdbcTemplate().update(sql, new Object[] { instId, dataDate });
			}
		}
		String updateSql = "";
		boolean innerOuterFlag = false;
		Map<String,Object> datas = null;
		// When both DIS_VERIFY_OUTER and DIS_WARN_STATUS exist, messages are counted by kind:
		// inner (non-WARN, not OUTER), outer (non-WARN, OUTER) and warn (WARN). Each status is
		// PASS only when its count is 0 or null.
		if(tb.getColumn("DIS_VERIFY_OUTER") !=null && tb.getColumn("DIS_WARN_STATUS")!=null)
			innerOuterFlag = true;
		if(innerOuterFlag){
			if (ruleAffectit != 0){
				String checkTaskStatus = "select sum(case when (c.RULE_TYPE <> 'WARN' or c.RULE_TYPE is null) and (c.TABS_VERIFY_FLAG is null or c.TABS_VERIFY_FLAG <> 'OUTER') then 1  else 0 end) as INNER_COUNT," +
										 "sum(case when (c.RULE_TYPE <> 'WARN' or c.RULE_TYPE is null) and c.TABS_VERIFY_FLAG = 'OUTER' then 1  else 0 end) as OUTER_COUNT," +
										 "sum(case when  c.RULE_TYPE = 'WARN' then 1  else 0 end) as WARN_COUNT  " +
										 "from dis_verify_info i left join dis_verify_config c on i.RULE_IMP_ID=c.RULE_IMP_ID " +
										 "where i.TEMPLATE_ID=? and i.DATA_DATE=? and i.INST_ID=? and i.DATA_KEY=?" +
										 "  ";
				List<Map<String, Object>> taskStatus = JdbcSupportDAO.getJdbcTemplate().queryForList(checkTaskStatus, new Object[]{templateId, dataDate, instId,dataKey.toString()});
				if (taskStatus.size() > 0&&taskStatus.get(0)!=null) {
					datas = taskStatus.get(0);
					// The sums are cast to BigDecimal, so the driver must return that type for
					// them.
					String innerTaskStatus = null!=datas.get("INNER_COUNT") && BigDecimal.ZERO.compareTo((BigDecimal)datas.get("INNER_COUNT"))>=0 ?"PASS":"NOPASS";
					String outerTaskStatus = null!=datas.get("OUTER_COUNT") && BigDecimal.ZERO.compareTo((BigDecimal)datas.get("OUTER_COUNT"))>=0 ?"PASS":"NOPASS";
					String warnStatus = null!=datas.get("WARN_COUNT") && BigDecimal.ZERO.compareTo((BigDecimal)datas.get("WARN_COUNT"))>=0?"PASS":"NOPASS";
					updateSql = "update " + tableName + " set DIS_VERIFY_STATUS='"+innerTaskStatus+"',DIS_VERIFY_OUTER='"+outerTaskStatus+"',DIS_WARN_STATUS='"+warnStatus+"' where 1=1 "+conditionSql.toString();
				}
				else{
					updateSql = "update " + tableName + " set DIS_VERIFY_STATUS='PASS',DIS_VERIFY_OUTER='PASS',DIS_WARN_STATUS='PASS' where 1=1 "+conditionSql.toString();
				}
			}
			else{
				updateSql = "update " + tableName + " set DIS_VERIFY_STATUS='PASS',DIS_VERIFY_OUTER='PASS',DIS_WARN_STATUS='PASS' where 1=1 "+conditionSql.toString();
			}
		}
		else{
			// Without those columns, any message sets NOPASS, and otherwise PASS.
			if (ruleAffectit != 0){
				updateSql = "update " + tableName + " set DIS_VERIFY_STATUS='NOPASS' where 1=1 "+conditionSql.toString();
			}
			else{
				updateSql = "update " + tableName + " set DIS_VERIFY_STATUS='PASS' where 1=1 "+conditionSql.toString();
			}
		}
		try {
			JdbcSupportDAO.getJdbcTemplate().update(updateSql);
		} catch (Exception e) {
			logger.error("更新校验状态失败！",e);
		}
		// A positive failure count from any child template forces NOPASS. A -1 error result from
		// verify does not.
		if (verifySublist(tb, instId, dataDate) > 0) 
		{
			JdbcSupportDAO.getJdbcTemplate().update("update " + tableName + " set DIS_VERIFY_STATUS='NOPASS' where 1=1 "+conditionSql.toString());
		}
    }
	/**
	 * Sums the verify results of every child template referenced by a column whose item type
	 * contains "sublist".
	 */
	private int verifySublist(DisTemplateInfo tb, String instId, String dataDate){
		List<DisTemplateColumn> allColumnList = tb.getDisTemplateColumn();
		int ruleAffectit = 0;
		for (DisTemplateColumn dtc : allColumnList) {
			if (0 <= dtc.getItemType().indexOf("sublist")) {
				ruleAffectit += verify(dtc.getItemTypeArguments(), instId, dataDate);
			}
		}
		return ruleAffectit;
    }
	/**
	 * Reads the verify type from "<ssId>.RUN_VERIFY_TYPE" and runs the full check.
	 */
	public int verify(String templateId, final String instId, final String dataDate){
		DisTemplateInfo tb = commonService.getTemplate(templateId);
		return verify(templateId, instId,dataDate,JesConfig.getConfigValue(tb.getSsId()+".RUN_VERIFY_TYPE",""));
	}
	/**
	 * Checks all rows of an institution and date. Old messages are deleted, then script, regex and
	 * service checks run per row and messages are batch-inserted. After that the stored procedure
	 * and the rule insert-selects run, and row statuses are set from whether each key has
	 * messages. A target filter, the task status and the warn status follow. Returns the inner
	 * plus outer message count, or -1 when anything throws.
	 */
	public int verify(final String templateId, final String instId, final String dataDate,String verifyType) {
		String dbName = JdbcSupportDAO.getDbType().toString();
		final DisTemplateInfo tb = commonService.getTemplate(templateId);
		final List<DisTemplateColumn> allColumnList = tb.getDisTemplateColumn();
		int ruleAffectit = 0;
		
		/* 根据参数指定不同的TABS网页 */
		if (StringUtil.isBlank(verifyType)) verifyType = JesConfig.getConfigValue(tb.getSsId()+".RUN_VERIFY_TYPE","");
		
		// 删除
		StringBuilder delsql = new StringBuilder("DELETE FROM dis_verify_info where TEMPLATE_ID=? and INST_ID=? and DATA_DATE=? ");
		// With a verify type, only messages without a rule or with a rule of that TABS_VERIFY_FLAG
		// are deleted, so messages from other tabs survive.
		if(StringUtil.isNotBlank(verifyType)){
			delsql.append(" and (RULE_IMP_ID is null or exists (SELECT 1 from dis_verify_config c where c.RULE_IMP_ID = dis_verify_info.RULE_IMP_ID and c.TABS_VERIFY_FLAG='").
				append(verifyType).append("' ) )");
		}
		JdbcSupportDAO.getJdbcTemplate().update(delsql.toString(), new Object[] { templateId, instId, dataDate});
		String prefix = "INSERT INTO dis_verify_info (TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID,RULE_IMP_ID)";
		final String insertVerifySql = prefix + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		final String userId = LoginManager.getLogin().getUserId();
		
		EasyMap map = new EasyMap();
		map.putValue("START_DATE", Frequence.getInstance(dataDate, FrequenceType.getTypeByString(tb.getFreqence())).prev().getFirstDate(dataDate));
		map.putValue("DATA_DATE", dataDate);
		map.putValue("BANK_ID", instId);
		String tableName = tb.getBussinessTName();
		map.putValue("tableName", tableName);
		String condition = "(DIS_OPERATE_FLAG <> 'D' OR DIS_OPERATE_FLAG IS NULL) and DIS_BANK_ID=? and DIS_DATA_DATE=?";
		// For big-data templates, only rows not yet PASS are checked again.
		if(StringUtil.isY(tb.getBigData())){
			condition = condition+" AND (DIS_VERIFY_STATUS IS NULL OR DIS_VERIFY_STATUS <> 'PASS')";
		}
		
		// The target filter narrows the checked rows only when the buffer flag is not Y. With Y it
		// is applied further down as a separate NOPASS marking.
		if (StringUtil.isNotBlank(tb.getTargetFilter()) && !StringUtil.isY(tb.getBufferFlag())) {
			Map<String, Object> tfMap = new HashMap<String, Object>();
			tfMap.put("BANK_ID", instId);
			String tFilter = StringUtil.makeTruthString(tb.getTargetFilter(), tfMap);
			condition = condition + " AND " + tFilter;
		}
		
		final String verifyScript = tb.getVerifyScript();
		final List<Object[]> colVerifys = new ArrayList<Object[]>();
		final StringBuilder keyTable = new StringBuilder();
		boolean isMysql = DBType.mysql.equals(JdbcSupportDAO.getDbType()) ? true : false;
		try {
			prepareVerifyInfo(allColumnList, keyTable, colVerifys, isMysql);
			final String keyTableWithT = keyTable.toString();
			// keyTableWithT is correlated against alias t in status subqueries. The alias-free
			// copy is used where rules select straight from the table.
			String keyTableStr = keyTableWithT.replaceAll("t\\.", "");
			if (!StringUtil.isBlank(verifyScript) || 0 < colVerifys.size()) 
			{
				// Messages are buffered and written in batches of 5000 inside the callback, with
				// the remainder written after the query.
				final List<Object[]> insertData = new ArrayList<Object[]>(5000);
				String sql = "SELECT * FROM " + tableName + " WHERE " + condition;
				JdbcSupportDAO.getJdbcTemplate().query(sql, 
						new Object[] { instId, dataDate },
						new RowCallbackHandler() 
				{
					@Override
					public void processRow(ResultSet rs) throws SQLException 
					{
						String entiryVerify = null;
						String colVerify = null;
						Map<String, Object> map = new HashMap<String, Object>();
						StringBuilder keyStr = new StringBuilder();
						for (DisTemplateColumn dtc : allColumnList) 
						{
							String colId = dtc.getColumnId();
							Object v = rs.getObject(colId);
							map.put(colId, v);
							if (dtc.businessKey()) 
							{
								keyStr.append(",").append(v);
							}
						}
						// Removes the leading comma. The template needs at least one business-key
						// column.
						keyStr.deleteCharAt(0);
						if (!StringUtil.isBlank(verifyScript)) 
						{
							try
							{
								// A non-blank script result is the message text for the whole row,
								// stored with an empty column ID and no rule.
								entiryVerify = (String) Engine.express(verifyScript, map);
							} 
							catch (Exception e) 
							{
								logger.error(verifyScript, e);
								entiryVerify = "公式解析失败,请检查公式是否正确 ！";
							}
							if (!StringUtil.isBlank(entiryVerify))
							{
								insertData.add(new Object[] { templateId, dataDate, instId, userId, keyStr.toString(), entiryVerify, "", null });
							}
						}
						for (Object[] objs : colVerifys) 
						{
							colVerify = null;
							DisTemplateColumn dtc = (DisTemplateColumn) objs[0];
							String vScript = (String) objs[1];
							String type = (String) objs[2];
							
							try 
							{
								if ("script".equals(type))
								{
									colVerify = (String) Engine.express(vScript, map);
								}
								else if ("regex".equals(type))
								{
									// A null column value makes the matcher throw inside the try,
									// so it is reported as a parse-failure message.
									String value = (String) map.get(dtc.getColumnId());
									if (!Pattern.compile(vScript).matcher(value).matches()) {
										// objs[3] is the dictionary value name of the validation
										// type.
										colVerify = objs[3] + "不正确！";
									}
								} 
								else if ("service".equals(type))
								{
									BaseVerify bFunc = (BaseVerify) applicationContext.getBean(vScript);
									colVerify = bFunc.verify(map, dtc.getColumnId());
								}
							} 
							catch (Exception e) 
							{
								colVerify = "列[" + dtc.getColumnId() + "][" + objs[1]+ "]解析失败,请联系管理员 ！";
								logger.error(colVerify, e);
							}
							if (!StringUtil.isBlank(colVerify)) 
							{
								// "{0}" in a message is replaced by the column's name or ID.
								colVerify = colVerify.replaceAll("\\{0\\}", dtc.getColNameOrId());
								insertData.add(new Object[] { templateId, dataDate, instId, userId, keyStr.toString(), colVerify, dtc.getColumnId(), null });
							}
						}
						if (5000 <= insertData.size()) 
						{
							JdbcSupportDAO.getJdbcTemplate().batchUpdate(insertVerifySql, insertData);
							insertData.clear();
						}
					}
				});
				if (0 < insertData.size()) 
				{
					JdbcSupportDAO.getJdbcTemplate().batchUpdate(insertVerifySql, insertData);
					insertData.clear();
				}
			}

			String sp = tb.getVerifySp();
			if (!StringUtil.isBlank(sp)) 
			{
					// The procedure receives the institution, date and user as string literals.
					JdbcSupportDAO
					.getJdbcTemplate()
					.execute("call " + sp + "('" + instId + "','"+ dataDate + "','" + userId + "')");
			}
	
			List<Rule> ruleList = ruleMapper.queryRule();
			Map<String, Rule> ruleMap = new HashMap<String, Rule>();
			for (Rule rule : ruleList) {
				ruleMap.put(rule.getRuleId(), rule);
			}
			List<Map<String, Object>> usableRuleConfigList;
			// With a verify type, only rule configs whose TABS_VERIFY_FLAG is in that type are
			// loaded.
			if(StringUtil.isNotBlank(verifyType)){
				Map<String, Object> p = new HashMap<String, Object>();
				p.put("templateId", templateId);
				p.put("ssId", tb.getSsId());
				p.put("f.TABS_VERIFY_FLAG:in", verifyType);
				usableRuleConfigList = (List) ruleMapper.queryVerifyConfigByType((Map) p);
			} else {
			    usableRuleConfigList = (List) ruleMapper.queryVerifyConfig(templateId,tb.getSsId());
			}
			for (Map<String, Object> usableRuleConfig : usableRuleConfigList) {
				// 优先取带数据库类型前缀的规则
				Rule rule = ruleMap.get(dbName + "." + (String) usableRuleConfig.get("RULE_ID"));
				if (rule == null) {
					rule = ruleMap.get(usableRuleConfig.get("RULE_ID"));
				}
				if (rule == null) {
					logger.error("", new JesMetaDataDefineException("模板:[" + templateId + "]列:[" + (String) usableRuleConfig.get("COL_ID") + "] 的Rule设置不正确，或Rule信息定义不正确"));
					continue;
				} else {
					if (StringUtil.isEmpty((String) usableRuleConfig.get("FILTER_SQL"))) 
					{
						usableRuleConfig.put("FILTER_SQL", " 1=1 ");
					}
					String ruleTemp = StringUtil.makeTruthString(rule.getDomeSql(), usableRuleConfig);
					// DATA_KEY is computed in SQL from the key expression, so rule messages use
					// the same comma-joined key format that the status updates below match
					// against.
					String verifySql = prefix + " SELECT '" + templateId + "','" + dataDate + "','" + instId + "','" + userId + "'," 
							+ keyTableStr + ",'"+ (String) usableRuleConfig.get("RULE_DES") + "', '" + (String) usableRuleConfig.get("COL_ID") + "', '" + (String) usableRuleConfig.get("RULE_IMP_ID") + "' " 
							+ "FROM " + tableName + " WHERE (" + ruleTemp + ") and " + condition;
					// A second pass through makeTruthString with the map built above, which holds
					// START_DATE, DATA_DATE, BANK_ID and tableName.
					verifySql  = StringUtil.makeTruthString(verifySql,map);
					try {
						JdbcSupportDAO.getJdbcTemplate().update(verifySql, new Object[] { instId, dataDate });
					} catch (Exception e) {
						logger.error("",e);
						// Rethrown to the outer catch, which makes the whole run return -1.
						throw e;
					}
				}
			}
			String validateSql = "";
			if(StringUtil.isNotBlank(verifyType)){
				// With a verify type, a row counts as failing only on messages without a rule or
				// whose rule belongs to that type or has no type.
				validateSql = "SELECT 1 FROM dis_verify_info WHERE (RULE_IMP_ID is null or exists (SELECT 1 from dis_verify_config c where c.RULE_IMP_ID = dis_verify_info.RULE_IMP_ID and (c.TABS_VERIFY_FLAG = '" + verifyType + "' or c.TABS_VERIFY_FLAG is null)) ) and TEMPLATE_ID=? AND INST_ID=? AND DATA_DATE=? AND DATA_KEY=" + keyTableWithT;
			}
			else{
				validateSql = "SELECT 1 FROM dis_verify_info WHERE TEMPLATE_ID=? AND INST_ID=? AND DATA_DATE=? AND DATA_KEY=" + keyTableWithT;
			}
			String statusName="DIS_VERIFY_STATUS";
			// When the type contains OUTER and the template has DIS_VERIFY_OUTER, the result goes
			// to that column instead of DIS_VERIFY_STATUS.
			if(StringUtil.isNotBlank(verifyType) && verifyType.indexOf("OUTER")>-1 && tb.getColumn("DIS_VERIFY_OUTER")!=null)
				statusName = "DIS_VERIFY_OUTER";//外部校验结果写入 DIS_VERIFY_OUTER
			StringBuilder updateBadSql = null;
			StringBuilder updateGoodSql = null;
			// On SQL Server the UPDATE is written without alias t, and the t. prefixes in the
			// subquery are replaced by the table name.
			if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
				String _validateSql = validateSql.replaceAll("t\\.", tableName + ".");
				updateBadSql = new StringBuilder("UPDATE " + tableName).append("  SET " + statusName + "='NOPASS' WHERE EXISTS (").append(_validateSql).append(") and (" + statusName + " <>'NOPASS' or " + statusName + " is null) AND ").append(condition);
				updateGoodSql = new StringBuilder("UPDATE " + tableName).append("  SET " + statusName + "='PASS' WHERE NOT EXISTS (").append(_validateSql).append(") and (" + statusName + " <>'PASS' or " + statusName + " is null) AND ").append(condition);
			} else {
				// The first statement sets NOPASS where messages exist, and the second sets PASS
				// where none exist. Both skip rows already at that value. The parameters are
				// template, institution and date for the subquery, then institution and date for
				// condition.
				updateBadSql = new StringBuilder("UPDATE " + tableName).append(" t SET " + statusName + "='NOPASS' WHERE EXISTS (").append(validateSql).append(") and (" + statusName + " <>'NOPASS' or " + statusName + " is null) AND ").append(condition);
				updateGoodSql = new StringBuilder("UPDATE " + tableName).append(" t SET " + statusName + "='PASS' WHERE NOT EXISTS (").append(validateSql).append(") and (" + statusName + " <>'PASS' or " + statusName + " is null) AND ").append(condition);
			}
			JdbcSupportDAO.getJdbcTemplate().update(updateBadSql.toString(), new Object[] { templateId, instId, dataDate, instId, dataDate });
			JdbcSupportDAO.getJdbcTemplate().update(updateGoodSql.toString(), new Object[] { templateId, instId, dataDate, instId, dataDate });
			// With buffer flag Y and a target filter, rows that do not satisfy the filter are
			// marked NOPASS, and one message with an empty key records how many.
			if (!StringUtil.isBlank(tb.getTargetFilter()) && StringUtil.isY(tb.getBufferFlag())) 
			{
				final Map<String, Object> tfMap = new HashMap<String, Object>();
				tfMap.put("BANK_ID", instId);
				String tFilter = StringUtil.makeTruthString(tb.getTargetFilter(), tfMap);
				String badSql = null;
				int filteredCount = 0;
				String joinTable = "";
				if(DBType.sqlserver.equals(JdbcSupportDAO.getDbType())){
					// Splits the key expression at its concatenation separators into per-column
					// equalities. For example "t.ID||','||t.SEQ" gives "t.ID=b.ID AND t.SEQ=b.SEQ
					// AND ".
					for(String key : keyTableWithT.split("\\+','\\+"))
						joinTable+=key+"="+key.replaceAll("t\\.", "b.")+" AND ";
				}
				else{
					for(String key : keyTableWithT.split("\\|\\|','\\|\\|"))
						joinTable+=key+"="+key.replaceAll("t\\.", "b.")+" AND ";
				}
				if (isMysql) 
				{
					// The MySQL form reads the table through the derived table b. Its six
					// placeholders are institution and date for the derived table, the subquery
					// and the outer condition.
					badSql = "UPDATE " + tableName + " t SET DIS_VERIFY_STATUS='NOPASS' WHERE NOT EXISTS (SELECT 1 FROM (SELECT * FROM " + tableName + " WHERE "+ condition +") b WHERE "+ joinTable + condition + " AND " + tFilter + ") AND " + condition;
					filteredCount = JdbcSupportDAO.getJdbcTemplate().update(badSql.toString(), new Object[] { instId, dataDate ,instId, dataDate,instId, dataDate});
				}
				else if(DBType.sqlserver.equals(JdbcSupportDAO.getDbType())){
					joinTable = joinTable.replaceAll("b\\.", "").replaceAll("t\\.", tableName + ".");
					badSql = "UPDATE " + tableName + " SET DIS_VERIFY_STATUS='NOPASS' WHERE NOT EXISTS (SELECT 1 FROM "+ tableName + " WHERE "+ joinTable + condition + " AND " + tFilter + ") AND " + condition;
					filteredCount = JdbcSupportDAO.getJdbcTemplate().update(badSql.toString(), new Object[] { instId, dataDate ,instId, dataDate});
				}
				else
				{
					// Removing b. makes the key columns resolve to the subquery's own table. There
					// are four placeholders.
					joinTable = joinTable.replaceAll("b\\.", "");
					badSql = "UPDATE " + tableName + " t SET DIS_VERIFY_STATUS='NOPASS' WHERE NOT EXISTS (SELECT 1 FROM "+ tableName + " WHERE "+ joinTable + condition + " AND " + tFilter + ") AND " + condition;
					filteredCount = JdbcSupportDAO.getJdbcTemplate().update(badSql.toString(), new Object[] { instId, dataDate ,instId, dataDate});
				}
				if(0 < filteredCount){
					String filterBrief = tb.getFilterBrief();
					JdbcSupportDAO.getJdbcTemplate().update(insertVerifySql,
									new Object[] { 
										templateId,dataDate,instId,userId,"",
										StringUtil.isBlank(filterBrief) ? "有【"+filteredCount+"】条数据不符合模板设置抽取数据过滤条件！" : filterBrief,"",null
										});
				}
			}
			// 按校验结果统计更新任务状态
			List<Map<String,Object>> stat = disDataWriteAndSubMapper.getVerifyResultStatistics(templateId, dataDate, instId);
			// Updates the task status row from the message counts per kind, and the return value
			// becomes inner plus outer (warnings excluded). With no statistics row, all three
			// statuses are set to PASS.
			if(stat.size()>0 && stat.get(0)!=null){
				Map<String,Object> m = stat.get(0);
				int count1 = null==m.get("INNER_COUNT")? 0 : ((Number)m.get("INNER_COUNT")).intValue();
				int count2 = null==m.get("OUTER_COUNT")? 0 : ((Number)m.get("OUTER_COUNT")).intValue();
				int count3 = null==m.get("WARN_COUNT")? 0 : ((Number)m.get("WARN_COUNT")).intValue();
				String status = count1<=0 ?"PASS":"NOPASS";
				String status1 = count2<=0 ?"PASS":"NOPASS";
				String warnstatus = count3<=0 ?"PASS":"NOPASS";
				String updateSql_ = "update dis_task_inst_status set VERIFY_STATUS='"+status+"',VERIFY_OUTER='"+status1+"',WARN_STATUS='"+warnstatus+"' where REPORT_ID=? AND INST_ID=? AND DATA_DATE=? ";
				JdbcSupportDAO.getJdbcTemplate().update(updateSql_, new Object[] {templateId,instId,dataDate});
				ruleAffectit = count1+count2;
			}
			else{
				String updateSql_ = "UPDATE dis_task_inst_status SET VERIFY_STATUS=?,VERIFY_OUTER='PASS', WARN_STATUS='PASS' WHERE REPORT_ID=? AND INST_ID=? AND DATA_DATE=? ";
				JdbcSupportDAO.getJdbcTemplate().update(updateSql_, new Object[] {"PASS",templateId,instId,dataDate});
			}
			// Sets the row warn status the same way as the main status, but counting only messages
			// from WARN rules.
			if (tb.getColumn("DIS_WARN_STATUS") !=null){
				final String validateWarnSql = "SELECT 1 FROM dis_verify_info WHERE ( exists (SELECT 1 from dis_verify_config c where c.RULE_IMP_ID = dis_verify_info.RULE_IMP_ID and (c.RULE_TYPE='WARN' )) ) and TEMPLATE_ID=? AND INST_ID=? AND DATA_DATE=? AND DATA_KEY=" + keyTableWithT;
				StringBuilder updateWarnBadSql = null;
				StringBuilder updateWarnGoodSql = null;
				if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
					String _validateSql = validateWarnSql.replaceAll("t\\.", tableName + ".");
					updateWarnBadSql = new StringBuilder("UPDATE " + tableName).append("  SET DIS_WARN_STATUS='NOPASS' WHERE EXISTS (").append(_validateSql).append(") and (DIS_WARN_STATUS <>'NOPASS' or DIS_WARN_STATUS is null) AND ").append(condition);
					updateWarnGoodSql = new StringBuilder("UPDATE " + tableName).append("  SET DIS_WARN_STATUS='PASS' WHERE NOT EXISTS (").append(_validateSql).append(") and (DIS_WARN_STATUS <>'PASS' or DIS_WARN_STATUS is null) AND ").append(condition);
				} else {
					updateWarnBadSql = new StringBuilder("UPDATE " + tableName).append(" t SET DIS_WARN_STATUS='NOPASS' WHERE EXISTS (").append(validateWarnSql).append(") and (DIS_WARN_STATUS <>'NOPASS' or DIS_WARN_STATUS is null) AND ").append(condition);
					updateWarnGoodSql = new StringBuilder("UPDATE " + tableName).append(" t SET DIS_WARN_STATUS='PASS' WHERE NOT EXISTS (").append(validateWarnSql).append(") and (DIS_WARN_STATUS <>'PASS' or DIS_WARN_STATUS is null) AND ").append(condition);
				}
				JdbcSupportDAO.getJdbcTemplate().update(updateWarnBadSql.toString(), new Object[] { templateId, instId, dataDate, instId, dataDate });
				JdbcSupportDAO.getJdbcTemplate().update(updateWarnGoodSql.toString(), new Object[] { templateId, instId, dataDate, instId, dataDate });
			}
			
		} catch (Exception e) {
			
			// Any exception turns the result into -1, so callers can tell a failed run from one
			// with zero errors.
			ruleAffectit = -1;
			logger.error("校验运行失败！",e);
			
		}
		return ruleAffectit;
	}
	
	/** 收集列级校验规则，并拼出由业务主键组成的 DATA_KEY 表达式 **/
	private void prepareVerifyInfo(List<DisTemplateColumn> allColumnList,StringBuilder keyTable,List<Object[]> colVerifys, boolean isMysql){
		// Collects the column checks as arrays [column, script, "script"], [column, regex,
		// "regex", name] and [column, bean, "service"]. It also builds the SQL expression that
		// joins the business keys with commas, in the dialect of the current database.
		Map<String, Map<String, String>> verifyTypes = dictionaryService.getDictMapFromCache("DIS_VALIDATION");
		for (DisTemplateColumn dtc : allColumnList) // 准备公式
		{
			String colId = dtc.getColumnId();
			String verifyScript = dtc.getVerifyScript();
			if (!StringUtil.isBlank(verifyScript))
			{
				colVerifys.add(new Object[] { dtc, verifyScript, "script" });
			}
			String verifyType = dtc.getVerifyType();
			if (!StringUtil.isBlank(verifyType))
			{
				// Every column's verify type must be a key of dictionary DIS_VALIDATION, because
				// vt is dereferenced without a check.
				Map<String, String> vt = verifyTypes.get(verifyType);
				if ("regex".equals(vt.get("V1")))
				{
					String regex = vt.get("V2");
					if (!StringUtil.isBlank(regex))
					{
						colVerifys.add(new Object[] { dtc, regex, "regex",vt.get("value") });
					}
				}
				else if ("service".equals(vt.get("V1")))
				{
					String regex = vt.get("V2");
					if (!StringUtil.isBlank(regex)) 
					{
						colVerifys.add(new Object[] { dtc, regex, "service" });
					}
				}
			}
			// Numeric key columns are cast to varchar on SQL Server so they can be concatenated
			// with "+".
			if (dtc.businessKey())
			{
				if (isMysql) 
				{
					keyTable.append(",',',t.").append(colId);
				} 
				else if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) 
				{
					if("D".equals(dtc.getValueType()) || "N".equals(dtc.getValueType()))
		            {
						keyTable.append(" cast(t.").append(colId).append(" as varchar)  ").append(" +','+");
	                }
					else 
					{
						keyTable.append("t.").append(colId).append("+','+");
					}
				}
				else 
				{
					keyTable.append("t.").append(colId).append("||','||");
				}
			}
		}
		if (isMysql)
		{
			// For example ",',',t.ID,',',t.SEQ" loses its first 5 characters ",','," and is
			// wrapped, giving "CONCAT(t.ID,',',t.SEQ)".
			keyTable.delete(0, 5).insert(0, "CONCAT(").append(")");
		} 
		else if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) 
		{
			// Removes the trailing "+','+", so "t.ID+','+" becomes "t.ID".
			keyTable.delete(keyTable.length() - 5, keyTable.length());
		}
		else 
		{
			// Removes the trailing "||','||", so "t.ID||','||t.SEQ||','||" becomes
			// "t.ID||','||t.SEQ".
			keyTable.delete(keyTable.length() - 7, keyTable.length());
		}
	}
	
	public int getVerifyInfoCount(String temId, String instId, String dataDate, String dataKey){
		return disDataWriteAndSubMapper.getVerifyInfoCount(temId, instId, dataDate, dataKey);
	}
	
	public List<Map<String, String>> getVerifyInfoPagging(int start, int limit, String temId, String instId,
														  String dataDate, String dataKey){
		// RowBounds passes start as the offset and limit as the page size to MyBatis.
		return disDataWriteAndSubMapper.getVerifyInfoPagging(temId, instId, dataDate, dataKey, new RowBounds(start, limit));
	}

    /*
    删除临时表，或清空临时表数据并记录日志
     */
    private void clearTempTable(Boolean cleanTempTableMode,
                                String tempTName,
                                String threadId) {

        // Per-run tables are dropped. The fixed import table is kept and only its rows are
        // deleted.
        if (cleanTempTableMode) {
            dropTempTable(tempTName, threadId);
        } else {
            JdbcSupportDAO.getJdbcTemplate().update("delete from "
                    + tempTName);

            onlineLogService.insertOnlineLog(threadId, "清空临时存储空间：[" + tempTName + "]的数据", LoginManager.getUserId());
        }
    }

    public List<Map<String, String>> getTtIdAndTtName(String ssId, String flowId, String stepId, String userId, String instId, String deptId) {
        List<Map<String, String>> result = disDataWriteAndSubMapper.getTtIdAndTtName(ssId, flowId, stepId, userId, instId, deptId);
        for (Map<String, String> map : result) {
            String templateId = map.get("TEMPLATE_ID");
            map.put("TEMPLATE_NAME", map.get("TEMPLATE_NAME"));
        }
        return result;
    }

    public List<Map<String, String>> getTtIdAndTtName2(String ssId, String flowId, String stepId, String userId, String instId, String deptId) {
        List<Map<String, String>> result = disDataWriteAndSubMapper.getTaskListNoPaging(ssId, stepId, userId, flowId);
        for (Map<String, String> map : result) {
            // For example, name Loans with date D becomes "Loans|D".
            map.put("TT_NAME", map.get("TT_NAME") + "|" + map.get("DATA_DATE"));
        }
        return result;
    }

    public String getExtendsButton(String frozenStatusParam) {
        // Returns the stored extend-button script only when the config value
        // EAST2.EAST2_CHECK_BALANCE (default "0000") contains frozenStatusParam as a substring. A
        // failed query or an empty script gives "".
        String sql = "select SCRIPT_CONTENT from jes_script where res_id='PROCEDURE' and SS_ID='DIS' and FOR_WHAT='EXTENDBUTTON4DIS'";
        String script = "";
        try {
            script = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, null, String.class);
        } catch (Exception e) {
            return "";
        }

        if (StringUtil.isEmpty(script)){
            return "";
        }

        if(JesConfig.getConfigValue("EAST2.EAST2_CHECK_BALANCE", "0000").indexOf(frozenStatusParam) != -1) {
            return script;
        }else {
            return "";
        }
    }

    public Map<String,Object> getConvertValueMap(MultiValueMap<String,Object> sourceMap){
        // Lists with several values become one comma-joined string, for example [a, b] gives
        // "a,b". A single value is kept as its object. Each list must hold at least one value,
        // since get(0) is called.
        Map<String,Object> resultMap = new HashMap<String,Object>();
        for(Map.Entry<String,List<Object>> entry : sourceMap.entrySet()){
            String key = entry.getKey();
            String values = "";
            List<Object> vList = entry.getValue();
            if(vList.size() > 1){
                for(Object o : vList){
                    values += o+",";
                }
                resultMap.put(key,values.substring(0,values.length()-1));
            }else{
                resultMap.put(key,vList.get(0));
            }
        }
        return resultMap;
    }

    public List<Map<String, String>> getAuthInstList(String ssId, String flowId, String stepId, String userId, String ttId) {
        List<Map<String, String>> result = disDataWriteAndSubMapper.getAuthInstNoPaging(ssId, stepId, userId, ttId, flowId);
        Map<String, Inst> allBank = Login.getCachedBank(instMapper);
        for (Map<String, String> map : result) {
            Inst inst = allBank.get(map.get("STEP_INST_ID"));
            // Labels each row "[instId]instName". Every STEP_INST_ID must be in the cached
            // institution map.
            map.put("instName",("["+inst.getInstId()+"]"+inst.getInstName()));
        }
        return result;
    }

	private Map<Integer, DisTemplateColumn> getColMap(Row row, List<DisTemplateColumn> allColumnList) {
		Map<String, DisTemplateColumn> tempMap = new HashMap<String, DisTemplateColumn>();
		Map<Integer, DisTemplateColumn> colMap = new HashMap<Integer, DisTemplateColumn>();
		for (DisTemplateColumn dt : allColumnList) {
			tempMap.put(dt.getColumnId(), dt);
		}
		// Maps each header position to its template column. An ID not in the template maps to null
		// and a blank header adds no entry, so callers skip both. Here the loop stops before
		// getLastCellNum.
		for (int j = 0; j < row.getLastCellNum(); j++) {
			String colId = Poi4ExcelUtil.getCellValue(row.getCell(j));
				if (StringUtil.isNotBlank(colId))
					colMap.put(j, tempMap.get(colId));
		}
		return colMap;
	}
	
	/**
	 * For editable character columns with an init value, the generated value replaces the cell
	 * text. Dictionary columns then have their "[key]" prefix reduced to the key, as in
	 * excelToReportData.
	 */
	public String disposeCellValue(String instId, String dataDate, DisTemplateColumn dtc, String d, String cellVal) {
		if ("C".equals(dtc.getValueType())) {
			InitValueTool vi = new InitValueTool(instId, dataDate, dtc.getItemTypeArguments());
			if (StringUtil.isNotEmpty(d) && StringUtil.isY(dtc.getEditable()))
				cellVal = vi.getInitValue(d);
		}
		if ("combo".equals(dtc.getItemType())
				&& !StringUtil.isBlank(dtc.getItemTypeArguments())) {
            if ((1 < cellVal.indexOf("]"))) {
                cellVal = cellVal.substring(1, cellVal.indexOf("]"));
            }
        }
		if ("treepicker".equals(dtc.getItemType())
				&& !StringUtil.isBlank(dtc.getItemTypeArguments())) {
            if ((1 < cellVal.indexOf("]"))) {
                cellVal = cellVal.substring(1, cellVal.indexOf("]"));
            }
		}
		return cellVal;
	}
	
	/**
	 * Exports into a copy of the template's stored workbook when the template is an Excel
	 * template, and otherwise falls back to the plain export. Rows start at the template's start
	 * row, with one rollover per maxRowNum rows, and the columns follow the IDs in row 0 of the
	 * "<define>" sheet.
	 */
	public void exportByToTemplate(final String templateId, final Map<String, String> params,
			HttpServletResponse response, String otherTname, boolean noDisFlag) {
		final DisTemplateInfo info = commonService.getTemplate(templateId);
		/**真实表名*/
		final String tname = StringUtil.isBlank(otherTname) ? info.getBussinessTName() : otherTname;
		String ssId = info.getSsId();

        if (info.isExcelTpl()) {

            try {
                final Workbook templateWorkBook = commonService.getWorkbook(info);

                if (null == templateWorkBook) {
                    return;
                }

                final List<String> tempNames = new ArrayList<String>();

				String targetSql = StringUtil.isBlank(params.get("targetSql")) ? "" : " and " + params.get("targetSql");
				/**excel单sheet最大行数*/
				final int maxRowNum = (int) JesConfig.getConfigValue(ssId + ".SINGLE_FILE_EXPORT_NUM", SpreadsheetVersion.EXCEL97.getLastRowIndex() - 2);
				final String sql = JdbcUtil.makeSqlCondition(params, "select * from "
						+ tname + " where (DIS_OPERATE_FLAG is null or DIS_OPERATE_FLAG <> 'D')" + targetSql);
				/** 模板配置最大导出行数*/
				final int maxRow = (int) JesConfig.getConfigValue(ssId + ".MAX_EXPORT_NUM", -1L);
				// Without a "<define>" sheet, only an error is logged and no response is written.
				final Sheet descSheet = templateWorkBook.getSheet("<define>");
				if(descSheet != null) {

                    final Row descraw = descSheet.getRow(0);
                    //excel数据集文件
                    final Workbook workbook = JdbcSupportDAO.getJdbcTemplate().query(sql,
                            new ResultSetExtractor<Workbook>() {
                                @Override
                                public Workbook extractData(final ResultSet resultSet)
                                        throws SQLException, DataAccessException {
                                    final int startRowNum = info.getStartRowNum();
                                    int rowIndex = startRowNum;
                                    int recordCount = 1;
                                    HSSFWorkbook workbook = new HSSFWorkbook();

                                    // After Poi4ExcelUtil.copySheet, the sheet at index 1 is
                                    // removed and sheet 0 is renamed to the table name before any
                                    // data is written.
                                    Poi4ExcelUtil.copySheet(workbook, templateWorkBook);
                                    workbook.removeSheetAt(1);

                                    workbook.getCustomPalette().setColorAtIndex((short) 12,
                                            (byte) 152, (byte) 203, (byte) 254);

                                    CellStyle writeStyle = workbook.createCellStyle();
                                    CellStyle barStyle = workbook.createCellStyle();
                                    CellStyle barNumberStyle2 = workbook.createCellStyle();
                                    CellStyle unWriteStyle = workbook.createCellStyle();
                                    CellStyle unWriteNumber2 = workbook.createCellStyle();

                                    setStyle(workbook, writeStyle, barStyle, barNumberStyle2, unWriteStyle, unWriteNumber2);

                                    workbook.setSheetName(0, tname);
                                    setSheetStyle(workbook, descraw, maxRowNum, info, tname, barStyle, unWriteStyle);

                                    while (resultSet.next()) {
                                        // Rollover when maxRowNum rows have been written after
                                        // startRowNum. The new workbook is rebuilt from the
                                        // template with fresh styles.
                                        if (rowIndex == maxRowNum + startRowNum) {
                                            rowIndex = startRowNum;
                                            writeWorkbook(workbook, tempNames);
                                            workbook = new HSSFWorkbook();
                                            Poi4ExcelUtil.copySheet(workbook, templateWorkBook);
                                            workbook.removeSheetAt(1);
                                            workbook.getCustomPalette().setColorAtIndex((short) 12,
                                                    (byte) 152, (byte) 203, (byte) 254);
                                            writeStyle = workbook.createCellStyle();
                                            barStyle = workbook.createCellStyle();
                                            barNumberStyle2 = workbook.createCellStyle();
                                            unWriteStyle = workbook.createCellStyle();
                                            unWriteNumber2 = workbook.createCellStyle();
                                            setStyle(workbook, writeStyle, barStyle, barNumberStyle2,
                                                    unWriteStyle, unWriteNumber2);
                                            workbook.setSheetName(0, tname);
                                            setSheetStyle(workbook, descraw, maxRowNum, info, tname, barStyle, unWriteStyle);
                                        }
                                        createRow2(workbook.getSheet(tname), descraw, resultSet,
                                                rowIndex, info, writeStyle, barStyle, barNumberStyle2, unWriteNumber2, unWriteStyle);
                                        // The cap is checked after writing, counting records from
                                        // 1 across all files.
                                        if ((maxRow != -1) && (maxRow <= recordCount)) {
                                            break;
                                        }
                                        rowIndex++;
                                        recordCount++;
                                    }
                                    return workbook;
                                }
                            });

                    writeWorkbook(workbook, tempNames);

                    writeResponse(templateId, params, response, tempNames, workbook);
                } else {
                    logger.error("ssId:" + ssId + "m模板id：" + templateId + "自定义Excel的模板错误！！！");
                }

            } catch (Exception e) {
                // Every exception is logged here, so a failed template export writes nothing to
                // the response.
                logger.error("", e);
            }
        } else {
            this.export(templateId, params, response, ssId, otherTname, noDisFlag);
        }
	}

	private void createRow2(Sheet sheet , Row descRaw, ResultSet resultSet, int rowIndex, DisTemplateInfo info, CellStyle writeStyle , CellStyle barStyle, CellStyle barNumberStyle2, CellStyle unWriteNumber,
			CellStyle unWriteStyle) throws SQLException {
		// Takes the column ID for each position from the "<define>" row. The cell is created
		// before the null checks, so a null value or an unknown column leaves an empty cell at
		// that position. There is no treepicker branch.
		final int endColNum = info.getEndColNum();
        Row row = sheet.createRow(rowIndex);
		for (int i = 0; i <= endColNum ; i++) {
			String col = Poi4ExcelUtil.getCellValue(descRaw.getCell(i));
            if (StringUtil.isBlank(col)) {
                continue;
            }
            Cell cell = row.createCell(i);
            // Reading an ID that is not a result column throws from the ResultSet, which ends the
            // export.
            Object o = resultSet.getObject(col);
            DisTemplateColumn dt = info.getColumn(col);
            if (null == o || dt == null) {
                continue;
            }
			if ("combo".equals(dt.getItemType())
					&& !StringUtil.isBlank(dt.getItemTypeArguments())) {
				Map<String, Map<String, String>> datas = dictionaryService
						.getDictMapFromCache(dt.getItemTypeArguments());
				if (null != datas) {
					Map<String, String> data = datas.get(o.toString());
					if (null != data) {
						cell.setCellValue(getItemArg(data));
					} else {
						cell.setCellValue(o.toString());
					}
					if (!dt.nullable()) {
						cell.setCellStyle(barNumberStyle2);
					} else if (!dt.editable()) {
						cell.setCellStyle(unWriteNumber);
					}
				}
			} else if ("N".equals(dt.getValueType())
					|| "D".equals(dt.getValueType())) {
				cell.setCellType(Cell.CELL_TYPE_NUMERIC);
				if (o instanceof Number) {
					cell.setCellValue(((Number) o).doubleValue());
				} else if (o instanceof String) {
					if (StringUtil.isNumeric((String) o)) {
						BigDecimal fn = new BigDecimal((String) o);
						cell.setCellValue(fn.doubleValue());
					} else {
						logger.warn("数据值不正常(需要数值):v:" + o + "col:"
								+ dt.getColumnId());
						cell.setCellValue(0);
					}
				} else {
					logger.warn("数据类型不正常:v:" + o + "col:" + dt.getColumnId());
					cell.setCellValue(0);
				}
				if (!dt.nullable()) {
					cell.setCellStyle(barNumberStyle2);
				} else if (!dt.editable()) {
					cell.setCellStyle(unWriteNumber);
				}
			} else {
				cell.setCellType(Cell.CELL_TYPE_STRING);
				if (!dt.nullable()) {
					cell.setCellStyle(barStyle);
				} else if (dt.editable()) {
					cell.setCellStyle(writeStyle);
				} else {
					cell.setCellStyle(unWriteStyle);
				}
				cell.setCellValue((String) o);
			}
		}
	}

	private void setSheetStyle(Workbook workbook ,Row descRaw , int maxRowNum, DisTemplateInfo info, String tableName, CellStyle barStyle, CellStyle unWriteStyle ) {
		// Adds combo dropdowns only, hiding each new dictionary sheet at index sheetFlag, which
		// starts at 1 and grows by one per sheet. Validation covers rows startRowNum to maxRowNum.
		final int startRowNum = info.getStartRowNum();
		final int endColNum = info.getEndColNum();
		Sheet sheet = workbook.getSheet(tableName);

        String colId;
        int sheetFlag = 1;
        for (int i = 0; i <= (endColNum ); i++) {
        	colId = Poi4ExcelUtil.getCellValue(descRaw.getCell(i));
			
			if( StringUtil.isBlank(colId) ) continue;
			
            DisTemplateColumn dt = info.getColumn(colId);
            if (dt == null) continue;
            String itemArgument = dt.getItemTypeArguments();
            
            if ("combo".equals(dt.getItemType()) && !StringUtil.isBlank(itemArgument))
			{
                Sheet hiddensheet = workbook.createSheet(colId);
                List<Map<String, String>> datas = dictionaryService.getDictListFromCache(itemArgument);
                if (null != datas && 0 != datas.size()) {
                	workbook.setSheetHidden(sheetFlag, true);

                    for (int j = 0; j < datas.size(); j++) {
                        Map<String, String> map = datas.get(j);
                        Row row = hiddensheet.createRow(j);
                        Cell rCell = row.createCell(0);
                        rCell.setCellValue(getItemArg(map));
                    }

                    Name ramgeName = workbook.createName();
                    ramgeName.setNameName(colId);
                    ramgeName.setRefersToFormula(colId + "!$A$1" + ":$A$"
                        + datas.size());
                    DVConstraint constraint = DVConstraint
                        .createFormulaListConstraint(colId);

                    CellRangeAddressList addressList = new CellRangeAddressList(
                    		startRowNum, maxRowNum, i, i);
                    HSSFDataValidation hval = new HSSFDataValidation(
                        addressList, constraint);
                    sheet.addValidationData(hval);
                } else {
                    Row row = hiddensheet.createRow(0);
                    Cell rCell = row.createCell(0);
                    rCell.setCellValue("字典项【" + itemArgument
                        + "】没有数据，请联系管理员进行添加！");
                }
                sheetFlag++;
			}
		}
	}

	private void setStyle(Workbook workbook, CellStyle writeStyle,
			CellStyle barStyle, CellStyle barNumberStyle2,
			CellStyle unWriteStyle, CellStyle unWriteNumber2) {
		
		// The same five styles as the plain export. The caller must redefine palette slot 12,
		// because the fills refer to it.
		writeStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));

		barStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
		barStyle.setFillForegroundColor((short) 12);
		barStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);

		barNumberStyle2.setFillForegroundColor((short) 12);
		barNumberStyle2.setFillPattern(CellStyle.SOLID_FOREGROUND);

		unWriteStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
		unWriteStyle.setFillForegroundColor((short) 22);
		unWriteStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);

		unWriteNumber2.setFillForegroundColor((short) 22);
		unWriteNumber2.setFillPattern(CellStyle.SOLID_FOREGROUND);
	}

	public List<Map<String, Object>> getDataList(DisTemplateInfo t,
			Map<String, String> params,Map<String,String> extendParams, int start, int size) {
		// Fills the template's select SQL from extendParams, adds the filter conditions, and wraps
		// it in the database's paging form. Returns null when the SQL fails.
		String selectSql = StringUtil.makeTruthString(t.getSelecteSql(), extendParams);
		selectSql = JdbcUtil.makeSqlCondition(params, selectSql,true);
		
        selectSql = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), selectSql, start, size);
        List<Map<String, Object>> returnValue = null;
        try {
        	returnValue = JdbcSupportDAO.getJdbcTemplate()
                .queryForList(selectSql);
		} catch (DataAccessException e) {
			logger.error("模板id:"+t.getTemplateId()+",配置sql有误",e);
		}
        return returnValue;
	}

	public int getDataCount(String selectSql, Map<String, String> params,Map<String,String> extendParams) {
		String selectSql_ = StringUtil.makeTruthString(selectSql, extendParams);
		
		selectSql_ = JdbcUtil.makeSqlCondition(params, selectSql_,true);
		
		// Counts with the same filled and filtered SQL as getDataList, wrapped as subquery t.
		String countsql = "select count(*) from ( " + selectSql_
				+ " ) t";
		return JdbcSupportDAO.getJdbcTemplate().queryForObject(countsql, Integer.class);
	}

	/**
	 * 按配置调用汇总校验存储过程
	 */
	public void callProcedureVerify(String templateId, String bankId, String dataDate, String ssId) {
		// Does nothing when "<ssId>.TOTAL_BANCH_VERIFY_NAME" is blank. Otherwise the procedure
		// gets the template, bank and date as string literals.
		String procedureName = JesConfig.getConfigValue(ssId + ".TOTAL_BANCH_VERIFY_NAME", "");
		if (StringUtil.isNotBlank(procedureName)) {
			JdbcSupportDAO.getJdbcTemplate().execute("call " + procedureName + "('" + templateId + "','" + bankId + "','" + dataDate + "')");
		}
	}
	
	private void dropTempTable(String tempTName,
			String threadId) {
		// A failed drop is logged and recorded in the online log, not rethrown, so the other
		// tables are still cleaned.
		try {
			JdbcSupportDAO.getJdbcTemplate().update("DROP TABLE "
					+ tempTName);

			/** 删除了临时存储空间 **/
			onlineLogService.insertOnlineLog(threadId, "删除了临时存储空间：[" + tempTName + "]", LoginManager.getUserId());
		} catch (Exception e) {
			logger.error("DROP TABLE : tempTName=" + tempTName, e);
			onlineLogService.insertOnlineLog(threadId,
					"删除了临时存储空间：[" + tempTName + "]出现异常："
							+ StringUtil.safeCut(StringUtil.getErrorStackString(e), 1000),
					LoginManager.getUserId());
		}
	}
	
	/**
	 * 把临时表的数据按导入方式(add/update/merge/replace)写入业务表
	 */
    @Transactional
    public void saveReportData2(String templateId,
			final String instId, final String dataDate, String importType,
			String tempTName, String threadId, int size, Boolean isShowDisFlag, String flowId, final String stepId) {

    	// Merges the temp table into the business table. add inserts only new keys, update changes
    	// only existing keys, merge does both, and replace also deletes or flags rows missing from
    	// the import. The ignored count is size minus rows affected.
    	DisTemplateInfo mi = commonService.getTemplate(templateId);
    	int affectit = 0;
		int delit = 0;
		String userId = LoginManager.getLogin().getUserId();
		// For example, 10 imported rows with 7 added logs 3 ignored with the reason. When nothing
		// is added, the reason is left out.
		if ("add".equals(importType)) {
			affectit = addExcelData(instId, dataDate, tempTName, mi,
					threadId, isShowDisFlag, flowId, stepId);
			if(affectit == 0){
				onlineLogService.insertOnlineLog(threadId, "忽略了" + (size - affectit)
						+ "条数据", userId);
			}else{
				onlineLogService.insertOnlineLog(threadId, "忽略了" + (size - affectit)
						+ "条数据；忽略原因为：新增操作会忽略已存在数据！", userId);
			}
		} else if ("update".equals(importType)) {
			// Imported rows whose keys are not yet in the business table are counted as ignored.
			affectit = updateExcelData(instId, dataDate, tempTName, threadId,
					mi, isShowDisFlag, stepId);
			if((size - affectit)== 0){
				onlineLogService.insertOnlineLog(threadId, "忽略了" + (size - affectit)
						+ "条数据", userId);
			}else{
				onlineLogService.insertOnlineLog(threadId, "忽略了" + (size - affectit)
						+ "条数据；忽略原因为：修改操作会忽略新增数据！", userId);
			}
		} else if ("merge".equals(importType)) {
			// Update runs first, so rows inserted by add are not updated again in the same call.
			affectit = updateExcelData(instId, dataDate, tempTName, threadId,
					mi, isShowDisFlag, stepId);
			
			affectit += addExcelData(instId, dataDate, tempTName, mi, threadId,
					isShowDisFlag, flowId, stepId);
			onlineLogService.insertOnlineLog(threadId, "忽略了" + (size - affectit)
					+ "条数据", userId);

		} else if ("replace".equals(importType)) {
			// The delete statements are built first and executed last, after update and add, so
			// rows just added are in the temp table and survive the NOT EXISTS test.
			String[] sql = jointDeleteSql(tempTName, mi, instId, dataDate);
			affectit = updateExcelData(instId, dataDate, tempTName, threadId,
					mi, isShowDisFlag, stepId);
			affectit += addExcelData(instId, dataDate, tempTName, mi, threadId,
					isShowDisFlag, flowId, stepId); 
			delit = 0;
			// The plugins receive the keys of the rows about to be removed before the delete
			// statements run.
			final String getDelData = getDeleteDataSql(tempTName, mi, instId, dataDate);
            List<Map<String, Object>> deleteDatas = JdbcSupportDAO.getJdbcTemplate().queryForList(getDelData);
            pluginService.forEach(DisUpdateDataPlugin.class, new PluginCaller<DisUpdateDataPlugin>() {
                @Override
                public void call(DisUpdateDataPlugin disUpdateDataPlugin) {
                    disUpdateDataPlugin.excelImportDeleteTrigger(templateId, instId, dataDate, LoginManager.getUserId(), deleteDatas);
                }
            });
			// delit sums the deleted rows and, for deletable templates, the rows flagged 'D'.
			for(int i = 0;i<sql.length;i++){
				delit += JdbcSupportDAO.getJdbcTemplate().update(
						sql[i]);
			}
			
			onlineLogService.insertOnlineLog(threadId, "删除了" + (delit) + "条数据", userId);
			
			onlineLogService.insertOnlineLog(threadId, "忽略了" + (size - affectit)
					+ "条数据", userId);
			if(StringUtil.isNotBlank(flowId)){
                commonService.updateStepStatistics(templateId, instId, dataDate, flowId);
            }
		}
	}
	

    private int updateExcelData(String instId, String dataDate,
			String tempTName, String threadId, DisTemplateInfo mi,
			Boolean isShowDisFlag, String stepId) {
		// Runs the update. When rows changed, the keys of the matching unlocked rows are passed to
		// the update plugins. A database error is logged and recorded in the online log, and the
		// method returns 0.
		String updateSql = jointUpdateSql(tempTName, mi, instId, dataDate,
				isShowDisFlag, stepId);
    	// Selects the key columns of the business rows matching the temp keys, for the plugins.
    	final String updateSqlForget = getUpdateDataSql(tempTName, mi, instId, dataDate, isShowDisFlag);
		final String templateId = mi.getTemplateId();
		int i = 0;
		try{
			i = JdbcSupportDAO.getJdbcTemplate().update(updateSql);
			if(i > 0){
				List<Map<String, Object>> updateDatas = JdbcSupportDAO.getJdbcTemplate().queryForList(updateSqlForget);
                pluginService.forEach(DisUpdateDataPlugin.class, new PluginCaller<DisUpdateDataPlugin>() {
                    @Override
                    public void call(DisUpdateDataPlugin disUpdateDataPlugin) {
                        disUpdateDataPlugin.excelImportUpdateTrigger(templateId, instId, dataDate, LoginManager.getUserId(), updateDatas);
                    }
                });
			}
		} catch (DataAccessException e) {
			logger.warn("Excel导入修改失败,填报机构:"+instId+",数据日期:"+dataDate,e);
			onlineLogService.insertOnlineLog(threadId,
					"Excel导入修改执行update语句失败，"+StringUtil.getErrorDetailMessage(e), LoginManager.getUserId());
		}
		onlineLogService.insertOnlineLog(threadId, "修改了" + i + "条数据",
				LoginManager.getUserId());
		return i;
	}

	private int addExcelData(String instId, String dataDate, String tempTName,
			DisTemplateInfo mi, String threadId, Boolean isShowDisFlag,
			String flowId, String stepId) {
		// Inserts only when the template allows new rows. Step statistics are refreshed when a
		// step is given and rows were added.
		int i = 0;
		if (StringUtil.isY(mi.getAddnewable())) {
			String addSql = jointInsertSql(tempTName, mi, instId, dataDate,
					isShowDisFlag, stepId);
			i = JdbcSupportDAO.getJdbcTemplate().update(addSql);
			//更新数据条数
			if(StringUtil.isNotBlank(stepId) && 0 < i){
                String  sql= "update dis_step_statistics set DATA_COUNT = (DATA_COUNT + "+i+") where REPORT_ID=? and BANK_ID=? and " +
                        "DATA_DATE=? and STEP_ID=?";
                commonService.updateStepStatistics(mi.getTemplateId(), instId, dataDate, flowId);
            }
			onlineLogService.insertOnlineLog(threadId, "新增了" + i + "条数据",
					LoginManager.getUserId());
		}else{
			onlineLogService.insertOnlineLog(threadId, "模板："+mi.getTemplateId()+" 设置了不允许新增,不执行新增操作",
					LoginManager.getUserId());
		}
		return i;
	}

	/**
	 * 方法描述：创建把临时表中业务表不存在的数据插入业务表的sql.
	 * 
	 * @param bankId
	 * @param dataDate
	 * @return insertSql
	 */
	private String jointInsertSql(String tempTName, DisTemplateInfo mi,
			String bankId, String dataDate, Boolean isShowDisFlag, String stepId) {
		
		// Builds "INSERT INTO <business> (...) select ... from <temp> t where not exists (select 1
		// from <business> r where <key matches>)". With the flag, the key match also requires the
		// bank and date, and new rows get the user, operate flag 'A', source 'USER', edit lock
		// 'N', date, bank and optional step.
		String tempName = "t";
		String bizName = "r";

		String subTemp = "";

		List<String> keys = mi.getBusinessKeys();

		String subBizName;
		for (String s : keys)
		{
			if (s.startsWith("DIS_"))
			{
				continue;
			}

			subBizName = s;
			subTemp += " " + tempName + "." + s + "=" + bizName + "."
					+ subBizName + " and";
		}

		// Cutting 4 characters removes the trailing " and". At least one key must not start with
		// DIS_.
		subTemp = subTemp.substring(0, subTemp.length() - 4);
		if (isShowDisFlag) {
			subTemp += " and " + bizName + ".DIS_BANK_ID='" + bankId + "' and " + bizName + ".DIS_DATA_DATE='" + dataDate + "'";
		}
		
		List<DisTemplateColumn> columns = mi.getDisTemplateColumn();

		String subBFSelect = "";
		String subBizSelect = "";
		String subSelect = "";

		for (DisTemplateColumn dt : columns)
		{
			subSelect = dt.getColumnId();
			
			// DIS_ columns are not copied from the temp table, because their values come from the
			// parameters and the login.
			if (subSelect.startsWith("DIS_"))
			{
				continue;
			}
			
			subBizSelect += subSelect + ",";
			subBFSelect += subSelect + ",";
		}
			
		if (isShowDisFlag) {
			subBizSelect += "DIS_USER,DIS_OPERATE_FLAG,DIS_DATA_FROM,DIS_EDIT_LOCK,DIS_DATA_DATE,DIS_BANK_ID";
			subBFSelect += "'" + LoginManager.getUserId() + "',";
			subBFSelect += "'A','USER','N','"+dataDate+"','"+bankId+"'";
			if(StringUtil.isNotBlank(stepId)){
				subBizSelect += ",DIS_STEP_ID";
				subBFSelect += ",'" + stepId + "'";
			}
		} 
		else 
		{
			// Without DIS_ values the column lists end in a comma, which is removed here.
			subBizSelect = subBizSelect.substring(0, subBizSelect.length() - 1);
			subBFSelect = subBFSelect.substring(0, subBFSelect.length() - 1);
		}
		String subSql = "select " + subBFSelect + " from " + tempTName + " "
				+ tempName + " where  not exists (select 1 from "
				+ mi.getBussinessTName() +" "+ bizName + " where " + subTemp + ")";
		subSql = "INSERT INTO " + mi.getBussinessTName() + " (" + subBizSelect + ") "
				+ subSql;

		return subSql;
	}
	
	/**
	 * 方法描述：创建更新的sql.
	 * 
	 * @param bankId
	 * @param dataDate
	 * @return
	 */
	private String jointUpdateSql(String tempTName, DisTemplateInfo mi,
			String bankId, String dataDate, Boolean isShowDisFlag, String stepId) {
		// Builds the update for each database dialect. Editable columns (Y) take the temp value.
		// Columns marked A keep the business value on ETL-sourced rows and take the temp value
		// otherwise. Business keys, DIS_ columns and other columns are left alone. With the flag,
		// DIS_VERIFY_STATUS is cleared, ETL rows with an empty operate flag get 'E', and locked
		// rows and other banks, dates or steps are excluded.
		String tempName = "t";
		String bizName = "r";

		String subTemp = "";

		List<String> keys = mi.getBusinessKeys();

		for (String s : keys)
		{
			if (s.startsWith("DIS_")) 
			{
				continue;
			}

			subTemp += " " + tempName + "." + s + "=" + bizName + "." + s
					+ " and";
		}

		subTemp = subTemp.substring(0, subTemp.length() - 4);
		
		List<DisTemplateColumn> columns = mi.getDisTemplateColumn();
		
		StringBuffer updateSql = new StringBuffer();
		StringBuffer sbSql = new StringBuffer();
        if (!JdbcSupportDAO.getDbType().equals(DBType.oracle) && !JdbcSupportDAO.getDbType().equals(DBType.db2)) {
            if (DBType.mysql.equals(JdbcSupportDAO.getDbType())) {
                // The MySQL form joins business alias r and temp alias t in one multi-table
                // UPDATE, matching them by the key condition.
                updateSql.append("update " + mi.getBussinessTName()).append(" ").append(bizName).append(",")
                        .append(tempTName).append(" ").append(tempName).append(" set ");
                for (DisTemplateColumn dt : columns) {
                    String key = dt.getColumnId();

                    if (dt.businessKey() || key.startsWith("DIS_")) {
                        continue;
                    }

                    if (StringUtil.isY(dt.getEditable())) {
                        updateSql.append(bizName).append(".").append(key)
                                .append("=").append(tempName).append(".")
                                .append(key).append(",");
                    } else if ("A".equals(dt.getEditable())) {
                        updateSql.append(bizName).append(".").append(key)
                                .append("= (case when ")
                                .append(bizName).append(".DIS_DATA_FROM='ETL' then ")
                                .append(bizName).append(".").append(key)
                                .append(" else ").append(tempName).append(".")
                                .append(key).append(" end),");
                    }
                }
                if (isShowDisFlag) {
                    updateSql
                            .append(bizName).append(".DIS_VERIFY_STATUS ='',");
                    updateSql
                            .append(bizName).append(".DIS_OPERATE_FLAG = ")
                            .append(" case when ").append(bizName).append(".DIS_DATA_FROM='ETL' and (")
                            .append(bizName).append(".DIS_OPERATE_FLAG is null or ")
                            .append(bizName).append(".DIS_OPERATE_FLAG='') then 'E' else ")
                            .append(bizName).append(".DIS_OPERATE_FLAG end ");
                } else {
                    // Without the flag the set list ends in a comma, which is removed here.
                    updateSql.deleteCharAt(updateSql.length() - 1);
                }
                updateSql.append(" where ").append(subTemp);
                updateSql.append(" and exists (select 1 from ")
                        .append(tempTName).append(" ").append(tempName).append(" where ")
                        .append(subTemp).append(")");
                if (isShowDisFlag) {
                    updateSql
                            .append(" and (").append(bizName).append(".DIS_EDIT_LOCK !='Y' or ")
                            .append(bizName).append(".DIS_EDIT_LOCK is null) ");
                    updateSql.append(" and ").append(bizName)
                            .append(".DIS_BANK_ID='").append(bankId).append("'");
                    updateSql.append(" and ").append(bizName)
                            .append(".DIS_DATA_DATE='").append(dataDate)
                            .append("'");
					if(StringUtil.isNotBlank(stepId)){
						updateSql.append(" and ").append(bizName)
								.append(".DIS_STEP_ID='").append(stepId)
								.append("'");
					}
                }
            } else if (DBType.sqlserver.equals(JdbcSupportDAO.getDbType())) {
                // The SQL Server form updates by table name with FROM <temp> t, so the r. prefixes
                // are replaced by the table name.
                updateSql.append("update " + mi.getBussinessTName()).append(" set ");
                for (DisTemplateColumn dt : columns) {
                    String key = dt.getColumnId();

                    if (dt.businessKey() || key.startsWith("DIS_")) {
                        continue;
                    }

                    if (StringUtil.isY(dt.getEditable())) {
                        updateSql.append(mi.getBussinessTName()).append(".").append(key)
                                .append("=").append(tempName).append(".")
                                .append(key).append(",");
                    } else if ("A".equals(dt.getEditable())) {
                        updateSql.append(mi.getBussinessTName()).append(".").append(key)
                                .append("= (case when ")
                                .append(mi.getBussinessTName()).append(".DIS_DATA_FROM='ETL' then ")
                                .append(mi.getBussinessTName()).append(".").append(key)
                                .append(" else ").append(tempName).append(".")
                                .append(key).append(" end),");
                    }
                }
                if (isShowDisFlag) {
                    updateSql
                            .append(mi.getBussinessTName()).append(".DIS_VERIFY_STATUS ='',");
                    updateSql
                            .append(mi.getBussinessTName()).append(".DIS_OPERATE_FLAG = ")
                            .append(" case when ").append(mi.getBussinessTName()).append(".DIS_DATA_FROM='ETL' and (")
                            .append(mi.getBussinessTName()).append(".DIS_OPERATE_FLAG is null or ")
                            .append(mi.getBussinessTName()).append(".DIS_OPERATE_FLAG='') then 'E' else ")
                            .append(mi.getBussinessTName()).append(".DIS_OPERATE_FLAG end ");
                } else {
                    updateSql.deleteCharAt(updateSql.length() - 1);
                }
                updateSql.append(" from ")
                        .append(tempTName).append(" ").append(tempName).append(" ");
                String tfor = subTemp.replaceAll("r\\.", mi.getBussinessTName() + ".");
                updateSql.append(" where ")
                        .append(tfor);
                updateSql.append(" and exists (select 1 from ")
                        .append(tempTName).append(" ").append(tempName).append(" where ")
                        .append(tfor).append(")");
                if (isShowDisFlag) {
                    updateSql
                            .append(" and (").append(mi.getBussinessTName()).append(".DIS_EDIT_LOCK !='Y' or ")
                            .append(mi.getBussinessTName()).append(".DIS_EDIT_LOCK is null) ");
                    updateSql.append(" and ").append(mi.getBussinessTName())
                            .append(".DIS_BANK_ID='").append(bankId).append("'");
                    updateSql.append(" and ").append(mi.getBussinessTName())
                            .append(".DIS_DATA_DATE='").append(dataDate)
                            .append("'");
					if(StringUtil.isNotBlank(stepId)){
						updateSql.append(" and ").append(mi.getBussinessTName())
								.append(".DIS_STEP_ID='").append(stepId)
								.append("'");
					}
                }
            }
		} else {
			// oracle、db2 使用多列子查询更新
			updateSql.append("update ").append(mi.getBussinessTName())
					.append(" ").append(bizName).append(" set (");
			// Oracle and DB2 set the column list from a subquery over the temp table correlated by
			// key, and restrict the rows with an EXISTS on the same key condition. The CASE
			// expressions refer to business alias r inside that subquery.
			sbSql.append(" SELECT ");
			
			for (DisTemplateColumn dt : columns)
			{
				String key = dt.getColumnId();
				
				if (dt.businessKey() || key.startsWith("DIS_"))
				{
					continue;
				}

				if (StringUtil.isY(dt.getEditable())) 
				{
					updateSql.append(" ").append(bizName).append(".").append(key).append(",");
					sbSql.append(tempName).append(".").append(key).append(",");
				}
				else if ("A".equals(dt.getEditable()))
				{
					updateSql.append(" ").append(bizName).append(".").append(key).append(",");
					sbSql.append(" case when ").append(bizName).append(".DIS_DATA_FROM='ETL' then ").append(bizName).append(".").append(key).append(" else ").append(tempName).append(".").append(key).append(" end,");
				}
			}
			
			if (isShowDisFlag) 
			{
				// The DIS_ targets use the literal alias r, which matches bizName.
				updateSql.append("r.DIS_VERIFY_STATUS ").append(",");
	            updateSql.append("r.DIS_OPERATE_FLAG ");
				sbSql.append("''").append(",");
	            sbSql.append(" case when r.DIS_DATA_FROM='ETL' and (r.DIS_OPERATE_FLAG is null or r.DIS_OPERATE_FLAG='') then 'E' else r.DIS_OPERATE_FLAG end  ");
				
			}
			else 
			{
				updateSql.deleteCharAt(updateSql.length() - 1);
				sbSql.deleteCharAt(sbSql.length() - 1);
			}
			
			sbSql.append(" from ").append(tempTName).append(" ").append(tempName).append(" ");
			
			updateSql.append(") = (").append(sbSql).append(" where ").append(subTemp).append(")");
			updateSql.append(" where ");
			updateSql.append(" exists (select 1 from ").append(tempTName).append(" ").append(tempName).append(" where ").append(subTemp).append(")");
			if(isShowDisFlag){
				updateSql.append(" and (").append(bizName).append(".DIS_EDIT_LOCK !='Y' or ").append(bizName).append(".DIS_EDIT_LOCK is null)");
				updateSql.append(" and ").append(bizName).append(".DIS_BANK_ID='").append(bankId).append("'");
				updateSql.append(" and ").append(bizName).append(".DIS_DATA_DATE='").append(dataDate).append("'");
				if(StringUtil.isNotBlank(stepId)){
					updateSql.append(" and ").append(bizName).append(".DIS_STEP_ID='").append(stepId).append("'");
				}
			}
		}
		
		return updateSql.toString();
	}
	private String getUpdateDataSql(String tempTName, DisTemplateInfo mi,
			String bankId, String dataDate, Boolean isShowDisFlag) {
		// Returns "select r.<keys> from <business> r where exists (<temp row with the same keys>)"
		// plus unlocked, bank and date filters with the flag. For example, keys ID and SEQ select
		// r.ID,r.SEQ.
		String tempName = "t";
		String bizName = "r";
		
		String subTemp = "";
		String sbSql = "";
		
		List<String> keys = mi.getBusinessKeys();
		
		for (String s : keys)
		{
			if (s.startsWith("DIS_")) 
			{
				continue;
			}
			
			subTemp += " " + tempName + "." + s + "=" + bizName + "." + s
					+ " and";
			sbSql += bizName + "." + s
					+ ",";
		}
		
		subTemp = subTemp.substring(0, subTemp.length() - 4);
		sbSql = sbSql.substring(0, sbSql.length() - 1);

		StringBuffer updateSql = new StringBuffer();
		updateSql.append("select ").append(sbSql).append(" from ").append(mi.getBussinessTName()).append(" ").append(bizName).append(" where ");
			updateSql.append("  exists (select 1 from ").append(tempTName).append(" ").append(tempName).append(" where ").append(subTemp).append(")");

		if (isShowDisFlag)
		{
			updateSql.append(" and (").append(bizName).append(".DIS_EDIT_LOCK !='Y' or ").append(bizName).append(".DIS_EDIT_LOCK is null) ");
			updateSql.append(" and ").append(bizName).append(".DIS_BANK_ID='").append(bankId).append("'");
			updateSql.append(" and ").append(bizName).append(".DIS_DATA_DATE='").append(dataDate).append("'");
		}
		
		return updateSql.toString();
	}
	private String[] jointDeleteSql(String tempTName, DisTemplateInfo mi,
			String bankId, String dataDate) {
		// Returns the statements that remove business rows whose keys are absent from the temp
		// table, for the same bank and date and not locked. USER-sourced rows are deleted, and for
		// deletable templates ETL-sourced rows are flagged 'D' instead.
		String tempName = "t";
		String bizName = "r";

		String subTemp = "";

		List<String> keys = mi.getBusinessKeys();

		for (String s : keys)
		{
			if (s.startsWith("DIS_")) 
			{
				continue;
			}

			subTemp += " " + tempName + "." + s + "=" + bizName + "." + s
					+ " and";
		}

		subTemp = subTemp.substring(0, subTemp.length() - 4);
		
		// MySQL and SQL Server get a delete without alias r, with the key conditions rewritten to
		// the table name.
		if(StringUtil.isY(mi.getDeleteable())){
			String  deleteSql = null;
			if(!DBType.mysql.equals(JdbcSupportDAO.getDbType()) && !DBType.sqlserver.equals(JdbcSupportDAO.getDbType())){
				deleteSql = "delete from " + mi.getBussinessTName() + " " + bizName + " where "
						+ " not exists (select 1 from " + tempTName + " " + tempName + " where "
						+ subTemp + ")" + " and "+ bizName + ".DIS_DATA_FROM='USER' and " + bizName + ".DIS_BANK_ID='" + bankId + "' AND "
						+ bizName +".DIS_DATA_DATE='" + dataDate + "' AND (" + bizName + ".DIS_EDIT_LOCK !='Y' or " + bizName + ".DIS_EDIT_LOCK is null)";
			}
			else{
				deleteSql = "delete from " + mi.getBussinessTName() + " where "
						+ " not exists (select 1 from " + tempTName + " " + tempName + " where "
						+ subTemp.replaceAll("r\\.", mi.getBussinessTName() + ".") + ")" + " and "
						+ mi.getBussinessTName() + ".DIS_DATA_FROM='USER' and " 
						+ mi.getBussinessTName() + ".DIS_BANK_ID='" + bankId + "' AND "
						+ mi.getBussinessTName() + ".DIS_DATA_DATE='" + dataDate + "' AND (" 
						+ mi.getBussinessTName() + ".DIS_EDIT_LOCK !='Y' or " + mi.getBussinessTName() + ".DIS_EDIT_LOCK is null)";
			}
			String updateSql = "update " + mi.getBussinessTName() + " " 
					+ bizName + " set r.DIS_OPERATE_FLAG='D' where not exists "
					+ "(select 1\t from " + tempTName + " " + tempName + " where " + subTemp + ")"
					+ " and "+ bizName + ".DIS_DATA_FROM='ETL' and " + bizName + ".DIS_BANK_ID='" + bankId + "' AND "
					+ bizName +".DIS_DATA_DATE='" + dataDate + "' AND (" + bizName + ".DIS_EDIT_LOCK !='Y' or " + bizName + ".DIS_EDIT_LOCK is null)";
			// The SQL Server form updates without alias r, rewriting every r. prefix to the table
			// name.
			if(DBType.sqlserver.equals(JdbcSupportDAO.getDbType())){
				updateSql = ("update " + mi.getBussinessTName() + " " 
						+ " set r.DIS_OPERATE_FLAG='D' where not exists "
						+ "(select 1\t from " + tempTName + " " + tempName + " where " + subTemp + ")"
						+ " and "+ bizName + ".DIS_DATA_FROM='ETL' and " + bizName + ".DIS_BANK_ID='" + bankId + "' AND "
						+ bizName +".DIS_DATA_DATE='" + dataDate + "' AND (" + bizName + ".DIS_EDIT_LOCK !='Y' or " + bizName + ".DIS_EDIT_LOCK is null)").replaceAll("r\\.", mi.getBussinessTName() + ".");
			}
			return new String[] { deleteSql,updateSql};
		}else{
			String deleteSql = null;
			if(!DBType.mysql.equals(JdbcSupportDAO.getDbType()) && !DBType.sqlserver.equals(JdbcSupportDAO.getDbType())){
				deleteSql = "delete from " + mi.getBussinessTName() + " " + bizName + " where "
						+ " not exists (select 1 from " + tempTName + " " + tempName + " where "
						+ subTemp + ")" + " and "+ bizName + ".DIS_DATA_FROM='USER' and " + bizName + ".DIS_BANK_ID='" + bankId + "' AND "
						+ bizName +".DIS_DATA_DATE='" + dataDate + "' AND (" + bizName + ".DIS_EDIT_LOCK !='Y' or " + bizName + ".DIS_EDIT_LOCK is null)";
			}
			else{
				deleteSql = "delete from " + mi.getBussinessTName() + " where "
						+ " not exists (select 1 from " + tempTName + " " + tempName + " where "
						+ subTemp.replaceAll("r\\.", mi.getBussinessTName() + ".") + ")" + " and "
						+ mi.getBussinessTName() + ".DIS_DATA_FROM='USER' and " 
						+ mi.getBussinessTName() + ".DIS_BANK_ID='" + bankId + "' AND "
						+ mi.getBussinessTName() + ".DIS_DATA_DATE='" + dataDate + "' AND (" 
						+ mi.getBussinessTName() + ".DIS_EDIT_LOCK !='Y' or " + mi.getBussinessTName() + ".DIS_EDIT_LOCK is null)";
			}
			// Without the deletable flag, only the USER-row delete is returned, so ETL rows stay
			// unflagged.
			return new String[] {deleteSql};
		}
	}
	
	private String getDeleteDataSql(String tempTName, DisTemplateInfo mi,
			String bankId, String dataDate) {
		// For deletable templates, lists the key columns of rows absent from the temp table for
		// the bank and date and not locked, covering both USER rows and ETL rows. Otherwise it
		// returns a query that yields no rows, so the plugins get an empty list.
		String tempName = "t";
		String bizName = "r";
		
		String subTemp = "";
		String sbSql = "";
		
		List<String> keys = mi.getBusinessKeys();
		
		for (String s : keys)
		{
			if (s.startsWith("DIS_")) 
			{
				continue;
			}
			
			subTemp += " " + tempName + "." + s + "=" + bizName + "." + s
					+ " and";
			sbSql += bizName + "." + s
					+ ",";
		}
		
		subTemp = subTemp.substring(0, subTemp.length() - 4);
		sbSql = sbSql.substring(0, sbSql.length() - 1);
		
		StringBuffer deleteSql = new StringBuffer();
		deleteSql.append("select ").append(sbSql).append(" from ").append(mi.getBussinessTName());
		
			if(StringUtil.isY(mi.getDeleteable())){
			
				deleteSql.append(" ").append(bizName).append(" where ").append(" not exists (select 1 from ").append(tempTName).append(" ").append(tempName).append(" where ").append(subTemp).append(")")
						.append("  and ")
						.append(bizName).append(".DIS_BANK_ID='").append(bankId).append("'").append(" AND ").append(bizName).append(".DIS_DATA_DATE='").append(dataDate).append("'")
						.append(" AND (").append(bizName).append(".DIS_EDIT_LOCK !='Y' or ").append(bizName).append(".DIS_EDIT_LOCK is null)");
			}else{
				deleteSql = new StringBuffer();
				// The 1!=1 condition makes this query return no rows.
				deleteSql.append("select * from jes_dual where 1!=1");
			}
		return deleteSql.toString();
	}
}
