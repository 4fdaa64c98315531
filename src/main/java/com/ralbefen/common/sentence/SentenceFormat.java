package com.ralbefen.common.sentence;

import java.util.ArrayList;
import java.util.List;

/**
 * One sentence format (a part and a code) and its field elements in field order.
 */
public class SentenceFormat {
	private String m_sSentenceFormatName;
	private List<SentenceElement> m_lElements;

	public void init() {
		m_lElements = new ArrayList<SentenceElement>();
	}

	public String getM_sSentenceFormatName() {
		return m_sSentenceFormatName;
	}

	public void setM_sSentenceFormatName(String sName) {
		m_sSentenceFormatName = sName;
	}

	public void addElements(SentenceElement se) {
		m_lElements.add(se);
	}

	public List<SentenceElement> getElements() {
		return m_lElements;
	}
}
