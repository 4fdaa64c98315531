/*
 * Builds one status text from a Service, collects the phone numbers registered for alerts on that
 * service, then sends the text to each number through PhoneClientinput. Calls must come in order:
 * the constructor sets message, smsTarget fills list, and smsSend walks list. A null service gives
 * a fixed placeholder text.
 */
package com.ralbefen.sw.tms.sms.skt;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.sw.tms.Conn;
import com.ralbefen.sw.tms.service.Service;
import com.ralbefen.sw.tms.sms.SmsSend;
import com.ralbefen.sw.tms.sms.dto.SmsData;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsSendImpl
implements SmsSend {

	private static final Logger logger = LoggerFactory.getLogger(SmsSendImpl.class);

	/**
	 * smsTarget appends to this list and nothing shown clears it, so calling smsTarget twice
	 * queues each number twice.
	 */
	private List<SmsData> list = new ArrayList<SmsData>();

	private String message;

	public SmsSendImpl(Service service)
	throws ParseException {
		if (service != null)
			setMessage(service);
		else
			this.message = "내용 없음";

	}


	/**
	 * 서비스 등록 결과에 대해 SMS로 보내기 위한 준비;
	 */
	public void setMessage(Service service)
	throws ParseException {
		StringBuffer sb = new StringBuffer();

		sb.append(service.getServiceName().trim());	// 서비스명
		sb.append(" ");

		// Status "E" joins the end date and end time, parses them as yyyyMMddHHmmss and shows them
		// as yyyy-MM-dd HH:mm, dropping the seconds. Any status other than "E" or "O" uses the
		// 12-digit start time instead.
		if (service.getStatus().equals("E")){ // 성공
			sb.append(DateUtil.convertFormat(service.getDbUpdateInfo().getEndDt() + service.getDbUpdateInfo().getEndTm(),  "yyyyMMddHHmmss","yyyy-MM-dd HH:mm"));
			sb.append(" 발송완료");
		} else if (service.getStatus().equals("O")) { // 실패
			sb.append("에러");
		} else {
			sb.append(DateUtil.convertFormat(service.getLtsServiceStartTime(), "yyyyMMddHHmm", "yyyy-MM-dd HH:mm"));
			sb.append( " 발송시작");
		}

		// Counts are added only for the finished states "E" and "O". Failure is the sum of seven
		// counters. For example, 10 sent, 7 successes and failure counters of 2 and 1 give
		// "-발송:10,성공:7,실패:3".
		if (service.getStatus().equals("E") || service.getStatus().equals("O")){
			sb.append("-발송:");
			sb.append(service.getDbUpdateInfo().getSendCnt());
			sb.append(",성공:");
			sb.append(service.getDbUpdateInfo().getSuccessCnt());
			sb.append(",실패:");
			int failCnt = service.getDbUpdateInfo().getEtcExceptCnt() + service.getDbUpdateInfo().getInvalidAddressCnt()
			+ service.getDbUpdateInfo().getNoRouteCnt() + service.getDbUpdateInfo().getRefusedCnt()
			+ service.getDbUpdateInfo().getSmtpExceptCnt() +service.getDbUpdateInfo().getUnknownHostCnt()
			+ service.getDbUpdateInfo().getUnknownUserCnt();
			sb.append(failCnt);
		}

		message = sb.toString();
	}

	/**
	 * 전송할 SmsData를 만드는 부분 (실제로 전송하는 것은 smsSend()에서 함)
	 * @param client 서비스 유형
	 * @param serviceNo 서비스 번호
	 */
	@Override
	public void smsTarget(String client, int serviceNo) {

		StringBuffer targetSql = new StringBuffer();
		targetSql.append(" SELECT   tel_no ");
		targetSql.append("   FROM   nvalarmuser ");
		targetSql.append("  WHERE   grp_cd = (SELECT   grp_cd ");
		targetSql.append("                      FROM   nvalarmuserinfo ");
		// The subquery picks the alarm group for this service type and number. Only members with
		// sms_yn 'Y' are selected.
		targetSql.append("                     WHERE   service_type = '" + client + "' AND service_no = " + serviceNo + ") ");
		targetSql.append("          AND sms_yn = 'Y' ");
		iConnection conn = null;
		iStatement  stmt = null;
		iResultSet  rs   = null;

		try {
			conn = Conn.get();
			stmt = conn.createStatement();

			rs = stmt.executeQuery(targetSql.toString());

			SmsData smsData = null;

			// Every row gets the same message, built once in the constructor.
			while (rs.next()) {	  	
				smsData = new SmsData();
				smsData.setPhone(rs.getString("tel_no"));
				smsData.setMessage(message);
				list.add(smsData);
			}

		} catch (Exception e) {
			// Errors are logged and swallowed, and rows read before the failure stay in list.
			logger.error(null, e);
		} finally {
			IOUtil.closeQuietly(rs);
			IOUtil.closeQuietly(stmt);
			Conn.free(conn);
		}

	}

	/**
	 * list에 들어있는 부분을 보내주는 부분;
	 */
	@Override
	public  void smsSend() {
		int  result = 0;
		String phone = null;

		try{		
			PhoneClientinput pci = new PhoneClientinput();
			SmsData smsData = null;

			for (int i = 0; i < list.size(); i++) {				  
				smsData = list.get(i);
				phone = smsData.getPhone();

				try {
					// The sender id is "email" and the reservation time is empty. The call returns
					// 1 when the reply reports success, 0 when the reply has no success attribute,
					// and -1 on a connection or parse error.
					result = pci.PhoneClientSMS("email",phone,smsData.getMessage(),"");
				} catch (Exception e){
					if(phone != null) logger.error(phone + "인 번호로 SMS 전송 중 에러가 발생하였습니다.", e);
				}

				// Only 1 counts as sent. A 0 or -1 is logged as a failure and the number is not
				// retried.
				if(result == 1) {
					logger.info(phone + "인 번호로 SMS가 성공적으로 전송되었습니다.");
				} else {
					logger.info(phone + "인 번호로 SMS 전송이 실패하였습니다.");
				}

			}
		}catch(Exception e){
			logger.error(null, e);
		}
	}

	@Override
	public String smsSend(String phoneNumber, String title, String msg) {
		return null;
	}

}
