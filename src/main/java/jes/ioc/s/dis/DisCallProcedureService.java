/*
 * Acts as an action trigger that calls a stored procedure named by the context's TIGGER_PARAMS. It
 * passes reportId, instId and dataDate. When no name is configured, it only logs a warning.
 */
package jes.ioc.s.dis;

import jes.pub.vine.IActionTrigger;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;
import jes.vine.context.ActionContext;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * @Description: 调用存储过程
 * @ClassName: DisCallProcedureService
 */
@Service
public class DisCallProcedureService implements IActionTrigger {

    private static final Logger logger = Logger.getLogger(DisCallProcedureService.class);

    @Override
    public int trigger(ActionContext context) {
        // These three values are read before the name check. A missing one fails with a
        // NullPointerException even when no procedure is configured.
        String reportId = context.get("reportId").toString();
        String dataDate = context.get("dataDate").toString();
        String instId = context.get("instId").toString();

        //存储过程名取自上下文中的TIGGER_PARAMS（VINE_ACTION_TRIGGER表配置）
        if (!StringUtil.isEmpty(context.get("TIGGER_PARAMS"))) {
            String procedureName = context.get("TIGGER_PARAMS").toString().trim();
            //拼接调用存储过程语句
            String sql = "call " + procedureName + "(?,?,?)";
            JdbcSupportDAO.getJdbcTemplate().update(sql, reportId, instId, dataDate);
        } else {
            logger.warn("---没有配置要调用的存储过程，请在VINE_ACTION_TRIGGER表中字段TIGGER_PARAMS配置存储过程名---");
        }

        // Returns 0 whether or not a procedure ran, so the caller cannot tell the two apart.
        return 0;
    }

}
