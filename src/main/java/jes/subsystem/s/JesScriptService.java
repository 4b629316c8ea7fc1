/*
 * Fetches one jes_script row per resource, subsystem and purpose through a registered cache, and
 * exposes either the whole row or its SCRIPT_CONTENT. The Spring-created bean is published in a
 * static field for getInstance.
 */
package jes.subsystem.s;

import java.util.List;
import java.util.Map;

import jes.tools.ObjectBuilder;
import jes.utils.CacheUtil;

import org.springframework.stereotype.Service;

/**
 * 脚本配置（jes_script），按 RES_ID + SS_ID + FOR_WHAT 取一行，结果缓存。
 */
@Service
public class JesScriptService {
	private static final String SCRIPT_CACHE = "jes.subsystem.s.JesScriptService";
	private static JesScriptService instance;

	static {
		CacheUtil.registerCache(SCRIPT_CACHE, "脚本配置缓存", "JES");
	}

	public JesScriptService() {
		instance = this;
	}

	public static JesScriptService getInstance() {
		return instance;
	}

	/**
	 * 整行（键为大写列名 SCRIPT_CONTENT、V1、V2 ...），没有定义时为 null。
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getScriptMap(final String resId, final String ssId, final String forWhat) {
		// The parts are joined with tabs so they cannot run together: ("ab","c") and ("a","bc")
		// give different keys.
		return (Map<String, Object>) CacheUtil.getCacheValue(SCRIPT_CACHE, resId + "\t" + ssId + "\t" + forWhat,
				new ObjectBuilder() {
					@Override
					public Object getObject() {
						List<Map<String, Object>> rows = JdbcSupportDAO.getJdbcTemplate().queryForList(
								"select * from jes_script where RES_ID=? and SS_ID=? and FOR_WHAT=?", resId, ssId, forWhat);
						// When several rows match, only the first is used; with no match the
						// loader returns null.
						return rows.isEmpty() ? null : rows.get(0);
					}
				});
	}

	/**
	 * SCRIPT_CONTENT，没有定义时为 null。
	 */
	public String getScriptContent(String resId, String ssId, String forWhat) {
		Map<String, Object> row = getScriptMap(resId, ssId, forWhat);
		// Null when no row matches or when the row's SCRIPT_CONTENT is null.
		return row == null ? null : (String) row.get("SCRIPT_CONTENT");
	}
}
