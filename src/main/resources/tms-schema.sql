-- TMS schema for H2. Applied once, by the README's RunScript command (tests: TestHome); it may be
-- run again, so every statement is repeatable: tables via CREATE TABLE IF NOT EXISTS, rows via
-- MERGE INTO ... KEY(...).
-- Date/time values are text: yyyyMMddHHmmss (14) or yyyyMMddHHmmssSSS (17).

-- ===== Service reports (ServiceDb / ServiceManager, sqlmap/tms.xml) =====
CREATE TABLE IF NOT EXISTS TMS_SVC_LTS (
    T_ID                 VARCHAR(30)   NOT NULL,
    SERVER_ID            VARCHAR(30)   NOT NULL,
    START_TM             VARCHAR(17),
    END_TM               VARCHAR(17),
    SERVICE_STS          VARCHAR(10),
    SERVICE_NM           VARCHAR(500),
    SEND_MODE            VARCHAR(10),
    SERVICE_TYPE         VARCHAR(10),
    CLIENT               VARCHAR(10),
    USER_ID              VARCHAR(100),
    MTS_CNT              INT           DEFAULT 0 NOT NULL,
    TARGET_CNT           INT           DEFAULT 0 NOT NULL,
    CHANNEL              VARCHAR(10),
    ETC_INFO             VARCHAR(4000),
    ERR_MSG              VARCHAR(1000),
    DISPLAY_YN           CHAR(1)       DEFAULT 'Y',
    CREATE_TM            VARCHAR(17),
    UPDATE_TM            VARCHAR(17),
    PRIMARY KEY (T_ID, SERVER_ID)
);

-- Combined service status (ServiceManager), kept apart from the LTS row that each report replaces.
CREATE TABLE IF NOT EXISTS TMS_SVC_STATUS (
    T_ID                 VARCHAR(30) NOT NULL,
    SERVER_ID            VARCHAR(30) NOT NULL,
    TMS_STATUS           VARCHAR(10),
    TMS_STATUS_UPDATE_TM VARCHAR(17),
    PRIMARY KEY (T_ID, SERVER_ID)
);

CREATE TABLE IF NOT EXISTS TMS_SVC_MTS (
    T_ID               VARCHAR(30)  NOT NULL,
    SERVER_ID          VARCHAR(30)  NOT NULL,
    START_TM           VARCHAR(17),
    END_TM             VARCHAR(17),
    SERVICE_STS        VARCHAR(10),
    TOT_CNT            INT          DEFAULT 0 NOT NULL,
    MADE_CNT           INT          DEFAULT 0 NOT NULL,
    MAX_RETRY          INT          DEFAULT 0 NOT NULL,
    SEND_CNT           INT          DEFAULT 0 NOT NULL,
    SUCCESS_CNT        INT          DEFAULT 0 NOT NULL,
    UNKNOWN_USER_CNT   INT          DEFAULT 0 NOT NULL,
    UNKNOWN_HOST_CNT   INT          DEFAULT 0 NOT NULL,
    SMTP_EXCEPT_CNT    INT          DEFAULT 0 NOT NULL,
    NO_ROUTE_CNT       INT          DEFAULT 0 NOT NULL,
    REFUSED_CNT        INT          DEFAULT 0 NOT NULL,
    ETC_EXCEPT_CNT     INT          DEFAULT 0 NOT NULL,
    INVALID_ADDR_CNT   INT          DEFAULT 0 NOT NULL,
    QUEUE_CNT          INT          DEFAULT 0 NOT NULL,
    THREAD_CNT         INT          DEFAULT 0 NOT NULL,
    HANDLER_THREAD_CNT INT          DEFAULT 0 NOT NULL,
    ERR_MSG            VARCHAR(1000),
    DISPLAY_YN         CHAR(1)      DEFAULT 'Y',
    CREATE_TM          VARCHAR(17),
    UPDATE_TM          VARCHAR(17),
    PRIMARY KEY (T_ID, SERVER_ID)
);

-- Report queue: one row per T_ID+SERVER_ID, READ_YN flips to 'Y' once the LTS has read it.
CREATE TABLE IF NOT EXISTS TMS_SVC_TRANS (
    T_ID      VARCHAR(30) NOT NULL,
    SERVER_ID VARCHAR(30) NOT NULL,
    CREATE_TM VARCHAR(17) NOT NULL,
    READ_YN   CHAR(1)     DEFAULT 'N' NOT NULL,
    PRIMARY KEY (T_ID, SERVER_ID)
);
CREATE INDEX IF NOT EXISTS IX_TMS_SVC_TRANS_READ ON TMS_SVC_TRANS (READ_YN, CREATE_TM);

-- ===== Server info / status requests (TmBroker) =====
CREATE TABLE IF NOT EXISTS TMS_SVR_INFO (
    SERVER_ID          VARCHAR(30)  NOT NULL PRIMARY KEY,
    STATUS             INT          DEFAULT 0 NOT NULL,
    LAST_UPDATE_TM     VARCHAR(17),
    START_TM           VARCHAR(17),
    JOB_CNT            INT          DEFAULT 0,
    PROCESS_THREAD_CNT INT          DEFAULT 0,
    WORK_THREAD_CNT    INT          DEFAULT 0,
    OPENFILE_DESC_CNT  BIGINT       DEFAULT 0,
    MAX_MEMORY         BIGINT       DEFAULT 0,
    USED_MEMORY        BIGINT       DEFAULT 0,
    CPU_RATE           DOUBLE PRECISION DEFAULT 0,
    MAX_QUEUE_SIZE     INT          DEFAULT 0,
    USED_QUEUE_SIZE    INT          DEFAULT 0,
    DISP_NO            INT,
    EXEC_INFO          VARCHAR(1000000),
    CONFIG_CONT        VARCHAR(1000000)
);

-- TASK_ID: a server id for REQ_KIND 'SVR', a service T_ID for REQ_KIND 'SVC'.
CREATE TABLE IF NOT EXISTS TMS_STATUS_REQ (
    TASK_ID   VARCHAR(30) NOT NULL,
    REQ_KIND  VARCHAR(3)  NOT NULL,
    REQ       VARCHAR(10) NOT NULL,
    CREATE_TM VARCHAR(14) NOT NULL,
    RESULT    INT,
    UPDATE_TM VARCHAR(14),
    PRIMARY KEY (TASK_ID, REQ_KIND, REQ, CREATE_TM)
);
CREATE INDEX IF NOT EXISTS IX_TMS_STATUS_REQ_TM ON TMS_STATUS_REQ (CREATE_TM);

-- One row per server that carried out a request (SVC requests: every LTS/MTS writes its own).
CREATE TABLE IF NOT EXISTS TMS_STATUS_REQ_RESULT (
    SERVER_ID     VARCHAR(30)   NOT NULL,
    TASK_ID       VARCHAR(30)   NOT NULL,
    REQ_KIND      VARCHAR(3)    NOT NULL,
    REQ           VARCHAR(10)   NOT NULL,
    RESULT        INT,
    RESULT_MSG    VARCHAR(4000),
    REQ_CREATE_TM VARCHAR(14)   NOT NULL,
    CREATE_TM     VARCHAR(14),
    PRIMARY KEY (SERVER_ID, TASK_ID, REQ_KIND, REQ, REQ_CREATE_TM)
);

-- ===== Polling (PollingServer / Polling2Server) =====
CREATE TABLE IF NOT EXISTS TMS_POLLING_STATUS (
    SERVER_ID                    VARCHAR(30) NOT NULL PRIMARY KEY,
    POLLING_ACT_STATUS           CHAR(1),
    POLLING_ACT_STATUS_UPDATE_TM VARCHAR(14)
);

-- ===== Campaigns, segments, send results (ServiceUtils, DbUpdater) =====
CREATE TABLE IF NOT EXISTS NVCAMPAIGN (
    CAMPAIGN_NO        INT         NOT NULL PRIMARY KEY,
    CAMPAIGN_STS       VARCHAR(10),
    PARENT_CAMPAIGN_NO INT,
    SEGMENT_NO         INT
);
CREATE INDEX IF NOT EXISTS IX_NVCAMPAIGN_PARENT ON NVCAMPAIGN (PARENT_CAMPAIGN_NO);

-- SQLHEAD is a complete SELECT whose row count is the segment size.
CREATE TABLE IF NOT EXISTS NVSEGMENT (
    SEGMENT_NO   INT              NOT NULL PRIMARY KEY,
    SQLHEAD      VARCHAR(1000000),
    SQLTAIL      VARCHAR(1000000),
    SEGMENT_SIZE INT              DEFAULT 0
);

CREATE TABLE IF NOT EXISTS NVSEGMENTFIELD (
    SEGMENT_NO    INT          NOT NULL,
    FIELD_KEY_SEQ INT          NOT NULL,
    FIELD_NM      VARCHAR(100),
    PRIMARY KEY (SEGMENT_NO, FIELD_KEY_SEQ)
);

CREATE TABLE IF NOT EXISTS NVSENDRESULT (
    CAMPAIGN_NO         INT          NOT NULL,
    RESULT_SEQ          BIGINT       NOT NULL,
    RESULT_STS          VARCHAR(10),
    END_DT              VARCHAR(8),
    END_TM              VARCHAR(6),
    SEND_CNT            INT          DEFAULT 0,
    SUCCESS_CNT         INT          DEFAULT 0,
    UNKNOWN_USER_CNT    INT          DEFAULT 0,
    UNKNOWN_HOST_CNT    INT          DEFAULT 0,
    SMTP_EXCEPT_CNT     INT          DEFAULT 0,
    NO_ROUTE_CNT        INT          DEFAULT 0,
    REFUSED_CNT         INT          DEFAULT 0,
    ETC_EXCEPT_CNT      INT          DEFAULT 0,
    INVALID_ADDRESS_CNT INT          DEFAULT 0,
    RESULT_DESC         VARCHAR(250),
    FAIL_CNT            INT          DEFAULT 0,
    PRIMARY KEY (CAMPAIGN_NO, RESULT_SEQ)
);

CREATE TABLE IF NOT EXISTS NVECARESENDRESULT (
    ECARE_NO            INT          NOT NULL,
    RESULT_SEQ          BIGINT       NOT NULL,
    RESULT_STS          VARCHAR(10),
    END_DT              VARCHAR(8),
    END_TM              VARCHAR(6),
    SEND_CNT            INT          DEFAULT 0,
    SUCCESS_CNT         INT          DEFAULT 0,
    UNKNOWN_USER_CNT    INT          DEFAULT 0,
    UNKNOWN_HOST_CNT    INT          DEFAULT 0,
    SMTP_EXCEPT_CNT     INT          DEFAULT 0,
    NO_ROUTE_CNT        INT          DEFAULT 0,
    REFUSED_CNT         INT          DEFAULT 0,
    ETC_EXCEPT_CNT      INT          DEFAULT 0,
    INVALID_ADDRESS_CNT INT          DEFAULT 0,
    RESULT_DESC         VARCHAR(250),
    FAIL_CNT            INT          DEFAULT 0,
    PRIMARY KEY (ECARE_NO, RESULT_SEQ)
);

-- XDM mode (tms server mode other than "U").
CREATE TABLE IF NOT EXISTS XVCAMPAIGN (
    CAMPAIGN_NO  INT         NOT NULL PRIMARY KEY,
    CAMPAIGN_STS VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS XVSENDRESULT (
    CAMPAIGN_NO         INT          NOT NULL,
    RESULT_SEQ          BIGINT       NOT NULL,
    RESULT_STS          VARCHAR(10),
    END_DT              VARCHAR(8),
    END_TM              VARCHAR(6),
    SEND_CNT            INT          DEFAULT 0,
    SUCCESS_CNT         INT          DEFAULT 0,
    UNKNOWN_USER_CNT    INT          DEFAULT 0,
    UNKNOWN_HOST_CNT    INT          DEFAULT 0,
    SMTP_EXCEPT_CNT     INT          DEFAULT 0,
    NO_ROUTE_CNT        INT          DEFAULT 0,
    REFUSED_CNT         INT          DEFAULT 0,
    ETC_EXCEPT_CNT      INT          DEFAULT 0,
    INVALID_ADDRESS_CNT INT          DEFAULT 0,
    RESULT_DESC         VARCHAR(250),
    PRIMARY KEY (CAMPAIGN_NO, RESULT_SEQ)
);

-- ===== E-care (DbUpdater, ServiceUtils) =====
CREATE TABLE IF NOT EXISTS NVECAREMSG (
    ECARE_NO     INT          NOT NULL PRIMARY KEY,
    ECARE_NM     VARCHAR(200),
    CHANNEL_TYPE VARCHAR(10),
    SERVICE_TYPE VARCHAR(10),
    ECARE_STS    VARCHAR(10),
    TRACE_TERM   VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS NVECAREADDQUERY (
    ECARE_NO   INT              NOT NULL,
    QUERY_SEQ  INT              NOT NULL,
    QUERY_TEXT VARCHAR(1000000),
    PRIMARY KEY (ECARE_NO, QUERY_SEQ)
);

CREATE TABLE IF NOT EXISTS NVECAREMULTIPARTFILE (
    ECARE_NO  INT           NOT NULL,
    FILE_SEQ  INT           NOT NULL,
    FILE_NM   VARCHAR(250),
    FILE_PATH VARCHAR(1000),
    PRIMARY KEY (ECARE_NO, FILE_SEQ)
);

-- Contents versions of an e-care: CONTS_NO is in effect from START_DT (yyyyMMdd) on.
CREATE TABLE IF NOT EXISTS NVECARECONTENTS (
    ECARE_NO INT        NOT NULL,
    CONTS_NO INT        NOT NULL,
    START_DT VARCHAR(8) NOT NULL,
    PRIMARY KEY (ECARE_NO, CONTS_NO)
);

CREATE TABLE IF NOT EXISTS NVALIMTALKTMPL (
    CONTS_NO   INT           NOT NULL PRIMARY KEY,
    SENDER_KEY VARCHAR(100),
    TMPL_CD    VARCHAR(50),
    TMPL_CONTS VARCHAR(4000)
);

-- ===== Alarm SMS targets (SmsSendImpl) =====
CREATE TABLE IF NOT EXISTS NVALARMUSERINFO (
    SERVICE_TYPE VARCHAR(10) NOT NULL,
    SERVICE_NO   INT         NOT NULL,
    GRP_CD       VARCHAR(20) NOT NULL,
    PRIMARY KEY (SERVICE_TYPE, SERVICE_NO)
);

CREATE TABLE IF NOT EXISTS NVALARMUSER (
    GRP_CD VARCHAR(20) NOT NULL,
    TEL_NO VARCHAR(20) NOT NULL,
    SMS_YN CHAR(1)     DEFAULT 'Y' NOT NULL,
    PRIMARY KEY (GRP_CD, TEL_NO)
);

-- ===== Sentence formats (SentenceFormatManager) =====
CREATE TABLE IF NOT EXISTS NVMPSSENTENCEFORMAT (
    SENTENCE_CD          VARCHAR(20)  NOT NULL,
    SENTENCE_PART        VARCHAR(20)  NOT NULL,
    FIELD_SEQ            INT          NOT NULL,
    FIELD_ID             VARCHAR(50),
    FIELD_NAME           VARCHAR(100),
    FIELD_START          INT          DEFAULT 0,
    FIELD_LENGTH         INT          DEFAULT 0,
    FIELD_LOGICAL_LENGTH INT          DEFAULT 0,
    FIELD_TYPE           VARCHAR(20),
    FIELD_PATTERN        VARCHAR(100),
    ARRAY_YN             CHAR(1)      DEFAULT 'N' NOT NULL,
    PRIMARY KEY (SENTENCE_CD, SENTENCE_PART, FIELD_SEQ)
);

-- ===== Connection test (Conn: select dbinfo_seq from nvdbinfo where dbinfo_seq=1) =====
CREATE TABLE IF NOT EXISTS NVDBINFO (
    DBINFO_SEQ INT NOT NULL PRIMARY KEY
);
MERGE INTO NVDBINFO (DBINFO_SEQ) KEY (DBINFO_SEQ) VALUES (1);
