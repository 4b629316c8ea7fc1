/*
 * Builds a tree picker from a cached dictionary. Each entry becomes a node whose parent is the
 * entry's v1. The resulting TreeModel goes to the client as nodes, with the column's item type as
 * xtype.
 */
package jes.dis.v.comp.editor;

import java.util.List;
import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.pub.model.TreeModel;
import jes.pub.model.TreeNodeModel;
import jes.subsystem.s.DictionaryService;
import jes.utils.StringUtil;

/**
 * 树形字典编辑器。
 * <ul>
 * <li>字典项的 v1 为上级节点编号</li>
 * </ul>
 */
public class TreepickerFactory extends EditorFactory {

	@Override
	public Map<String, Object> getModel(DisTemplateColumn disTemplateColumn, Map<String, Object> paramMap, boolean isGrid) {
		Map<String, Object> rs = getBaseModel(disTemplateColumn, paramMap, isGrid);
		List dictList = DictionaryService.getInstance().getDictListFromCache(disTemplateColumn.getItemTypeArguments());
		// 数据是结果集，需要按照源字典的格式去生成枝节显示

		TreeModel model = new TreeModel();
		// 先在根节点下添加一个空的“请选择”节点
		TreeNodeModel nullModel = new TreeNodeModel();
		nullModel.setId(null);
		nullModel.setText("请选择");
		nullModel.setLeaf(true);
		model.addNode(nullModel, null);
		for (java.util.Iterator it = dictList.iterator(); it.hasNext();) {
			Map m = (Map) it.next();
			TreeNodeModel node = new TreeNodeModel();
			node.setId((String) m.get("key"));
			node.setText((String) m.get("value"));
			// A blank v1 passes a null parent, placing the node at the root like the placeholder.
			// Otherwise v1 is the parent node's key.
			model.addNode(node, StringUtil.isNotBlank((String) m.get("v1")) ? ((String) m.get("v1")).toString() : null); // 添加所在枝节
		}
		rs.put("xtype", disTemplateColumn.getItemType());
		rs.put("nodes", model);
		return rs;
	}
}
