/*
 * Loads the field layouts for a set of sentence codes from nvmpssentenceformat and groups them
 * into SentenceFormat objects, each holding its SentenceElements. The constructor opens the
 * connection, and init resets the state and runs the load. The load closes that connection in its
 * finally block, so only the first init on an instance can read from it. Afterwards
 * getSentenceFormat looks up formats by the name sentence_part + sentence_cd.
 */
package com.ralbefen.common.sentence;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iDriverManager;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SentenceFormatManager {

	/**
	 * Formats in the order they were first seen. The hashtable below maps each format name to its
	 * index in this list.
	 */
	private List m_lSentenceFormatList;
	private Hashtable m_htSentenceFormatIndex;
	private int m_iSentenceFormatLength;
	private boolean isDebug;

	private iConnection m_conn = null;
	private String[] m_saSentenceCode;

	public SentenceFormatManager(
		String jdbcDriver,
		String jdbcUrl,
		String jdbcUser,
		String jdbcPassword,
		String jdbcCodec) {

		try {
			// If the connection fails, the exception is printed and swallowed, and m_conn stays
			// null.
			this.m_conn = iDriverManager.getConnection(jdbcDriver, jdbcUrl, jdbcUser, jdbcPassword, jdbcCodec);

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void init(String saSentenceCode[]) throws Exception {
		init(saSentenceCode, "");
	}

	public void init(String saSentenceCode[], String debugMode) throws Exception {
		m_saSentenceCode = saSentenceCode;
		m_lSentenceFormatList = new ArrayList();
		m_htSentenceFormatIndex = new Hashtable();
		m_iSentenceFormatLength = 0;
		// Only "on" (case-insensitive) enables debug; null or any other value disables it.
		isDebug = (debugMode != null && debugMode.equalsIgnoreCase("on")) ? true : false;

		setSentenceFormatList();
	}


	private void setSentenceFormatList() throws Exception {
		iStatement stmt = null;
		iResultSet rs = null;

		String sSentenceCode = null;
		String sSentencePart = null;
		String sFieldId = null;
		String sFieldName = null;
		String sFieldDesc = null;
		String sFieldType = null;
		String sFieldPattern = null;
		String sSentenceFormatName = null;

		SentenceFormat sf = null;
		SentenceElement se = null;

		StringBuffer sbTemp = new StringBuffer();
		// Codes {"A1","B'2"} produce " WHERE sentence_cd in ('A1','B''2')". A null entry becomes
		// 'null', and an empty array produces an empty IN list.
		sbTemp.append(" WHERE sentence_cd in (");
		int n = m_saSentenceCode.length;
		for(int i=0; i<n; i++) {
			// single quotes are doubled so a code cannot break out of the SQL literal
			String sQuotedCode = String.valueOf(m_saSentenceCode[i]).replace("'", "''");
			if(i==0) {
				sbTemp.append("'").append(sQuotedCode).append("'");
			} else {
				sbTemp.append(",'").append(sQuotedCode).append("'");
			}
		}
		sbTemp.append(")");

		StringBuffer sbQuery = new StringBuffer();

		sbQuery.append(" SELECT   sentence_cd,                                              ");
		sbQuery.append("          sentence_part,                                            ");
		sbQuery.append("          field_seq,                                                ");
		sbQuery.append("          field_id,                                                 ");
		sbQuery.append("          field_name,                                               ");
		sbQuery.append("          field_start,                                              ");
		sbQuery.append("          field_length,                                             ");
		sbQuery.append("          field_logical_length,                                     ");
		sbQuery.append("          field_type,                                               ");
		sbQuery.append("          field_pattern,                                            ");
		sbQuery.append("          array_yn                                                  ");
		sbQuery.append("     FROM nvmpssentenceformat                                       ");
		sbQuery.append(sbTemp.toString());
		// The ordering keeps the rows of one format together and adds elements in field_seq order.
		sbQuery.append(" ORDER BY sentence_cd, sentence_part, field_seq                     ");

		try {
			stmt = m_conn.createStatement();
			rs = stmt.executeQuery(sbQuery.toString());

			while(rs.next()) {

				sSentenceCode = rs.getString("sentence_cd");
				sSentencePart = rs.getString("sentence_part");
				int iFieldSeq = rs.getInt("field_seq");
				sFieldId = rs.getString("field_id");
				sFieldName = rs.getString("field_name");
				int iFieldStart = rs.getInt("field_start");
				int iFieldLength = rs.getInt("field_length");
				int iFieldLogicalLength = rs.getInt("field_logical_length");
				sFieldType = rs.getString("field_type");
				sFieldPattern = rs.getString("field_pattern");

				// array_yn must not be null. Only "Y" (case-insensitive) sets the flag.
				boolean bArrayYn = rs.getString("array_yn").equalsIgnoreCase("Y")?true:false;

				// Part first, then code: part "H" and code "100" give "H100". Lookups must use the
				// same concatenation.
				sSentenceFormatName = sSentencePart + sSentenceCode;

				try {
					// An unseen name makes get return null, and the unboxing throws
					// NullPointerException, which here means "create a new format".
					int iSentenceFormatIdx = ((Integer)m_htSentenceFormatIndex.get(sSentenceFormatName)).intValue();
					sf = (SentenceFormat)m_lSentenceFormatList.get(iSentenceFormatIdx);
				} catch(NullPointerException npe) {
					sf = null;
				}

				if(sf == null) {
					sf = new SentenceFormat();
					sf.init();
					sf.setM_sSentenceFormatName(sSentenceFormatName);
					// The list size before add is the index the new format will occupy.
					m_htSentenceFormatIndex.put(sf.getM_sSentenceFormatName(), m_lSentenceFormatList.size());
					m_lSentenceFormatList.add(sf);
				}

				se = new SentenceElement();
				se.setSSentenceCode(sSentenceCode);
				se.setSSentencePart(sSentencePart);
				se.setIFieldSeq(iFieldSeq);
				se.setSFieldId(sFieldId);
				se.setSFieldName(sFieldName);
				se.setIFieldStart(iFieldStart);
				se.setIFieldLength(iFieldLength);
				se.setIFieldLogicalLength(iFieldLogicalLength);
				se.setSFieldType(sFieldType);
				se.setSFieldPattern(sFieldPattern);
				se.setBArrayYn(bArrayYn);
				se.setDebug(isDebug);

				sf.addElements(se);
			}

		} catch(Exception e) {
			e.printStackTrace();
			// The exception is rethrown so that init fails too.
			throw e;
		} finally {
			IOUtil.closeQuietly(rs);
			IOUtil.closeQuietly(stmt);
			// Closing the connection here is what makes later loads on this instance impossible.
			IOUtil.closeQuietly(m_conn);
		}
	}

	public SentenceFormat getSentenceFormat(String sSentenceFormatName) {
		try {
			// Returns null for unknown names and before init, because the NullPointerException is
			// caught.
			Integer iSentenceFormatIdx = (Integer)m_htSentenceFormatIndex.get(sSentenceFormatName);
			return (SentenceFormat)m_lSentenceFormatList.get(iSentenceFormatIdx.intValue());
		} catch(Exception e) {
			return null;
		}
	}

	public int getM_iSentenceFormatLength() {
		return m_iSentenceFormatLength;
	}
}
