/*
 * Decides, per button and for the current user, whether the button is shown, and returns a Button
 * that renders the decision as an Ext JS config fragment.
 */
package jes.subsystem.s;

import java.sql.ResultSet;
import java.sql.SQLException;

import jes.pub.runtime.LoginManager;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * 按钮权限：按钮（RES_IMP_ID = 按钮 key）在 jes_res_authority 中以 RES_ID='BUTTON' 授权给某些用户后，
 * 只有这些用户可见；没有任何授权记录的按钮对所有人可见。
 */
@Service
public class ButtonService {

	public Button getButtonByKey(String ssId, String buttonKey) {
		// One query returns the total number of grants for the button and the number held by this
		// user. getInt turns the null sum from zero matching rows into 0.
		Integer[] counts = JdbcSupportDAO.getJdbcTemplate().queryForObject(
				"select count(*), sum(case when USER_ID=? then 1 else 0 end) from jes_res_authority where SS_ID=? and RES_ID='BUTTON' and RES_IMP_ID=?",
				new RowMapper<Integer[]>() {
					@Override
					public Integer[] mapRow(ResultSet rs, int i) throws SQLException {
						return new Integer[] { rs.getInt(1), rs.getInt(2) };
					}
				}, LoginManager.getUserId(), ssId, buttonKey);
		// The button is hidden only when grants exist but none is for this user. Counts {3,0} hide
		// it, while {0,0} and {3,1} show it.
		return new Button(counts[0] > 0 && counts[1] == 0);
	}

	public static class Button {
		private final boolean hidden;

		public Button(boolean hidden) {
			this.hidden = hidden;
		}

		/**
		 * 拼入 Ext JS 组件配置的片段
		 */
		public String getExtJsSimpleScript() {
			return hidden ? ",hidden:true" : ",hidden:false";
		}
	}
}
