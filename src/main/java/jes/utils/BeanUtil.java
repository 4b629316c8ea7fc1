/*
 * Thin wrapper that hands property copying from source to target to Spring's BeanUtils.
 */
package jes.utils;

import org.springframework.beans.BeanUtils;

public class BeanUtil {

	/**
	 * 将 source 的同名属性复制到 target
	 */
	public static void copyProperties(Object source, Object target) {
		BeanUtils.copyProperties(source, target);
	}
}
