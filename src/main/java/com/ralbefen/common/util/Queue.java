package com.ralbefen.common.util;

import java.util.LinkedList;

/**
 * A first-in first-out queue safe across threads.
 */
public class Queue {
	private final LinkedList<Object> m_lItems = new LinkedList<Object>();

	public synchronized void enQueue(Object obj) {
		m_lItems.addLast(obj);
	}

	/**
	 * The next object, or null when empty.
	 */
	public synchronized Object deQueue() {
		return m_lItems.isEmpty() ? null : m_lItems.removeFirst();
	}

	public synchronized boolean isEmpty() {
		return m_lItems.isEmpty();
	}
}
