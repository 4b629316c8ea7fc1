/*
 * Sets the edit-lock column on all rows of one report for a given data date and institution and
 * returns the number of rows updated. It targets the buffer table when the template uses buffering
 * and its main table otherwise.
 */
package jes.ioc.s.dis;

import jes.ioc.entity.dis.DisTemplateInfo;
import jes.pub.vine.IActionTrigger;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;
import jes.vine.context.ActionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 数据锁定服务
 * 
 *
 */
@Service
public class DisDataLockService implements IActionTrigger{

	@Autowired
	private DisCommonService disCommonService;

	@Override
	public int trigger(ActionContext context) {
		String reportId = context.get("reportId").toString();
		String dataDate = context.get("dataDate").toString();
		String instId = context.get("instId").toString();
		// The stored value defaults to N and is replaced by the TIGGER_PARAMS context entry when
		// that entry is not empty, so the action's parameter decides the flag written.
		String trigger_params = "N";
		if(!StringUtil.isEmpty(context.get("TIGGER_PARAMS"))){
			trigger_params = context.get("TIGGER_PARAMS").toString();
		}
		DisTemplateInfo disTemplateInfo = disCommonService.getTemplate(reportId);
		String sql = null;
		if("Y".equals(disTemplateInfo.getBufferFlag())){
			sql = "UPDATE "+disTemplateInfo.getBufferTableName()+" SET DIS_EDIT_LOCK = ? WHERE DIS_DATA_DATE = ? and DIS_BANK_ID=?";
		}else{
			sql = "UPDATE "+disTemplateInfo.getTableName()+" SET DIS_EDIT_LOCK = ? WHERE DIS_DATA_DATE = ? and DIS_BANK_ID=?";
		}
		return JdbcSupportDAO.getJdbcTemplate().update(sql, trigger_params,dataDate,instId);
	}


}
