package jes.subsystem.s;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jes.pub.annotation.PluginDesc;
import jes.subsystem.PluginCaller;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 插件：register 声明一个扩展点（插件接口），forEach 对容器中该类型的每个 bean 调用一次。
 * 单个插件出错只记日志，不影响调用方和其它插件。
 */
@Service
public class PluginService {
	private static final Logger logger = Logger.getLogger(PluginService.class);
	private final Map<Class<?>, String> pluginTypes = new ConcurrentHashMap<Class<?>, String>();

	@Autowired
	private ApplicationContext applicationContext;

	public void register(Class<?> pluginType) {
		PluginDesc desc = pluginType.getAnnotation(PluginDesc.class);
		pluginTypes.put(pluginType, desc == null ? "" : desc.name() + " " + desc.desc());
		logger.info("注册插件类型：" + pluginType.getName() + " " + pluginTypes.get(pluginType) + "，实现：" + applicationContext.getBeanNamesForType(pluginType).length);
	}

	public <T> void forEach(Class<T> pluginType, PluginCaller<T> caller) {
		if (!pluginTypes.containsKey(pluginType)) {
			logger.warn("插件类型未注册：" + pluginType.getName());
		}
		for (Map.Entry<String, T> plugin : applicationContext.getBeansOfType(pluginType).entrySet()) {
			try {
				caller.call(plugin.getValue());
			} catch (Exception e) {
				logger.error("插件[" + plugin.getKey() + "]执行失败", e);
			}
		}
	}
}
