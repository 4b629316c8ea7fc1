package jes.pub.runtime;

import java.util.List;

import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.ObjectBuilder;
import jes.utils.CacheUtil;

import org.apache.log4j.Logger;

/**
 * 系统参数，取自 jes_ss_config。
 * <ul>
 * <li>键 "X.Y" 对应 SS_ID='X'、ITEM_ID='Y' 的记录；不含点的键为全局参数，对应 SS_ID='JES'</li>
 * <li>未配置或配置为空时视为未设置，取调用方给出的默认值</li>
 * <li>取值缓存在 CacheUtil 中，刷新缓存后重新读取</li>
 * </ul>
 */
public class JesConfig {

	private static final Logger logger = Logger.getLogger(JesConfig.class);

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
		return value == null || value.isEmpty() ? null : value;
	}

	public static String getConfigValue(String key, String defaultValue) {
		String value = getConfigValue(key);
		return value == null ? defaultValue : value;
	}

	public static long getConfigValue(String key, long defaultValue) {
		String value = getConfigValue(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			logger.warn("参数[" + key + "]的值[" + value + "]不是整数，按默认值" + defaultValue + "处理");
			return defaultValue;
		}
	}

	/**
	 * 读库；无记录时返回空串（缓存为“未设置”），读库失败返回 null（不缓存，下次重读）。
	 */
	private static String load(String key) {
		int dot = key.indexOf('.');
		String ssId = dot < 0 ? GLOBAL_SS_ID : key.substring(0, dot);
		String itemId = key.substring(dot + 1);
		try {
			List<String> values = JdbcSupportDAO.getJdbcTemplate().queryForList(
					"select ITEM_VALUE from jes_ss_config where SS_ID=? and ITEM_ID=?", String.class, ssId, itemId);
			return values.isEmpty() || values.get(0) == null ? "" : values.get(0);
		} catch (Exception e) {
			logger.error("读取系统参数[" + key + "]失败", e);
			return null;
		}
	}
}
