package jes.tools.frequence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.pub.runtime.JesConfig;
import jes.subsystem.s.MessagesSupport;
import jes.utils.StringUtil;

/**
 * 子系统可选的报送频率。配置项 <ssId>.<ssId>_FREQENCE 为逗号分隔的频率代码，未配置时为全部频率
 */
public class FrequenceModel {

	/**
	 * 频率列表，每项 key 为代码、value 为名称
	 */
	public static List<Map<String, String>> getFreqs(String ssId) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map.Entry<String, String> e : getFreqsMap(ssId).entrySet()) {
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
		String codes = StringUtil.isBlank(ssId) ? null : JesConfig.getConfigValue(ssId + "." + ssId + "_FREQENCE", "");
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (FrequenceType t : FrequenceType.values()) {
			if (StringUtil.isBlank(codes) || ("," + codes.replace(" ", "").toUpperCase() + ",").contains("," + t.name() + ",")) {
				map.put(t.name(), MessagesSupport.getMessage("jes.tools.frequence.FrequenceType." + t.name(), null, t.getText(), null));
			}
		}
		return map;
	}
}
