package jes.pub.runtime.dao;

import java.util.List;

/**
 * 批处理回调：对 getDatas() 的每条数据，用批量会话中的 Mapper 执行 doIt。
 *
 * @param <M> Mapper 类型
 * @param <T> 数据类型
 */
public interface BatchHandler<M, T> {

	void doIt(M op, T data);

	List<T> getDatas();
}
