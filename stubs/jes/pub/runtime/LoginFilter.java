/*
 * Stand-in for the platform's sign-in, a platform service that is not part of this program and
 * is not rebuilt here. A servlet filter, registered in web.xml after the encoding filter:
 * for each request it binds the Login kept in the HTTP session through LoginManager and
 * unbinds it after the request. The user is the HTTP Basic user name of the request, else the
 * default user of the settings (JesConfig "JES_DEFAULT_USER", default "admin"). A named user is signed in
 * without a password check; user, institution and department come from jes_user. An unknown
 * user gets 401.
 */
package jes.pub.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jes.pub.entity.User;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;

public class LoginFilter implements Filter {

	private static final String SESSION_KEY = Login.class.getName();

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String userId = basicUserName(request);
		if (StringUtil.isBlank(userId)) {
			userId = JesConfig.getConfigValue("JES_DEFAULT_USER", "admin");
		}
		HttpSession session = request.getSession();
		Login login = (Login) session.getAttribute(SESSION_KEY);
		if (login == null || !userId.equals(login.getUserId())) {
			login = signIn(userId, session);
			if (login == null) {
				HttpServletResponse response = (HttpServletResponse) resp;
				response.setHeader("WWW-Authenticate", "Basic realm=\"jes\"");
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "unknown user: " + userId);
				return;
			}
			session.setAttribute(SESSION_KEY, login);
		}
		LoginManager.setLogin(login);
		try {
			chain.doFilter(req, resp);
		} finally {
			LoginManager.setLogin(null);
		}
	}

	private static String basicUserName(HttpServletRequest request) {
		String auth = request.getHeader("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		return colon < 0 ? pair : pair.substring(0, colon);
	}

	private static Login signIn(String userId, HttpSession session) {
		List<Map<String, Object>> rows = JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select USER_ID, USER_CNAME, INST_ID, DEPART_ID, TEL, MOBILE, REAL_ADMIN, BUS_ADMIN_SS from jes_user where USER_ID=?",
				userId);
		if (rows.isEmpty()) {
			return null;
		}
		Map<String, Object> row = rows.get(0);
		User user = new User();
		user.setUserId((String) row.get("USER_ID"));
		user.setUserName((String) row.get("USER_CNAME"));
		user.setInstId((String) row.get("INST_ID"));
		user.setDepartId((String) row.get("DEPART_ID"));
		user.setTel((String) row.get("TEL"));
		user.setMobile((String) row.get("MOBILE"));
		user.setRealAdmin("Y".equals(row.get("REAL_ADMIN")));
		user.setBusAdminSs((String) row.get("BUS_ADMIN_SS"));
		return new Login(user, session);
	}
}
