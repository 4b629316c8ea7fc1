/*
 * Gives AutoStepServiceTemplate the list of ActionContexts for a flow step. The list is read by
 * DisDataWriteAndSubMapper.selectTaskInstance using flowId and stepId.
 */
package jes.ioc.s.dis;

import java.util.List;

import jes.ioc.dao.dis.DisDataWriteAndSubMapper;
import jes.pub.vine.AutoStepServiceTemplate;
import jes.vine.context.ActionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DisDataAutoStepService extends AutoStepServiceTemplate {

    @Autowired
    private DisDataWriteAndSubMapper disDataWriteAndSubMapper;

    @Override
    protected List<ActionContext> getActionContexts(String taskTodoId, String flowId, String stepId) {
        return disDataWriteAndSubMapper.selectTaskInstance(flowId, stepId);
    }

}
