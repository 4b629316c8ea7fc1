/*
 * Callback that receives a subsystem id and its finished task instances so the related buffer
 * tables can be cleared.
 */
package jes.pub.vine;

import java.util.List;

import jes.vine.entity.TaskInstance;

/**
 * 任务实例结束插件：任务实例的全部记录到达终止步骤、实例置为 finish 后调用。
 */
public interface FinishTaskInstancePlugin {

	void clearBufferTable(String ssId, List<TaskInstance> taskInstances);
}
