/*
 * Serializable login user bean with identity, organization and contact fields plus two
 * administrator markers.
 */
package jes.pub.entity;

import java.io.Serializable;

/**
 * 登录用户（jes_user），由 Login.getUser() 取得。
 */
public class User implements Serializable {

	/**
	 * Fixed serialization version; changing it makes previously serialized copies unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String userId;
	private String userName;
	private String instId;
	private String departId;
	private String tel;
	private String mobile;
	/** 超级管理员：可见全部菜单 */
	private boolean realAdmin;
	/** 作为业务管理员的子系统，逗号分隔 */
	private String busAdminSs;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getDepartId() {
		return departId;
	}

	public void setDepartId(String departId) {
		this.departId = departId;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public boolean isRealAdmin() {
		return realAdmin;
	}

	/**
	 * Defaults to false, so a user is not a super administrator unless this is set.
	 */
	public void setRealAdmin(boolean realAdmin) {
		this.realAdmin = realAdmin;
	}

	public String getBusAdminSs() {
		return busAdminSs;
	}

	/**
	 * Stored as one raw string; splitting on commas is left to the reader.
	 */
	public void setBusAdminSs(String busAdminSs) {
		this.busAdminSs = busAdminSs;
	}
}
