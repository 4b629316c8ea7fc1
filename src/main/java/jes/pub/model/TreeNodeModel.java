/*
 * Mutable tree node whose id, text, leaf flag and children are read by JSON serialization;
 * TreeModel appends directly to the live children list.
 */
package jes.pub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 树节点，按 Ext TreeStore 的格式序列化：id、text、leaf、children。
 */
public class TreeNodeModel {

	private String id;
	private String text;
	private boolean leaf;
	private final List<TreeNodeModel> children = new ArrayList<TreeNodeModel>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** 显式设为叶子，或没有下级节点 */
	public boolean isLeaf() {
		// A node with children counts as a leaf only if it was set explicitly; a node with no
		// children reports true even after setLeaf(false).
		return leaf || children.isEmpty();
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public List<TreeNodeModel> getChildren() {
		return children;
	}
}
