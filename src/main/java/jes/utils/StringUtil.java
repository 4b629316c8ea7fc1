/*
 * Static string helpers: emptiness tests and conversion of values, including CLOBs and byte
 * arrays, to text. Also padding and cutting, exception text, finding and substituting ${NAME}
 * placeholders, and JSON conversion through one shared Jackson ObjectMapper. makeTruthString and
 * getVars use the same VAR_PATTERN, so any name getVars reports is one makeTruthString can
 * replace. JSON failures surface as IllegalArgumentException, while CLOB read failures are logged
 * and give "".
 */
package jes.utils;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 字符串工具：空值判断、${NAME} 变量替换、JSON 转换、格式化等
 */
public class StringUtil {
	private static final Logger logger = Logger.getLogger(StringUtil.class);

	/** ${NAME} 变量，名称可含中文、字母数字下划线、. 和 # */
	private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{([\\u4e00-\\u9fa5\\w\\.#]+)\\}");

	/**
	 * Needs digits on both sides of a point: "12" and "-3.5" pass; ".5", "5.", "1e3" and "" do
	 * not.
	 */
	private static final Pattern NUMERIC_PATTERN = Pattern.compile("[-+]?\\d+(\\.\\d+)?");

	/**
	 * One ObjectMapper serves all calls; it is thread-safe once configured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static boolean isEmpty(String s) {
		// Spaces count as content here: " " is not empty, though isBlank treats it as blank.
		return s == null || s.length() == 0;
	}

	/**
	 * null、空串、空集合、空Map、空数组为空；其他对象仅在为 null 时为空
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return ((CharSequence) o).length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		// Reflection covers arrays of any component type, primitive ones included.
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		// Any other object, e.g. Integer 0 or Boolean false, counts as not empty.
		return false;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/**
	 * 标志位是否为 Y（忽略大小写与首尾空格）
	 */
	public static boolean isY(String s) {
		return s != null && "Y".equalsIgnoreCase(s.trim());
	}

	/**
	 * 是否为数字（可带符号与小数），通过的字符串均可构造 BigDecimal
	 */
	public static boolean isNumeric(String s) {
		return s != null && NUMERIC_PATTERN.matcher(s).matches();
	}

	public static String convertToStr(Object o) {
		if (o == null) {
			return "";
		}
		if (o instanceof Clob) {
			try {
				// The whole CLOB is read into memory, and the reader is closed in finally. Any
				// failure is logged and returns "", so "" can mean an empty CLOB or a read error.
				Reader r = ((Clob) o).getCharacterStream();
				try {
					StringWriter w = new StringWriter();
					r.transferTo(w);
					return w.toString();
				} finally {
					r.close();
				}
			} catch (Exception e) {
				logger.error("读取CLOB失败", e);
				return "";
			}
		}
		if (o instanceof byte[]) {
			// Byte arrays are decoded as UTF-8.
			return new String((byte[]) o, StandardCharsets.UTF_8);
		}
		return o.toString();
	}

	public static String trim(Object o) {
		// Works on toString, so trim(5) gives "5"; null gives "".
		return o == null ? "" : o.toString().trim();
	}

	/**
	 * 首字母大写，其余不变
	 */
	public static String capitalize(String s) {
		if (isEmpty(s)) {
			return s;
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * 在 s 右侧以 c 补足到总长度 len
	 */
	public static String fillString(String s, int len, char c) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		// Only pads: a longer s comes back unchanged, and null counts as "". E.g. fillString("ab",
		// 5, '0') gives "ab000".
		while (sb.length() < len) {
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * 按 scale 位小数输出，不用科学计数法
	 */
	public static String doubleToString(double d, int scale) {
		// valueOf goes through Double.toString, so 2.675 stays 2.675 and rounds half-up at scale 2
		// to 2.68. NaN or infinity throws NumberFormatException.
		return BigDecimal.valueOf(d).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}

	public static String getUUID() {
		// A 36-character UUID minus its four hyphens leaves 32 hex digits.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 以 TAB 连接，null 元素按空串处理
	 */
	public static String safeJoin(String[] items) {
		StringBuilder sb = new StringBuilder();
		// A null array gives ""; {"a", null, "b"} gives "a\t\tb".
		for (int i = 0; items != null && i < items.length; i++) {
			if (i > 0) {
				sb.append('\t');
			}
			sb.append(items[i] == null ? "" : items[i]);
		}
		return sb.toString();
	}

	public static String safeCut(String s, int max) {
		if (s == null) {
			return "";
		}
		// max counts UTF-16 chars and must not be negative, or substring throws.
		return s.length() > max ? s.substring(0, max) : s;
	}

	public static String getErrorStackString(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * 取最内层原因的信息
	 */
	public static String getErrorDetailMessage(Throwable e) {
		Throwable t = e;
		// Follows causes down to the innermost one; the check against t stops at a cause that
		// refers to itself.
		while (t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		// If the innermost cause has no message, its toString, which starts with the class name,
		// is used.
		return t.getMessage() == null ? t.toString() : t.getMessage();
	}

	/**
	 * 将 text 中的 ${NAME} 替换为 values 中的值：值为 null 时替换为空串，map 中没有的变量保留原样
	 */
	public static String makeTruthString(String text, Map<String, ?> values) {
		if (text == null || values == null) {
			// With null text or null values the text comes back unchanged, placeholders included.
			return text;
		}
		Matcher m = VAR_PATTERN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String rep;
			// containsKey tells a key present with null (gives "") from an absent one (placeholder
			// kept): "${A}-${B}" with {A: null} gives "-${B}".
			if (values.containsKey(name)) {
				Object v = values.get(name);
				rep = v == null ? "" : String.valueOf(v);
			} else {
				rep = m.group();
			}
			// quoteReplacement keeps $ and \ in values literal; otherwise appendReplacement would
			// read them as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(rep));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * text 中出现的 ${NAME} 变量名
	 */
	public static Set<String> getVars(String text) {
		// LinkedHashSet keeps names in order of first appearance and drops repeats: "${A}${B}${A}"
		// gives [A, B].
		Set<String> vars = new LinkedHashSet<String>();
		if (text != null) {
			Matcher m = VAR_PATTERN.matcher(text);
			while (m.find()) {
				vars.add(m.group(1));
			}
		}
		return vars;
	}

	public static String jsonFromObject(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@SuppressWarnings("rawtypes")
	public static List listFromjson(String json) {
		// Blank or null input gives a new empty list without parsing; mapFromjson likewise gives
		// an empty LinkedHashMap.
		return isBlank(json) ? new ArrayList() : readJson(json, List.class);
	}

	@SuppressWarnings("rawtypes")
	public static Map mapFromjson(String json) {
		return isBlank(json) ? new LinkedHashMap() : readJson(json, Map.class);
	}

	private static <T> T readJson(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
