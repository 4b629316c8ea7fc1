package jes.pub.runtime;

/**
 * 当前登录，绑定在线程上。
 * <ul>
 * <li>请求线程由登录过滤器按会话绑定，请求结束时解除</li>
 * <li>异步线程用 setLogin 沿用发起时的登录</li>
 * <li>getLogin() 不返回 null：未绑定时给出一个空登录</li>
 * </ul>
 */
public class LoginManager {

	private static final ThreadLocal<Login> CURRENT = new ThreadLocal<Login>();

	public static Login getLogin() {
		Login login = CURRENT.get();
		return login == null ? new Login() : login;
	}

	public static String getUserId() {
		return getLogin().getUserId();
	}

	/**
	 * 绑定当前线程的登录；传 null 解除绑定。
	 */
	public static void setLogin(Login login) {
		if (login == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(login);
		}
	}
}
