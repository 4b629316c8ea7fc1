/*
 * Runtime-retained marker for types and methods carrying two required strings, readable through
 * reflection.
 */
package jes.pub.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 插件类型及其方法的说明。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface PluginDesc {

	String name();

	String desc();
}
