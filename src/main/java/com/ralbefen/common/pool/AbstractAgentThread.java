package com.ralbefen.common.pool;

/**
 * pool에 적용되는 agent thread를 구현하기 위한 추상 클래스이다.<p>
 *
 *             pool에 적용되기 위해서 반드시 run메쏘드에 pool의 자원을 정리하는 setFree 메쏘드를 넣어야 한다.<p>
 *             run메쏘드에 pool의 자원을 정리하는 setFree 메쏘드를 넣지 않으면, pool의 자원 모두가 used 상태가 되고
 *             다음의 이상 현상이 발생한다.<p>
 *             - WAIT상태로 있다가 ThreadPool의 get()메쏘드를 실행할 경우, 사용가능한 agent를 return하지 않는다.<p>
 *             - ThreadPool의 run메쏘드에 의해 게속 로그에 "[EMPTY:y][FREE:0][USED:x]" 내용이 출력된다.<p>
 *
 */
public abstract class AbstractAgentThread implements Runnable {

	/**
	 * The pool's slot states are reached through this reference. setFree must be called on it
	 * before run returns.
	 */
	protected        ThreadPool  m_pool = null;
	protected final int         m_Id;
	/**
	 * Subclasses wait on this lock. commit notifies on the same object.
	 */
	protected        Object      m_Lock = new Object();

	/**
	 * Agent thread constructor
	 *
	 * @param _id	ID
	 * @param _pool ThreadPool
	 *
	 */
	public AbstractAgentThread(Integer _id, ThreadPool _pool) {
		// The id must be non-null. It is this agent's slot index in the pool's status array.
		m_Id 	= _id.intValue();
		m_pool	= _pool;
	}

	/**
	 * thread가 사용이 종료되었을 때, 사용중인 thread를 반납하기 위해서 run메쏘드에서 이 메쏘드를 호출하여야 한다.
	 *
	 */

	protected void setFree() {
		// The pool frees the slot only if it is USED, so calling this more than once does not
		// raise the free count twice.
		m_pool.setFree(m_Id);
	}

	/**
	 * 자식 클래스가 사용한다.
	 * 데이타가 쓰였을 때, 대기 중인 thread를 깨운다.
	 */
	protected void commit() {
		// notify wakes a single thread waiting on m_Lock.
		synchronized(m_Lock) {
			m_Lock.notify();
		}
	}

	/**
	 * queue에 데이타를 넣는다.
	 *
	 * @param data	Object
	 */
	public abstract void enqueue(Object data);

	/**
	 * Threadpool에 의해서 구동되는 메쏘드이다.
	 * 이 메쏘드에서 enqueue로 전달된 데이타를 처리하고
	 * 데이타 처리 후 setFree()메쏘드를 호출하여 사용한 agent thread를 추후 사용을 위해 반납한다.
	 * setFree()메쏘드가 호출되지 않으면, agent는 더이상 사용되지 못하고 소실된다.<p>
	 */
	public abstract void run();

}
