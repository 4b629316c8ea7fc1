/*
 * Looks up which instance ids of one resource type a user has been granted within a subsystem.
 */
package jes.subsystem.s;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * 资源权限（jes_res_authority）：用户在子系统中被授权的某类资源（RES_ID，如 MENU、TEMPLATE_TPL）的实例编号。
 */
@Service
public class AuthorityService {

	public Set<String> getAllResImpIdByUserId(String ssId, String resId, String userId) {
		// Rows come back sorted by RES_IMP_ID; the LinkedHashSet keeps that order and drops
		// duplicates.
		return new LinkedHashSet<String>(JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select RES_IMP_ID from jes_res_authority where SS_ID=? and RES_ID=? and USER_ID=? order by RES_IMP_ID",
				String.class, ssId, resId, userId));
	}
}
