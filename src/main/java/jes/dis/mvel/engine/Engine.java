package jes.dis.mvel.engine;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jes.dis.mvel.function.Function;
import jes.pub.annotation.JesFunction;

import org.mvel2.MVEL;
import org.mvel2.MvelContextManager;
import org.mvel2.ParserContext;

public class Engine {

	private static ParserContext ctx = new ParserContext();

	private static ConcurrentHashMap<String, Serializable> COM = new ConcurrentHashMap<String, Serializable>();

	static {
		registClass(Function.class);
	}

	private Engine() {
	}

	public static Context getContextInstance() {
		Context context = new Context();
		MvelContextManager.setContext(context);
		return context;
	}

	public static void registClass(Class clazz) {
		Method[] ms = clazz.getMethods();
		for (int i = 0; i < ms.length; i++) {
			JesFunction annotation = ms[i].getAnnotation(JesFunction.class);
			if (annotation != null) {
				registMethod(annotation.name(), ms[i]);
			}
		}
	}

	private static void registMethod(String alias, Method m) {
		ctx.addImport(alias, m);
	}

	private static void compileExpress(String regex) {
		Serializable e = MVEL.compileExpression(regex, ctx);
		COM.put(regex, e);
	}

	public static Object express(String regex, Map<String, Object> varMap) {
		if (!COM.containsKey(regex)) {
			compileExpress(regex);
		}
		return MVEL.executeExpression(COM.get(regex), varMap);
	}

	public static Object express(String regex) {
		if (!COM.containsKey(regex)) {
			compileExpress(regex);
		}
		return MVEL.executeExpression(COM.get(regex), new Dis2VariableResolverFactory());
	}
}
