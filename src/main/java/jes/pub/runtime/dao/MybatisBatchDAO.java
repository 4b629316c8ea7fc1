/*
 * Sends every item of a handler's data through one mapper in a single BATCH-mode MyBatis session.
 */
package jes.pub.runtime.dao;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * MyBatis 批量执行：以 BATCH 执行器打开会话，逐条调用处理器，最后统一提交。
 * 会话经 Spring 管理的事务取连接，处于事务中时随事务提交。
 */
@Component
public class MybatisBatchDAO {

	@Autowired
	private SqlSessionFactory sqlSessionFactory;

	public <M, T> void execute(Class<M> mapperType, BatchHandler<M, T> handler) {
		SqlSession session = sqlSessionFactory.openSession(ExecutorType.BATCH);
		try {
			M mapper = session.getMapper(mapperType);
			for (T data : handler.getDatas()) {
				handler.doIt(mapper, data);
			}
			// flushStatements sends the queued batch before commit. If doIt throws, no commit
			// happens and the finally block only closes the session.
			session.flushStatements();
			session.commit();
		} finally {
			session.close();
		}
	}
}
