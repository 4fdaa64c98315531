package com.ralbefen.sw.tms.tm;

public class Const {
	public final static String VERSION	   		= "8.1.0";

	/* 테스트/실서비스 설정 */
	public final static String TEST_SEND        = "T";  	// 테스트 전송
    /**
     * "R" is also the value of REALTIME, SERVICE_READY and RESEND_READY, so compare a flag only
     * with the constants of its own group.
     */
    public final static String REAL_SEND        = "R";  	// 실 전송
    
    /* 예약/비예약 설정 */
    public final static String SCHEDULE         = "S";
    public final static String NSCHEDULE        = "I";

    /* 실시간/비실시간 설정 */  
    public final static String REALTIME        = "R";
    public final static String NREALTIME       = "N";

    /* 각 항목 별 구분자[line.separator] */
    public static final String LINE_FEED 	    = "\n";
    
 	/* em 설정 */
 	public static String _EM = "em";	
 
 	/* ec 설정 */
 	public static String _EC = "ec";

	/* service 작업 상태 설정 */
	public final static String SERVICE_READY = "R"; // 작업 준비
	public final static String SERVICE_WORK = "W"; // 서비스 작업중
	public final static String SERVICE_END = "E"; // 서비스 완료
	public final static String SERVICE_ERROR = "O"; // 서비스 오류
	public final static String SERVICE_SUSPEND = "S"; // TM 일시정지 or 로직 일시중단[상태버퍼처리용]
	public final static String SERVICE_STOP = "T"; // 강제정지
	public final static String SERVICE_DIVIDE_SUSPEND = "V"; // SERVICE_LOG TARGET_COUNT가 설정된 값을 넘어서면
															 // 서비스를 강제 일시 정지
	public final static String SERVICE_VIRUSCHECKFAIL = "X"; //바이러스체크가 실패시..서버중지
	public final static String SERVICE_VIRUSTEMPLATE = "Y"; //바이러스템플릿이 감염시..서비스오류
	public final static String SERVICE_VIRUSFILE = "Z"; //바이러스첨부파일이 감염시..서비스오류

	public final static String RFS_SERVER_MODE = "SERVER";
	public final static String RFS_CLIENT_MODE = "CLIENT";

	/*** 광고/정보 구분 ***/
	public static final String INFO_MAIL = "I";
	public static final String AD_MAIL = "A";

	/** Data Type(column_type_name) : CLOB (Oracle/MySQL) **/
	public static final String DB_COLUMN_TYPE_NAME_CLOB = "CLOB";

	/*** re-send running status info ***/
	public final static String RESEND_READY = "R"; // waitting
	public final static String RESEND_WORK = "W"; // processing
	public final static String RESEND_END = "E"; // success
	public final static String RESEND_ERROR = "O"; // failed

	/** 빠른서비스를 위해 UPLOAD가 안 된 경우 **/
	public final static String NOT_UPLOAD = "NT";

    /**
     * These two-letter upload states sit apart from the one-letter SERVICE_ values, so an upload
     * state never equals a service state.
     */
    public final static String UPLOAD_WORK = "LW"; // 빠른서비스를 위해 UPLOAD가 진행 중                   
    public final static String UPLOAD_END = "LE"; // 빠른서비스를 위해 UPLOAD가 완료         
	
	
	
	/**
	 * 클라이언트 관련 변수 정의
	 */
	public class Client {
		
		/**
		 * em servicelog seed값
		 */
		public static final String EM = "EM";
		
		/**
		 * ec servicelog seed값
		 */
		public static final String EC = "EC";
	}


	/**
	 *  TargetManager의 서버상태정보를 정의한다.
	 */
	public static class ServerStatus {
		public final static int STOPPED = 0;
		public final static int RUNNING = 1;
	}

	
	/**
	 * TargetManager의 운용모드를 정의한다.
	 */
    public static class RunningMode {
        public final static int SENDER = 1;
        public final static int RECEIVER = 2;
    }
	

	/**
	 * 서버타입을 정의한다.
	 */
	public static class ServerType {
		public final static int NONE    = 1;
		public final static int LTS     = 2;
		public final static int MTS     = 3;
		public final static int ITS     = 4;
		/**
		 * The numbers jump from 4 to 88. Each type added here needs its own case in getServerName,
		 * or that method returns null for it.
		 */
		public final static int MPS     = 88;
		public final static int BSE     = 89;
		public final static int ALARM   = 97;
		public final static int EMC     = 98;
		public final static int TMS     = 99;

		/**
		 * 서버타입에 따른 서버명을 반환
		 *
		 * @param serverInfo the server info
		 * @return the server name
		 */
		public static final String getServerName(int serverInfo) {
			// NONE and any unlisted number both return null, so callers cannot tell them apart by
			// the result.
			switch(serverInfo) {
				case NONE :  return null;
				case LTS   :  return "lts";
				case MTS   :  return "mts";
				case ITS :  return "its";
				case MPS   : return "mps";
				case BSE   :  return "bse";	
				case ALARM :  return "alarm";	
				case EMC   :  return "emc";
				case TMS   :  return "tms";
				default     :  return null;
			}
		}
	}
	
	/**
	 * 발송채널 정보를 관리한다.
	 * CHANNEL_MAP_CLASS 명에 사용할 채널명 및 발송내역로그 모듈에 사용할 채널명으로 사용된다.
	 */
	public static class Channel {
		/**
		 * getChannelName switches on these letters, so each value must stay unique within this
		 * class; a duplicate would be a duplicate case label and would not compile.
		 */
		public final static String MAIL  = "M";
		public final static String SMS   = "S";
		public final static String LMSMMS = "T";
		public final static String FAX = "F";
		public final static String ALIMTALK = "A";
		public final static String FRIENDTALK = "C";
		public final static String BRANDTALK = "B";
		public final static String PUSH = "P";
		
		
		
		
		
		public static String getChannelName(String channelType) {
			String channelName = null;
			
			// Matching ignores case, so "m" maps to "EMAIL" just as "M" does. A null channelType
			// throws NullPointerException, and an unknown code returns null.
			switch (channelType.toUpperCase()) {
				case MAIL : { channelName = "EMAIL"; break; }
				case SMS : { channelName = "SMS"; break; }
				case LMSMMS : { channelName = "LMSMMS"; break; }
				case FAX : { channelName = "FAX"; break; }
				case ALIMTALK : { channelName = "ALIMTALK"; break; }
				case FRIENDTALK : { channelName = "FRIENDTALK"; break; }
				case BRANDTALK: {channelName = "BRANDTALK"; break; }
				case PUSH : { channelName = "PUSH"; break; }
				default : { channelName = null; break; }
			}			
			
			return channelName;
		}
	}
	
	/**
	 * 서비스분류를 정의한다.
	 */
	public class ServiceType {
		public final static String ECARE  = "E";
		public final static String CAMPAIGN   = "C";
	}

	/**
	 * 채널 번호를 정의한다.
	 */
	public static class ChannelNo {
		/**
		 * These numbers are separate from the letter codes in Channel. No value 4 is defined, and
		 * FRIENDTALK and BRANDTALK have no number here.
		 */
		public final static int MAIL = 0;
		public final static int SMS = 1;
		public final static int LMSMMS = 2;		
		public final static int FAX = 3;
		public final static int ALIMTALK = 5;
		public final static int PUSH = 6;
	}



	/**
	 * Handler에러코드 정의.
	 */
	public static class HandlerError {
	    public final static String CODE = "900";
	    public final static String MSG = "Handler error";
	}

    /** 
	 * 결과코드 타입을 정의한다.
	 */
	public static class DgType {
		
		/** script mail. ec */
		public final static int SCRIPT_MAIL = 1;
		
		/** merge mail, ec */
		public final static int MERGE_MAIL = 2;
		
		/** sms, em. SMS, EMS, LMS, MMS */
		public final static int SMS = 3;
	}
	
	/**
	 * 팩스 result code 값
	 *
	 */
	public static class ResultCode {
		
		public final static String FAX_READY_CODE = "1";
	}
}
