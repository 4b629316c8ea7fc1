/*
 * Plugin contract for notifications after a task moves on, keyed by an event code with string
 * parameters and described through PluginDesc.
 */
package jes.subsystem;

import java.util.Map;

import jes.pub.annotation.PluginDesc;

/**
 * 消息通知插件（邮件等）：任务流转后按事件编码通知。
 */
@PluginDesc(name = "PigeonPlugin", desc = "任务流转后的消息通知插件")
public interface PigeonPlugin {

	@PluginDesc(name = "afterTaskTrigger", desc = "任务流转后按事件编码发送通知")
	void afterTaskTrigger(String eventCode, Map<String, String> params);
}
