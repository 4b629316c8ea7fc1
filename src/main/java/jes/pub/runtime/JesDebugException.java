/*
 * Unchecked exception with no message, raised when a configuration or definition is incomplete.
 */
package jes.pub.runtime;

/**
 * 调试期（配置或定义不完整）异常，非受检。
 */
public class JesDebugException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
