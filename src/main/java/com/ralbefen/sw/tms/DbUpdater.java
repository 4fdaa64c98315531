/*
 * Holds pending result-status updates in memory and mirrors each one to a serialization file so
 * they survive a restart, then applies them to the database on its own thread. The constructor
 * replays the file into the job map and starts the thread. addJob adds to the map and appends to
 * the file. run calls work every 20 seconds. work sends each job to the send-result or
 * ecare-result update and may also change ecare_sts, then empties both the map and the file.
 * addJob and work are synchronized on the instance, so no job can be added while a pass is in
 * progress.
 */
package com.ralbefen.sw.tms;

import com.ralbefen.common.file.SerializationFile;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.util.Sprintf;

import java.io.EOFException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbUpdater extends Thread {
	private final static Logger logger = LoggerFactory.getLogger(DbUpdater.class);

	/**
	 * Keyed by service id. A later job with the same id replaces the earlier one, so only the
	 * newest result for each service waits here.
	 */
	private Hashtable<String, DbUpdateInfo> m_hJobs;
	/**
	 * Holds on disk the same jobs as m_hJobs.
	 */
	private SerializationFile	m_sUpdateFs;
	private Object				m_lockWait;

	/**
	 * Declared before the query strings because fields initialize in textual order. Its text is
	 * placed right after result_desc=? in the nvsendresult and nvecaresendresult updates, so it
	 * extends their SET list before WHERE.
	 */
	private String sendResultFailCntUpdate = Config.getSendResultFailCntUpdate();
	
	private final String UpdateNVCAMPAIGN
					= "UPDATE nvcampaign SET campaign_sts=? WHERE campaign_no=?";

	private final String UpdateNVSENDRESULT
					= "UPDATE nvsendresult SET result_sts=?, end_dt=?, end_tm=?, "
							+ "send_cnt=?, success_cnt=?, unknown_user_cnt=?, unknown_host_cnt=?, "
							+ "smtp_except_cnt=?, no_route_cnt=?, refused_cnt=?, etc_except_cnt=?, "
							+ "invalid_address_cnt=?, result_desc=? "+sendResultFailCntUpdate+" " 
							+ "WHERE campaign_no=? AND result_seq=?";

	private final String SelectNVECAREMSG
					= "SELECT channel_type FROM nvecaremsg WHERE ecare_no=?";

	private final String UpdateNVECARESENDRESULT
					= "UPDATE nvecaresendresult SET result_sts=?, end_dt=?, end_tm=?, "
							+ "send_cnt=?, success_cnt=?, unknown_user_cnt=?, unknown_host_cnt=?, "
							+ "smtp_except_cnt=?, no_route_cnt=?, refused_cnt=?, etc_except_cnt=?, "
							+ "invalid_address_cnt=?, result_desc=? "+sendResultFailCntUpdate+" " 
							+ "WHERE ecare_no=? AND result_seq=?";

	private final String UpdateNVSENDRESULT_SSFN
					= "UPDATE nvsendresult SET result_sts=?, end_dt=?, end_tm=?, send_cnt=?, result_desc=? where campaign_no=? and result_seq=?";
					
	private final String UpdateNVECARESENDRESULT_SSFN
					= "UPDATE nvecaresendresult SET result_sts=?, end_dt=?, end_tm=?, send_cnt=?, result_desc=? where ecare_no=? and result_seq=?";

	/********************* XDM용 쿼리 ***********************/
	private final String UpdateXVCAMPAIGN
						= "UPDATE xvcampaign SET campaign_sts=? WHERE campaign_no=?";
	/**
	 * Unlike the nvsendresult statement, this one has no configured fragment from
	 * sendResultFailCntUpdate.
	 */
	private final String UpdateXVSENDRESULT
			= "UPDATE xvsendresult SET result_sts=?, end_dt=?, end_tm=?, "
					+ "send_cnt=?, success_cnt=?, unknown_user_cnt=?, unknown_host_cnt=?, "
					+ "smtp_except_cnt=?, no_route_cnt=?, refused_cnt=?, etc_except_cnt=?, "
					+ "invalid_address_cnt=?, result_desc=? "
					+ "WHERE campaign_no=? and result_seq=?";

	/******************** 휴면서비스 사용에 따라 추가된 쿼리 ********************/
	private final String updateNVECAREMSG
						= "UPDATE nvecaremsg SET ecare_sts=? WHERE ecare_no=?";
	
	
	/**
	 * db update가 실패하는 경우 기록해 두는 화일이 존재할 경우
	 * disk -> memory 로 읽어들여 update 시도한다.
	 * 
	 */
	public DbUpdater(String sFileName) throws IOException, ClassNotFoundException {
		m_hJobs			= new Hashtable<String, DbUpdateInfo>();
		m_lockWait		= new Object();
		m_sUpdateFs		= new SerializationFile();

		// The backing file is the given name with ".fs" appended.
		m_sUpdateFs.init(sFileName+".fs");
		logger.info("Initializing "+sFileName+".fs");
		
		
		if (m_sUpdateFs.exists()) {			// file exists
			DbUpdateInfo	j	= null;
			// Reading stops at the first null, end of file or any other exception. Objects read
			// before that point are kept, and a later record for the same service id overwrites an
			// earlier one.
			while (true) {
				try {
					j	= (DbUpdateInfo)m_sUpdateFs.readObject();
					if (j == null)				// not found
						break;
				}
				catch(EOFException e) {	// eof
					break;
				}
				catch(Exception e) {			// error
					break;
				}
				m_hJobs.put(j.getServiceId(), j);	// new jobs
			}
		}
		// The thread starts only after the replay, so the first work pass already sees the
		// recovered jobs.
		start();
	}
	
	/**
	 * The job goes into the map first and is then appended to the file. If the write fails, the
	 * error is logged and the job stays pending in memory only.
	 */
	public synchronized void addJob(DbUpdateInfo sInfo) {
		if (sInfo == null) return;
		if (logger.isDebugEnabled()) logger.debug("addJob:"+sInfo.toString());
		m_hJobs.put(sInfo.getServiceId(), sInfo);
		try {
			m_sUpdateFs.writeObject(sInfo);
		}
		catch(Exception e) {
			logger.error(sInfo.toString(), e);
		}
	}

	public void run() {
		while(true) {
			work();
			try {
				synchronized(m_lockWait) {
					// Waits up to 20 seconds between passes. Any exception, interruption included,
					// is swallowed and the loop goes on.
					m_lockWait.wait(20000L);
				}
			}
			catch(Exception e) {
			}
		}
	}
	
	/**
	 * Updates.
	 */
	private synchronized void work() {
		iConnection con		= null;

		try {
			// With no jobs the method returns before taking a connection, and the finally block
			// still passes the null con to Conn.free.
			if (m_hJobs.isEmpty()) return;

			// If no connection can be had, the method returns and the jobs stay queued for the
			// next pass.
			try {
				con = Conn.get();
			}
			catch(Exception e) {
				logger.error("error on db connection", e);
				return;
			}

			int iUpdateCount	= 0;
			Enumeration<DbUpdateInfo> eJobs = m_hJobs.elements();
			while (eJobs.hasMoreElements()) {
				DbUpdateInfo dbUpdateInfo	= eJobs.nextElement();
				try {
					String client = dbUpdateInfo.getClient();
					// Client "EM" goes to the send-result tables. Any other client value, null
					// included, goes to the ecare tables.
					if("EM".equals(client)) {
						iUpdateCount = updateSENDRESULT(con, dbUpdateInfo);
					} else {
						iUpdateCount = updateECARESENDRESULT(con, dbUpdateInfo);
						
						//휴면 서비스 사용이면 시행
						if(Config.isSuspendUse() && dbUpdateInfo.getServiceType().equalsIgnoreCase("S")) {
														
							// Runs only when suspend use is on and the service type is "S" in any
							// case. The text after the first character of the result status picks
							// ecare_sts: "S" sets S, "V" sets V, and anything else sets R, so a
							// three-character status such as "XSV" also gives R.
							if(dbUpdateInfo.getResultSts().substring(1).equalsIgnoreCase("S")) {
								//working update
								updateNVECAREMSG(con, dbUpdateInfo, "S");
							} else if(dbUpdateInfo.getResultSts().substring(1).equalsIgnoreCase("V")) {
								//suspended update
								updateNVECAREMSG(con, dbUpdateInfo, "V");
							} else {
								//running
								updateNVECAREMSG(con, dbUpdateInfo, "R");
							}
						}
						
					}
		
				}
				catch(Exception e) {
					// A job that throws is logged and skipped without the count check.
					logger.error(null, e);
					continue;
				}

				// Only the count from the result-table update is checked, and exactly one row is
				// expected.
				if (iUpdateCount != 1) {
					logger.error("[WARNING] db update count="+iUpdateCount+
								" for job '"+dbUpdateInfo.toString()+"'");
				}
				else {
					Log.job.info(dbUpdateInfo.toString());
				}
			} //while

			// After every job has been visited, the map is emptied and the file is re-initialized.
			m_hJobs.clear();
			m_sUpdateFs.init();
		}
		catch(Exception e) {
			logger.error(null, e);
		}
		finally {
			Conn.free(con);
		}
	}
	

	/**
	 * 이메일 서비스 처리결과를 nvsendresult에 update
	 * 
	 * @param con			Database 접속객체
	 * @param dbUpdateInfo	UPDATE 정보를 담고 있는 객체
	 * @return 적용 처리건수
	 */
	public int updateSENDRESULT(iConnection con, DbUpdateInfo dbUpdateInfo) throws SQLException{
		iPreparedStatement ipstmt = null;
		
		String channel_type=null;
		int iUpdateCount				= 0;
		// The service id is a 15-character number followed by the result sequence. For example,
		// "000000000012345" + "7" gives iNo 12345 and lResultSeq 7.
		String sServiceId				= dbUpdateInfo.getServiceId();		// '캠페인번호'||'발송결과 시퀀스'
		
		// A non-digit or a value beyond the int range throws NumberFormatException, which work
		// catches and logs.
		int iNo							= Integer.parseInt(sServiceId.substring(0,15));		// 캠페인번호 엮어져있음
		long lResultSeq					= Long.parseLong(sServiceId.substring(15));
		
		/*******************************************************************************************/
		//1. run mode 에 따라 UPDATE nvcampaign subquery...
		
		try {
			// Server mode "U" uses the nv tables, and any other mode uses the xv tables.
			if(Config.getTmsServerMode().equals("U")) {
				ipstmt = con.prepareStatement(UpdateNVCAMPAIGN);
				// The campaign status is the result status minus its first character.
				ipstmt.setString(1, dbUpdateInfo.getResultSts().substring(1));
				ipstmt.setInt(2, iNo);
				iUpdateCount = ipstmt.executeUpdate();
			}else {//X
				ipstmt = con.prepareStatement(UpdateXVCAMPAIGN);
				ipstmt.setString(1, dbUpdateInfo.getResultSts().substring(1));
				ipstmt.setInt(2, iNo);
				iUpdateCount = ipstmt.executeUpdate();
			}
						
		}catch (SQLException e) {
			// A failure here is only logged and the result update still runs. Its count overwrites
			// this one, so the return value reflects the result row alone.
			logger.error(null, e);
		} finally {
			IOUtil.closeQuietly(ipstmt);
		}
	
		/*******************************************************************************************/
		try {
		
			if(channel_type!=null && channel_type.equalsIgnoreCase("S")){
				ipstmt = con.prepareStatement(UpdateNVSENDRESULT_SSFN);
				ipstmt.setString(1, dbUpdateInfo.getResultSts());
				ipstmt.setString(2, dbUpdateInfo.getEndDt());
				ipstmt.setString(3, dbUpdateInfo.getEndTm());
				ipstmt.setInt(4, dbUpdateInfo.getSendCnt());
				ipstmt.setString(5, dbUpdateInfo.getErrorMsg());
				
				ipstmt.setInt(6, iNo);
				ipstmt.setLong(7, lResultSeq);
				iUpdateCount = ipstmt.executeUpdate();
				logger.info(sServiceId+"("+dbUpdateInfo.getResultSts()+") SMS NVSENDRESULT update count: "+iUpdateCount);
			
			}else{ 
				
				// Same mode switch as the campaign update: "U" writes nvsendresult, anything else
				// writes xvsendresult.
				if(Config.getTmsServerMode().equals("U")) {
					ipstmt = con.prepareStatement(UpdateNVSENDRESULT);
					ipstmt.setString(1, dbUpdateInfo.getResultSts());
					ipstmt.setString(2, dbUpdateInfo.getEndDt());
					ipstmt.setString(3, dbUpdateInfo.getEndTm());
					ipstmt.setInt(4, dbUpdateInfo.getSendCnt());
					ipstmt.setInt(5, dbUpdateInfo.getSuccessCnt());
					ipstmt.setInt(6, dbUpdateInfo.getUnknownUserCnt());
					ipstmt.setInt(7, dbUpdateInfo.getUnknownHostCnt());
					ipstmt.setInt(8, dbUpdateInfo.getSmtpExceptCnt());
					ipstmt.setInt(9, dbUpdateInfo.getNoRouteCnt());
					ipstmt.setInt(10, dbUpdateInfo.getRefusedCnt());
					ipstmt.setInt(11, dbUpdateInfo.getEtcExceptCnt());
					ipstmt.setInt(12, dbUpdateInfo.getInvalidAddressCnt());
					ipstmt.setString(13, dbUpdateInfo.getErrorMsg());
				
					ipstmt.setInt(14, iNo);
					ipstmt.setLong(15, lResultSeq);
					iUpdateCount = ipstmt.executeUpdate();
					logger.info(sServiceId+"("+dbUpdateInfo.getResultSts()+") NVSENDRESULT update count: "+iUpdateCount);
				}else{//X
					ipstmt = con.prepareStatement(UpdateXVSENDRESULT);
					ipstmt.setString(1, dbUpdateInfo.getResultSts());
					ipstmt.setString(2, dbUpdateInfo.getEndDt());
					ipstmt.setString(3, dbUpdateInfo.getEndTm());
					ipstmt.setInt(4, dbUpdateInfo.getSendCnt());
					ipstmt.setInt(5, dbUpdateInfo.getSuccessCnt());
					ipstmt.setInt(6, dbUpdateInfo.getUnknownUserCnt());
					ipstmt.setInt(7, dbUpdateInfo.getUnknownHostCnt());
					ipstmt.setInt(8, dbUpdateInfo.getSmtpExceptCnt());
					ipstmt.setInt(9, dbUpdateInfo.getNoRouteCnt());
					ipstmt.setInt(10, dbUpdateInfo.getRefusedCnt());
					ipstmt.setInt(11, dbUpdateInfo.getEtcExceptCnt());
					ipstmt.setInt(12, dbUpdateInfo.getInvalidAddressCnt());
					// On this path the error message goes through Sprintf.format with -250 and is
					// trimmed, while the "U" path binds it as is.
					ipstmt.setString(13, Sprintf.format(dbUpdateInfo.getErrorMsg(), -250).trim());
				
					ipstmt.setInt(14, iNo);
					ipstmt.setLong(15, lResultSeq);
					iUpdateCount = ipstmt.executeUpdate();
					logger.info(sServiceId+"("+dbUpdateInfo.getResultSts()+") XVSENDRESULT update count: "+iUpdateCount);
				}
			}
		} finally {
			IOUtil.closeQuietly(ipstmt);
		}

		return iUpdateCount;
	}
	
	
	/**
	 * 이메일 서비스 처리결과를 nvecaresendresult에 update
	 * 
	 * @param con			Database 접속객체
	 * @param dbUpdateInfo	UPDATE 정보를 담고 있는 객체
	 * @return 적용 처리건수
	 */
	public int updateECARESENDRESULT(iConnection con, DbUpdateInfo dbUpdateInfo) throws SQLException
	{
		iPreparedStatement ipstmt	= null;
		
		int iUpdateCount			= 0;
		String channel_type 		= null;
		
		String sServiceId			= dbUpdateInfo.getServiceId();		// '캠페인번호'||'발송결과 시퀀스'
		// Parsed the same way as in updateSENDRESULT: the first 15 characters are the number and
		// the rest is the sequence.
		int iNo						= Integer.parseInt(sServiceId.substring(0,15));
		long lResultSeq				= Long.parseLong(sServiceId.substring(15));
		
		/*******************************************************************************************/
		try {
			if(channel_type!=null && channel_type.equalsIgnoreCase("S")){
				ipstmt = con.prepareStatement(UpdateNVECARESENDRESULT_SSFN);
				ipstmt.setString(1, dbUpdateInfo.getResultSts());
				ipstmt.setString(2, dbUpdateInfo.getEndDt());
				ipstmt.setString(3, dbUpdateInfo.getEndTm());
				ipstmt.setInt(4, dbUpdateInfo.getSendCnt());
				ipstmt.setString(5, dbUpdateInfo.getErrorMsg());
				
				ipstmt.setInt(6, iNo);
				ipstmt.setLong(7, lResultSeq);
				iUpdateCount = ipstmt.executeUpdate();
			}else{
				// This statement has no server-mode switch, so it always writes nvecaresendresult.
				ipstmt = con.prepareStatement(UpdateNVECARESENDRESULT);
				ipstmt.setString(1, dbUpdateInfo.getResultSts());
				ipstmt.setString(2, dbUpdateInfo.getEndDt());
				ipstmt.setString(3, dbUpdateInfo.getEndTm());
				ipstmt.setInt(4, dbUpdateInfo.getSendCnt());
				ipstmt.setInt(5, dbUpdateInfo.getSuccessCnt());
				ipstmt.setInt(6, dbUpdateInfo.getUnknownUserCnt());
				ipstmt.setInt(7, dbUpdateInfo.getUnknownHostCnt());
				ipstmt.setInt(8, dbUpdateInfo.getSmtpExceptCnt());
				ipstmt.setInt(9, dbUpdateInfo.getNoRouteCnt());
				ipstmt.setInt(10, dbUpdateInfo.getRefusedCnt());
				ipstmt.setInt(11, dbUpdateInfo.getEtcExceptCnt());
				ipstmt.setInt(12, dbUpdateInfo.getInvalidAddressCnt());
				ipstmt.setString(13, Sprintf.format(dbUpdateInfo.getErrorMsg(), -250).trim());
			
				ipstmt.setInt(14, iNo);
				ipstmt.setLong(15, lResultSeq);
				iUpdateCount = ipstmt.executeUpdate();
				logger.info(sServiceId+"("+dbUpdateInfo.getResultSts()+") NVECARESENDRESULT update count: "+iUpdateCount);
			}
		} finally {
			IOUtil.closeQuietly(ipstmt);
		}
		
		return iUpdateCount;
	}

	/**
	 * nvecaremsg table의 ecare_sts를 변경한다.
	 */
	public int updateNVECAREMSG(iConnection con, DbUpdateInfo dbUpdateInfo, String status) {
		iPreparedStatement ipstmt	= null;
		int iUpdateCount			= 0;
		
		try {
			/**
			 * nvecaremsg ecare_sts update
			 */
			int iNo						= Integer.parseInt(dbUpdateInfo.getServiceId().substring(0,15));
			
			ipstmt	= con.prepareStatement(updateNVECAREMSG);
			ipstmt.setString(1, status);
			ipstmt.setInt(2, iNo);
			System.out.println(ipstmt.toString()); 
			iUpdateCount	= ipstmt.executeUpdate();
			logger.info(" * "+iNo+" update to ecare_sts: "+dbUpdateInfo.getResultSts()+", update count: "+iUpdateCount);
		}
		catch(Exception e) {
			logger.error(null, e);
		} finally {
			IOUtil.closeQuietly(ipstmt);
		}
		
		// Returns 0 when any exception was caught, because the count stays at its initial value.
		return iUpdateCount;
	}

}
