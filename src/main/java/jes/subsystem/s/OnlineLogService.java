/*
 * Records progress for background work in jes_online_log, keyed by thread id. insertOnlineLog adds
 * message rows with FINISH_FLAG 'N', and insertFinishFlag adds one row with no message and 'Y'.
 * Each insert commits in its own new transaction. Callers therefore write all their messages first
 * and the finish row last, so a poller reaches the end marker only after the messages.
 */
package jes.subsystem.s;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 在线日志：后台任务按 threadId 写进度（jes_online_log），页面按 threadId 轮询，
 * FINISH_FLAG='Y' 的一行表示任务结束。每次写入单独提交，调用方的事务回滚不影响日志。
 */
@Service
public class OnlineLogService {

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void insertOnlineLog(String threadId, String message, String userId) {
		JdbcSupportDAO.getJdbcTemplate().update(
				"insert into jes_online_log (THREAD_ID,USER_ID,MESSAGE,FINISH_FLAG) values (?,?,?,'N')",
				threadId, userId, message);
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void insertFinishFlag(String threadId, String userId) {
		JdbcSupportDAO.getJdbcTemplate().update(
				"insert into jes_online_log (THREAD_ID,USER_ID,MESSAGE,FINISH_FLAG) values (?,?,null,'Y')",
				threadId, userId);
	}
}
