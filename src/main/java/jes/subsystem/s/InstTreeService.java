/*
 * Queries the authorized institutions in INST_ID order and collects their ids and parent ids. It
 * then adds each one to a TreeModel, linking a node to its parent only when that parent is itself
 * authorized.
 */
package jes.subsystem.s;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.pub.model.TreeModel;
import jes.pub.model.TreeNodeModel;
import jes.pub.runtime.LoginManager;
import jes.utils.StringUtil;

import org.springframework.stereotype.Service;

/**
 * 机构树：当前用户在子系统中有权限的机构（jes_inst_authority），按上级机构（jes_inst.PARENT_INST_ID）组成树；
 * 上级不在权限内的机构作为根节点。
 */
@Service
public class InstTreeService {

	/**
	 * 返回树的 JSON
	 */
	public String makeAuthorityTree(String ssId) {
		List<Map<String, Object>> insts = JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select i.INST_ID,i.INST_NAME,i.PARENT_INST_ID from jes_inst i where i.INST_ID in "
						+ "(select a.INST_ID from jes_inst_authority a where a.SS_ID=? and a.USER_ID=?) order by i.INST_ID",
				ssId, LoginManager.getUserId());
		Set<String> ids = new HashSet<String>();
		Set<String> parents = new HashSet<String>();
		for (Map<String, Object> inst : insts) {
			ids.add((String) inst.get("INST_ID"));
			// parents gathers every id that some authorized institution names as its parent; a
			// node whose id is not among them is marked as a leaf.
			parents.add((String) inst.get("PARENT_INST_ID"));
		}
		TreeModel tree = new TreeModel();
		for (Map<String, Object> inst : insts) {
			String id = (String) inst.get("INST_ID");
			String parentId = (String) inst.get("PARENT_INST_ID");
			TreeNodeModel node = new TreeNodeModel();
			node.setId(id);
			node.setText((String) inst.get("INST_NAME"));
			node.setLeaf(!parents.contains(id));
			// A row whose parent is outside the set, or whose parent is itself, becomes a root.
			// For example, node 0101 with parent 0100 becomes a root when 0100 is not in ids.
			tree.addNode(node, ids.contains(parentId) && !id.equals(parentId) ? parentId : null);
		}
		return StringUtil.jsonFromObject(tree);
	}
}
