/*
 * Submits tasks to a cached pool of daemon threads and returns at once. Each submission captures
 * the caller's thread-bound login and binds it on the worker while the task runs. It then unbinds
 * the login so a pooled thread does not carry it into its next task.
 */
package jes.subsystem.s;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * 异步执行：任务放入后台线程池后立即返回，执行时带上提交者的登录信息。
 */
@Service
public class AsynRunner {
	private static final Logger logger = Logger.getLogger(AsynRunner.class);
	private final AtomicInteger count = new AtomicInteger();
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "jes-asyn-" + count.incrementAndGet());
			// Daemon threads do not keep the JVM alive at exit.
			t.setDaemon(true);
			return t;
		}
	});

	public void run(Runnable task) {
		run(task, null);
	}

	public void run(final Runnable task, final String description) {
		// The login is captured on the submitting thread, because the worker thread has no login
		// bound to it.
		final Login login = LoginManager.getLogin();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				LoginManager.setLogin(login);
				long start = System.currentTimeMillis();
				try {
					task.run();
				} catch (Throwable e) {
					logger.error("后台任务执行失败：" + (description == null ? "" : description), e);
				} finally {
					if (description != null) {
						logger.info(description + " 结束，耗时" + (System.currentTimeMillis() - start) + "ms");
					}
					LoginManager.setLogin(null);
				}
			}
		});
	}

	@PreDestroy
	public void shutdown() {
		// After shutdown, queued and running tasks may still finish but no new task is accepted.
		executor.shutdown();
	}
}
