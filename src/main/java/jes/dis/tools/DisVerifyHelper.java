/*
 * Validates the rows of a template's business table and records each failure in DIS_VERIFY_INFO.
 * It also sets each row's DIS_VERIFY_STATUS to PASS or NOPASS and offers paged query, count and
 * delete of the stored failures. verify() builds lookup parameters, deletes earlier failures, then
 * calls verifyHelper. verifyHelper runs the rule checks and the target filter, recurses into
 * sublist templates in BATCH scene, and finishes with the status update. The Spring beans are
 * static and shared by every instance, while the template cache, scene, threadId and ignoreAuth
 * belong to one instance. The scene decides whether SQL conditions select a single record by
 * primary key or every row for a date and bank.
 */
package jes.dis.tools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jes.dis.model.BaseVerify;
import jes.dis.mvel.engine.Engine;
import jes.ioc.dao.dis.DisVerifyMapper;
import jes.ioc.dao.dis.RuleMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.Rule;
import jes.ioc.s.dis.DisCommonService;
import jes.pub.runtime.DBType;
import jes.pub.runtime.JesMetaDataDefineException;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.OnlineLogService;
import jes.tools.EasyMap;
import jes.utils.StringUtil;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.web.context.ContextLoader;

/**
 * 校验辅助类
 */
@Service
public class DisVerifyHelper {
	private static final Logger logger = Logger.getLogger(DisVerifyHelper.class);

	/**
	 * Shared by all instances and filled lazily by init(), so an instance must be built while a
	 * Spring web application context is registered for the current class loader, or getBean fails
	 * on a null context.
	 */
	private static ApplicationContext applicationContext;
	private static DisVerifyMapper verifyMapper;
	private static RuleMapper ruleMapper;
	private static DisCommonService commonService;
	private static OnlineLogService onlineLogService;
	private static DictionaryService dictionaryService;

	/**
	 * SINGLE scopes lookups and updates to one record by primary key; BATCH scopes them to data
	 * date, bank and authority, and is the only scene that recurses into sublists.
	 */
	public static final String SCENE_SINGLE = "SINGLE";
	public static final String SCENE_BATCH = "BATCH";

	/**
	 * Holds templates for the life of this instance only, so templates that change afterwards are
	 * not reloaded while it is in use.
	 */
	private Map<String, DisTemplateInfo> templateCache = new HashMap<>();

	private String scene = SCENE_SINGLE;
	/**
	 * When unset, addOnlineLog writes only to the log4j logger and not to the online log table.
	 */
	private String threadId;
	/**
	 * When true, templates whose authMode is inst_auth are filtered by bankId instead of by the
	 * current user's institution authority.
	 */
	private boolean ignoreAuth = false;


	/**
	 * Keeps the SINGLE scene, no online-log thread and authority checks on.
	 */
	public DisVerifyHelper() {
		init();
	}

	public DisVerifyHelper(String scene, boolean ignoreAuth) {
		init();
		this.scene = scene;
		this.ignoreAuth = ignoreAuth;
	}

	public DisVerifyHelper(String scene, String threadId, boolean ignoreAuth) {
		init();
		this.scene = scene;
		this.threadId = threadId;
		this.ignoreAuth = ignoreAuth;
	}

	/**
	 * 初始化常用 Bean
	 */
	private static void init() {
		// Each bean is looked up only while its field is still empty, so later constructions reuse
		// the first lookups.
		if (StringUtil.isEmpty(applicationContext)) {
			applicationContext = ContextLoader.getCurrentWebApplicationContext();
		}
		if (StringUtil.isEmpty(verifyMapper)) {
			verifyMapper = (DisVerifyMapper) applicationContext.getBean("jes.ioc.dao.dis.DisVerifyMapper");
		}
		if (StringUtil.isEmpty(ruleMapper)) {
			ruleMapper = (RuleMapper) applicationContext.getBean("jes.ioc.dao.dis.RuleMapper");
		}
		if (StringUtil.isEmpty(commonService)) {
			commonService = (DisCommonService) applicationContext.getBean("jes.ioc.s.dis.DisCommonService");
		}
		if (StringUtil.isEmpty(onlineLogService)) {
			onlineLogService = (OnlineLogService) applicationContext.getBean("jes.subsystem.s.OnlineLogService");
		}
		if (StringUtil.isEmpty(dictionaryService)) {
			dictionaryService = (DictionaryService) applicationContext.getBean("jes.subsystem.s.DictionaryService");
		}
	}

	/**
	 * Every message goes to the logger; it is also stored under threadId together with the current
	 * user when a threadId was given.
	 */
	private void addOnlineLog(String log) {
		if (StringUtil.isNotEmpty(threadId)) {
			String userId = DisCommonHelper.getUserId();
			onlineLogService.insertOnlineLog(threadId, log, userId);
		}
		logger.info(log);
	}

	/**
	 * 获取模板定义（带缓存）
	 */
	private DisTemplateInfo getTemplate(String templateId) {
		// A null result is stored, but isEmpty treats it as a miss, so a template that cannot be
		// found is fetched again on every call.
		DisTemplateInfo templateInfo = templateCache.get(templateId);
		if (StringUtil.isEmpty(templateInfo)) {
			templateInfo = commonService.getTemplate(templateId);
			templateCache.put(templateId, templateInfo);
		}
		return templateInfo;
	}

	/**
	 * 构建模板ID列表（主模板 + 子表模板）
	 */
	private List<String> buildTemplateIds(String templateId) {
		// Walks sublist columns depth first and returns the main id before the ids of its sub
		// templates. Example: A has a sublist column with "B, C" and B has one with "D", giving
		// [A, B, D, C]. Ids are trimmed, blank entries are skipped and duplicates are kept.
		DisTemplateInfo templateInfo = getTemplate(templateId);
		List<String> templateIds = new ArrayList<>();
		templateIds.add(templateInfo.getTemplateId());
		List<DisTemplateColumn> columns = templateInfo.getSublistCols();
		if (!StringUtil.isEmpty(columns)) {
			for (DisTemplateColumn col : columns) {
				String itemTypeArguments = col.getItemTypeArguments();
				if (StringUtil.isNotEmpty(itemTypeArguments)) {
					String[] subTemplateIds = itemTypeArguments.split(",");
					for (String subTemplateId : subTemplateIds) {
						subTemplateId = subTemplateId.trim();
						if (StringUtil.isNotEmpty(subTemplateId)) {
							List<String> subIds = buildTemplateIds(subTemplateId);
							if (!StringUtil.isEmpty(subIds)) {
								templateIds.addAll(subIds);
							}
						}
					}
				}
			}
		}
		return templateIds;
	}


	/**
	 * Returns null for an empty id; otherwise the template comes from the cache.
	 */
	public Map<String, Object> buildFindParams(String templateId, Map params) {
		if (StringUtil.isEmpty(templateId)) {
			return null;
		}
		DisTemplateInfo templateInfo = getTemplate(templateId);
		return buildFindParams(templateInfo, params);
	}


	/**
	 * Chooses the lookup mode from the primary key built out of params. With no key it is a wide
	 * lookup over the whole template tree by date, bank or authority. With a key it is a
	 * single-record lookup by templateId, dataKey and the sublist keys of that record.
	 */
	public Map<String, Object> buildFindParams(DisTemplateInfo templateInfo, Map params) {
		if (StringUtil.isEmpty(templateInfo)) {
			return null;
		}

		Map<String, Object> findParams = new HashMap<>();

		String userId = LoginManager.getUserId();
		String ssId = templateInfo.getSsId();
		String templateId = templateInfo.getTemplateId();
		String authMode = templateInfo.getV7();
		String pkValue = DisCommonHelper.buildPk(templateInfo, params);
		List<DisTemplateColumn> columns = templateInfo.getSublistCols();

		if (StringUtil.isEmpty(pkValue)) {
			String templateIds = "";
			// The ids are joined and wrapped in one pair of quotes, not quoted one by one.
			// Example: [A, B, D] becomes "A,B,D" and then "'A,B,D'". The list always holds the
			// main id, so removing the trailing comma never works on an empty string.
			for (Object finalTemplateId : buildTemplateIds(templateId).toArray()) {
				templateIds += finalTemplateId + ",";
			}
			templateIds = templateIds.substring(0, templateIds.length() - 1);
			templateIds = new StringBuffer().append("'").append(templateIds).append("'").toString();

			String bankId = null;
			String dataDate = null;
			// A null params map is allowed here and leaves both bankId and dataDate null.
			if (!StringUtil.isEmpty(params)) {
				bankId = (String) params.get("bankId");
				dataDate = (String) params.get("dataDate");
			}
			findParams.put("templateIds", templateIds);
			// A dataDate equal to the literal compared here is treated like a missing date and
			// adds no date filter.
			if (StringUtil.isNotEmpty(dataDate) && !"2099-12-31".equals(dataDate)) {
				findParams.put("dataDate", dataDate);
			}
			// Under inst_auth with authority checks on, ssId and userId are passed instead of
			// bankId; otherwise bankId is passed unless it is empty or GLOBAL.
			if ("inst_auth".equals(authMode) && !ignoreAuth) {
				findParams.put("ssId", ssId);
				findParams.put("userId", userId);
			} else {
				if (StringUtil.isNotEmpty(bankId) && !"GLOBAL".equals(bankId)) {
					findParams.put("bankId", bankId);
				}
			}
		} else {
			// One key per sublist column is built from the record's values; empty keys are
			// dropped, so the list may be empty.
			List<String> sublistKeys = new ArrayList<>();
			if (!StringUtil.isEmpty(columns)) {
				for (DisTemplateColumn col : columns) {
					String sublistKey = DisCommonHelper.buildSublistKey(col, params);
					if (StringUtil.isNotEmpty(sublistKey)) {
						sublistKeys.add(sublistKey);
					}
				}
			}
			findParams.put("templateId", templateId);
			findParams.put("dataKey", pkValue);
			findParams.put("sublistKeys", sublistKeys);
		}

		return findParams;
	}


	public Map<String, Object> findVerifyInfos(String templateId, Map params, int start, int limit,
											   String parameterKey, String rowsKey) {
		Map<String, Object> findParams = buildFindParams(templateId, params);
		return findVerifyInfos(findParams, start, limit, parameterKey, rowsKey);
	}

	/**
	 * The defaults "total" and "results" are applied only after this early return, so with null
	 * findParams the caller's keys are used exactly as given.
	 */
	public Map<String, Object> findVerifyInfos(Map<String, Object> findParams, int start, int limit, String parameterKey, String rowsKey) {
		Map<String, Object> map = new HashMap<>();

		if (StringUtil.isEmpty(findParams)) {
			map.put(parameterKey, 0);
			map.put(rowsKey, new ArrayList<>());
			return map;
		}

		if (StringUtil.isEmpty(parameterKey)) {
			parameterKey = "total";
		}
		if (StringUtil.isEmpty(rowsKey)) {
			rowsKey = "results";
		}

		// The total counts every match, while the rows are only the page taken from offset start
		// with at most limit entries.
		int totalCount = countVerifyInfos(findParams);
		List<Map<String, Object>> lists = (List) verifyMapper.findVerifyInfo(new RowBounds(start, limit), findParams);

		// Each row is enriched with TEMPLATE_NAME, COL_NAME, KEY_DESC and one entry per business
		// key column. Rows whose template cannot be loaded are returned unchanged.
		for (Map<String, Object> map2 : lists) {
			String templateId = (String) map2.get("TEMPLATE_ID");
			String columnId = (String) map2.get("COLUMN_ID");
			String dataKey = (String) map2.get("DATA_KEY");
			DisTemplateInfo templateInfo = getTemplate(templateId);
			if (!StringUtil.isEmpty(templateInfo)) {
				String templateName = templateInfo.getTemplateName();
				DisTemplateColumn disTemplateColumnInfo = templateInfo.getColumn(columnId);
				List<DisTemplateColumn> businessKeyList = templateInfo.getBussinessKey();
				StringBuilder keyBuilder = new StringBuilder();
				if (!StringUtil.isEmpty(businessKeyList) && StringUtil.isNotEmpty(dataKey)) {
					// DATA_KEY is split on commas and matched to the business keys by position, so
					// it needs at least as many parts as there are keys. Example: keys [ORG, ACCT]
					// and DATA_KEY "001,A9" give KEY_DESC "ORG：[001]、ACCT：[A9]", plus ORG=001 and
					// ACCT=A9 in the row.
					String[] keys = dataKey.split(",");
					for (int i = 0; i < businessKeyList.size(); i++) {
						String columnName = businessKeyList.get(i).getColumnName();
						if (keyBuilder.length() > 0) {
							keyBuilder.append("、");
						}
						keyBuilder.append(columnName).append("：[").append(keys[i]).append("]");
						map2.put(columnName, keys[i]);
					}
				}
				map2.put("TEMPLATE_NAME", templateName);
				if (!StringUtil.isEmpty(disTemplateColumnInfo)) {
					map2.put("COL_NAME", disTemplateColumnInfo.getColNameOrId());
				}
				map2.put("KEY_DESC", keyBuilder.toString());
			}
		}
		map.put(parameterKey, totalCount);
		map.put(rowsKey, lists);

		return map;
	}


	public int countVerifyInfos(String templateId, Map params) {
		Map<String, Object> findParams = buildFindParams(templateId, params);
		return verifyMapper.countVerifyInfo(findParams);
	}


	public int countVerifyInfos(Map<String, Object> findParams) {
		return verifyMapper.countVerifyInfo(findParams);
	}


	public void deleteVerifyInfos(String templateId, Map params) {
		Map<String, Object> findParams = buildFindParams(templateId, params);
		verifyMapper.deleteVerifyInfo(findParams);
	}


	public void deleteVerifyInfos(Map<String, Object> findParams) {
		verifyMapper.deleteVerifyInfo(findParams);
	}


	/**
	 * Clears earlier failures, runs the checks and returns the number of failures. In SINGLE scene
	 * the count covers the one record; in BATCH scene it covers every template in the tree within
	 * scope.
	 */
	public int verify(String templateId, Map<String, Object> params) throws Exception {
		if (StringUtil.isEmpty(templateId)) {
			String errMsg = new StringBuffer().append("未找到指定模板：[").append(templateId).append("]").toString();
			logger.error(errMsg);
			throw new Exception(errMsg);
		}

		Map<String, Object> findParams = buildFindParams(templateId, params);

		addOnlineLog("开始.校验...");

		addOnlineLog("开始.清除历史校验信息...");
		// SINGLE deletes through a copy without sublistKeys, so only templateId and dataKey reach
		// the delete and findParams itself is left unchanged.
		if (SCENE_SINGLE.equals(scene)) {
			Map<String, Object> filterFindParams = new HashMap<>();
			filterFindParams.putAll(findParams);
			filterFindParams.remove("sublistKeys");
			deleteVerifyInfos(filterFindParams);
		} else if (SCENE_BATCH.equals(scene)) {
			deleteVerifyInfos(findParams);
		}
		addOnlineLog("结束.清除历史校验信息...");

		// In BATCH scene updateVerifyStatus always returns 0, so the count is taken again with
		// findParams, whose templateIds span the main template and every sub template.
		int exceptionCount = verifyHelper(templateId, params);

		if (SCENE_BATCH.equals(scene)) {
			addOnlineLog("开始.统计异常数...");
			exceptionCount = countVerifyInfos(findParams);
			addOnlineLog("结束.统计异常数...");
		}

		addOnlineLog("结束.校验...");

		return exceptionCount;
	}

	/**
	 * The order matters. Rule and filter checks first write failures and NOPASS marks. Sub tables
	 * are verified next, so the parent's status update can see the children's NOPASS rows when it
	 * propagates them. A null params is replaced with an empty map so that later params.get calls
	 * succeed.
	 */
	private int verifyHelper(String templateId, Map<String, Object> params) {
		DisTemplateInfo templateInfo = getTemplate(templateId);
		if (StringUtil.isEmpty(params)) {
			params = new HashMap<>();
		}

		String templateName = templateInfo.getTemplateName();
		String tableName = templateInfo.getTableName();

		addOnlineLog(new StringBuffer().append("开始.模板：[").append(templateName).append("] > 表：[").append(tableName)
				.append("] 校验").toString());

		// 执行规则校验
		executeVerifyConfig(templateInfo, params);
		// 执行数据过滤校验
		executeTargetFilter(templateInfo, params);

		addOnlineLog(new StringBuffer().append("结束.模板：[").append(templateName).append("] > 表：[").append(tableName)
				.append("] 校验").toString());

		// 同步执行子表校验
		executeSublist(templateInfo, params);

		// 执行数据校验状态更新
		return updateVerifyStatus(templateInfo, params);
	}


	/**
	 * Collects column checks from the DIS_VALIDATION dictionary entry named by each column's
	 * verifyType. V1 gives the kind and V2 the regex or bean name, and regex entries also carry
	 * "value" for the message. Each column's own script is added as a third kind. Every in-scope
	 * row is then streamed and checked.
	 */
	private void executeVerifyScript(final DisTemplateInfo templateInfo, final Map<String, Object> params) {
		final Map<String, Map<String, Object>> dict = dictionaryService.getDictMapFromCache("DIS_VALIDATION");

		String templateScript = templateInfo.getVerifyScript();
		final List<Object[]> verifyList = new ArrayList<>();

		final List<DisTemplateColumn> columnList = templateInfo.getDisTemplateColumn();
		for (final DisTemplateColumn col : columnList) {
			final String verifyType = col.getVerifyType();
			String colScript = col.getVerifyScript();
			if (StringUtil.isNotEmpty(verifyType)) {
				final Map<String, Object> validation = dict.get(verifyType);
				final String verifyKind = (String) validation.get("V1");
				final String expression = (String) validation.get("V2");
				if (StringUtil.isNotEmpty(verifyKind) && StringUtil.isNotEmpty(expression)) {
					Object[] arr = null;
					if ("regex".equals(verifyKind)) {
						arr = new Object[] { col, expression, verifyKind, validation.get("value") };
					} else if ("service".equals(verifyKind)) {
						arr = new Object[] { col, expression, verifyKind };
					}
					verifyList.add(arr);
				}
			}
			if (StringUtil.isNotEmpty(colScript)) {
				verifyList.add(new Object[] { col, colScript, "script" });
			}
		}

		if (StringUtil.isNotEmpty(templateScript) || !StringUtil.isEmpty(verifyList)) {
			addOnlineLog("开始.执行内置校验、脚本校验...");

			String bussinessTName = templateInfo.getBussinessTName();
			final String sql = new StringBuffer().append("select * from ").append(bussinessTName).append(" where ")
					.append(buildSqlWhere(templateInfo, params)).toString();
			// Failures gather here and are written in groups of 5000, so memory stays bounded on
			// large tables.
			final List<Object[]> arrays = new ArrayList<>(5000);

			// The eight placeholders follow the order of each failure array; COLUMN_ID, PK_VALUE
			// and ROOT_KEY are always stored as empty strings, and the row's SUBLIST_KEY becomes
			// PARENT_KEY.
			final String saveSql = new StringBuffer()
					.append("insert into DIS_VERIFY_INFO (TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID, DATA_TABLE, PK_VALUE, PARENT_KEY, ROOT_KEY) ")
					.append("values (?, ?, ?, ?, ?, ?, '', ?, '', ?, '')").toString();

			JdbcSupportDAO.getJdbcTemplate().query(sql, new RowCallbackHandler() {
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					String userId = DisCommonHelper.getUserId();
					String templateId = templateInfo.getTemplateId();
					String bussinessTName = templateInfo.getBussinessTName();
					String sublistKey = "";
					Map<String, Object> rowData = new HashMap<>();
					// Every template column is read into rowData by its id, so each one must exist
					// in the selected table.
					for (DisTemplateColumn col : columnList) {
						String columnId = col.getColumnId();
						Object value = rs.getObject(columnId);
						rowData.put(columnId, value);
						if ("SUBLIST_KEY".equalsIgnoreCase(columnId)) {
							sublistKey = (String) value;
						}
					}
					String buildPk = DisCommonHelper.buildPk(templateInfo, rowData);
					Object disDataDate = rs.getObject("DIS_DATA_DATE");
					Object disBankId = rs.getObject("DIS_BANK_ID");
					String errorMsg = null;

					try {
						// The template-level script is evaluated against the whole row, and a
						// non-empty string result counts as a failure. Any evaluation error is
						// recorded as a fixed parse-failure message instead of stopping the scan.
						errorMsg = (String) Engine.express(templateScript, rowData);
					} catch (Exception e) {
						errorMsg = "公式解析失败，请检查公式是否正确";
						logger.error(errorMsg, e);
					}

					if (StringUtil.isNotEmpty(errorMsg)) {
						arrays.add(new Object[] { templateId, disDataDate, disBankId, userId, buildPk, errorMsg,
								bussinessTName, sublistKey });
					}

					for (Object[] o : verifyList) {
						errorMsg = null;
						final DisTemplateColumn col = (DisTemplateColumn) o[0];
						final String expression = (String) o[1];
						final String verifyKind = (String) o[2];
						String columnId = col.getColumnId();

						try {
							if ("regex".equals(verifyKind)) {
								Pattern pattern = Pattern.compile(expression);
								// matches() requires the whole value to fit the pattern. Example:
								// pattern \d{6} with value "12345" fails and records the
								// dictionary value followed by " 不正确". A null value throws inside
								// the try and is recorded as a parse failure for that column.
								if (!pattern.matcher((String) rowData.get(columnId)).matches()) {
									errorMsg = o[3] + " 不正确";
								}
							} else if ("service".equals(verifyKind)) {
								// The expression names a Spring bean that must implement
								// BaseVerify, and whatever non-empty text it returns becomes the
								// failure.
								final BaseVerify service = (BaseVerify) applicationContext.getBean(expression);
								errorMsg = service.verify(rowData, columnId);
							} else if ("script".equals(verifyKind)) {
								errorMsg = (String) Engine.express(expression, rowData);
							}
						} catch (Exception e) {
							errorMsg = new StringBuffer().append("列：[").append(columnId).append("] > 表达式：[")
									.append(expression).append("] 解析失败").toString();
							logger.error(errorMsg, e);
						}

						if (StringUtil.isNotEmpty(errorMsg)) {
							// "{0}" in any message is replaced by the column's name or id.
							// Example: "{0} is required" for column AMT becomes "AMT is required".
							errorMsg = errorMsg.replaceAll("\\{0\\}", col.getColNameOrId());
							arrays.add(new Object[] { templateId, disDataDate, disBankId, userId, buildPk, errorMsg,
									bussinessTName, sublistKey });
						}
					}

					// Flushing inside the callback keeps the buffer at most one row's failures
					// above 5000; whatever remains is written after the query ends.
					if (arrays.size() >= 5000) {
						JdbcSupportDAO.getJdbcTemplate().batchUpdate(saveSql, arrays);
						arrays.clear();
					}
				}
			});

			if (arrays.size() > 0) {
				JdbcSupportDAO.getJdbcTemplate().batchUpdate(saveSql, arrays);
				arrays.clear();
			}

			addOnlineLog("结束.执行内置校验、脚本校验...");
		}
	}

	/**
	 * Calls the template's stored procedure with bankId, dataDate and userId in that order,
	 * passing an empty string for any missing value. It does nothing when no procedure is set or
	 * params is empty.
	 */
	private void executeVerifySp(DisTemplateInfo templateInfo, Map<String, Object> params) {

		String verifySp = templateInfo.getVerifySp();

		if (StringUtil.isNotEmpty(verifySp) && !StringUtil.isEmpty(params)) {
			addOnlineLog("开始.执行存储过程校验...");

			String userId = DisCommonHelper.getUserId();
			String dataDate = "";
			String bankId = "";

			if (!StringUtil.isEmpty(params.get("dataDate"))) {
				dataDate = (String) params.get("dataDate");
			}
			if (!StringUtil.isEmpty(params.get("bankId"))) {
				bankId = (String) params.get("bankId");
			}

			String execute = new StringBuffer().append("call ").append(verifySp).append("(?, ?, ?)").toString();

			JdbcSupportDAO.getJdbcTemplate().update(execute, new Object[] { bankId, dataDate, userId });

			addOnlineLog("结束.执行存储过程校验...");
		}
	}


	/**
	 * Turns each configured rule into one INSERT ... SELECT that copies the primary key of every
	 * in-scope row matching the rule's condition into DIS_VERIFY_INFO. The SQL runs entirely in
	 * the database, and rows are never loaded into Java.
	 */
	private void executeVerifyConfig(DisTemplateInfo templateInfo, Map<String, Object> params) {

		String userId = DisCommonHelper.getUserId();
		String ssId = templateInfo.getSsId();
		String templateId = templateInfo.getTemplateId();
		String bussinessTName = templateInfo.getBussinessTName();
		Map<String, Rule> rule_default = new HashMap<>();
		// All rules are loaded and keyed by ruleId, so each config can find its rule without
		// another query.
		List<Rule> list = ruleMapper.queryRule();

		for (Rule rule : list) {
			rule_default.put(rule.getRuleId(), rule);
		}
		String sqlField = DisCommonHelper.buildPkSqlFiled(templateInfo, null);
		// PARENT_KEY copies the SUBLIST_KEY column only when the key SQL uses that column;
		// otherwise it stores the literal ''.
		String parentKey = "''";
		if (sqlField.indexOf("SUBLIST_KEY") != -1) {
			parentKey = "SUBLIST_KEY";
		}

		String sqlWhere = buildSqlWhere(templateInfo, params);
		List<Map<String, Object>> verifyConfigs = (List) ruleMapper.queryVerifyConfig(templateId, ssId);

		if (!StringUtil.isEmpty(verifyConfigs)) {
			addOnlineLog("开始.执行规则校验...");

			StringBuffer sql = new StringBuffer();
			sql.append(
					"insert into DIS_VERIFY_INFO (TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID, DATA_TABLE, PK_VALUE, PARENT_KEY, ROOT_KEY) ");
			sql.append("select ");
			// The ${...} placeholders are filled later for each rule from params2, whose values
			// are escaped first.
			sql.append("\t'${templateId}', DIS_DATA_DATE, DIS_BANK_ID, '${userId}', ").append(sqlField).append(", ");
			sql.append("\t'${ruleDescribe}', '${columnId}', '${tableName}', '', ").append(parentKey).append(", '' ");
			sql.append("from ").append(bussinessTName).append(" where ").append(sqlWhere);

			// 每批最多执行 101 条校验语句
			int i = 1, j = 0;
			List<String> batch = new ArrayList<>();
			for (Map<String, Object> verifyRule : verifyConfigs) {

				Rule rule = rule_default.get(verifyRule.get("RULE_ID"));
				// A config whose rule is missing is logged with a metadata exception and skipped,
				// and the rest still run.
				if (rule == null) {
					logger.error("未找到指定校验规则：", new JesMetaDataDefineException(new StringBuffer().append("模板：[")
							.append(templateId).append("] > 列：[").append((String) verifyRule.get("COL_ID"))
							.append("] 校验规则设置异常").toString()));
					continue;
				}

				String exp = rule.getDomeSql();

				// With no FILTER_SQL the "AND ${FILTER_SQL}" fragment is removed so no unfilled
				// placeholder reaches the SQL. The match is case-sensitive and needs at least one
				// space after AND.
				if (StringUtil.isEmpty((String) verifyRule.get("FILTER_SQL"))) {
					exp = exp.replaceAll("AND[ ]+\\$\\{FILTER_SQL\\}", "");
				}

				// The rule's sample SQL is filled from the config row itself, and that filling
				// does not escape values.
				String sqlWhere2 = StringUtil.makeTruthString(exp, verifyRule);
				StringBuffer sql2 = new StringBuffer();
				// The rule condition is wrapped in parentheses after the scope condition, so an OR
				// inside it cannot widen the scope.
				sql2.append(sql).append(" and (").append(sqlWhere2).append(")");

				EasyMap params2 = new EasyMap().putValue("templateId", templateId).putValue("userId", userId)
						.putValue("ruleDescribe", verifyRule.get("RULE_DES"))
						.putValue("columnId", verifyRule.get("COL_ID")).putValue("tableName", bussinessTName);
				batch.add(StringUtil.makeTruthString(sql2.toString(), escapeSqlLiterals(params2)));

				if (++j > 100) {
					addOnlineLog("开始.执行模板 [" + bussinessTName + "] 第 [" + i + "] 批（" + j + " 条）校验语句...");
					for (String s : batch) {
						addOnlineLog("校验语句 [" + s + "]");
					}
					JdbcSupportDAO.getJdbcTemplate().batchUpdate(batch.toArray(new String[0]));
					addOnlineLog("结束.执行模板 [" + bussinessTName + "] 第 [" + i + "] 批（" + j + " 条）校验语句...");
					i++;
					j = 0;
					batch = new ArrayList<>();
				}
			}
			if (j > 0) {
				addOnlineLog("开始.执行模板 [" + bussinessTName + "] 第 [" + i + "] 批（" + j + " 条）校验语句...");
				for (String s : batch) {
					addOnlineLog("校验语句 [" + s + "]");
				}
				JdbcSupportDAO.getJdbcTemplate().batchUpdate(batch.toArray(new String[0]));
				addOnlineLog("结束.执行模板 [" + bussinessTName + "] 第 [" + i + "] 批（" + j + " 条）校验语句...");
			}

			addOnlineLog("结束.执行规则校验...");
		}
	}


	/**
	 * Marks as NOPASS every in-scope row that is missing from the subset matching the template's
	 * target filter, matching rows by primary key through the ot and it aliases. It then stores
	 * one summary failure with an empty DATA_KEY. It does nothing without a filter or with empty
	 * params.
	 */
	private void executeTargetFilter(DisTemplateInfo templateInfo, Map<String, Object> params) {
		String userId = DisCommonHelper.getUserId();
		String templateId = templateInfo.getTemplateId();
		String bussinessTName = templateInfo.getBussinessTName();

		String targetFilter = templateInfo.getTargetFilter();
		String filterBrief = templateInfo.getFilterBrief();

		if (StringUtil.isNotEmpty(targetFilter) && !StringUtil.isEmpty(params)) {
			String dataDate = "";
			String bankId = "";

			if (!StringUtil.isEmpty(params.get("dataDate"))) {
				dataDate = (String) params.get("dataDate");
			}
			if (!StringUtil.isEmpty(params.get("bankId"))) {
				bankId = (String) params.get("bankId");
			}

			addOnlineLog("开始.执行数据过滤校验...");
			// Values in params are escaped before they are placed into the filter text, and the
			// original map is left unchanged.
			String tFilter = StringUtil.makeTruthString(targetFilter, escapeSqlLiterals(params));
			String outPkField = DisCommonHelper.buildPkSqlFiled(templateInfo, "ot");
			String inPkField = DisCommonHelper.buildPkSqlFiled(templateInfo, "it");

			// This scope leaves out rows flagged D and rows already marked PASS.
			String sqlWhere = buildSqlWhere(templateInfo, params);

			// 不满足模板数据过滤条件的记录置为 NOPASS
			String updateSql = new StringBuffer().append("update ").append(bussinessTName)
					.append(" ot set DIS_VERIFY_STATUS = 'NOPASS' where not exists (")
					.append("\tselect 1 from (").append("\t\tselect * from ").append(bussinessTName).append(" where ")
					.append(sqlWhere).append(" and ").append(tFilter).append("\t) it where ").append(inPkField)
					.append(" = ").append(outPkField).append(") and ").append(sqlWhere).toString();
			int changeNum = JdbcSupportDAO.getJdbcTemplate().update(updateSql);
			if (changeNum > 0) {
				// Without a configured brief the count goes into a default message. Example: 12
				// updated rows give "有 [12] 条数据未通过模板定义的数据过滤校验".
				if (StringUtil.isEmpty(filterBrief)) {
					filterBrief = new StringBuffer().append("有 [").append(changeNum)
							.append("] 条数据未通过模板定义的数据过滤校验").toString();
				}
				String insertSql = new StringBuffer()
						.append("insert into DIS_VERIFY_INFO (TEMPLATE_ID, DATA_DATE, INST_ID, USER_ID, DATA_KEY, ERROR_INFO, COLUMN_ID, DATA_TABLE, PK_VALUE, PARENT_KEY, ROOT_KEY) ")
						.append("values (?, ?, ?, ?, '', ?, '', ?, '', '', '')").toString();

				Object[] args = new Object[] { templateId, dataDate, bankId, userId, filterBrief, bussinessTName };
				JdbcSupportDAO.getJdbcTemplate().update(insertSql, args);
			}
			addOnlineLog("结束.执行数据过滤校验...");
		}
	}


	/**
	 * Only BATCH scene reaches the loop. Each sub template listed in a sublist column is verified
	 * through verifyHelper, which recurses again into that template's own sublists.
	 */
	private void executeSublist(DisTemplateInfo templateInfo, Map<String, Object> params) {

		if (SCENE_SINGLE.equals(scene)) {
			return;
		}

		String templateName = templateInfo.getTemplateName();
		String bussinessTName = templateInfo.getBussinessTName();

		List<DisTemplateColumn> columns = templateInfo.getSublistCols();

		if (!StringUtil.isEmpty(columns)) {
			addOnlineLog(new StringBuffer().append("开始.模板：[").append(templateName).append("] > 表：[")
					.append(bussinessTName).append("] 子表校验").toString());
			for (DisTemplateColumn col : columns) {
				String itemTypeArguments = col.getItemTypeArguments();

				if (StringUtil.isNotEmpty(itemTypeArguments)) {
					// Sub templates receive only dataDate and bankId, so their scope is set by
					// date and bank alone.
					Map<String, Object> params2 = new HashMap<>();
					if (SCENE_SINGLE.equals(scene)) {
						params2.put("sublistKey", DisCommonHelper.buildSublistKey(col, params));
					} else {
						params2.put("dataDate", params.get("dataDate"));
						params2.put("bankId", params.get("bankId"));
					}
					String[] subTemplateIds = itemTypeArguments.split(",");
					for (String subTemplateId : subTemplateIds) {
						subTemplateId = subTemplateId.trim();
						// The first failing sub template is logged and rethrown, which skips any
						// remaining sub templates.
						try {
							verifyHelper(subTemplateId, params2);
						} catch (Exception e) {
							logger.error(e.getMessage());
							throw e;
						}
					}
				}
			}
			addOnlineLog(new StringBuffer().append("结束.模板：[").append(templateName).append("] > 表：[")
					.append(bussinessTName).append("] 子表校验").toString());
		}
	}


	/**
	 * In SINGLE scene it counts the record's failures, marks the record NOPASS if there are any
	 * and PASS otherwise, and returns that count. In BATCH scene it sets statuses with a few wide
	 * updates and always returns 0.
	 */
	private int updateVerifyStatus(DisTemplateInfo templateInfo, Map<String, Object> params) {
		String templateId = templateInfo.getTemplateId();
		String bussinessTName = templateInfo.getBussinessTName();

		int questionCount = 0;

		Map<String, Object> findParams = buildFindParams(templateInfo, params);

		if (SCENE_SINGLE.equals(scene)) {
			StringBuffer updateVerifyStatus = new StringBuffer();
			String sqlWhere = DisCommonHelper.buildPkSqlWhere(templateInfo, params, null);
			questionCount = countVerifyInfos(findParams);
			if (questionCount > 0) {
				updateVerifyStatus.append("update ").append(bussinessTName)
						.append(" set DIS_VERIFY_STATUS = 'NOPASS' where ").append(sqlWhere);
			} else {
				updateVerifyStatus.append("update ").append(bussinessTName)
						.append(" set DIS_VERIFY_STATUS = 'PASS' where ").append(sqlWhere);
			}
			JdbcSupportDAO.getJdbcTemplate().update(updateVerifyStatus.toString());
		} else if (SCENE_BATCH.equals(scene)) {
			// One scope covers the failure table by template, date and institution. The other
			// covers the business table without the PASS filter, so every non-deleted in-scope row
			// can be updated again.
			String vs_sqlWhere = buildSqlWhere(templateInfo, params, true, true);
			String dt_sqlWhere = buildSqlWhere(templateInfo, params, false, false);
			// 未通过模板数据过滤校验的记录不回置 PASS
			String passFilter = StringUtil.isNotEmpty(templateInfo.getTargetFilter()) && !StringUtil.isEmpty(params) ? " and ("
					+ StringUtil.makeTruthString(templateInfo.getTargetFilter(), escapeSqlLiterals(params)) + ")" : "";

			String sql1 = new StringBuffer().append("select count(distinct DATA_KEY) from DIS_VERIFY_INFO where ")
					.append(vs_sqlWhere).toString();
			String sql2 = new StringBuffer().append("select count(1) from ").append(bussinessTName).append(" where ")
					.append(dt_sqlWhere).toString();

			int num1 = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql1, Integer.class);
			int num2 = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql2, Integer.class);
			List<String> list = new ArrayList<>();
			// 异常数据超过半数时先整体置为 NOPASS 再回置 PASS，否则反之
			if (num1 > (num2 / 2)) {
				list.add(new StringBuffer().append("update ").append(bussinessTName)
						.append(" set DIS_VERIFY_STATUS = 'NOPASS' where ")
						.append(" (DIS_VERIFY_STATUS is null or DIS_VERIFY_STATUS <> 'NOPASS') and ").append(dt_sqlWhere)
						.toString());
				String sqlField = DisCommonHelper.buildPkSqlFiled(templateInfo, "t");
				list.add(new StringBuffer().append("update ").append(bussinessTName)
						.append(" t set DIS_VERIFY_STATUS = 'PASS' where not exists (")
						.append("\tselect 1 from DIS_VERIFY_INFO where ").append("\t(TEMPLATE_ID = '")
						.append(templateId).append("' and DATA_KEY = ").append(sqlField).append(") ")
						.append(") and (DIS_VERIFY_STATUS is null or DIS_VERIFY_STATUS <> 'PASS') and ")
						.append(dt_sqlWhere).append(passFilter).toString());
			} else {
				list.add(new StringBuffer().append("update ").append(bussinessTName)
						.append(" set DIS_VERIFY_STATUS = 'PASS' where ")
						.append(" (DIS_VERIFY_STATUS is null or DIS_VERIFY_STATUS <> 'PASS') and ").append(dt_sqlWhere)
						.append(passFilter).toString());
				String sqlField = DisCommonHelper.buildPkSqlFiled(templateInfo, "t");
				list.add(new StringBuffer().append("update ").append(bussinessTName)
						.append(" t set DIS_VERIFY_STATUS = 'NOPASS' where exists (")
						.append("\tselect 1 from DIS_VERIFY_INFO where ").append("\t(TEMPLATE_ID = '")
						.append(templateId).append("' and DATA_KEY = ").append(sqlField).append(") ")
						.append(") and (DIS_VERIFY_STATUS is null or DIS_VERIFY_STATUS <> 'NOPASS') and ")
						.append(dt_sqlWhere).toString());
			}
			// A parent row becomes NOPASS when any NOPASS row in a sub template's table has a
			// SUBLIST_KEY equal to the parent's key field for that column.
			List<DisTemplateColumn> columns = templateInfo.getSublistCols();
			if (!StringUtil.isEmpty(columns)) {
				for (DisTemplateColumn col : columns) {
					String sqlKeyField = DisCommonHelper.buildSublistKeySqlFiled(col, "t");
					String itemTypeArguments = col.getItemTypeArguments();
					if (StringUtil.isNotEmpty(itemTypeArguments)) {
						String[] ids = itemTypeArguments.split(",");
						for (String id : ids) {
							DisTemplateInfo disTemplateInfo = getTemplate(id.trim());
							if (!StringUtil.isEmpty(disTemplateInfo)) {
								list.add(new StringBuffer().append("update ").append(bussinessTName)
										.append(" t set DIS_VERIFY_STATUS = 'NOPASS' where exists (")
										.append("\tselect 1 from ").append(disTemplateInfo.getTableName())
										.append("\twhere DIS_VERIFY_STATUS = 'NOPASS' and SUBLIST_KEY = ")
										.append(sqlKeyField)
										.append(") and (DIS_VERIFY_STATUS is null or DIS_VERIFY_STATUS <> 'NOPASS') and ")
										.append(dt_sqlWhere).toString());
							}
						}

					}
				}
			}
			addOnlineLog(new StringBuffer().append("开始.更新模板：[").append(templateId).append("] > 表：[")
					.append(bussinessTName).append("] 数据状态...").toString());
			for (String s : list) {
				// Every statement runs in limited batches of 10000 rows, in list order, so the
				// later corrections see the earlier mass update.
				runBigSql(s, null, 1, 10000);
			}
			addOnlineLog(new StringBuffer().append("结束.更新模板：[").append(templateId).append("] > 表：[")
					.append(bussinessTName).append("] 数据状态...").toString());
		}
		return questionCount;
	}


	/**
	 * 分批执行更新语句，影响行数达到批量大小时继续执行下一批
	 */
	private void runBigSql(String sql, Object[] args, int batchNo, int batchSize) {
		// Limits each run to batchSize rows with Oracle rownum or MySQL limit, and repeats while a
		// run changes at least batchSize rows. Example: 25000 matching rows run as batches 1
		// (10000), 2 (10000) and 3 (5000). The statement must end in a WHERE condition and stop
		// matching rows once they are updated.
		int changeNumber = 0;
		DBType dataBaseType = JdbcSupportDAO.getDbType();
		StringBuffer updateSql = new StringBuffer(sql);
		// For DB2 nothing is appended, so the first run updates every matching row and a second
		// run finds none.
		if (dataBaseType.equals(DBType.oracle)) {
			updateSql.append(" and rownum <= ").append(batchSize);
		} else if (dataBaseType.equals(DBType.db2)) {
		} else if (dataBaseType.equals(DBType.mysql)) {
			updateSql.append(" limit ").append(batchSize);
		}

		addOnlineLog(new StringBuffer().append("开始.执行：[").append(sql).append("] 更新第 [").append(batchNo)
				.append("] 批（" + batchSize + " 条）数据...").toString());
		try {
			if (StringUtil.isEmpty(args)) {
				changeNumber = JdbcSupportDAO.getJdbcTemplate().update(updateSql.toString());
			} else {
				changeNumber = JdbcSupportDAO.getJdbcTemplate().update(updateSql.toString(), args);
			}
		} catch (Exception e) {
			logger.error("SQL 语句执行异常：", e);
			throw e;
		}
		addOnlineLog(new StringBuffer().append("结束.执行：[").append(sql).append("] 更新第 [").append(batchNo).append("] 批（" + batchSize
				+ " 条）数据，实际影响 [" + changeNumber + "] 条数据...").toString());
		if (changeNumber >= batchSize) {
			runBigSql(sql, args, batchNo + 1, batchSize);
		}
	}


	/**
	 * This is the business-table scope used by the checks. It leaves out deleted rows and rows
	 * already marked PASS.
	 */
	private String buildSqlWhere(DisTemplateInfo templateInfo, Map<String, Object> params) {
		return buildSqlWhere(templateInfo, params, true, false);
	}


	/**
	 * 复制参数，并将字符串值中的单引号转义为 SQL 字面量形式
	 */
	private static Map<String, Object> escapeSqlLiterals(Map<String, Object> params) {
		// Returns a new map in which single quotes in string values are doubled, so O'Brien
		// becomes O''Brien. Other value types are copied unchanged, and params must not be null.
		Map<String, Object> escaped = new HashMap<>();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof String) {
				value = ((String) value).replace("'", "''");
			}
			escaped.put(entry.getKey(), value);
		}
		return escaped;
	}


	/**
	 * isDefSql 为 true 时生成 DIS_VERIFY_INFO 表的条件，否则生成业务表的条件
	 */
	private String buildSqlWhere(DisTemplateInfo templateInfo, Map<String, Object> params, boolean isStatus,
								 boolean isDefSql) {
		// params must not be null. dataDate, bankId and sublistKey have their quotes doubled
		// before they are inlined.
		String userId = DisCommonHelper.getUserId();
		String ssId = templateInfo.getSsId();
		String templateId = templateInfo.getTemplateId();
		String authMode = templateInfo.getV7();

		String dataDate = "";
		String bankId = "";
		String sublistKey = "";

		if (!StringUtil.isEmpty(params.get("dataDate"))) {
			dataDate = ((String) params.get("dataDate")).replace("'", "''");
		}
		if (!StringUtil.isEmpty(params.get("bankId"))) {
			bankId = ((String) params.get("bankId")).replace("'", "''");
		}
		if (!StringUtil.isEmpty(params.get("sublistKey"))) {
			sublistKey = ((String) params.get("sublistKey")).replace("'", "''");
		}

		StringBuffer sqlWhere = new StringBuffer();

		// For the failure table in SINGLE scene no condition is produced, so the result is an
		// empty string.
		if (isDefSql) {
			if (SCENE_SINGLE.equals(scene)) {
			} else if (SCENE_BATCH.equals(scene)) {
				sqlWhere.append(" TEMPLATE_ID = '").append(templateId).append("' ");
				if (StringUtil.isNotEmpty(dataDate) && !"2099-12-31".equals(dataDate)) {
					sqlWhere.append(" and DATA_DATE = '").append(dataDate).append("' ");
				}
				// With inst_auth and authority checks on, institutions are limited to those
				// granted to the current user for this ssId; otherwise a bankId other than GLOBAL
				// filters directly.
				if ("inst_auth".equals(authMode) && !ignoreAuth) {
					sqlWhere.append(" and INST_ID in (select INST_ID from jes_inst_authority where SS_ID = '")
							.append(ssId).append("' and USER_ID = '").append(userId).append("') ");
				} else {
					if (StringUtil.isNotEmpty(bankId) && !"GLOBAL".equals(bankId)) {
						sqlWhere.append(" and INST_ID = '").append(bankId).append("' ");
					}
				}
			}
		} else {
			// Rows whose DIS_OPERATE_FLAG is D are always left out, and a null flag counts as
			// kept.
			sqlWhere.append(" (DIS_OPERATE_FLAG <> 'D' or DIS_OPERATE_FLAG is null) ");

			if (isStatus) {
				sqlWhere.append(" and (DIS_VERIFY_STATUS is null or DIS_VERIFY_STATUS <> 'PASS') ");
			}

			if (SCENE_SINGLE.equals(scene)) {
				String sqlWhere2 = DisCommonHelper.buildPkSqlWhere(templateInfo, params, null);
				if (StringUtil.isNotEmpty(sqlWhere2)) {
					sqlWhere.append(" and ").append(sqlWhere2);
				}
				if (StringUtil.isNotEmpty(sublistKey)) {
					sqlWhere.append(" and SUBLIST_KEY = '").append(sublistKey).append("'");
				}
			} else if (SCENE_BATCH.equals(scene)) {
				// Example in BATCH scene with bankId B01, no date and isStatus true: the flag
				// clause, then the PASS clause, then " and DIS_BANK_ID = 'B01' ".
				if (StringUtil.isNotEmpty(dataDate) && !"2099-12-31".equals(dataDate)) {
					sqlWhere.append(" and DIS_DATA_DATE = '").append(dataDate).append("' ");
				}
				if ("inst_auth".equals(authMode) && !ignoreAuth) {
					sqlWhere.append(" and DIS_BANK_ID in (select INST_ID from jes_inst_authority where SS_ID = '")
							.append(ssId).append("' and USER_ID = '").append(userId).append("') ");
				} else {
					if (StringUtil.isNotEmpty(bankId) && !"GLOBAL".equals(bankId)) {
						sqlWhere.append(" and DIS_BANK_ID = '").append(bankId).append("' ");
					}
				}
			}
		}
		return sqlWhere.toString();
	}
}
