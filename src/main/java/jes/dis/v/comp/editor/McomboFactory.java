/*
 * Builds the client model for a multi-select dictionary editor on top of the base model. It loads
 * the dictionary list named by the column's item type arguments from the cache and turns it into
 * an option list for the combo and a key-to-label JSON map for rendering stored keys. It also adds
 * the delimiter used to join selected keys.
 */
package jes.dis.v.comp.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.entity.dis.DisTemplateColumn;
import jes.pub.runtime.JesConfig;
import jes.subsystem.s.DictionaryService;
import jes.utils.StringUtil;

/**
 * 多选字典编辑器。
 * <ul>
 * <li>itemTypeArguments:字典常量编号</li>
 * <li>ssId.MCOMBO_DELIMITER:多选字典分隔符。配置在全局配置项中。默认逗号,</li>
 * </ul>
 */
public class McomboFactory extends ComboFactory {

	@Override
	public Map<String, Object> getModel(DisTemplateColumn disTemplateColumn, Map<String, Object> paramMap, boolean isGrid) {
		Map<String, Object> rs = getBaseModel(disTemplateColumn, paramMap, isGrid);
		Map rendererMap = new HashMap();

		/* 拼装字典选项，首项为空 */

		List columnItemComBox = new ArrayList();
		List list = DictionaryService.getInstance().getDictListFromCache(disTemplateColumn.getItemTypeArguments());

		// A first option with a null key and no value lets the user clear the selection.
		Map temp = new HashMap();
		temp.put("key", null);
		columnItemComBox.add(temp);
		for (java.util.Iterator it = list.iterator(); it.hasNext();) {
			Map m = (Map) it.next();
			temp = new HashMap();
			temp.put("key", m.get("key"));
			temp.put("value", m.get("value"));
			columnItemComBox.add(temp);
			// The renderer map has no blank entry, and a repeated dictionary key keeps the value
			// of its last occurrence.
			rendererMap.put(m.get("key"), m.get("value"));
		}
		rs.put("rendererMap", StringUtil.jsonFromObject(rendererMap));
		rs.put("xtype", disTemplateColumn.getItemType());
		rs.put("columnItemComBox", columnItemComBox);
		// Read per subsystem from the config key ssId plus .MCOMBO_DELIMITER, falling back to a
		// comma when unset.
		rs.put("delimiter", JesConfig.getConfigValue(disTemplateColumn.getSsId() + ".MCOMBO_DELIMITER",","));
		return rs;
	}

}
