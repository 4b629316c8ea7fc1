/*
 * Renders Velocity templates into strings with one engine set up at class load. The engine reads
 * cached templates from the classpath with UTF-8 input and the macro library /vm/macros.vm.
 * mergingByClassPath loads a named template and mergingByString evaluates given text; both copy
 * the model into a fresh VelocityContext through toContext. A missing classpath template gives "",
 * while other failures reach the caller.
 */
package jes.utils;

import java.io.StringWriter;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Velocity 模板合并：模板从 classpath 加载（已解析的模板缓存），输出不做任何转义
 */
public class TextTemplateUtil {
	private static final Logger logger = Logger.getLogger(TextTemplateUtil.class);

	private static final VelocityEngine ENGINE = new VelocityEngine();

	static {
		ENGINE.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
		ENGINE.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		ENGINE.setProperty("resource.loader.classpath.cache", "true");
		ENGINE.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
		ENGINE.setProperty(RuntimeConstants.VM_LIBRARY, "/vm/macros.vm");
		// init must come after every setProperty, because the engine reads its properties when it
		// initializes.
		ENGINE.init();
	}

	/**
	 * 以 classpath 上的模板（如 /vm/dis/xxx.js）合并 model，模板不存在时返回空串
	 */
	public static String mergingByClassPath(String path, Map<String, ?> model) {
		Template template;
		try {
			template = ENGINE.getTemplate(path, "UTF-8");
		} catch (ResourceNotFoundException e) {
			logger.debug("模板不存在：" + path);
			return "";
		}
		StringWriter writer = new StringWriter();
		template.merge(toContext(model), writer);
		return writer.toString();
	}

	/**
	 * 以模板文本合并 model
	 */
	public static String mergingByString(String text, Map<String, ?> model) {
		if (text == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		// The text is parsed on every call, and "mergingByString" names the source in Velocity
		// error messages.
		ENGINE.evaluate(toContext(model), writer, "mergingByString", text);
		return writer.toString();
	}

	private static VelocityContext toContext(Map<String, ?> model) {
		VelocityContext context = new VelocityContext();
		if (model != null) {
			for (Map.Entry<?, ?> e : model.entrySet()) {
				// Null keys are skipped and other keys are turned into strings, so key 1 is
				// reached as "1" in the template.
				if (e.getKey() != null) {
					context.put(String.valueOf(e.getKey()), e.getValue());
				}
			}
		}
		return context;
	}
}
