package com.ralbefen.sw.polling;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.sw.lib.comm.sock.ClientSocket;
import com.ralbefen.sw.lib.comm.sock.ServerSocket;
import com.ralbefen.sw.lib.data.BaseDao;
import com.ralbefen.sw.lib.data.SingleModel;

import java.lang.reflect.Method;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <PRE>
 * <B>File:</B> PollingServer.java
 * <B>Description:</B> 페일오버 모듈
 * <B>Comments:</B>
 * </PRE>
 */
public class PollingServer extends Thread {

	/**
	 * Each node runs one instance: it accepts the peer's connection on its own port and also
	 * connects out to the peer's port. The two sides then answer each other's ACTIVE/STANDBY
	 * messages, and a lost link triggers the role decision at the end of run.
	 */
	private static final Logger logger = LoggerFactory.getLogger("failover");

    private ServerSocket serverSocket;
    private ClientSocket clientSocket = new ClientSocket();
    private SocketChannel socketChannel;

    private int gPollingWaitTime = 0;
    private int gPollingComBufferSize = 0;

    private int nPollingMsgCnt = 0;
    private boolean bPollingMsgReceive = true;
    private boolean bPollingStatus = false;
    /**
     * Set only by saveServerStatus, on the first valid peer message after startup. execute waits
     * for it, or for the thread to end.
     */
    private volatile boolean bPollingStarted = false;      // 폴링 시작여부
    /**
     * Cleared only when saveServerStatus or saveStatus fails. run then stops at its check after
     * the session ends.
     */
    private boolean bPollingServerStarted = true; // 폴링서버 시작여부

    private String SUCCESS = "SUCCESS";
    private String ERROR = "ERROR";

    /**
     * <PRE>
     * <B>Method:</B> execute
     * <B>Description:</B> polling 서버 메소드
     * <B>Comments:</B> server_status 변화를 감지하여 메시지 수신
     * </PRE>
     * @param param - 설정파일(path);시작모드
     * @return String
     */
    public String execute(String param) {
        try {
        	String[] params = null;
        	// The parameter has the form "configPath;startMode". It is trimmed and split on ';'.
        	// Null or fewer than two parts returns ERROR before any config is read.
        	if (param == null)	params = null;
        	else	params = param.trim().split(";");

        	if (params == null || params.length < 2) {
        		log("It need path of configuragtion file and LTS' starting mode for polling[failover].");
                return ERROR;
        	}
        	// 설정 파일 로딩
            if (!PollingConstDef.loadConf(params[0], params[1]))	return ERROR;

            // 초기 POLLING_IS_ACTIVE 값은 LTS 시작 설정값을 따라 간다.
            PollingConstDef.set("POLLING_IS_ACTIVE", PollingConstDef.getBoolean("POLLING_START_MODE"));
            log(PollingConstDef.viewConfig().replaceAll("\n", "\r\n"));

            // 상태 체크 주기
            gPollingWaitTime = PollingConstDef.getInt("POLLING_WAIT_TIME");
            gPollingComBufferSize = PollingConstDef.getInt("POLLING_COMM_BUFFER_SIZE");

            serverSocket = new ServerSocket();
            // On failure the socket is closed and nulled, and the polling thread is never started.
            if (!serverSocket.open(PollingConstDef.getString("POLLING_SERVER_IP"), PollingConstDef.getInt("POLLING_SERVER_PORT"), false, gPollingComBufferSize)) {
                // 서버소켓 오픈 에러
                log("It couldn't start server.");
                serverSocket.close();
                serverSocket = null;

                return ERROR;
            }
            // run executes on its own thread. This method then checks the started flag every 100
            // ms, and the loop ends once the first handshake has been saved or the thread has ended.
            start();
            log("waiting for contacting " + PollingConstDef.getString("POLLING_CONTACT_SERVER_ID") + " server...");

            while (true) {
                // 핸드쉐이킹 성공 후 탈출
                sleep(100);

                if (isStartedPolling() || !isAlive())	break;
            }
            log("Contacted to " + PollingConstDef.getString("POLLING_CONTACT_SERVER_ID") + " server...");

        } catch (Exception e) {
            log("[can't start]" + e);
            return ERROR;
        }

        return isStartedPolling() ? SUCCESS : ERROR;
    }

    //------------------------------------------------------------------------------
    /**
     * <PRE>
     * <B>Method:</B> startClient
     * <B>Description:</B> Client 시작 (소켓채널 생성)
     * <B>Comments:</B>
     * </PRE>
     * @return boolean
     */
    public boolean startClient() {
        // Connects only when no channel is held, so repeated calls reuse an open connection.
        if (clientSocket.socketChannel == null) {
        	clientSocket.connect(PollingConstDef.getString("POLLING_CONTACT_IP"), PollingConstDef.getInt("POLLING_CONTACT_PORT"), true, gPollingComBufferSize);
        }
        if (clientSocket.socketChannel != null)	return true;

        if (clientSocket.socketChannel == null)	return false;
        else	return true;
    }
    //------------------------------------------------------------------------------
    /**
     * <PRE>
     * <B>Method:</B> sendToServer
     * <B>Description:</B> 클라이언트에서 서버로 메시지 전송
     * <B>Comments:</B>
     * </PRE>
     * @return int 전송한 데이터의 길이
     */
    public int sendToServer() {
        // 현재 Active/Standby 상태를 전송한다.
        String sMsg = (PollingConstDef.getBoolean("POLLING_IS_ACTIVE")) ? "ACTIVE" : "STANDBY";

        // gPollingWaitTime doubles as the write timeout.
        return this.clientSocket.write(sMsg, gPollingWaitTime);
    }
    //------------------------------------------------------------------------------
    /**
     * <PRE>
     * <B>Method:</B> closeClient
     * <B>Description:</B> Client 휴면상태로 전환(소켓을 닫음)
     * <B>Comments:</B>
     * </PRE>
     */
    public void closeClient() {
    	ClientSocket.closeQuietly(clientSocket);
    }
    //------------------------------------------------------------------------------
    /**
     * <PRE>
     * <B>Method:</B> callSetFunc
     * <B>Description:</B> ActiveMode setter 실행
     * <B>Comments:</B>
     * </PRE>
     * @return boolean 전환 성공 여부
     */
    public boolean callSetFunc(boolean bActiveMode, String strData) {
        try {
            // The class is loaded and instantiated on every call. It needs a public no-argument
            // constructor and a public method taking (boolean, String).
            Class bizClass = Class.forName(PollingConstDef.getString("POLLING_CALL_SET_CLASS")); // 클래스 로딩
            Object bizObj = bizClass.newInstance(); // 객체 생성

            // 메소드 획득
            // bActiveStatus - 클라이언트 ACTIVE 여부
            // | strActiveMsg - ACTIVE 설정 완료인지 STANDBY 설정 완료인지 구분
            Method method = bizObj.getClass().getMethod(PollingConstDef.getString("POLLING_CALL_SET_FUNC"), new Class[] {boolean.class, String.class});

            method.invoke(bizObj, new Object[] { new Boolean(bActiveMode), strData}); // 실행

            // Reached only if the hook ran without throwing. When it fails, the error is logged,
            // POLLING_IS_ACTIVE keeps its old value and false is returned.
            setActiveMode(bActiveMode, strData);
            return true;

        } catch (Exception e) {
            log("지정된 클래스의 설정 메소드 실행(callSetFunc) : " + e);
            return false;
        }
    }
    //------------------------------------------------------------------------------
    /**
     * <PRE>
     * <B>Method:</B> callGetFunc
     * <B>Description:</B> ActiveMode getter 실행
     * <B>Comments:</B>
     * </PRE>
     * @return String
     */
    public String callGetFunc() {
        try {
            Class bizClass = Class.forName(PollingConstDef.getString("POLLING_CALL_GET_CLASS")); // 클래스 로딩
            Object bizObj = bizClass.newInstance(); // 객체 생성
            Method method = bizObj.getClass().getMethod(PollingConstDef.getString("POLLING_CALL_GET_FUNC")); // 메소드 획득

            // The configured getter must return a String. Any failure yields null, which is what
            // then gets logged.
            return "[Active/Standby] mode = " + (String) method.invoke(bizObj);
        } catch (Exception e) {
            log("지정된 클래스의 특정 값 얻기 메소드 실행(callGetFunc) : " + e);
            return null;
        }
    }
    //------------------------------------------------------------------------------
    /**
     * <PRE>
     * <B>Method:</B> isStartedPolling
     * <B>Description:</B> 폴링 시작여부 반환
     * <B>Comments:</B>
     * </PRE>
     * @return boolean
     */
    public boolean isStartedPolling() {
        return bPollingStarted;
    }
    //------------------------------------------------------------------------------
    /**
     * <PRE>
     * <B>Method:</B> isPolling
     * <B>Description:</B> 접속성공여부 반환
     * <B>Comments:</B>
     * </PRE>
     * @return boolean
     */
    public boolean isPolling() {
        return bPollingStatus;
    }
    //------------------------------------------------------------------------------
    /**
     * <PRE>
     * <B>Method:</B> isActiveMode
     * <B>Description:</B> 현재 모드 반환 (Active/Standby)
     * <B>Comments:</B>
     * </PRE>
     * @return boolean
     */
    public boolean isActiveMode() {
        return PollingConstDef.getBoolean("POLLING_IS_ACTIVE");
    }
    //------------------------------------------------------------------------------
    /**
     * <PRE>
     * <B>Method:</B> setActiveMode
     * <B>Description:</B> 폴링 설정의 Active 여부를 저장
     * <B>Comments:</B>
     * </PRE>
     * @param bActiveMode boolean Active 여부 (true/false)
     * @return void
     */
    public void setActiveMode(boolean bActiveMode, String strData) {
    	PollingConstDef.set("POLLING_IS_ACTIVE", bActiveMode);
    }
    //------------------------------------------------------------------------------
    /**
     * <PRE>
     * <B>Method:</B> getActiveMode
     * <B>Description:</B> 현재 Active/Standby 모드 문자열 반환
     * <B>Comments:</B>
     * </PRE>
     * @return String
     */
    public String getActiveMode() {
        return "[Active/Standby] mode = " + (PollingConstDef.getBoolean("POLLING_IS_ACTIVE") ? "ACTIVE" : "STANDBY");
    }
    //----- run -----------------------------------------------------------------------------------
    /**
     * <PRE>
     * <B>Method:</B> run
     * <B>Description:</B> 시작
     * <B>Comments:</B>
     * </PRE>
     */
    public void run() {
        ClientSocket acceptedSocket = null;
        String sData;
        int iLogWriteTimeCnt = 0;
        // POLLING_WAIT_TIME is in milliseconds; below 1000 it counts as one second here.
        // For example, 5000 ms gives 3600 / 5 = 720 messages, about one hour of polling.
        int iLogWriteTime = 3600 / Math.max(1, gPollingWaitTime / 1000); // 1시간에 한번씩 평상가동상태 로깅

        try {
            while (true) {
            	PollingConstDef.set("POLLING_SERVER_INFO", "폴링을 위해 [서버 : " + PollingConstDef.getString("POLLING_CONTACT_IP") + "] 접속 대기중 ");

                // Accept waits up to gPollingWaitTime and may leave the channel null. The check
                // after sendToServer handles that case.
                if (socketChannel == null)	socketChannel = serverSocket.accept(gPollingWaitTime,false);

                // The outgoing link to the peer must be up before anything is read. Until it is,
                // retries run every 5 s, and an already accepted channel is kept.
                if (!startClient()) {
                	// 클라이언트 소켓 연결 재시도 간격 5초(5000ms)
                    sleep(5000);
                    continue;
                }

                log("connected to [" + PollingConstDef.getString("POLLING_CONTACT_SERVER_ID") + "]" + ". wating for accepting from [" + PollingConstDef.getString("POLLING_CONTACT_SERVER_ID") + "]...");
                // Announces this node's role once on connect, so the peer's first read has a
                // message to receive.
                sendToServer();

                if (socketChannel == null)	continue;
                acceptedSocket = new ClientSocket(socketChannel, gPollingComBufferSize);

                // 폴링서버에서 메시지 수신
                nPollingMsgCnt = 0;
                bPollingMsgReceive = true;

                try {
                    while (true) {
                        // Nothing within the wait time counts as a missed message below; a closed
                        // link throws and ends the session.
                        sData = acceptedSocket.read(gPollingWaitTime);
                        if (sData == null)	sData = "";

                        // Matching is case-insensitive and ignores surrounding blanks.
                        sData = sData.toUpperCase().trim();
                        if (sData.equals("ACTIVE") || sData.equals("STANDBY")) {
                            // With a limit of 720, the counter is compared before it is
                            // incremented, so the 721st valid message is logged and the count
                            // restarts. The counter is not reset between sessions.
                            if (iLogWriteTimeCnt++ >= iLogWriteTime) {
                                log("contact server mode = " + sData);
                                iLogWriteTimeCnt = 0;
                            }

                            // The first valid message after startup settles the initial role and
                            // releases execute. A failed save ends the session and stops the
                            // thread.
                            if (!bPollingStarted) {
                                if (!saveServerStatus(sData))	break;
                            } else {
                                // bPollingStatus is reset after every disconnect, so after a
                                // reconnect a standby node records its status once more. Inside
                                // this branch the ternary always yields "S".
                                if (!bPollingStatus) {
                                    if (!PollingConstDef.getBoolean("POLLING_IS_ACTIVE")) {
                                        // standby 서버일 경우
                                        if (!saveStatus(PollingConstDef.getBoolean("POLLING_IS_ACTIVE") ? "A" : "S"))	break;
                                    }
                                    bPollingStatus = true;
                                }
                            }
                            // Every valid message is answered one wait time later, which keeps the
                            // peer's read loop supplied at one message per POLLING_WAIT_TIME.
                            sleep(gPollingWaitTime);
                            sendToServer();
                            PollingConstDef.set("POLLING_SERVER_INFO", "정상적으로 폴링 중");
                            nPollingMsgCnt = 0;
                        } else {
                            // Anything other than ACTIVE or STANDBY counts as a miss. Only
                            // consecutive misses add up, because a valid message resets the count.
                            // With POLLING_MSG_CHECK_CNT = 3, the 4th miss in a row ends the
                            // session.
                            nPollingMsgCnt++;

                            // 폴링 최대 재시도 횟수
                            if (nPollingMsgCnt > PollingConstDef.getInt("POLLING_MSG_CHECK_CNT")) {
                                log("[" + nPollingMsgCnt + "]폴링메시지 받지 못한 최대횟수 초과로 ACTIVE/STANDBY 모드 전환");
                                nPollingMsgCnt = 0;
                                bPollingMsgReceive = false;
                                break;
                            }
                        }

                    } // end of while(true);
                } catch (Exception e) {
                    // A read exception ends the session the same way a disconnect does.
                    log("OUT >>>>>>" + e);
                }

                if (!bPollingServerStarted) {
                    log("폴링 상태 설정에 오류가 있었습니다. 확인 후 다시 시도해 주십시오.");
                    break;
                }

                // All three connections are closed before the role decision below.
                closeClient();
                ClientSocket.closeQuietly(acceptedSocket);
                IOUtil.closeQuietly(socketChannel);
                socketChannel = null;
                log("[" + PollingConstDef.getString("POLLING_CONTACT_SERVER_ID") + "] SERVER DISCONNECTED!!!!");

                // 서버 disconnected 시 DB 접속 테스트
                if (PollingConstDef.getString("POLLING_CHECK_DB_CONNECT").toUpperCase().equals("ON")) {
                    SingleModel smData = new SingleModel("");
                    smData.set("SERVER_ID", PollingConstDef.getString("POLLING_SERVER_ID"));
                    String sPollingActStatus = null;

                    boolean bDbConnectCheck = true;
                    try {
                    	if (!bPollingMsgReceive) {
						}
                        // standby 서버이면 10초 대기
                        if (!PollingConstDef.getBoolean("POLLING_IS_ACTIVE")) {
							// When both nodes lost the same link, this delay lets an active peer
							// write "E" for this node first, so the standby reads that value and
							// stays standby.
							sleep(10000);
						}

                        // Failing to reach the database sends this node to standby further down,
                        // so a node without DB access never takes the active role.
                        sPollingActStatus = (String)BaseDao.queryForObject("retrieve.dbconnect.check", smData);
                    } catch (Exception e) {
                        bDbConnectCheck = false;
                        log("[retrieve.dbconnect.check]" + e);
                    }

                    if (bDbConnectCheck) {
                        String sUpdateTm = DateUtil.dateToString("yyyyMMddHHmmss", new java.util.Date());

                        try {
                            // "E" is what this same code, running on the peer, writes for its
                            // contact server after taking over. Null or any other value lets this
                            // node become active.
                            if (sPollingActStatus != null && sPollingActStatus.equals("E")) {
                                // active 사용안하게
                                callSetFunc(false, "");

                                // standby 로 상태 업데이트
                                smData.set("SERVER_ID", PollingConstDef.getString("POLLING_SERVER_ID"));
                                smData.set("POLLING_ACT_STATUS", "S");
                                smData.set("POLLING_ACT_STATUS_UPDATE_TM", sUpdateTm);
                                BaseDao.update("update.svr.polling.status", smData);
                            } else if (callSetFunc(true, "")) {
                                // active 사용하게: only once the host has switched, this node's "A"
                                // and the peer's "E" are committed together.
                                BaseDao.startTransaction();
                                // active 상태 업데이트
                                smData.set("SERVER_ID", PollingConstDef.getString("POLLING_SERVER_ID"));
                                smData.set("POLLING_ACT_STATUS", "A");
                                smData.set("POLLING_ACT_STATUS_UPDATE_TM", sUpdateTm);
                                BaseDao.update("update.svr.polling.status", smData);

                                // 상대 서버 상태 업데이트
                                smData.set("SERVER_ID", PollingConstDef.getString("POLLING_CONTACT_SERVER_ID"));
                                smData.set("POLLING_ACT_STATUS", "E");
                                smData.set("POLLING_ACT_STATUS_UPDATE_TM", sUpdateTm);
                                BaseDao.update("update.svr.polling.status", smData);

                                BaseDao.commitTransaction();
                            }

                        } catch (Exception e) {
                            log("[" + PollingConstDef.getString("POLLING_SERVER_ID") + "][status save error when (active/standby)mode changed]"
                                + e);
                        }
                        BaseDao.endTransaction();

                        smData.clear();
                        smData = null;

                    } else if (!bDbConnectCheck) {
                        //active 사용안하게
                        callSetFunc(false, "");
                    }
                } else if (!PollingConstDef.getBoolean("POLLING_IS_ACTIVE")) {
                    //standby 서버이면 active 사용하게
                    callSetFunc(true, "");
                }
                log(this.callGetFunc());

                // Cleared so that the next session's first message repeats the standby status
                // save.
                bPollingStatus = false;
            }
        } catch (Exception e) {
            log("[PollingServer Loop Error]" + e);
        } finally {
            closeClient();
            ClientSocket.closeQuietly(acceptedSocket);
            ServerSocket.closeQuietly(serverSocket);
            serverSocket = null;
            IOUtil.closeQuietly(socketChannel);
            socketChannel = null;
        }
    }
    //-----------------------------------------------------------------------------------
    /**
     * <PRE>
     * <B>Method:</B> saveServerStatus
     * <B>Description:</B>
     * <B>Comments:</B>
     * </PRE>
     * @param String strData
     * @return boolean
     */
    private boolean saveServerStatus(String strData) {
        try {
            // When the peer already reports ACTIVE and this node was configured to start active,
            // it demotes itself to standby. Otherwise it keeps its configured mode.
            if (strData.equals("ACTIVE") && PollingConstDef.getBoolean("POLLING_START_MODE")) {
                //active 로 설정된 server의 리부팅일 경우 standby 로 살아나게
                callSetFunc(false, "");
                log(callGetFunc());
            } else	log(this.getActiveMode());

            String sUpdateTm = DateUtil.dateToString("yyyyMMddHHmmss", new java.util.Date());
            SingleModel smData = new SingleModel("");
            BaseDao.startTransaction();

            smData.set("SERVER_ID", PollingConstDef.getString("POLLING_SERVER_ID"));
            smData.set("POLLING_ACT_STATUS", PollingConstDef.getBoolean("POLLING_IS_ACTIVE") ? "A" : "S");
            smData.set("POLLING_ACT_STATUS_UPDATE_TM", sUpdateTm);
            log(smData.toString().replaceAll("\n", "\r\n"));
            // If no row is updated, one is inserted, so the first run creates this server's status
            // row.
            if (BaseDao.update("update.svr.polling.status", smData) < 1) {
                BaseDao.insert("insert.svr.polling.status", smData);
            }

            BaseDao.commitTransaction();

            // Set only after the commit, so execute returns only once the status is stored.
            bPollingStarted = true;
            bPollingStatus = true;

        } catch (Exception e) {
            System.out.println("[Active/standby initialized error]" + e);

            log("[Active/standby initialized error]" + e);
            bPollingServerStarted = false;
            return false;
        } finally {
            try {
                BaseDao.endTransaction();
            } catch (Exception e) {
                log("[saveServerStatus] BaseDao.endTransaction error\r\n" + e);
                // A return inside finally replaces the method's result. An endTransaction failure
                // therefore reports false even after a successful commit.
                return false;
            }
        }
        return true;
    }
    //-----------------------------------------------------------------------------------
    /**
     * <PRE>
     * <B>Method:</B> saveStatus
     * <B>Description:</B>
     * <B>Comments:</B>
     * </PRE>
     * @param String strStatus
     * @return boolean
     */
    private boolean saveStatus(String strStatus) {
        try {
            String sUpdateTm = DateUtil.dateToString("yyyyMMddHHmmss", new java.util.Date());
            SingleModel smData = new SingleModel("");

            smData.set("SERVER_ID", PollingConstDef.getString("POLLING_SERVER_ID"));
            smData.set("POLLING_ACT_STATUS", strStatus);
            smData.set("POLLING_ACT_STATUS_UPDATE_TM", sUpdateTm);
            log(smData.toString().replaceAll("\n", "\r\n"));

            BaseDao.startTransaction();
            if (BaseDao.update("update.svr.polling.status", smData) < 1) {
                BaseDao.insert("insert.svr.polling.status", smData);
            }
            BaseDao.commitTransaction();

        } catch (Exception e) {
            log("[Standby initialized error]" + e);
            bPollingServerStarted = false;
            return false;
        } finally {
            try {
                BaseDao.endTransaction();
            } catch (Exception e) {
                log("[saveStatus] BaseDao.endTransaction error\r\n" + e);
                return false;
            }
        }
        return true;
    }
    //-----------------------------------------------------------------------------------
    /**
     * <PRE>
     * <B>Method:</B> log
     * <B>Description:</B>
     * <B>Comments:</B>
     * </PRE>
     * @param String strLog
     * @return void
     */
    private void log(String strLog) {
    	DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new java.util.Date());
    	// The leading CRLF starts each entry on its own line.
    	logger.info("\r\n" + strLog);
    }
    //-----------------------------------------------------------------------------------
    /**
     * <PRE>
     * <B>Method:</B> main
     * <B>Description:</B> 테스트 실행
     * <B>Comments:</B>
     * </PRE>
     * @param String[] args
     * @return void
     */
    public static void main(String[] args) {
    	// The DAO must be initialised before the polling thread writes status rows.
    	BaseDao.init("ralbefenModel.xml");
        try {
            PollingServer pollingServer = new PollingServer();

            if (pollingServer.execute(String.join(";", args)).equals("SUCCESS")) {
                System.out.println("START " + PollingConstDef.getString("POLLING_SERVER_ID"));
            }
        } catch (Exception e) {
            System.out.println("오류...>>>>>>>>>>>>>>>" + e);
        }
    }
}
