package jes.utils;

/**
 * 字符串工具（commons-lang3 语义：isNotEmpty、equals 等）
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
