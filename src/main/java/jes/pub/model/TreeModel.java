/*
 * Builds a forest from nodes added in any order. A node whose parent is already registered is
 * attached at once; otherwise it waits in a list keyed by the parent id until that parent is
 * added. JSON serialization reads getChildren, which returns the roots followed by any nodes that
 * are still orphaned.
 */
package jes.pub.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.utils.StringUtil;

/**
 * 树：按上级编号挂接节点，节点的添加顺序不限（下级可先于上级加入）。
 * 上级编号为 null 的节点为根节点；上级始终未出现的节点也作为根节点。
 * 序列化为 {children: [根节点...]}，即 Ext TreeStore 的根节点；toString() 给出同样的 JSON，供脚本模板直接引用。
 */
public class TreeModel {

	private final List<TreeNodeModel> roots = new ArrayList<TreeNodeModel>();
	private final Map<String, TreeNodeModel> nodes = new HashMap<String, TreeNodeModel>();
	/** 上级尚未加入的节点，按上级编号分组 */
	private final Map<String, List<TreeNodeModel>> waiting = new LinkedHashMap<String, List<TreeNodeModel>>();

	public void addNode(TreeNodeModel node, String parentId) {
		if (parentId == null) {
			roots.add(node);
		} else if (nodes.containsKey(parentId)) {
			nodes.get(parentId).getChildren().add(node);
		} else {
			List<TreeNodeModel> list = waiting.get(parentId);
			if (list == null) {
				list = new ArrayList<TreeNodeModel>();
				waiting.put(parentId, list);
			}
			list.add(node);
		}
		// A node without an id can never become a parent. A later node with the same id replaces
		// the earlier one for lookup, and it takes over any children still waiting on that id.
		if (node.getId() != null) {
			nodes.put(node.getId(), node);
			List<TreeNodeModel> children = waiting.remove(node.getId());
			if (children != null) {
				node.getChildren().addAll(children);
			}
		}
	}

	public List<TreeNodeModel> getChildren() {
		List<TreeNodeModel> list = new ArrayList<TreeNodeModel>(roots);
		// Nodes whose parent was never added are returned as roots, in the order their parent ids
		// were first waited on.
		for (List<TreeNodeModel> orphans : waiting.values()) {
			list.addAll(orphans);
		}
		return list;
	}

	@Override
	public String toString() {
		return StringUtil.jsonFromObject(this);
	}
}
