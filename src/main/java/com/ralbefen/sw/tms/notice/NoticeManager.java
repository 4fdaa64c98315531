/*
 * Runs a single background thread that delivers notices by SMS and mail. The static send methods
 * filter by configuration, enqueue "title///msg" on a static queue and notify the lock when the
 * worker is idle. run drains the queue in work and then waits on m_lock. init builds the recipient
 * lists from configuration and starts the thread; notices enqueued earlier stay queued and are
 * delivered by the first drain.
 */
package com.ralbefen.sw.tms.notice;

import com.ralbefen.common.util.Queue;
import com.ralbefen.sw.tms.Config;
import com.ralbefen.sw.tms.sms.SmsSend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.mail.SimpleEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoticeManager extends Thread {
	private final static Logger logger = LoggerFactory.getLogger(NoticeManager.class);

	private static NoticeManager manager;

	private static Queue m_qJobs;
	private static Object m_lock;
	/**
	 * True while the worker is draining, so producers skip the notify; volatile makes the change
	 * visible across threads.
	 */
	private static volatile boolean m_bRun;

	private SmsSend _SmsSendClass;
	private List<SmsInfo> _lSmsRecipients;
	private List<MailInfo> _lMailRecipients;

	static {
		m_qJobs = new Queue();
		m_lock = new Object();
		m_bRun = false;
	}

	/**
	 * Synchronized with the null check, so only the first call builds and starts a manager. The
	 * configured SMS class is instantiated by name through its no-argument constructor.
	 */
	public static synchronized void init() throws Exception {
		if (manager != null) return;
		manager = new NoticeManager();
		manager._lSmsRecipients 	= new ArrayList<SmsInfo>();
		manager._lMailRecipients	= new ArrayList<MailInfo>();
		manager._SmsSendClass 		= (SmsSend)(Class.forName(Config.getNoticeSmsClass()).newInstance()); // SMS 클래스 설정

		StringTokenizer st = null;
		String[] tmp = null;

		// Sender info must be "name/email", with at least two parts.
		if(!Config.getNoticeSenderMailInfo().equals("")) {
			tmp = Config.getNoticeSenderMailInfo().split("/");
			MailInfo.senderName 	= tmp[0]; // 메일 발신자 이름
			MailInfo.senderEmail 	= tmp[1]; // 메일 발신자 이메일
		}
		if(!Config.getNoticeRecipientMailInfo().equals("")) {
			st =  new StringTokenizer(Config.getNoticeRecipientMailInfo(), ",");
			while(st.hasMoreTokens()) {
				String data = st.nextToken();
				manager._lMailRecipients.add(new MailInfo(data)); // 메일 수신자 이름/이메일
			}
		}
		if(!Config.getNoticeRecipientSmsInfo().equals("")) {
			st =  new StringTokenizer(Config.getNoticeRecipientSmsInfo(), ",");
			while(st.hasMoreTokens()) {
				String data = st.nextToken();
				manager._lSmsRecipients.add(new SmsInfo(data)); // SMS 수신자 이름/전화번호
			}
		}

		manager.start();
		logger.info("Initializing NoticeManager startup");
	}

	public void run() {
		while(true)
		{
			try
			{
				work();
				// Cleared before taking the lock, so producers that enqueue from this point on
				// send a notify.
				m_bRun = false;
				synchronized (m_lock) {
					// a notice queued while m_bRun was still true got no notify
					if (m_qJobs.isEmpty()) m_lock.wait();
					m_bRun = true;
				}
			}
			catch (Exception e) {
				logger.error(null, e);
			}
		}
    }

	/**
	 * SMS is sent before mail for each job. An empty message turns "t///" into one element after
	 * split, so tmp[1] throws; run logs the error, and the remaining jobs are handled on the next
	 * pass.
	 */
	private void work()
	{
		Object obj = null;
		while ( (obj = m_qJobs.deQueue()) != null )
		{
			String[] tmp = ((String)obj).split("///");
			sendSms(tmp[0],tmp[1]);
			sendMail(tmp[0],tmp[1]);
		}
	}

	/**
	 * Enqueues only when both the general notice flag and the server-info flag are on.
	 */
	public static void sendServerInfo(String title, String msg) {
		if(Config.useNotice() && Config.useNoticeServerInfo()) {
			m_qJobs.enQueue(title+"///"+msg);
			if(!m_bRun) {
				synchronized(m_lock) {
					m_lock.notify();
				}
			}
		}
	}

	public static void sendServiceInfo(String clientType, String serviceNo, String title, String msg) {
		if(Config.useNotice() && Config.useNoticeServiceInfo()) {
			// 테스트 발송시에는 알림을 발송하지 않는다.
			if(!Config.useNoticeTestSendmode()) {
				// 유효성 체크 후 알림을 발송하는 채널 타입이면
				if(Config.getUseNoticeClientType().indexOf(clientType) != -1) {
					// 채널 정보가 없는 경우 무조건 메일 발송
					if (clientType.equalsIgnoreCase("EC")) {
						// An empty EC number map lets every serviceNo through; otherwise serviceNo
						// must be one of its keys.
						if (!Config.getNoticeEcareNo().isEmpty() && !Config.getNoticeEcareNo().containsKey(serviceNo)) {
							return;
						}
					}

					m_qJobs.enQueue(title+"///"+msg);
					if(!m_bRun) {
						synchronized(m_lock) {
							m_lock.notify();
						}
					}
				}
			}
		}
	}

	private void sendSms(String title, String msg) {
		String returnCode = null;
		String smsInfo 	  = Config.getNoticeRecipientSmsInfo();

		// Chooses the protocol by the class's simple name, compared case-insensitively; with no
		// dot, lastIndexOf gives -1 and the whole name is used. Any other name sends nothing.
		if(Config.getNoticeSmsClass().substring(Config.getNoticeSmsClass().lastIndexOf(".") + 1, Config.getNoticeSmsClass().length()).equalsIgnoreCase("KtSmsSend")) {
			Iterator<SmsInfo> i = _lSmsRecipients.iterator();
			while(i.hasNext()) {
				SmsInfo si = i.next();
				try {
					// One call per recipient with an empty title; only the return code "SSR005"
					// counts as success.
					returnCode = _SmsSendClass.smsSend(si.receivePhoneNumber, "", msg);
					if(!"SSR005".equals(returnCode)) {
						logger.error(si.receivePhoneNumber + " " + msg + " 전송실패");
					}
				} catch(Exception ex) {
					logger.error(si.receivePhoneNumber + " " + msg + " 전송실패", ex);
				}
			}
		}else if(Config.getNoticeSmsClass().substring(Config.getNoticeSmsClass().lastIndexOf(".") + 1, Config.getNoticeSmsClass().length()).equalsIgnoreCase("KTCommerceSmsSend")) {
			try {
				if (!smsInfo.equals("")) {
					// 끝의 쉼표 제거
					if (smsInfo.substring(smsInfo.length()-1, smsInfo.length()).equals(",")) {
						smsInfo = smsInfo.substring(0, smsInfo.length()-1);
					}
				
					// One call for all recipients: "a/1,b/2," loses its trailing comma and becomes
					// "a^1|b^2".
					returnCode = _SmsSendClass.smsSend(smsInfo.replaceAll(",", "|").replaceAll("/", "^"), title, msg);
					logger.info(returnCode);
				}
			} catch(Exception ex) {
				logger.error(ex.getMessage());
			}
		}
	}

	private void sendMail(String title, String msg) {
		Iterator<MailInfo> i = _lMailRecipients.iterator();
		while(i.hasNext()) {
			// A fresh SimpleEmail for each recipient means one failed send is logged and the next
			// recipient is still tried.
			SimpleEmail email = new SimpleEmail();
			MailInfo mi = i.next();
			try {
				email.setHostName(mi.receiveServer);
				email.setFrom(mi.senderEmail, mi.senderName);
				email.addTo(mi.receiveEmail, mi.receiveName);
				email.setSubject(title);
				email.setCharset("euc-kr");
				email.setMsg(msg);
				email.send();
				logger.info(mi.toString());
			} catch(Exception ex) {
				logger.error(mi.toString(), ex);
			}
		}
	}

}
