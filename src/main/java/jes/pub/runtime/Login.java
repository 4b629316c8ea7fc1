/*
 * Holds the logged-in user and an optional HTTP session for one login, and provides lookups for
 * the user, the institution and session attributes, plus authority queries. The session field is
 * transient, so a deserialized Login has no session and getAttribute returns null. Static helpers
 * share one process-wide cache, registered at class load, for data common to all users such as the
 * institution map.
 */
package jes.pub.runtime;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import jes.pub.entity.Inst;
import jes.pub.entity.User;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.AuthorityService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.ObjectBuilder;
import jes.utils.CacheUtil;

/**
 * 会话登录：登录用户及其所在会话，由 LoginManager 绑定到线程。
 * 另提供进程级的公共数据缓存（getBCacheValue、getCachedBank），刷新缓存后重建。
 */
public class Login implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String BCACHE = "JES_BCACHE";

	private static final String ALL_BANK_KEY = "JES_ALL_BANK";

	static {
		CacheUtil.registerCache(BCACHE, "公共数据缓存", "JES");
	}

	private final User user;

	private transient HttpSession session;

	/** 未登录时的空登录 */
	public Login() {
		// Uses an empty User and no session, so getUserId and getInstId return whatever a freshly
		// constructed User holds.
		this(new User(), null);
	}

	public Login(User user, HttpSession session) {
		this.user = user;
		this.session = session;
	}

	public User getUser() {
		return user;
	}

	public String getUserId() {
		return user.getUserId();
	}

	/** 登录机构 */
	public String getInstId() {
		return user.getInstId();
	}

	/**
	 * 为本次登录发起的异步任务生成新的任务号（在线日志按此号记录和查询）。
	 */
	public String reInitThreadUuid() {
		// Each call returns a new random 32-character hex id (a UUID with the hyphens removed);
		// nothing is stored on the login.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 会话属性，无会话或无此属性时为 null。
	 */
	public Object getAttribute(String key) {
		if (session == null) {
			return null;
		}
		// Reading a session that was invalidated after this Login was built throws
		// IllegalStateException, which is treated here as a missing attribute.
		try {
			return session.getAttribute(key);
		} catch (IllegalStateException e) {
			// 会话已失效
			return null;
		}
	}

	/**
	 * 用户在子系统 ssId 下有权访问的机构号（jes_inst_authority）。
	 */
	public Set<String> getInstAuthority(AuthorityService authorityService, String ssId) {
		// The LinkedHashSet keeps the database row order and drops duplicate institution ids.
		return new LinkedHashSet<String>(JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select INST_ID from jes_inst_authority where SS_ID=? and USER_ID=?", String.class, ssId, getUserId()));
	}

	/**
	 * 进程级缓存：命中则返回缓存值，否则由 builder 构建并缓存（构建结果为 null 时不缓存）。
	 */
	public static Object getBCacheValue(String key, ObjectBuilder builder) {
		return CacheUtil.getCacheValue(BCACHE, key, builder);
	}

	/**
	 * 全部机构，按机构号索引，首次使用时经 InstMapper 读取并缓存。
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Inst> getCachedBank(final InstMapper instMapper) {
		return (Map<String, Inst>) getBCacheValue(ALL_BANK_KEY, new ObjectBuilder() {
			@Override
			public Object getObject() {
				// The LinkedHashMap keeps selectAll's INST_ID order; if an INST_ID repeats, the
				// later row wins.
				Map<String, Inst> banks = new LinkedHashMap<String, Inst>();
				for (Inst inst : instMapper.selectAll()) {
					banks.put(inst.getInstId(), inst);
				}
				return banks;
			}
		});
	}
}
