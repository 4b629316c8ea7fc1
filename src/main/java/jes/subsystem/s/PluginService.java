/*
 * Runs a caller-supplied action on every bean of a given type in the Spring context. register has
 * an empty body and keeps no state, so forEach does not depend on it being called first.
 */
package jes.subsystem.s;

import jes.subsystem.PluginCaller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 插件：forEach 对容器中该类型（插件接口）的每个 bean 调用一次，插件的异常抛给调用方。
 * register 供调用方声明扩展点，不做任何事。
 */
@Service
public class PluginService {

	@Autowired
	private ApplicationContext applicationContext;

	public void register(Class<?> pluginType) {
	}

	public <T> void forEach(Class<T> pluginType, PluginCaller<T> caller) {
		// Beans are looked up on each call; if none match, the loop simply does nothing.
		for (T plugin : applicationContext.getBeansOfType(pluginType).values()) {
			caller.call(plugin);
		}
	}
}
