/*
 * MyBatis mapper that inserts one audit record into jes_audit_log, binding each column to the
 * matching AuditLog property.
 */
package jes.subsystem.dao;

import jes.pub.entity.AuditLog;

import org.apache.ibatis.annotations.Insert;

/**
 * 审计日志（jes_audit_log）
 */
public interface AuditLogMapper {

	@Insert("insert into jes_audit_log (SS_ID,OPER_TYPE,OPER_OBJECT,OPER_OBJECT_KEY,OPER_CONTENT,OPER_DATE_TIME,OPER_USER) "
			+ "values (#{ssId},#{operType},#{operObject},#{operObjectKey},#{operContent},#{operDateTime},#{operUser})")
	int insert(AuditLog log);
}
