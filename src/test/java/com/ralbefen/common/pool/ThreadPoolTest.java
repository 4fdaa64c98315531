/*
 * Checks that ThreadPool hands out agents up to its maximum, gives null when all are in use, and
 * takes back an agent that calls setFree. The test's Agent waits on its lock for data, records it
 * with its id in the shared HANDLED list, and then frees itself.
 */
package com.ralbefen.common.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ThreadPoolTest {
	static final List<String> HANDLED = new CopyOnWriteArrayList<>();

	/** handles one piece of data per use, then gives its slot back */
	public static class Agent extends AbstractAgentThread {
		private Object data;

		public Agent(Integer id, ThreadPool pool) {
			super(id, pool);
		}

		public void enqueue(Object d) {
			// data is set under m_Lock so the run loop, which waits on that lock, sees it; commit
			// is called after the lock is released.
			synchronized (m_Lock) {
				data = d;
			}
			commit();
		}

		public void run() {
			for (;;) {
				synchronized (m_Lock) {
					// The loop rechecks data after each wakeup, so a wakeup with no data goes back
					// to waiting.
					while (data == null) {
						try {
							m_Lock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					HANDLED.add(m_Id + ":" + data);
					data = null;
					// The agent frees itself only after recording the job and clearing data, so a
					// reuse starts from empty.
					setFree();
				}
			}
		}
	}

	@Test
	void getHandsOutAgentsUpToTheMaximumAndSetFreeGivesOneBack() throws Exception {
		ThreadPool pool = new ThreadPool(1, 2, Agent.class, "AG");
		assertEquals("[EMPTY:1][FREE:1][USED:0]", pool.toString());
		AbstractAgentThread a = pool.get(); // the one made at start
		AbstractAgentThread b = pool.get(); // made on first use
		assertNotNull(a);
		assertNotNull(b);
		assertNotSame(a, b);
		assertNull(pool.get()); // full
		assertEquals("[EMPTY:0][FREE:0][USED:2]", pool.toString());

		b.enqueue("job");
		// Polls every 100 ms, for at most 30 s, until slot 1 reports status 0; slot 1 is b, as the
		// expected "1:job" shows.
		for (long end = System.currentTimeMillis() + 30000; pool.getStatus(1) != 0 && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertEquals(List.of("1:job"), HANDLED);
		assertEquals("[EMPTY:0][FREE:1][USED:1]", pool.toString());
		assertSame(b, pool.get()); // the freed slot is handed out again
		assertNull(pool.get());
	}
}
