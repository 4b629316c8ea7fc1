/*
 * Unchecked exception with a message, signalling a bad definition of templates, rules or scripts.
 */
package jes.pub.runtime;

/**
 * 元数据（模板、规则、脚本等）定义错误，非受检。
 */
public class JesMetaDataDefineException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JesMetaDataDefineException(String message) {
		super(message);
	}
}
