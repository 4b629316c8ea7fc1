/*
 * Single-method callback applied to one plugin instance at a time.
 */
package jes.subsystem;

/**
 * 对每个插件实现执行一次的回调，见 jes.subsystem.s.PluginService.forEach
 */
public interface PluginCaller<T> {
	void call(T plugin);
}
