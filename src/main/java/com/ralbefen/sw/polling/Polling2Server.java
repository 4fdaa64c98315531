package com.ralbefen.sw.polling;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.sw.lib.comm.sock.ClientSocket;
import com.ralbefen.sw.lib.comm.sock.ServerSocket;
import com.ralbefen.sw.lib.data.BaseDao;
import com.ralbefen.sw.lib.data.SingleModel;

import java.lang.reflect.Method;
import java.nio.channels.SocketChannel;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FailOver 서버간의 POLLING 기능
 */

public class Polling2Server extends Thread {
  /**
   * Failover polling runs on its own thread. execute() starts it and blocks until the status the
   * peer's first mode message settles is stored, or the thread ends. run() then loops for the life
   * of the process, reconnecting and re-deciding ACTIVE/STANDBY after every disconnect.
   */
  private static final Logger logger = LoggerFactory.getLogger("failover");
  private ServerSocket serverSocket;
  private ClientSocket clientSocket = new ClientSocket();
  private SocketChannel socketChannel;
  private int		gPollingWaitTime = 0; // 소켓 읽기/쓰기 대기시간
  private int		gPollingComBufferSize = 0; // 폴링 전송 Buffer Size
  /**
   * Counts consecutive reads that bring neither ACTIVE nor STANDBY, nothing within the wait time
   * included. Any valid mode message resets it. Once it exceeds POLLING_MSG_CHECK_CNT the read loop
   * ends; for example, with a count of 3 the fourth bad message in a row ends the session.
   */
  private int		nPollingMsgCnt = 0; // 폴링메세지가 아닌 응답을 연속으로 받은 횟수
  private boolean	bPollingMsgReceive = true; // 폴링메세지 받으면 true, 받지 못했다면 false
  private boolean	bPollingStatus = false; // 접속 후 서버 상태 저장이 끝나 폴링 중이면 true
  private volatile boolean	bPollingStarted = false; // 폴링으로부터 서버상태를 받았는지
  /**
   * Set to false only when a status save fails, and never set back to true. run() then returns and
   * polling does not resume.
   */
  private boolean	bPollingServerStarted = true; // 서버 상태 저장에 실패하면 false
  private String SUCCESS = "SUCCESS";
  private String ERROR = "ERROR";

  /*************************************************************************************
   * 폴링 서버 시작위한 선언.
   *
   * @param param "설정 파일 경로;LTS' starting mode for polling("standby"/"active")"
   * @return SUCCESS/ERROR
   *
   ************************************************************************************/

  public String execute( String param )
  {
    try {
      // The first part is the config path and the second is the start mode. A null param or fewer
      // than two parts returns ERROR.
      String[] params = ( param == null ) ? null : param.trim().split( ";" );

      if ( params == null || params.length < 2 ) {
          log("It need path of configuragtion file and LTS' starting mode for polling[failover].");
        return ERROR;
      }

      // 컨피그 파일읽기
      if ( !PollingConstDef.loadConf(params[0], params[1]) ) return ERROR;
      
      // The current mode starts equal to the start mode. After this only setActiveMode changes it.
      PollingConstDef.set("POLLING_IS_ACTIVE", PollingConstDef.getBoolean("POLLING_START_MODE"));
      log(PollingConstDef.viewConfig().replaceAll("\n", "\r\n"));
      
      // run() divides this by 1000 to get seconds, so it is treated as milliseconds.
      gPollingWaitTime = PollingConstDef.getInt("POLLING_WAIT_TIME");
      gPollingComBufferSize = PollingConstDef.getInt("POLLING_COMM_BUFFER_SIZE");

      serverSocket = new ServerSocket();
      // ReceiverServer 소켓시작
      if ( !serverSocket.open(PollingConstDef.getString("POLLING_SERVER_IP"), PollingConstDef.getInt("POLLING_SERVER_PORT"), false, PollingConstDef.getInt("POLLING_COMM_BUFFER_SIZE")) ) {
        log("It couldn't start server.");
        serverSocket.close();
        serverSocket = null;
        return ERROR;
      }
      
      // There is no timeout here. saveServerStatus sets bPollingStarted once the first status is
      // stored, so this loop ends then, or when the polling thread has ended without it.
      this.start();
      log("waiting for contacting " + PollingConstDef.getString("POLLING_CONTACT_SERVER_ID") + " server...");
      while (true) {
    	  this.sleep(100);
      	  if (isStartedPolling() || !isAlive()) break;
      }
      log("Contacted to " + PollingConstDef.getString("POLLING_CONTACT_SERVER_ID") + " server...");

    } catch ( Exception e ) {
    	log("[can't start]" + e);
      return ERROR;
    }

    return isStartedPolling() ? SUCCESS : ERROR;
  }


  /**
   * @return true:접속성공
   *         false:접속실패
   *
   * 접속메소드입니다.
   **/
  public boolean startClient()
  {
    // The outbound connection is reused across loop passes. A new connect happens only after
    // closeClient().
    if ( clientSocket.socketChannel != null ) return true;
    
    if ( clientSocket.socketChannel == null ) {
      // If the connect fails, socketChannel stays null and this returns false. run() then sleeps 5
      // s and retries.
      clientSocket.connect( PollingConstDef.getString("POLLING_CONTACT_IP"), PollingConstDef.getInt("POLLING_CONTACT_PORT"), true, gPollingComBufferSize);
    }
    
    if (clientSocket.socketChannel == null) return false;
    return true;
  }

  
  /**
   * 반대쪽 서버에 현재 서버의 모드(ACTIVE/STANDBY)를 전송
   * @return ClientSocket.write 의 결과
   **/
  public int sendToServer()
  {
    // The peer's read loop accepts only these two words, compared after upper-casing and trimming.
    String sMsg = PollingConstDef.getBoolean("POLLING_IS_ACTIVE") ? "ACTIVE" : "STANDBY";
    return clientSocket.write( sMsg, gPollingWaitTime );
  }

  public void closeClient()
  {
    ClientSocket.closeQuietly( clientSocket );
  }


  /*************************************************************************************
   * 액티브,스탠바이모드 설정 기능을 가진 클래스의 설정을 호출한다.
   *
   * @param bActiveMode 서버 active/ standby 모드
   * @param strData 설정 메소드에 넘길 데이터
   * @return 전환 성공 여부
   *
   ************************************************************************************/
  public boolean callSetFunc(boolean bActiveMode, String strData) {
	  try
	  {
		  // The class and method are resolved by name on every call, and a new instance is created
		  // each time. The class needs a public no-arg constructor and a public method taking
		  // (boolean, String).
		  Class bizClass = Class.forName(PollingConstDef.getString("POLLING_CALL_SET_CLASS"));
		  Object bizObj = bizClass.newInstance();
		  Method method = bizObj.getClass().getMethod(PollingConstDef.getString("POLLING_CALL_SET_FUNC"), new Class[] { boolean.class, String.class });
		  method.invoke(bizObj, new Object[]{bActiveMode, strData});
		  // The local mode flag changes only if the reflective call succeeds. On any exception the
		  // mode stays as it was, the error is logged and false is returned.
		  setActiveMode(bActiveMode, strData);
		  return true;
	  }
	  catch (Exception e)
	  {
		  log("지정된 클래스의 설정 메소드 실행(callSetFunc) : " + e);
		  return false;
	  }
  }


  /*************************************************************************************
   * 액티브,스탠바이모드 설정 기능을 가진 클래스의 특정값을 가져온다.
   *
   * @return 서버 active/ standby 모드
   *
   ************************************************************************************/
  public String callGetFunc() {
	  try
	  {
		  Class bizClass = Class.forName(PollingConstDef.getString("POLLING_CALL_GET_CLASS"));
		  Object bizObj = bizClass.newInstance();
		  Method method = bizObj.getClass().getMethod(PollingConstDef.getString("POLLING_CALL_GET_FUNC"), new Class[] { });
		  // Returns null on any reflective failure, and callers pass the result straight to log().
		  return "[Active/Standby] mode = "+(String)method.invoke(bizObj, new Object[]{ });

	  }
	  catch (Exception e)
	  {
		  log("지정된 클래스의 특정 값 얻기 메소드 실행(callGetFunc) : " + e);
	  }
	  
	  return null;
  }

  /**
   * 폴링시작에 대한 flag를 반환한다.
   **/
  public boolean isStartedPolling() {
	  return bPollingStarted;
  }

  /**
   * 폴링중
   **/
  public boolean isPolling() {
	  return bPollingStatus;
  }
  /**
   * 이중화 처리에 대한 현재 서버의 활성화 상태를 반환한다.
   * @return 활성상태일때 true, 스탠바이 상태일때 false
   **/
  public boolean isActiveMode() {
	  return PollingConstDef.getBoolean("POLLING_IS_ACTIVE");
  }

  /**
   * 이중화 처리에 따른 서버 활성화 상태를 세팅한다.
   **/
  public void setActiveMode(boolean bActiveMode, String strData) {
	  // strData is not used here.
	  PollingConstDef.set("POLLING_IS_ACTIVE", bActiveMode);
  }
  public String getActiveMode() {
	  return "[Active/Standby] mode = "+(PollingConstDef.getBoolean("POLLING_IS_ACTIVE") ? "ACTIVE" : "STANDBY") ;
  }
  public void run() {
    ClientSocket acceptedSocket = null;
    int	iLogWriteTimeCnt = 0;
    // This is the number of reads that make roughly one hour. For example, a 5000 ms wait gives
    // 3600/5 = 720 mode messages between connection logs. A wait below 1000 ms counts as one second.
    int	iLogWriteTime = 3600/Math.max(1, gPollingWaitTime/1000); // 서버와 접속한 로그를 1시간마다 남기기 위해 
    try
    {
      while(true) {
        PollingConstDef.set("POLLING_SERVER_INFO", "폴링을 위해 [서버 : " + PollingConstDef.getString("POLLING_CONTACT_IP") + "] 접속 대기중 ");
        
        // 대기시간 동안 accept 기다림
        if( socketChannel == null ) socketChannel = serverSocket.accept( gPollingWaitTime, false ); // Accept 시도
        
        // Both directions are needed: outbound to send this server's mode, inbound to read the
        // peer's.
        if( !startClient() ) { sleep(5*1000); continue; }
        
        log("connected to [" + PollingConstDef.getString("POLLING_CONTACT_SERVER_ID") + "]. wating for accepting from [" + PollingConstDef.getString("POLLING_CONTACT_SERVER_ID") + "]...");
        // 반대쪽 서버에 서버상태 정보를 보냄
        sendToServer();

        // While nothing has been accepted, each pass resends this server's mode and tries to
        // accept again.
        if( socketChannel == null ) continue;
        
        acceptedSocket = new ClientSocket( socketChannel, gPollingComBufferSize );
      
        nPollingMsgCnt = 0;
        bPollingMsgReceive = true;
          
        // 반대쪽 서버로 부터 정보를 읽는다.
        try {
          while ( true ) {
            // Nothing within the wait time counts as a missed message below; a closed link throws,
            // which ends the session and leads to the mode decision.
            String sData = acceptedSocket.read(gPollingWaitTime);
              
            if ( sData == null ) sData = "";
              
            sData = sData.toUpperCase().trim();
            if ( sData.equals("ACTIVE") || sData.equals("STANDBY") ) {
              // Logs only once per iLogWriteTime valid messages instead of on every message.
              if( iLogWriteTimeCnt++ >= iLogWriteTime ) {
                  log("contact server mode = " + sData );
                  iLogWriteTimeCnt = 0;
              }
            } else {
              nPollingMsgCnt++;
              if ( nPollingMsgCnt > PollingConstDef.getInt("POLLING_MSG_CHECK_CNT") ) {
                log("["+nPollingMsgCnt+"]폴링메시지 받지 못한 최대횟수 초과로 ACTIVE/STANDBY 모드 전환");
                
                nPollingMsgCnt = 0;
                bPollingMsgReceive = false;
                break;
              }
              continue;
            }
    
            // 폴링 시작
            if( !bPollingStarted ) {
          	// 처음 반대쪽 서버 상태를 받으면 현재 서버 상태를 정하고 DB에 저장한다
          	if (!saveServerStatus(sData)) break;
            }
            else if( !bPollingStatus ) {
          	// 재접속 후 스탠바이 상태이면 상태를 다시 저장한다
          	if (!PollingConstDef.getBoolean("POLLING_IS_ACTIVE") ) {
  	    	  // This is reached only when not active, so the saved status is always "S".
  	    	  if (!saveStatus(PollingConstDef.getBoolean("POLLING_IS_ACTIVE")?"A":"S")) break;
          	}
              // The status is re-saved only once per reconnection. Later messages skip this.
              bPollingStatus = true;
            }
            
            // Replies to every valid mode message one wait time later, so the peer's reads keep
            // receiving one message per POLLING_WAIT_TIME.
            sleep(gPollingWaitTime);
            sendToServer();
            PollingConstDef.set("POLLING_SERVER_INFO", "정상적으로 폴링 중");
            // 폴링상태면 다시 폴링메세지 받기횟수 초기화한다.
            nPollingMsgCnt = 0;
          }
        }
        catch (Exception e)
        {
          log("OUT >>>>>>"+e);
        }
      
        // A failed status save stops polling for good. The finally block still closes the sockets.
        if ( !bPollingServerStarted ) {
          log( "폴링 상태 설정에 오류가 있었습니다. 확인 후 다시 시도해 주십시오." );
          return;
        }
        
        // All three connection parts are closed so the next pass accepts and connects from
        // scratch.
        closeClient();
        ClientSocket.closeQuietly( acceptedSocket );
        IOUtil.closeQuietly( socketChannel );
        socketChannel = null;

        /*********************************************************************************
         * 반대쪽 서버와 연결이 끊기면 현재서버의 ACTIVE/STANDBY 모드를 다시 정한다.
         ********************************************************************************/
        log("[" + PollingConstDef.getString("POLLING_CONTACT_SERVER_ID") + "] SERVER DISCONNECTED!!!!");
        // With the DB check on, the decision rests on this server's stored status. With it off, a
        // standby server simply becomes active.
        if ( PollingConstDef.getString("POLLING_CHECK_DB_CONNECT").toUpperCase().equals("ON") )
        {
	        SingleModel smData = new SingleModel("");
	        smData.set("SERVER_ID", PollingConstDef.getString("POLLING_SERVER_ID"));
	        String	sPollingActStatus = null;
	        boolean bDbConnectCheck = true;
	        
	        try
	        {
	        	if ( !PollingConstDef.getBoolean("POLLING_IS_ACTIVE") )// 현재 비활성화 상태면 일정시간 기다린 후 상태를 조회한다. 
	        	{
		        	sleep(10*1000);
	        	}
	        	// The result may be null, and null is treated the same as anything other than "E":
	        	// this server becomes active.
	        	sPollingActStatus = (String)BaseDao.queryForObject( "retrieve.dbconnect.check", smData );
	        }
	        catch (Exception e)
	        {
	        	bDbConnectCheck = false;
	        	log("[retrieve.dbconnect.check]"+e);
	        }
	        
	        if ( bDbConnectCheck )
	        {
		        String sUpdateTm = DateUtil.dateToString( "yyyyMMddHHmmss" , new Date() );
	        	try
	        	{
			        // "E" on this server's row is written by the peer when it takes over, so this
			        // server stays standby.
			        if ( sPollingActStatus!=null && sPollingActStatus.equals("E") ) // 조회된 상태가 에러(E)이면 현재서버 비활성화 유지
			        {
		        		callSetFunc(false, "");
		        		
			        	smData.set("SERVER_ID", PollingConstDef.getString("POLLING_SERVER_ID"));
			        	smData.set("POLLING_ACT_STATUS", "S");
			        	smData.set("POLLING_ACT_STATUS_UPDATE_TM", sUpdateTm);
			        	BaseDao.update( "update.svr.polling.status", smData );
			        }
			        else if ( callSetFunc(true, "") ) // 그 외에는 현재서버를 활성화 모드로 전환하고 반대쪽 서버를 에러로 기록
			        {
		        		// The DB writes follow only a switch the host took. If the writes fail, the
		        		// server remains active and only the error is logged.
		        		// Writes this server as "A" and the peer as "E" in one transaction, so the
		        		// peer finds "E" after its own disconnect and stays standby.
		        		BaseDao.startTransaction();
			        	smData.set("SERVER_ID", PollingConstDef.getString("POLLING_SERVER_ID"));
			        	smData.set("POLLING_ACT_STATUS", "A");
			        	smData.set("POLLING_ACT_STATUS_UPDATE_TM", sUpdateTm);
			        	BaseDao.update( "update.svr.polling.status", smData );
	
			        	smData.set("SERVER_ID", PollingConstDef.getString("POLLING_CONTACT_SERVER_ID"));
			        	smData.set("POLLING_ACT_STATUS", "E"); // 상태 ERROR로 설정
			        	smData.set("POLLING_ACT_STATUS_UPDATE_TM", sUpdateTm);
			        	BaseDao.update( "update.svr.polling.status", smData );
	
		        		BaseDao.commitTransaction();
			        }
	        	}
	        	catch (Exception e)
	        	{
	        		log("[" + PollingConstDef.getString("POLLING_SERVER_ID") + "][status save error when (active/standby)mode changed]"+e);
	        	}
	        	BaseDao.endTransaction();
		        
		        smData.clear();
		        smData = null;
	        }
	        else if ( !bDbConnectCheck )// 상태 조회 실패시 현재서버에 인터페이스 하지 않도록 하기위해 비활성화 상태로 설정함
	        {
        		// If the status query fails, this server goes standby.
        		callSetFunc(false, "");
	        }
	    }
    	else if ( !PollingConstDef.getBoolean("POLLING_IS_ACTIVE") )
    	{
      	  	// With the DB check off, a standby server always becomes active on disconnect, and an
      	  	// active one stays active.
      	  	callSetFunc(true, "");
      	}
        
        log(callGetFunc());
        
        // 폴링 첫 시작 아닐때는 재접속 성공하면 bPollingStatus을 false로 설정
        // 재접속 후 첫 폴링 메시지에서 상태를 다시 저장하도록 한다
        bPollingStatus = false;
        
      } // while
      
    }
    catch ( Exception e )
    {
      log( "[PollingServer Loop Error]" + e );
    }
    finally
    {
      closeClient();
      ClientSocket.closeQuietly( acceptedSocket );
      
      //Receiver Server 종료
      ServerSocket.closeQuietly( serverSocket );
      serverSocket = null;
      IOUtil.closeQuietly( socketChannel );
      socketChannel = null;
    }
  } // run()
  

  /*************************************************************************************
   * 서버상태 저장
   *
   * @param strData 반대쪽 서버의 모드
   * @return 저장 성공 여부
   *
   ************************************************************************************/
  private boolean saveServerStatus(String strData)
  {
	try
	{
        // Uses the start mode, not the current mode. Only the case where the peer is ACTIVE and
        // this server started ACTIVE switches this server to standby; otherwise the start mode is
        // kept.
        if ( strData.equals("ACTIVE") && PollingConstDef.getBoolean("POLLING_START_MODE") ) {
        	// 반대쪽 서버가 ACTIVE인데 현재 서버도 ACTIVE로 시작했으면 스탠바이로 전환한다.
        	callSetFunc(false, "");
            log( callGetFunc() );
        }
        else {
            // 그 외에는 현재 모드를 유지한다
           	log( getActiveMode() );
        }
        
	    String	sUpdateTm = DateUtil.dateToString( "yyyyMMddHHmmss" , new Date() );
	    SingleModel smData = new SingleModel("");
	    BaseDao.startTransaction();
		smData.set("SERVER_ID", PollingConstDef.getString("POLLING_SERVER_ID"));
		smData.set("POLLING_ACT_STATUS", (PollingConstDef.getBoolean("POLLING_IS_ACTIVE")?"A":"S"));
		smData.set("POLLING_ACT_STATUS_UPDATE_TM", sUpdateTm);
		log(smData.toString().replaceAll("\n", "\r\n"));
		// Update or insert: the row is created the first time this server id is saved.
		if ( BaseDao.update( "update.svr.polling.status", smData ) < 1 ) {
			BaseDao.insert("insert.svr.polling.status", smData);
		}
		BaseDao.commitTransaction();
		// Set only after the commit, so execute() reports SUCCESS only once the status is stored.
		bPollingStarted = true;
		bPollingStatus = true; // for callGetFunc() status
	}
	catch (Exception e)
	{
	    log("[Active/standby initialized error]"+e);
	    bPollingServerStarted = false;
	    return false;
	}
	finally
	{
		try
		{
			BaseDao.endTransaction();
		}
		catch (Exception e)
		{	
		    log("[saveServerStatus] BaseDao.endTransaction error\r\n"+e);
		    // A return in finally replaces the result of the try block, so an endTransaction
		    // failure reports false even after a successful commit.
		    return false;
		}
	}
	return true;
  }

  
  /*************************************************************************************
   * 서버자신의 서버상태 저장
   *
   * @param strStatus
   * @return 저장 성공 여부
   *
   ************************************************************************************/
  private boolean saveStatus(String strStatus)
  {
	try
	{
	    String	sUpdateTm = DateUtil.dateToString( "yyyyMMddHHmmss" , new Date() );
	    SingleModel smData = new SingleModel("");
	    smData.set("SERVER_ID", PollingConstDef.getString("POLLING_SERVER_ID"));
	    smData.set("POLLING_ACT_STATUS", strStatus);
	    smData.set("POLLING_ACT_STATUS_UPDATE_TM", sUpdateTm);
	    log(smData.toString().replaceAll("\n", "\r\n"));
		BaseDao.startTransaction();
	    if ( BaseDao.update( "update.svr.polling.status", smData ) < 1 ) {
	    	BaseDao.insert("insert.svr.polling.status", smData);
	    }
	    BaseDao.commitTransaction();
	}
	catch (Exception e)
	{
	    log("[Standby initialized error]"+e);
	    bPollingServerStarted = false;
	    return false;
	}
	finally
	{
		try
		{
			BaseDao.endTransaction();
		}
		catch (Exception e)
		{	
		    log("[saveStatus] BaseDao.endTransaction error\r\n"+e);
		    // As in saveServerStatus, this return replaces the try block's result.
		    return false;
		}
	}
	return true;
  }
  
  
  /*************************************************************************************
   * 프로그램 로그 기록
   *
   * @param strLog
   *
   ************************************************************************************/
  private void log( String strLog )
  {
	  DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date());
	  logger.info("\r\n" + strLog);
  }


  /*************************************************************************************
   * Description : 메인 함수
   *
   ************************************************************************************/

  public static void main(String args[])
  {
    // The data layer must be initialised before execute(), because saving status goes through
    // BaseDao.
    BaseDao.init("ralbefenModel.xml");
    
    try
    {

      Polling2Server pollingServer = new Polling2Server();
      if( pollingServer.execute(String.join(";", args)).equals("SUCCESS") ) {
        System.out.println( "START " + PollingConstDef.getString("POLLING_SERVER_ID") ); 
      }
    }
    catch(Exception e)
    {
      System.out.println("오류...>>>>>>>>>>>>>>>" + e);
    }
  }


}
