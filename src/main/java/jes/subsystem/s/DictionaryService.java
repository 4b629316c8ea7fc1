/*
 * Loads each dictionary type once through a registered cache as a list of case-insensitive item
 * maps. Callers receive copies, either as a list or as a DictMap keyed by DICT_KEY. The
 * constructor stores the Spring-created bean in a static field, so code outside Spring can reach
 * it through getInstance.
 */
package jes.subsystem.s;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.tools.ObjectBuilder;
import jes.utils.CacheUtil;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * 数据字典（jes_dictionary），按字典类型缓存。每个字典项是一个不区分大小写的 Map：
 * key = DICT_KEY，value = DICT_VALUE，v1/v2/v3（也可用 V1/V2/V3 读取）。
 * 返回的列表和 Map 都是新的副本，调用方可以修改。未定义的类型返回空列表/空 Map。
 */
@Service
public class DictionaryService {
	private static final String DICT_CACHE = "jes.subsystem.s.DictionaryService";
	/**
	 * Set by the constructor, so it stays null until the bean is created and a second instance
	 * would replace it.
	 */
	private static DictionaryService instance;

	static {
		CacheUtil.registerCache(DICT_CACHE, "数据字典缓存", "JES");
	}

	public DictionaryService() {
		instance = this;
	}

	public static DictionaryService getInstance() {
		return instance;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, String>> loadDict(final String dictType) {
		// The cached list is shared by every caller, which is why the public methods copy each
		// item before returning it.
		return (List<Map<String, String>>) CacheUtil.getCacheValue(DICT_CACHE, dictType, new ObjectBuilder() {
			@Override
			public Object getObject() {
				return JdbcSupportDAO.getJdbcTemplate().query(
						"select DICT_KEY,DICT_VALUE,V1,V2,V3 from jes_dictionary where DICT_TYPE=? order by DICT_KEY",
						new RowMapper<Map<String, String>>() {
							@Override
							public Map<String, String> mapRow(ResultSet rs, int rowNum) throws SQLException {
								Map<String, String> item = new LinkedCaseInsensitiveMap<String>();
								item.put("key", rs.getString("DICT_KEY"));
								item.put("value", rs.getString("DICT_VALUE"));
								item.put("v1", rs.getString("V1"));
								item.put("v2", rs.getString("V2"));
								item.put("v3", rs.getString("V3"));
								return item;
							}
						}, dictType);
			}
		});
	}

	/**
	 * Shallow copy into a new case-insensitive map, so a caller can change its item without
	 * touching the cached one.
	 */
	private static Map<String, String> copy(Map<String, String> item) {
		Map<String, String> one = new LinkedCaseInsensitiveMap<String>();
		one.putAll(item);
		return one;
	}

	public List<Map<String, String>> getDictListFromCache(String dictType) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> item : loadDict(dictType)) {
			list.add(copy(item));
		}
		return list;
	}

	/**
	 * DICT_KEY 到字典项的有序 Map。
	 */
	public DictMap getDictMapFromCache(String dictType) {
		DictMap map = new DictMap();
		for (Map<String, String> item : loadDict(dictType)) {
			// Rows arrive sorted by DICT_KEY. If a key repeats, the last row's item is kept at the
			// position of the key's first insertion.
			map.put(item.get("key"), copy(item));
		}
		return map;
	}

	/**
	 * 字典 Map（DICT_KEY 到字典项）。调用方把它赋给 Map&lt;String, Map&lt;String, String&gt;&gt;、
	 * Map&lt;String, Map&lt;String, Object&gt;&gt; 和 Map&lt;String, Object&gt;，所以类本身不带泛型；
	 * get(String) 返回带类型的字典项。
	 */
	@SuppressWarnings({ "rawtypes", "serial" })
	public static class DictMap extends LinkedHashMap {
		// This overloads Map.get(Object) rather than overriding it, so only calls made with a
		// String-typed argument through a DictMap reference get the typed result.
		@SuppressWarnings("unchecked")
		public Map<String, String> get(String key) {
			return (Map<String, String>) super.get(key);
		}
	}
}
