package com.ralbefen.common.pool;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 스레드풀의 기본 기능만 가지고 있는 클래스
 *
 */
public class ThreadPool extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(ThreadPool.class);

	/**
	 * One of these values is stored per slot in status.
	 */
	private final int EMPTY = -1;
	private final int FREE = 0;
	private final int USED = 1;

	/* variables */
	private int m_iInitCnt = 0;
	private int m_iMaxCnt = 0;
	private int m_iFreeCnt = 0;
	private int m_iEmptyCnt = 0;

	private int[] status = null;
	private AbstractAgentThread[] agents = null;

	private boolean m_bDebug = false;
	private Class m_cClass = null;
	/**
	 * An agent class must declare a public constructor taking exactly (Integer, this pool's
	 * runtime class). getConstructor matches parameter types exactly.
	 */
	private Class[] cArg = new Class[] { Integer.class, this.getClass() };
	/**
	 * Element 0 is overwritten with the slot index before each newInstance.
	 */
	private Object[] oArg = new Object[] { null, this };

	private Object m_Lock = new Object();
	private long m_lPrintDelayTerm = 300000;
	private String m_strClassAbb = null;

	/**
	 * 스레드풀을 생성한다.
	 * @param _iInit 초기 스레드개수
	 * @param _iMax 최대 스레드개수
	 * @param _class 스레드풀에서 운영될 스레드
	 * @param strClassAbb 스레드풀에서 운영될 스레드의 이름
	 */
	public ThreadPool(int _iInit, int _iMax, Class _class, String strClassAbb) {
		m_strClassAbb = strClassAbb;
		init(_iInit, _iMax, _class);
	}

	/**
	 * 스레드풀을 생성한다.
	 *
	 * @param _iInit 초기 스레드개수
	 * @param _iMax 최대 스레드개수
	 * @param _class 스레드풀에서 운영될 스레드
	 * @param iPrintDelayTerm 스레드풀의 상황을 출력하기 위한 시간차 (밀리초)
	 */
	public ThreadPool(int _iInit, int _iMax, Class _class, int iPrintDelayTerm) {
		// This constructor leaves m_strClassAbb null, so agent threads keep default names.
		init(_iInit, _iMax, _class);
		m_lPrintDelayTerm = iPrintDelayTerm;
	}

	/**
	 * 스레드풀을 초기화한다.
	 *
	 * @param _iInit 초기 스레드개수
	 * @param _iMax 스레드풀의 최대 스레드개수
	 * @param _class 스레드풀에서 운영될 스레드
	 */
	protected void init(int _iInit, int _iMax, Class _class) {
		m_iInitCnt = _iInit;
		m_iMaxCnt = _iMax;
		// Slots from _iInit up to _iMax start EMPTY. _iInit must not exceed _iMax.
		m_iEmptyCnt = m_iMaxCnt - m_iInitCnt;
		m_cClass = _class;

		status = new int[m_iMaxCnt];
		agents = new AbstractAgentThread[m_iMaxCnt];
		Thread thAgent = null;

		for (int i = 0; i < m_iMaxCnt; i++) {
			status[i] = EMPTY;
		}
		for (int i = 0; i < m_iInitCnt; i++) {
			try {
				oArg[0] = Integer.valueOf(i);
				Constructor c = _class.getConstructor(cArg);
				agents[i] = (AbstractAgentThread)c.newInstance(oArg);
				thAgent = new Thread(agents[i]);
				if (m_strClassAbb != null) thAgent.setName(m_strClassAbb + "-" + i);
				thAgent.start();
				status[i] = FREE;
			} catch (Exception e) {
				logger.error("init(int, int, Class)", e);
			}
		}
		m_iFreeCnt = m_iInitCnt;
	}

	/**
	 * 스레드풀의 상황을 표시한다.
	 *
	 */
	public void run() {
		while(true) {
			try {
				synchronized(m_Lock) {
					// Sleeps between status logs, 300000 ms (5 minutes) by default. The loop never
					// ends, and an exception is logged without stopping the loop.
					sleep(m_lPrintDelayTerm);
				}
				logger.info(this.toString());
			} catch (Exception e) {
				logger.error("run()", e);
			}
		}
	}

	/**
	 * Returns the internal array itself, so caller changes affect the pool.
	 */
	public AbstractAgentThread[] getAgents() {
		return agents;
	}

	public int[] getStatus() {
		return status;
	}

	public int getMaxCount() {
		return m_iMaxCnt;
	}

	public int getFreeCount() {
		return m_iFreeCnt;
	}
	public int getEmptyCount() {
		return m_iEmptyCnt;
	}

	public int getUsedCount() {
		// Example: max 10, free 3, empty 4 gives 3 used.
		return (m_iMaxCnt - m_iFreeCnt - m_iEmptyCnt);
	}

	public synchronized void setFree(int id) {
		if (status[id] == USED) {
			status[id] = FREE;
			m_iFreeCnt++;
		}
	}

	/**
	 * Synchronized on the pool instance, the same monitor as setFree.
	 */
	public synchronized AbstractAgentThread get() {
		Thread thAgent = null;
		int i = 0;

		for (i = 0; i < m_iMaxCnt; i++) {
			if (status[i] == USED) continue;
			break;
		}

		// Full
		if (i >= m_iMaxCnt) {
			// Callers must handle a null return here.
			logger.info("Thread Pool Full: USED count -> " + getUsedCount() + ", EMPTY count -> " + getEmptyCount());

			return null;
		}


		// Found agent which eligibles to use
		if (status[i] == EMPTY) {
			// The agent is created and started only when the slot is first taken. Its slot index
			// becomes its id.
			try {
				oArg[0] = Integer.valueOf(i);
				Constructor c = m_cClass.getConstructor(cArg);
				agents[i] = (AbstractAgentThread)c.newInstance(oArg);
				thAgent = new Thread(agents[i]);
				if (m_strClassAbb != null) thAgent.setName(m_strClassAbb + "-" + i);
				thAgent.start();
			} catch (Exception e) {
				// The slot stays EMPTY.
				logger.error("get()", e);
				return null;
			}
			m_iEmptyCnt--;
		}

		// A slot taken from EMPTY was not counted as free.
		if (status[i] == FREE) m_iFreeCnt--;
		// The slot stays USED until the agent calls setFree.
		status[i] = USED;
		return agents[i];
	}

	public synchronized AbstractAgentThread get(int iIndex) {
		return agents[iIndex];
	}

	public synchronized int getStatus(int iIndex) {
		return status[iIndex];
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Equals m_iEmptyCnt, since used is max − free − empty.
		sb.append("[EMPTY:").append(this.getMaxCount() - this.getFreeCount() - this.getUsedCount());
		sb.append("][FREE:").append(this.getFreeCount());
		sb.append("][USED:").append(this.getUsedCount());
		sb.append("]");
		return sb.toString();
	}
}
