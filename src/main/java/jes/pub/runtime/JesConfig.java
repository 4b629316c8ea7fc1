/*
 * Reads parameters from jes_ss_config through a registered cache, whose loader reads the row for a
 * key that has no cached value. Every typed overload goes through getConfigValue(key), which maps
 * null and empty to unset before any default applies.
 */
package jes.pub.runtime;

import java.util.List;

import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.ObjectBuilder;
import jes.utils.CacheUtil;

/**
 * 系统参数，取自 jes_ss_config。
 * <ul>
 * <li>键 "X.Y" 对应 SS_ID='X'、ITEM_ID='Y' 的记录；不含点的键为全局参数，对应 SS_ID='JES'</li>
 * <li>未配置或配置为空时视为未设置，取调用方给出的默认值</li>
 * <li>取值缓存在 CacheUtil 中，刷新缓存后重新读取</li>
 * </ul>
 */
public class JesConfig {

	private static final String CONFIG_CACHE = "JES_CONFIG_CACHE";

	private static final String GLOBAL_SS_ID = "JES";

	static {
		CacheUtil.registerCache(CONFIG_CACHE, "系统参数缓存", GLOBAL_SS_ID);
	}

	/**
	 * @return 参数值，未设置时为 null
	 */
	public static String getConfigValue(final String key) {
		String value = (String) CacheUtil.getCacheValue(CONFIG_CACHE, key, new ObjectBuilder() {
			@Override
			public Object getObject() {
				return load(key);
			}
		});
		// load returns an empty string rather than null for a missing row; here both empty and
		// null count as unset.
		return value == null || value.isEmpty() ? null : value;
	}

	public static String getConfigValue(String key, String defaultValue) {
		String value = getConfigValue(key);
		return value == null ? defaultValue : value;
	}

	public static long getConfigValue(String key, long defaultValue) {
		String value = getConfigValue(key);
		// The value is trimmed before parsing; a non-numeric value throws NumberFormatException
		// instead of falling back to the default.
		return value == null ? defaultValue : Long.parseLong(value.trim());
	}

	/**
	 * 读库；无记录时返回空串（缓存为“未设置”）。
	 */
	private static String load(String key) {
		// Only the first dot splits the key, so "A.B.C" gives SS_ID A and ITEM_ID "B.C". With no
		// dot, dot is -1 and substring(0) keeps the whole key.
		int dot = key.indexOf('.');
		String ssId = dot < 0 ? GLOBAL_SS_ID : key.substring(0, dot);
		String itemId = key.substring(dot + 1);
		List<String> values = JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select ITEM_VALUE from jes_ss_config where SS_ID=? and ITEM_ID=?", String.class, ssId, itemId);
		return values.isEmpty() || values.get(0) == null ? "" : values.get(0);
	}
}
