/*
 * Writes one audit record through the mapper and returns the affected-row count reported by the
 * insert.
 */
package jes.subsystem.s;

import jes.pub.entity.AuditLog;
import jes.subsystem.dao.AuditLogMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 审计日志（jes_audit_log）
 */
@Service
public class AuditLogService {
	@Autowired
	private AuditLogMapper auditLogMapper;

	public int addAuditLog(AuditLog log) {
		return auditLogMapper.insert(log);
	}
}
