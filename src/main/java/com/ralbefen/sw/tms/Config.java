/*
 * Loads the server's settings from a properties-style text file into static fields and hands them
 * out through static getters, so every caller shares one process-wide copy. init must run before
 * any getter; until then most String fields are null and the lists and map are empty. init reads
 * the file, substitutes the home-directory placeholder, applies a default to each missing key,
 * then reads global.conf under the server root, whose text is kept and, when notices are on, used
 * as the fallback for the notice database settings. Any exception during loading prints its stack
 * trace and ends the JVM with status -1. printConfig writes the loaded values to the log as one
 * block.
 */
package com.ralbefen.sw.tms;

import com.ralbefen.common.util.FileUtil;
import com.ralbefen.common.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state: every member is static, so callers use the class directly and see
 * whatever the last init call stored.
 */
public class Config {
	
	private static final Logger logger = LoggerFactory.getLogger(Config.class);

    /**
     * Comes from the sid system property rather than the file, and stays null if that property is
     * absent.
     */
    private static String m_sSID;
    private static String m_sServerRoot;
    /**
     * Numeric settings are kept as text and parsed on every getter call, so a malformed value only
     * fails, with NumberFormatException, when its getter is called.
     */
    private static String m_sPort;
    private static String m_sClearTime;
    private static String m_sInitConn;
    private static String m_sMaxConn;
    private static String m_sConnCloseTime;
    private static String m_sServiceEndFlag;
    private static String m_sBindAddress;
    private static String m_sSpool;
    /**
     * Text on/off switches; their getters compare case-sensitively to "on", so "ON" reads as
     * false, unlike the boolean fields, which init parses with equalsIgnoreCase.
     */
    private static String m_sFailOver;
    private static String m_sFailOverMode;
    private static String m_sLts1StartMode;
    private static String m_sLts2StartMode;
    private static String m_sServerAutoRestart;
    private static String m_sCheckServerIp;
    private static String m_sDbDual;
    private static String m_sTmsDual;
    private static String m_sGetServiceListType;
    private static String m_sSiteName;
    private static String m_sSmsSendOnServerDown;
    private static String m_sSmsSender;
    private static String m_sSmsReceiver;
    private static String m_sTmsServerMode;
    private static String m_sSendMail;
    private static String m_sHelo;
    private static String m_sMailFrom;
    private static String m_sRcptTo;
    private static String m_sServerUp;
    /**
     * Starts null and is only split by getUserTypeCd, so that getter needs init to have run first.
     */
    private static String m_sUserTypeCd=null;
    private static boolean m_bSuspendUse;
    private static boolean m_bRealtimeHide;
    private static boolean m_bNRealtimeHide;
    private static boolean m_bSmsSend;
    /**
     * Raw comma-separated tokens from sms.send.client; they are only used inside init to set
     * m_bIsSmsEm and m_bIsSmsEc.
     */
    private static String m_sSmsSendClient[];
    private static boolean m_bIsSmsEm;
    private static boolean m_bIsSmsEc;
    private static boolean m_bIsSmsRealtime;
    /**
     * init appends to these lists and never clears them, and the getters return the same
     * instances.
     */
    private static List<String> m_lSmsEcareNo = new ArrayList<>();
    private static List<String> m_lAlarmSendEcareNo  = new ArrayList<>();
    private static boolean m_bPasswordEncUse;
    private static String m_sLicenseKeyPath;

    /**
     * Selects which SQL text getSendResultFailCntUpdate returns.
     */
    private static boolean m_bUseSendResultFailCnt = false;
    
    //Notice DB 사용여부
    private static boolean m_bUseNotice    = false;
    private static boolean m_bUseNoticeServerInfo    = false;
    private static boolean m_bUseNoticeServiceInfo    = false;
    private static String m_sUseNoticeClientType;
    /**
     * Used as a set of notice ecare numbers, with each key stored as its own value.
     */
    private static HashMap<String, String> m_hmNoticeEcareNo    = new HashMap<>();
    private static String m_sNoticeSenderMailInfo = "";
    private static String m_sNoticeRecipientMailInfo = "";
    private static String m_sNoticeSmsClass = "";
    private static String m_sNoticeRecipientSmsInfo = "";

    private static boolean m_bUseNoticeTerm = false;
    /**
     * Held in milliseconds, not in the minutes the file uses.
     */
    private static int m_iNoticeTerm = 0 ;
    private static boolean m_bNoticeTestSendmode = false;
    private static boolean m_bUseNoticeServiceError = false;
    
    private static String m_sNoticeDBServer;
    private static String m_sNoticeJDBCDriver;
    private static String m_sNoticeJDBCUrl;
    private static String m_sNoticeJDBCUser;
    private static String m_sNoticeJDBCPassword;
    private static String m_sNoticeSmsUserID;
    private static String m_sNoticeSmsCollback;
    /**
     * Full raw text of conf/tms/global.conf under the server root, kept for getGlobalContent and
     * parsed again for the notice DB fallbacks.
     */
    private static String globalContent;   
    
    /**
     * 설정 파일을 읽어서 변수에 설정값을 저장한다.
     * @param confFile - 설정 파일
     */
    public static void init(String confFile) {
        Properties pConfig = null;
        // Only given a value inside the use.notice branch, where it holds global.conf parsed as
        // properties.
        Properties pProp = null;
        String globalConf = null;
        try {
            // wiseu.home must be set and non-blank; a missing or whitespace-only value throws,
            // which the catch below turns into process exit.
            String sWiseuHome = System.getProperty("wiseu.home");
            if (sWiseuHome == null)
                throw new Exception("wiseu.home not specified");
            sWiseuHome = sWiseuHome.trim();
            if (sWiseuHome.equals(""))
                throw new Exception("wiseu.home invalid");
            // TMS 환경설정화일을 읽는다.
            pConfig = new Properties();
            // Every ${WU_HOME} in the file is replaced with the trimmed wiseu.home value as written
            // (backslashes escaped for the parse), so any setting may contain that placeholder.
            pConfig = Util.stringToProperties(FileUtil.readFileToString(confFile).replace("${WU_HOME}", sWiseuHome.replace("\\", "\\\\")));

            // Read before any setting so the SID is stored even though nothing below depends on
            // it.
            m_sSID = System.getProperty("sid");

            // server root
            m_sServerRoot = pConfig.getProperty("server.root", System.getenv("SERVER_ROOT"));
            // server.root comes from the file, else from the SERVER_ROOT environment variable; an
            // empty result is rejected because the spool, license key and global.conf paths below
            // are all built from it.
            if (m_sServerRoot.length() == 0)
                throw new Exception("server.root not specified");
            // Publishes the resolved root as a system property, so code that reads
            // System.getProperty("server.root") sees the same value held here.
            System.setProperty("server.root", m_sServerRoot);
            // port
            m_sPort = pConfig.getProperty("port", "8100");
            // clear.time
            m_sClearTime = pConfig.getProperty("clear.time", "600");
            // init.conn
            m_sInitConn = pConfig.getProperty("init.conn", "5");
            // max.conn
            m_sMaxConn = pConfig.getProperty("max.conn", "15");
            // conn.close.time
            m_sConnCloseTime = pConfig.getProperty("conn.close.time", "-1");
            // service.end.flag
            m_sServiceEndFlag = pConfig.getProperty("service.end.flag", "E");
            // bind.address
            m_sBindAddress = pConfig.getProperty("bind.address", "");
            // spool
            m_sSpool = pConfig.getProperty("spool", m_sServerRoot + "/spool");
            // The default is derived from the root, e.g. root /opt/tms gives /opt/tms/spool; only
            // an explicitly empty spool= line reaches this check.
            if (m_sSpool.length() == 0)
                throw new Exception("spool not specified");
            // fail.over
            m_sFailOver = pConfig.getProperty("fail.over", "");
            // fail.over.mode
            m_sFailOverMode = pConfig.getProperty("fail.over.mode", "");
            // lts1.start.mode
            m_sLts1StartMode = pConfig.getProperty("lts1.start.mode", "");
            // lts2.start.mode
            m_sLts2StartMode = pConfig.getProperty("lts2.start.mode", "");
            // server.auto.restart
            m_sServerAutoRestart = pConfig.getProperty("server.auto.restart", "");
            // check.server.ip
            m_sCheckServerIp = pConfig.getProperty("check.server.ip", "");
            // db.dual
            m_sDbDual = pConfig.getProperty("db.dual", "");
            // tms.dual
            m_sTmsDual = pConfig.getProperty("tms.dual", "");
            // get.service.list.type
            m_sGetServiceListType = pConfig.getProperty("get.service.list.type", "EM,EC");
            // site.name
            m_sSiteName = pConfig.getProperty("site.name", "samplesite");
            // sms.send.on.server.down
            m_sSmsSendOnServerDown = pConfig.getProperty("sms.send.on.server.down", "");
            // sms.sender
            m_sSmsSender = pConfig.getProperty("sms.sender", "");
            // sms.receiver
            m_sSmsReceiver = pConfig.getProperty("sms.receiver", "");
            // tms.server.mode
            m_sTmsServerMode = pConfig.getProperty("tms.server.mode", "U");
            // send.mail
            m_sSendMail = pConfig.getProperty("send.mail", "off");
            // mail.helo
            m_sHelo = pConfig.getProperty("mail.helo", "");
            // mail.from
            m_sMailFrom = pConfig.getProperty("mail.from", "");
            // mail.rcpt.to
            m_sRcptTo = pConfig.getProperty("mail.rcpt.to", "");
            // server.up
            m_sServerUp = pConfig.getProperty("server.up", "off");
            // user.type.cd
            m_sUserTypeCd = pConfig.getProperty("user.type.cd", "");
            // suspend.use
            m_bSuspendUse = pConfig.getProperty("suspend.use", "off").equalsIgnoreCase("on");
            // realtime.hide
            m_bRealtimeHide = pConfig.getProperty("realtime.hide", "off").equalsIgnoreCase("on");
            // nrealtime.hide
            m_bNRealtimeHide = pConfig.getProperty("nrealtime.hide", "off").equalsIgnoreCase("on");
            // sms.send
            m_bSmsSend = pConfig.getProperty("sms.send", "off").equalsIgnoreCase("on");            
            // Each comma token is trimmed and compared ignoring case, e.g. "EM, ec" sets both
            // flags, while unknown tokens are ignored; an empty property yields one empty token
            // and sets neither. Nothing here resets the flags to false.
            m_sSmsSendClient = pConfig.getProperty("sms.send.client","").split(",");
            for (int i=0; i < m_sSmsSendClient.length; i++){
                if (m_sSmsSendClient[i].trim().equalsIgnoreCase("em"))  m_bIsSmsEm = true;
                else if (m_sSmsSendClient[i].trim().equalsIgnoreCase("ec"))  m_bIsSmsEc = true;
            }
            m_bIsSmsRealtime = pConfig.getProperty("sms.send.realtime", "off").equalsIgnoreCase("on");
            String serviceNo[] = null;
            // The trimmed-length check makes a blank value add nothing; otherwise each
            // comma-separated number is trimmed and appended, e.g. "101, 102" gives [101, 102],
            // and an empty item such as the middle of "101,,102" is added as "".
            if (pConfig.getProperty("sms.send.ecare.no", "").trim().length() > 0) {
                serviceNo = pConfig.getProperty("sms.send.ecare.no", "").split(",");
                for (int i = 0; i < serviceNo.length; i++){
                	m_lSmsEcareNo.add(serviceNo[i].trim());
                }
            }
            // Same parsing rules as sms.send.ecare.no, reusing the serviceNo array for the alarm
            // list.
            if (pConfig.getProperty("alarm.send.ecare.no", "").trim().length() > 0) {
	                serviceNo = pConfig.getProperty("alarm.send.ecare.no", "").split(",");
	                for (int i = 0; i < serviceNo.length; i++){
	                	m_lAlarmSendEcareNo.add(serviceNo[i].trim());
	                }
            }
            // password.enc.use
            m_bPasswordEncUse = pConfig.getProperty("password.enc.use", "off").equalsIgnoreCase("on");

            // license.key.path
            m_sLicenseKeyPath = pConfig.getProperty("license.key.path", m_sServerRoot + "/conf/license.key");

            // sendresult failcnt update 사용여부
            m_bUseSendResultFailCnt = pConfig.getProperty("use.sendresult.failcnt", "off").equalsIgnoreCase("on");

            // global.conf is read whether or not use.notice is on, so a read failure here also
            // ends the process through the catch block.
            globalConf = getServerRoot() + "/conf/tms/global.conf";
            globalContent = FileUtil.readFileToString(globalConf);
            
         //Notice DB 정보 입력
            m_bUseNotice = pConfig.getProperty("use.notice", "off").equalsIgnoreCase("on");

            // Notice settings are read only in this branch; with use.notice off they keep their
            // initial values: false, 0, "" or null.
            if(m_bUseNotice){
                // 시스템 설정 정보 사용 여부
                m_bUseNoticeServerInfo = pConfig.getProperty("use.notice.serverinfo", "off").equalsIgnoreCase("on");
                //서비스 정보 사용 여부
                m_bUseNoticeServiceInfo = pConfig.getProperty("use.notice.serviceinfo", "off").equalsIgnoreCase("on");
                //대상 서버 정보
                m_sUseNoticeClientType = pConfig.getProperty("use.notice.clienttype", "");
                //알림 대상 이케어 번호 목록
                String sNoticeEcareNo = pConfig.getProperty("use.notice.ecareno", "");
                // StringTokenizer with default delimiters splits on whitespace, not commas as the
                // ecare lists above do; e.g. "11 12 11" stores keys 11 and 12, the duplicate
                // collapsing, while "11,12" stays one key.
                if (!sNoticeEcareNo.equals("")) {
                    StringTokenizer st = new StringTokenizer(sNoticeEcareNo);
                    while(st.hasMoreTokens()) {
                    	String sEcareNo = st.nextToken();
                    	m_hmNoticeEcareNo.put(sEcareNo, sEcareNo);
                    }
                }
                //보내는사람이메일
                m_sNoticeSenderMailInfo = pConfig.getProperty("use.notice.sender.mailinfo", "");
                //받는사람이메일
                m_sNoticeRecipientMailInfo = pConfig.getProperty("use.notice.recipient.mailinfo", "");
                //문자발송 클래스
                m_sNoticeSmsClass = pConfig.getProperty("use.notice.smsclass", "com.ralbefen.tms.sms.TestSmsSend");
                //받는사람번호
                m_sNoticeRecipientSmsInfo = pConfig.getProperty("use.notice.recipient.smsinfo", "");

                m_bUseNoticeTerm         = pConfig.getProperty("use.notice.term", "off").equalsIgnoreCase("on");
                // Converts minutes to milliseconds, e.g. the default 10 becomes 10*1000*60 =
                // 600000; a non-numeric value throws and exits, and a value above 35791 minutes
                // exceeds int range and wraps.
                if (m_bUseNoticeTerm) m_iNoticeTerm = Integer.parseInt(pConfig.getProperty("notice.service.term", "10"))*1000*60 ;

                //테스트모드
                m_bNoticeTestSendmode =  pConfig.getProperty("use.notice.TestSendMode", "off").equalsIgnoreCase("on");
                // Notice Service Term
                m_bUseNoticeTerm         = pConfig.getProperty("use.notice.term", "off").equalsIgnoreCase("on");

                //DB정보
                   pProp = Util.stringToProperties(globalContent);
                // Each notice DB setting prefers its notice.* key in the main file and falls back
                // to the matching key in global.conf; it is null when both are missing.
                m_sNoticeDBServer = pConfig.getProperty("notice.db.server", pProp.getProperty("db.server"));
                m_sNoticeJDBCDriver = pConfig.getProperty("notice.jdbc.driver", pProp.getProperty("jdbc.driver"));
                m_sNoticeJDBCUrl = pConfig.getProperty("notice.jdbc.url", pProp.getProperty("jdbc.url"));
                m_sNoticeJDBCUser = pConfig.getProperty("notice.jdbc.user", pProp.getProperty("jdbc.user"));
                m_sNoticeJDBCPassword = pConfig.getProperty("notice.jdbc.password", pProp.getProperty("jdbc.password"));
                //문자발송정보
                m_sNoticeSmsUserID = pConfig.getProperty("notice.userid", "");
                // The key is read as spelled, notice.collback, so the file must use that same
                // spelling.
                m_sNoticeSmsCollback = pConfig.getProperty("notice.collback", "");
                
                //서비스 에러 건
                m_bUseNoticeServiceError = pConfig.getProperty("use.notice.service.error", "off").equalsIgnoreCase("on");
                

            }
        } catch (Exception e) {
            // Every exception thrown in the try block, including the checks above, ends here, so
            // callers of init never see an exception; the process exits instead.
            e.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * TMS 환경설정 Log 파일에 기록한다.
     */
    public static void printConfig() {
        // Builds the whole report in one buffer so it goes to the log as a single info entry
        // rather than interleaving with other output.
        StringBuffer sb = new StringBuffer();
        sb.append("\n-------------------------------------------------------------------\n");
        sb.append(" * server.root                   : " + m_sServerRoot).append("\n");
        sb.append(" * port                          : " + m_sPort).append("\n");
        sb.append(" * clear.time                    : " + m_sClearTime).append("\n");
        sb.append(" * init.conn                     : " + m_sInitConn).append("\n");
        sb.append(" * max.conn                      : " + m_sMaxConn).append("\n");
        sb.append(" * conn.close.time               : " + m_sConnCloseTime).append("\n");
        sb.append(" * service.end.flag              : " + m_sServiceEndFlag).append("\n");
        sb.append(" * bind.address                  : " + m_sBindAddress).append("\n");
        sb.append(" * spool                         : " + m_sSpool).append("\n");
        sb.append(" * fail.over                     : " + m_sFailOver).append("\n");
        sb.append(" * fail.over.mode                : " + m_sFailOverMode).append("\n");
        sb.append(" * lts1.start.mode               : " + m_sLts1StartMode).append("\n");
        sb.append(" * lts2.start.mode               : " + m_sLts2StartMode).append("\n");
        sb.append(" * server.auto.restart           : " + m_sServerAutoRestart).append("\n");
        sb.append(" * check.server.ip               : " + m_sCheckServerIp).append("\n");
        sb.append(" * db.dual                       : " + m_sDbDual).append("\n");
        sb.append(" * tms.dual                      : " + m_sTmsDual).append("\n");
        sb.append(" * get.service.list.type         : " + m_sGetServiceListType).append("\n");
        sb.append(" * site.name                     : " + m_sSiteName).append("\n");
        sb.append(" * sms.send.on.server.down       : " + m_sSmsSendOnServerDown).append("\n");
        sb.append(" * sms.sender                    : " + m_sSmsSender).append("\n");
        sb.append(" * sms.receiver                  : " + m_sSmsReceiver).append("\n");
        sb.append(" * tms.server.mode               : " + m_sTmsServerMode).append("\n");
        sb.append(" * send.mail                     : " + m_sSendMail).append("\n");
        // Mail details are listed only when send.mail is exactly "on", matching getSendMail's
        // case-sensitive test.
        if (getSendMail()) {
            sb.append(" * mail.helo                     : " + m_sHelo).append("\n");
            sb.append(" * mail.from                     : " + m_sMailFrom).append("\n");
            sb.append(" * maip.rcpt.to                  : " + m_sRcptTo).append("\n");
        }
        sb.append(" * server.up                     : " + m_sServerUp).append("\n");
        sb.append(" * user.type.cd                  : " + m_sUserTypeCd).append("\n");
        sb.append(" * suspend.use                   : " + m_bSuspendUse).append("\n");
        sb.append(" * realtime.hide                 : " + m_bRealtimeHide).append("\n");
        sb.append(" * nrealtime.hide                : " + m_bNRealtimeHide).append("\n");
        sb.append(" * sms.send                      : " + m_bSmsSend).append("\n");

        // SMS details are listed only when sms.send was parsed as on.
        if (isSmsSend()){
	        	sb.append(" * sms.send.em                   : " + m_bIsSmsEm).append("\n");
	        	sb.append(" * sms.send.ec                   : " + m_bIsSmsEc).append("\n");
	        	sb.append(" * sms.send.realtime             : " + m_bIsSmsRealtime).append("\n");
            sb.append(" * sms.send.ecare.no             : ");
            // Joins with commas and no trailing separator, e.g. [101, 102] prints as 101,102.
            for (int i = 0; i < m_lSmsEcareNo.size(); i++){
                sb.append(m_lSmsEcareNo.get(i));
                if (i != m_lSmsEcareNo.size() - 1)  sb.append(",");
            }
            sb.append("\n");

         }

        // Always listed, even when empty, in which case only the label is printed.
        sb.append(" * alarm.send.ecare.no           : ");
        for (int i = 0; i < m_lAlarmSendEcareNo.size(); i++){
            sb.append(m_lAlarmSendEcareNo.get(i));
            if (i != m_lAlarmSendEcareNo.size() - 1)  sb.append(",");
        }
        sb.append("\n");

        sb.append(" * password.enc.use              : " + m_bPasswordEncUse).append("\n");

        
        sb.append(" * use.notice                    : " + m_bUseNotice).append("\n");
        if (m_bUseNotice) {
            sb.append(" * use.notice.term               : " + m_bUseNoticeTerm).append("\n");
            sb.append(" * use.notice.serverinfo         : " + m_bUseNoticeServerInfo).append("\n");
            sb.append(" * use.notice.serviceinfo        : " + m_bUseNoticeServiceInfo).append("\n");
            sb.append(" * use.notice.clienttype         : " + m_sUseNoticeClientType).append("\n");
            sb.append(" * use.notice.ecareno            : ");
            // HashMap iteration order is unspecified, so keys may print in any order, each
            // followed by a comma, including the last.
            Iterator<String> i = m_hmNoticeEcareNo.keySet().iterator();
            while(i.hasNext()) {
            	sb.append(i.next()).append(",");
            }
            sb.append("\n");
            sb.append(" * use.notice.sender.mailinfo    : " + m_sNoticeSenderMailInfo).append("\n");
            sb.append(" * use.notice.recipient.mailinfo : " + m_sNoticeRecipientMailInfo).append("\n");
            sb.append(" * use.notice.smsclass           : " + m_sNoticeSmsClass).append("\n");
            sb.append(" * use.notice.recipient.smsinfo  : " + m_sNoticeRecipientSmsInfo).append("\n");

            if (m_bUseNoticeTerm)
                  sb.append(" * notice.term                   : " + m_iNoticeTerm/60000).append("\n");

            sb.append(" * use.notice.TestSendMode       : " + m_bNoticeTestSendmode).append("\n");
            sb.append(" * use.notice.service.error      : " + m_bUseNoticeServiceError).append("\n");

            // The JDBC password is not included in this report, although getNoticeJDBCPassword
            // returns it.
            sb.append(" * notice.db.server              : " + m_sNoticeDBServer).append("\n");
            sb.append(" * notice.jdbc.driver            : " + m_sNoticeJDBCDriver).append("\n");
            sb.append(" * notice.jdbc.url               : " + m_sNoticeJDBCUrl).append("\n");
            sb.append(" * notice.jdbc.user              : " + m_sNoticeJDBCUser).append("\n");

            sb.append(" * notice.userid                 : " + m_sNoticeSmsUserID).append("\n");
            sb.append(" * notice.collback               : " + m_sNoticeSmsCollback).append("\n");



        }
        sb.append("-------------------------------------------------------------------");

        logger.info(sb.toString());
    }

    /**
     * server.root 값을 반환한다.
     * @return server.root 값
     */
    public static String getServerRoot() {
        return m_sServerRoot;
    }
    /**
     * port 값을 반환한다.
     * @return port 값
     */
    public static int getPort() {
        // Trims before parsing, e.g. " 8100 " returns 8100; the default is 8100 when the key is
        // absent.
        return Integer.parseInt(m_sPort.trim());
    }

    /**
     * clear.time 값을 반환한다.
     * @return clear.time 값
     */
    public static int getClearTime() {
        // Parsed on every call from the stored text, default 600.
        return Integer.parseInt(m_sClearTime.trim());
    }
    /**
     * init.conn 값을 반환한다.
     * @return init.conn 값
     */
    public static int getInitConn() {
        // Parsed on every call, default 5; the code does not check it against max.conn.
        return Integer.parseInt(m_sInitConn.trim());
    }
    /**
     * max.conn 값을 반환한다.
     * @return max.conn 값
     */
    public static int getMaxConn() {
        // Parsed on every call, default 15.
        return Integer.parseInt(m_sMaxConn.trim());
    }
    /**
     * conn.close.time 값을 반환한다.
     * @return conn.close.time 값
     */
    public static int getConnCloseTime() {
        // Default -1 when the key is absent; the value is returned as parsed without range checks.
        return Integer.parseInt(m_sConnCloseTime.trim());
    }
    /**
     * service.end.flag 값을 반환한다.
     * @return service.end.flag 값
     */
    public static String getServiceEndFlag() {
        // Returned as stored, default "E".
        return m_sServiceEndFlag;
    }
    /**
     * bind.address 값을 반환한다.
     * @return bind.address 값
     */
    public static String getBindAddress() {
        return m_sBindAddress;
    }
    /**
     * spool 값을 반환한다.
     * @return spool 값
     */
    public static String getSpool() {
        return m_sSpool;
    }
    /**
     * fail.over 값을 반환한다.
     * @return fail.over 값. on이면 true, off이면 false를 반환한다.
     */
    public static boolean getFailOver() {
        // True only for exactly "on"; the empty default and any other case or spelling give false.
        return m_sFailOver.equals("on");
    }
    /**
     * fail.over.mode 값을 반환한다.
     * @return fail.over.mode 값
     */
    public static String getFailOverMode() {
        return m_sFailOverMode;
    }
    /**
     * lts1.start.mode 값을 반환한다.
     * @return lts1.start.mode 값
     */
    public static String getLts1StartMode() {
        return m_sLts1StartMode;
    }
    /**
     * lts2.start.mode 값을 반환한다.
     * @return lts2.start.mode 값
     */
    public static String getLts2StartMode() {
        return m_sLts2StartMode;
    }
    /**
     * server.auto.restart 값을 반환한다.
     * @return server.auto.restart 값. on이면 true, off이면 false를 반환한다.
     */
    public static boolean getServerAutoRestart() {
        // Same exact "on" test as getFailOver; the default is empty, so false.
        return m_sServerAutoRestart.equals("on");
    }
    /**
     * check.server.ip 값을 반환한다.
     * @return check.server.ip 값
     */
    public static String getCheckServerIp() {
        return m_sCheckServerIp;
    }
    /**
     * db.dual 값을 반환한다.
     * @return db.dual 값
     */
    public static String getDbDual() {
        return m_sDbDual;
    }
    /**
     * tms.dual 값을 반환한다.
     * @return tms.dual 값
     */
    public static String getTmsDual() {
        return m_sTmsDual;
    }
    /**
     * get.service.list.type 값을 반환한다.
     * @return get.service.list.type 값
     */
    public static String getGetServiceListType() {
        // Uppercased on each call, e.g. a stored "em,ec" returns "EM,EC"; the stored text is left
        // unchanged.
        return m_sGetServiceListType.toUpperCase();
    }
    /**
     * site.name 값을 반환한다.
     * @return site.name 값
     */
    public static String getSiteName() {
        return m_sSiteName;
    }
    /**
     * sms.send.on.server.down 값을 반환한다.
     * @return sms.send.on.server.down 값
     */
    public static boolean getSmsSendOnServerDown() {
        // Exact "on" test; the empty default gives false.
        return m_sSmsSendOnServerDown.equals("on");
    }
    /**
     * sms.sender 값을 반환한다.
     * @return sms.sender 값
     */
    public static String getSmsSender() {
        return m_sSmsSender;
    }
    /**
     * sms.receiver 값을 반환한다.
     * @return sms.receiver 값
     */
    public static String getSmsReceiver() {
        return m_sSmsReceiver;
    }
    /**
     * tms.server.mode 값을 반환한다.
     * @return tms.server.mode 값
     */
    public static String getTmsServerMode() {
        return m_sTmsServerMode;
    }
    /**
     * send.mail 값을 반환한다.
     * @return send.mail 값
     */
    public static boolean getSendMail() {
        // Exact "on" test against the default "off"; printConfig uses this to decide whether to
        // list the mail settings.
        return m_sSendMail.equals("on");
    }
    /**
     * mail.helo 값을 반환한다.
     * @return mail.helo 값
     */
    public static String getHelo() {
        return m_sHelo;
    }
    /**
     * mail.from 값을 반환한다.
     * @return mail.from 값
     */
    public static String getMailFrom() {
        return m_sMailFrom;
    }
    /**
     * mail.rcpt.to 값을 반환한다.
     * @return mail.rcpt.to 값
     */
    public static String getRcptTo() {
        return m_sRcptTo;
    }
    /**
     * server.up 값을 반환한다.
     * @return server.up 값
     */
    public static boolean getServerUp() {
        // Exact "on" test; the default "off" gives false.
        return m_sServerUp.equals("on");
    }
    /**
     * user.type.cd 값을 반환한다.
     * @return user.type.cd 값
     */
    public static String[] getUserTypeCd() {
        // Splits on commas without trimming, so "A, B" returns "A" and " B"; the empty default
        // returns one empty string, and a call before init throws NullPointerException because the
        // field starts null.
        return m_sUserTypeCd.split(",");
    }
    /**
     * suspend.use 값을 반환한다.
     * @return  suspend.use 값
     */
    public static boolean isSuspendUse() {
        return m_bSuspendUse;
    }
    /**
     * realtime.hide 값을 반환한다.
     * @return  realtime.hide 값
     */
    public static boolean isRealtimeHide() {
        return m_bRealtimeHide;
    }
    /**
     * nrealtime.hide 값을 반환한다.
     * @return  nrealtime.hide 값
     */
    public static boolean isNRealtimeHide() {
        return m_bNRealtimeHide;
    }

    /**
     * sms.send 값을 반환한다.
     * @return sms.send 값
     */
    public static boolean isSmsSend() {
        return m_bSmsSend;
    }

    /**
     * sms.send.em 값을 반환한다.
     * @return sms.send.em 값
     */
    public static boolean isSmsEm() {
        // True when any sms.send.client token equals em ignoring case and surrounding spaces.
        return m_bIsSmsEm;
    }

    /**
     * sms.send.ec 값을 반환한다.
     * @return sms.send.ec 값
     */
    public static boolean isSmsEc() {
        // True when any sms.send.client token equals ec ignoring case and surrounding spaces.
        return m_bIsSmsEc;
    }
    /**
     * sms.send.realtime 값을 반환한다.
     * @return sms.send.realtime 값
     */
    public static boolean isSmsRealtime() {
        return m_bIsSmsRealtime;
    }
    /**
     * sms.send.ecare.no 값을 반환한다.
     * @return sms.send.ecare.no 값
     */
    public static List<String> getSmsEcareNo() {
        // Returns the shared list itself, so changes a caller makes are seen by every other
        // caller.
        return m_lSmsEcareNo;
    }
    /**
     * alarm.send.ecare.no 값을 반환한다.
     * @return alarm.send.ecare.no 값
     */
    public static List<String> getAlarmSendEcareNo() {
        // Returns the shared list itself, as getSmsEcareNo does.
        return m_lAlarmSendEcareNo;
    }
    /**
     * password.enc.use 값을 반환한다.
     * @return password.enc.use 값
     */
    public static boolean getPasswordEncUse() {
        return m_bPasswordEncUse;
    }

    /**
     * license.key.path 값을 반환한다.
     * @return license.key.path 값
     */
    public static String getLicenseKeyPath() {
        // Defaults to the server root plus /conf/license.key when the key is absent.
        return m_sLicenseKeyPath;
    }



    /**
     * Null when the JVM was started without the sid system property.
     */
    public static String getSID() {
        return m_sSID;
    }

    public static String getSendResultFailCntUpdate() {
        // Callers can append the result to their statement text unconditionally: when off it is
        // empty and leaves the statement unchanged; when on it adds the FAIL_CNT assignment.
        if(m_bUseSendResultFailCnt)
            return ", FAIL_CNT = 0";
        else
            return "";
    }

    public static boolean useNotice() {
        return m_bUseNotice;
    }
    public static boolean useNoticeServerInfo() {
        return m_bUseNoticeServerInfo;
    }
    public static boolean useNoticeServiceInfo() {
         return m_bUseNoticeServiceInfo;
    }
    public static String getUseNoticeClientType() {
        // Null unless use.notice is on, since it has no initializer and is only set inside that
        // branch.
        return m_sUseNoticeClientType;
    }
    public static HashMap<String, String> getNoticeEcareNo() {
        // Returns the shared map itself; its keys are the whitespace-separated ecare numbers from
        // use.notice.ecareno.
        return m_hmNoticeEcareNo;
    }
    public static String getNoticeSenderMailInfo() {
        return m_sNoticeSenderMailInfo;
    }
    public static String getNoticeRecipientMailInfo() {
        return m_sNoticeRecipientMailInfo;
    }
    public static String getNoticeSmsClass() {
        // Defaults to a class name only when use.notice is on; otherwise it stays "".
        return m_sNoticeSmsClass;
    }
    public static String getNoticeRecipientSmsInfo() {
        return m_sNoticeRecipientSmsInfo;
    }
    public static int getNoticeTerm(){
        // Milliseconds, and 0 unless both use.notice and use.notice.term are on.
        return m_iNoticeTerm;
    }

    public static boolean useNoticeTestSendmode(){
           return m_bNoticeTestSendmode;
    }


    public static boolean useNoticeTerm() {
        return m_bUseNoticeTerm;
    }
    public static boolean useNoticeServiceError() {
        return m_bUseNoticeServiceError;
    }
    public static String getNoticeDBServer() {
        // Null unless use.notice is on, or when neither notice.db.server nor db.server is set.
        return m_sNoticeDBServer;
    }
    public static String getNoticeJDBCDriver() {
        return m_sNoticeJDBCDriver;
    }
    public static String getNoticeJDBCUrl() {
        return m_sNoticeJDBCUrl;
    }
    public static String getNoticeJDBCUser() {
        return m_sNoticeJDBCUser;
    }
    public static String getNoticeJDBCPassword() {
        // May come from global.conf's jdbc.password when the main file has no
        // notice.jdbc.password.
        return m_sNoticeJDBCPassword;
    }

    public static String getGlobalContent(){
        // Raw file text, null before init; it is not parsed on this path.
        return globalContent;
    }
    public static String getSmsUserID(){
        return m_sNoticeSmsUserID;
    }
    public static String getSmsCollback(){
        return m_sNoticeSmsCollback;
    }
    

}
