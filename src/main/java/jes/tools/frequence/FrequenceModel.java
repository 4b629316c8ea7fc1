/*
 * Lists every FrequenceType as a code-to-name pair in declaration order, DAY through YEAR.
 * getFreqs reshapes each entry of getFreqsMap into a two-entry map with the keys "key" and
 * "value".
 */
package jes.tools.frequence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 可选的报送频率：全部频率，名称为 FrequenceType 自带的名称
 */
public class FrequenceModel {

	/**
	 * 频率列表，每项 key 为代码、value 为名称
	 */
	public static List<Map<String, String>> getFreqs(String ssId) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map.Entry<String, String> e : getFreqsMap(ssId).entrySet()) {
			// LinkedHashMap keeps "key" before "value" when an item is iterated or serialized.
			Map<String, String> item = new LinkedHashMap<String, String>();
			item.put("key", e.getKey());
			item.put("value", e.getValue());
			list.add(item);
		}
		return list;
	}

	/**
	 * 频率代码到名称
	 */
	public static Map<String, String> getFreqsMap(String ssId) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (FrequenceType t : FrequenceType.values()) {
			map.put(t.name(), t.getText());
		}
		return map;
	}
}
