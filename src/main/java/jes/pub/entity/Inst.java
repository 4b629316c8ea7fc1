/*
 * Read-only institution bean: ID, full name and short name, getters only.
 */
package jes.pub.entity;

/**
 * 机构（jes_inst）。
 */
public class Inst {

	private String instId;
	private String instName;
	/** 机构简称 */
	private String instSmpName;

	public String getInstId() {
		return instId;
	}

	public String getInstName() {
		return instName;
	}

	public String getInstSmpName() {
		return instSmpName;
	}
}
