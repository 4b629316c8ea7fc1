/*
 * Runtime-retained method annotation whose five string members are all required, as none declares
 * a default.
 */
package jes.pub.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注可在表达式中调用的函数，运行时按 name 注册。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JesFunction {

	String type();

	String name();

	String usingTypes();

	String description();

	String usage();
}
