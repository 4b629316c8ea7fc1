/*
 * Compiles MVEL expressions once against a shared parser context and caches them by their exact
 * text. They are then evaluated over either a caller's variable map or a fresh
 * Dis2VariableResolverFactory. The static block registers each public Function method carrying
 * JesFunction under the annotation's name, so expressions can call it directly. getContextInstance
 * stores a new Context in MvelContextManager, and Function reads its params from there, so it must
 * run before an expression calls those functions.
 */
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

	private static ConcurrentHashMap<String, Serializable> COMPILED = new ConcurrentHashMap<String, Serializable>();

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

	private static void compileExpress(String expression) {
		Serializable e = MVEL.compileExpression(expression, ctx);
		COMPILED.put(expression, e);
	}

	public static Object express(String expression, Map<String, Object> varMap) {
		// The cache key is the whole expression string, so texts that differ only in spacing
		// compile separately.
		if (!COMPILED.containsKey(expression)) {
			compileExpress(expression);
		}
		return MVEL.executeExpression(COMPILED.get(expression), varMap);
	}

	public static Object express(String expression) {
		if (!COMPILED.containsKey(expression)) {
			compileExpress(expression);
		}
		return MVEL.executeExpression(COMPILED.get(expression), new Dis2VariableResolverFactory());
	}
}
