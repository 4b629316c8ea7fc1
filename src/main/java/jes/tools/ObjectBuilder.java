/*
 * Callback that supplies a value on demand; CacheUtil calls it when a key is missing.
 */
package jes.tools;

/**
 * 缓存未命中时构造对象的回调
 */
public interface ObjectBuilder {
	Object getObject();
}
