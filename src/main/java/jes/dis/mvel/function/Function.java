/*
 * Holds the functions Engine exposes to MVEL expressions, each reading its string parameters from
 * the Context last set through Engine.getContextInstance. replaceSql passes text through
 * JdbcUtil.makeSqlCondition and then StringUtil.makeTruthString with those parameters.
 */
package jes.dis.mvel.function;

import java.util.Map;

import jes.dis.mvel.engine.Context;
import jes.pub.annotation.JesFunction;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;

import org.mvel2.MvelContextManager;

public class Function {
	@JesFunction(type = "VAR", name = "VAR", usingTypes = "calc", description = "判断(值0,返回值1,返回值2);如果${值0}为空,返回${返回值1}否则返回${返回值2}", usage = "VAR(c,v1,v2)")
	public static Object VAR(String condition, Object trueValue, Object elseValue) {
		Map<String, String> params = ((Context) MvelContextManager.getContext()).getParams();
		String sql = replaceSql(condition, params);
		// A blank expansion returns trueValue as given; otherwise elseValue is turned into a
		// string and expanded with the same parameters, so it must not be null here.
		if (StringUtil.isBlank(sql)) {
			return trueValue;
		}
		return StringUtil.makeTruthString(elseValue.toString(), params);
	}

	@JesFunction(type = "VAR", name = "VAR", usingTypes = "calc", description = "判断(值0);}", usage = "VAR(c)")
	public static Object VAR(String condition) {
		Map<String, String> params = ((Context) MvelContextManager.getContext()).getParams();
		return replaceSql(condition, params);
	}
	@JesFunction(type = "SQL", name = "SQL", usingTypes = "calc", description = "返回字符串本身", usage = "SQL(c)")
	public static Object SQL(String condition) {
		Map<String, String> params = ((Context) MvelContextManager.getContext()).getParams();
		// Input that StringUtil.isEmpty accepts becomes an empty string; anything else is returned
		// unchanged, without parameter expansion.
		return StringUtil.isEmpty(condition)?"":condition;
	}

	public static String replaceSql(String sql, Map<String, String> params) {
		String result = JdbcUtil.makeSqlCondition(params, sql);
		result = StringUtil.makeTruthString(result, params);
		return result;
	}
}
