/*
 * Serializable menu bean of ID, name and URL, so it can be kept in the session.
 */
package jes.pub.entity;

import java.io.Serializable;

/**
 * 菜单（jes_menu_info），按子系统缓存在会话中。
 */
public class MenuDefine implements Serializable {

	/**
	 * Fixed serialization version; changing it makes previously serialized copies unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String menuId;
	private String menuName;
	private String menuUrl;

	public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}

	public String getMenuName() {
		return menuName;
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}

	public String getMenuUrl() {
		return menuUrl;
	}

	public void setMenuUrl(String menuUrl) {
		this.menuUrl = menuUrl;
	}
}
