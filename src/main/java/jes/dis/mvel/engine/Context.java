/*
 * Holds one mutable name-to-value string map that callers read and fill through getParams.
 */
package jes.dis.mvel.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * 公式执行上下文，保存公式中 ${...} 变量的取值
 */
public class Context {

	private Map<String, String> params = new HashMap<String, String>();

	public Map<String, String> getParams() {
		return params;
	}
}
