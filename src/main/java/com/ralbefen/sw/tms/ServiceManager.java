/*
 * Keeps an in-memory table of delivery services keyed by tid, built from status reports that LTS
 * and MTS servers send, and mirrors it to the database and a spool file so it can be rebuilt at
 * start-up. init must run first: it creates the shared table, lock and spool, then reloads spooled
 * services and marks each known server "O" on them. In active mode the run loop polls reports
 * every two seconds and passes each to setInfoServices. That method merges the report into its
 * Service, writes the status and trans rows in one transaction, and calls checkPointDbupdate for
 * statuses other than "R" and "W", which queues DB jobs, sends SMS and notices and rewrites the
 * spool entry.
 */
package com.ralbefen.sw.tms;

import com.ralbefen.common.util.CollectionUtil;
import com.ralbefen.common.util.LimitSpoolFile;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.sw.lib.data.BaseDao;
import com.ralbefen.sw.lib.data.SingleModel;
import com.ralbefen.sw.lib.service.ServiceDb;
import com.ralbefen.sw.lib.service.ServiceDbInfo;
import com.ralbefen.sw.tms.notice.NoticeManager;
import com.ralbefen.sw.tms.service.Service;
import com.ralbefen.sw.tms.service.ServiceUtils;
import com.ralbefen.sw.tms.sms.SmsSend;
import com.ralbefen.sw.tms.sms.skt.SmsSendImpl;
import com.ralbefen.sw.tms.tm.Const;
import com.ralbefen.sw.tms.tm.InvalidFormatException;
import com.ralbefen.sw.tms.tm.LtsServiceInfo;
import com.ralbefen.sw.tms.tm.MtsServiceInfo;
import com.ralbefen.sw.tms.tm.ServiceInfo;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a named thread for the polling loop only; all other state and methods are static and
 * shared by every instance.
 */
public class ServiceManager extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(ServiceManager.class);
    /**
     * User type that getInfoService lets see every service whatever its owner.
     */
    private static final int ADMIN = 1;
    /**
     * Receives the DbUpdateInfo jobs queued by checkPointDbupdate; set by init.
     */
    private static DbUpdater m_duUpdater = null;
    /**
     * Services keyed by tid, which is also the spool key; created in init before recover fills it.
     */
    private static Hashtable<String, Service> m_hService;
    /**
     * Guards the get-or-create and merge in setInfoServices; the other methods read or walk
     * m_hService without taking it.
     */
    private static Object m_oServiceInfoLock;
    // tids whose status row a failed transaction left unwritten
    private static final Set<String> m_setStatusUnsaved = new HashSet<String>();
    /**
     * Age in milliseconds after which removeEndedService drops a service in status "E";
     * Config.getClearTime() is read as minutes, so 30 gives 30 * 60 * 1000 = 1,800,000.
     */
    private static long m_lClearTime;
    /**
     * Static although the constructor sets it, so the last ServiceManager built decides which
     * server id run polls for and under which id setInfoServices writes status rows.
     */
    private static String m_LtsServerId;
    /**
     * Spool holding one serialized Service per entry; recover reads it back at start-up.
     */
    private static LimitSpoolFile m_lsf;
    /**
     * When false, run only sleeps and never polls.
     */
    private boolean activeMode;

    public ServiceManager(String ltsServerId, boolean activeMode) {
        m_LtsServerId = ltsServerId;
        this.activeMode = activeMode;
        this.setName("ServiceManager");
    }

    /**
     * Must be called before run, setInfoServices or any lookup, since it creates the table, lock
     * and spool they use. m_hService is created before recover because recover puts the reloaded
     * services into it.
     */
    public static synchronized void init(String sGlobalConf, DbUpdater dbUpdater, String sServiceFs) throws Exception {
        try {
            m_duUpdater = dbUpdater;
            m_oServiceInfoLock = new Object();
            m_lClearTime = Config.getClearTime() * 60 * 1000L;
            m_hService = new Hashtable<String, Service>();

            recover(sServiceFs);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Rebuilds m_hService from the spool under sServiceFs. An entry that cannot be read is logged
     * and deleted, so it is not read again at the next start. For each readable Service, every
     * server type key from ServerManager is marked "O" through setServiceStatusO4RW, and if any of
     * those calls reports a change the service is checkpointed once. An empty spool is cleared
     * instead.
     */
    private static void recover(final String sServiceFs) throws Exception {
        String[] saList = null;
        Properties pServers = null;
        Enumeration enu = null;
        String sServer = null;
        Service service = null;
        boolean bModified = false;
        m_lsf = new LimitSpoolFile();
        m_lsf.recoverSpool(sServiceFs, 0);
        saList = m_lsf.getFileList();

        logger.info(new StringBuilder().append("Initializing ").append(sServiceFs).append(".fs").toString());
        pServers = ServerManager.getServerTypes();
        if (saList.length != 0) {
            for (int i = 0; i < saList.length; i++) {
                try {
                    service = (Service) m_lsf.readObject(saList[i]);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    try {
                        m_lsf.delete(saList[i]);
                    } catch (Exception e2) {
                    }
                    continue;
                }

                boolean isError = false;
                enu = pServers.keys();
                // Reset for each service, so a change on one service does not checkpoint the next.
                bModified = false;
                while (enu.hasMoreElements()) {
                    sServer = (String) enu.nextElement();
                    isError = service.setServiceStatusO4RW(sServer, "O");
                    // The put repeats for each server key with the same tid and object, so the
                    // table holds one entry per spool file.
                    m_hService.put(saList[i], service);
                    if (isError && !bModified)
                        bModified = true;
                }

                if (bModified)
                    checkPointDbupdate(service);
            }
        } else {
            try {
                m_lsf.clear();
            } catch (Exception e) {
                logger.error(new StringBuilder().append("failed to clear  ").append(sServiceFs).append(".fs").toString(), e);
            }
        }
    }

    /**
     * Marks the given server "O" on each known service and checkpoints those whose status changed.
     * The try wraps the whole loop, so an exception on one service is logged and ends the scan for
     * the rest.
     */
    public static void checkSeviceStatus(final String sServerId) {
        Service service = null;
        boolean bModified = false;
        Enumeration enu = null;
        try {
            bModified = false;
            enu = m_hService.elements();

            while (enu.hasMoreElements()) {
                service = (Service) enu.nextElement();
                bModified = service.setServiceStatusO4RW(sServerId, "O");
                if (bModified)
                    checkPointDbupdate(service);
            }
        } catch (Exception e) {
            logger.error(new StringBuilder().append("* ").append(sServerId).append(" ").append(e.getMessage()).toString(), e);
        }
    }

    /**
     * Loops forever; an exception in one poll is logged and the next poll follows two seconds
     * later. The finally clears the list so no report is carried into the next pass.
     */
    @Override
    public void run() {
        List<ServiceDbInfo> serviceDbInfoList = null;
        while (true) {
            try {
                Thread.sleep(2000L);

                if (activeMode == false) {
                } else {
                    serviceDbInfoList = ServiceDb.getServiceInfo(m_LtsServerId);
                    if (serviceDbInfoList != null && serviceDbInfoList.size() != 0) {
                        for (int i = 0; i < serviceDbInfoList.size(); i++) {
                            setInfoServices(serviceDbInfoList.get(i));
                        }
                    }
                }
            } catch (Exception e) {
                logger.info(new StringBuilder().append("[ServiceManager-run]=").append(e).toString(), e);
            } finally {
                CollectionUtil.clear(serviceDbInfoList);
            }
        }
    }

    /**
     * Merges one status report into the matching Service and persists the outcome. A null server
     * id or ServiceInfo is rejected; that exception, like any other here, is caught and logged at
     * the end rather than thrown. sStatusOld stays "" for a newly created service, so its first
     * report always writes the status row.
     */
    public static void setInfoServices(ServiceDbInfo serviceDbInfo) throws InvalidFormatException, IOException {
        Service service = null;
        ServiceInfo _serviceInfo = null;
        String tid = null;
        String _sServerId = null;
        SingleModel sModel = new SingleModel();
        String sStatusOld = "";
        _sServerId = serviceDbInfo.getServerId();
        _serviceInfo = serviceDbInfo.getServiceInfo();
        tid = _serviceInfo == null ? null : _serviceInfo.getTid();
        try {
            if (logger.isDebugEnabled())
                logger.debug(new StringBuilder().append("sid:").append(_sServerId).append(", tid:").append(tid).append(", status:").append(_serviceInfo.getServiceStatus()).toString());

            if (_sServerId == null || _serviceInfo == null) {
                throw new InvalidFormatException("sServerId or sServiceInfos is null.");
            }

            synchronized (m_oServiceInfoLock) {
                service = m_hService.get(tid);

                // A tid seen for the first time gets a new Service; if that first report comes
                // from a server id starting with "MTS", initServiceInfo loads the LTS row and the
                // other MTS rows first, so the combined status does not rest on one MTS alone.
                if (service == null) {
                    service = new Service();

                    if (_sServerId.startsWith("MTS")) {
                        initServiceInfo(service, tid, _sServerId);
                    }
                    m_hService.put(tid, service);
                } else {
                    sStatusOld = service.getStatus();
                }
                service.setServiceInfo(_sServerId, _serviceInfo);

                try {
                    BaseDao.startTransaction();
                    // The status row is written on the first report, when the combined status
                    // changes or after a failed write. The trans row is updated on every report,
                    // and both updates share one transaction.
                    if (m_setStatusUnsaved.remove(tid) || sStatusOld == null || sStatusOld.equals("") || !sStatusOld.equals(service.getStatus())) {
                        ServiceDb.setServiceStatus(m_LtsServerId, service.getTid(), service.getStatus());
                    }
                    sModel.put("T_ID", tid);
                    sModel.put("SERVER_ID", _sServerId);
                    sModel.put("CREATE_TM", serviceDbInfo.getCreateTm());
                    BaseDao.update("update.svc.trans", sModel);
                    BaseDao.commitTransaction();
                } catch (SQLException se) {
                    // Whether the status write or the trans update failed, the tid is marked so
                    // the next report writes the status row even when the status is unchanged;
                    // remove is the first operand of the condition, so the mark is cleared on
                    // every try.
                    m_setStatusUnsaved.add(tid);
                    logger.error(new StringBuilder().append("while transacting service status, Exception occurred. Message: ").append(se.getMessage()).toString());
                } finally {
                    try {
                        // Runs after both commit and failure; a failure here is only logged.
                        BaseDao.endTransaction();
                    } catch (SQLException se) {
                        logger.error(new StringBuilder().append("while committing transaction, Exception occurred. Message: ").append(se.getMessage()).toString());
                    }
                }
            }
            logger.debug(new StringBuilder().append("status:").append(service.getStatus()).toString());

            // The cast depends on an LTS-type server sending an LtsServiceInfo. Any other type is
            // caught by the outer catch and logged.
            // only when the combined status becomes W
            if (service.getStatus().equalsIgnoreCase("W") && !"W".equalsIgnoreCase(sStatusOld)
                    && ServerManager.getServerType(_sServerId) == Const.ServerType.LTS
                    && ((LtsServiceInfo) _serviceInfo).getMtsNo() > -1) {
                // Fires only on the change into "W": e.g. old "R" and new "W" from an LTS report
                // whose MTS number is 0 sends the SMS and, unless useNoticeServiceError is set,
                // the start notice, while a second "W" report does nothing here because sStatusOld
                // is then "W".
                smsSend(service);
                if (!Config.useNoticeServiceError()) {
                    NoticeManager.sendServiceInfo(service.getClient(), String.valueOf(service.getNo()), new StringBuilder().append(service.getClient()).append(" ").append(service.getNo()).append(" 발송시작").toString(),
                            new StringBuilder().append(service.getClient()).append(" ").append(service.getNo()).append(" 발송시작 되었습니다.").toString());
                }
            }

            // Statuses other than "R" and "W" are checkpointed on every report, so a service in
            // "E" passes through checkPointDbupdate again with each further "E" report.
            if ((!service.getStatus().equals("R")) && !service.getStatus().equals("W")) {
                logger.debug("checkPointDbupdate()");
                checkPointDbupdate(service);
            }
            try {
                // For "O" and "E" the spool entry is written here as well; checkPointDbupdate
                // writes it too.
                if (service.getStatus().equals("O") || service.getStatus().equals("E")) {
                    m_lsf.overwriteObject(service.getServiceId(), service);
                }
            } catch (Exception e) {
                logger.error(new StringBuilder().append("failed to write service(").append(service.getTid()).append(") to recover file").toString(), e);
            }
        } catch (Exception e) {
            logger.error(new StringBuilder().append("[setInfoServices error.]\r\n").append(e).toString(), e);
        }
    }

    /**
     * Seeds a new Service from the database. The LTS row is read under the server id from the
     * "sid" system property, not the reporting sid. When that row exists and the service has more
     * than one MTS, each row from retrieve.svc.mts_id is loaded as an MtsServiceInfo except the
     * reporting MTS, whose own report is merged right after this call. If the LTS row is missing
     * nothing is loaded.
     */
    private static void initServiceInfo(Service service, String tid, String sid) throws SQLException {
        String serverId = System.getProperty("sid");
        SingleModel params = new SingleModel();
        params.put("T_ID", tid);
        params.put("SERVER_ID", serverId);
        ServiceInfo ltsInfo = getServiceInfo(params);

        if (ltsInfo != null) {
            service.setServiceInfo(serverId, ltsInfo);
            if (service.getMtsNo() > 1) {
                List list = BaseDao.queryForList("retrieve.svc.mts_id", params);
                for (int i = 0; i < list.size(); i++) {
                    SingleModel model = (SingleModel) list.get(i);
                    String mtsId = (String) model.get("SERVER_ID");
                    if (!sid.equals(mtsId)) {
                        // params is reused, so SERVER_ID is overwritten with each MTS id before
                        // the per-MTS query.
                        params.put("SERVER_ID", mtsId);
                        SingleModel result = (SingleModel) BaseDao.queryForObject("retrieve.svc.mts", params);
                        // The count columns go through Integer.parseInt, so a null or non-numeric
                        // value throws NumberFormatException; it passes up to setInfoServices, and
                        // the new Service is then never put into the table.
                        ServiceInfo info = new MtsServiceInfo(result.getString("T_ID"),
                                result.getString("START_TM"),
                                result.getString("SERVICE_STS"),
                                Integer.parseInt(result.getString("TOT_CNT")),
                                Integer.parseInt(result.getString("MADE_CNT")),
                                Integer.parseInt(result.getString("MAX_RETRY")),
                                Integer.parseInt(result.getString("SEND_CNT")),
                                Integer.parseInt(result.getString("SUCCESS_CNT")),
                                Integer.parseInt(result.getString("UNKNOWN_USER_CNT")),
                                Integer.parseInt(result.getString("UNKNOWN_HOST_CNT")),
                                Integer.parseInt(result.getString("SMTP_EXCEPT_CNT")),
                                Integer.parseInt(result.getString("NO_ROUTE_CNT")),
                                Integer.parseInt(result.getString("REFUSED_CNT")),
                                Integer.parseInt(result.getString("ETC_EXCEPT_CNT")),
                                Integer.parseInt(result.getString("INVALID_ADDR_CNT")),
                                Integer.parseInt(result.getString("QUEUE_CNT")),
                                Integer.parseInt(result.getString("THREAD_CNT")),
                                Integer.parseInt(result.getString("HANDLER_THREAD_CNT")),
                                result.getString("ERR_MSG"));
                        service.setServiceInfo(mtsId, info);
                    }
                }
            }

        }
    }

    /**
     * Returns null when retrieve.svc.main finds no row; MTS_CNT and TARGET_CNT are parsed with
     * Integer.parseInt like the MTS counts.
     */
    private static ServiceInfo getServiceInfo(SingleModel params) throws SQLException {
        SingleModel result = (SingleModel) BaseDao.queryForObject("retrieve.svc.main", params);
        if (result == null) {
            return null;
        }
        return new LtsServiceInfo(
                result.getString("T_ID"),
                result.getString("SERVICE_NM"),
                result.getString("SEND_MODE"),
                result.getString("SERVICE_TYPE"),
                result.getString("CLIENT"),
                result.getString("USER_ID"),
                result.getString("START_TM"),
                result.getString("END_TM"),
                Integer.parseInt(result.getString("MTS_CNT")),
                result.getString("SERVICE_STS"),
                Integer.parseInt(result.getString("TARGET_CNT")),
                result.getString("CHANNEL"),
                result.getString("ERR_MSG"),
                result.getString("ETC_INFO"));
    }

    /**
     * Drops the service from the table first, then from the spool; a spool failure is logged and
     * the table removal stands.
     */
    public static void removeService(final String sServiceId) {
        try {
            m_hService.remove(sServiceId);

            try {
                m_lsf.delete(sServiceId);
            } catch (Exception e) {
                logger.error(new StringBuilder().append("failed to delete service(").append(sServiceId).append(") from recover file").toString(), e);
            }
        } catch (Exception e) {
            logger.error(sServiceId, e);
        }
    }

    /**
     * E.g. with a clear time of 600,000 ms, a service in "E" last reported 11 minutes ago (660,000
     * ms) is removed, and one reported 9 minutes ago stays. A service with no last reported time
     * is kept whatever its status.
     */
    public static void removeEndedService() {
        Service service = null;
        Enumeration<Service> enu = null;
        long lGap = 0;
        enu = m_hService.elements();

        while (enu.hasMoreElements()) {
            service = enu.nextElement();

            if (service != null && service.getLastReportedTime() != null) {
                lGap = new Date().getTime() - service.getLastReportedTime().getTime();
                if (lGap >= m_lClearTime && service.getStatus().equals("E")) {
                    removeService(service.getServiceId());
                }
            }
        }
    }

    /**
     * Common checkpoint after a status change. Only when the Service reports isDbUpdate does it
     * queue its DbUpdateInfo, send an SMS for "E" or "O", and patch sub-campaign segments. Notices
     * go out unless the send mode is "T" and test-mode notices are off, and within that branch
     * stopSendCountRepoter runs for every status. The spool entry is rewritten last, whatever
     * happened before.
     */
    private static void checkPointDbupdate(final Service service) {
        logger.info(new StringBuilder()
                .append("client:")
                .append(service.getClient())
                .append(", tid:")
                .append(service.getTid()).append(", status:")
                .append(service.getStatus())
                .toString()
        );

        if (service.isDbUpdate()) {
            m_duUpdater.addJob(service.getDbUpdateInfo());
            if (service.getStatus().equals("E")
                    || service.getStatus().equals("O")) {
                smsSend(service);
            }

            findSubCampaignAndUpdateSegment(service);
        }

        if (Config.useNoticeTestSendmode() || !"T".equals(service.getSendMode())) {
            if (service.getStatus().equals("O")) {
                NoticeManager.sendServiceInfo(service.getClient(), String.valueOf(service.getNo()),
                        new StringBuilder().append(service.getClient()).append(" ").append(service.getNo()).append(" 발송중 MTS").append(service.getMtsNo()).append("에러발생").toString(),
                        new StringBuilder().append(service.getClient()).append(" ").append(service.getNo()).append(" 발송중 MTS").append(service.getMtsNo()).append(" 에서 에러가 발생했습니다.").toString());
            } else if (service.getStatus().equals("E")
                    && !Config.useNoticeServiceError()) {
                NoticeManager.sendServiceInfo(service.getClient(), String.valueOf(service.getNo()),
                        new StringBuilder().append(service.getClient()).append(" ").append(service.getNo()).append(" 발송종료").toString(),
                        new StringBuilder().append(service.getClient()).append(" ").append(service.getNo()).append(" 발송종료 되었습니다.").toString());
            }

            service.stopSendCountRepoter();
        }
        try {
            m_lsf.overwriteObject(service.getServiceId(), service);
        } catch (Exception e) {
            logger.error(new StringBuilder().append("failed to write service(").append(service.getServiceId()).append(") to recover file").toString(), e);
        }
    }

    /**
     * For each sub campaign of the service, swaps the RESULT_SEQ placeholder in its segment SQL
     * head for part of this service's tid, saves the head, then recounts and saves the segment
     * size. The size is read after updateSqlHead, so it reflects the new head. An SQLException on
     * any campaign is logged and the remaining campaigns are skipped.
     */
    private static void findSubCampaignAndUpdateSegment(Service service) {
        List<SingleModel> subCampaignList;
        try {
            subCampaignList = ServiceUtils.findSubCampaign(service);
        } catch (SQLException e) {
            String message = MessageFormat.format("while finding sub campaign, exception occurred. {0} TID: {1}", e.getMessage(), service.getTid());
            logger.error(message);
            return;
        }
        if (subCampaignList.size() > 0) {
            for (SingleModel campaign : subCampaignList) {
                try {
                    SingleModel segmentModel = ServiceUtils.findSqlHead(campaign);
                    String sqlHead = segmentModel.getString("SQLHEAD");
                    // replace the placeholder result sequence with this service's sequence
                    if (sqlHead.indexOf(" A.RESULT_SEQ = 0000000000000000 ") > -1) {
                        SingleModel model = new SingleModel();
                        model.set("SEGMENT_NO", segmentModel.getString("SEGMENT_NO"));
                        // Takes the tid from index 15 on; e.g. a 20-character tid gives its last
                        // five characters.
                        String resultSeq = service.getTid().substring(15);
                        model.set("SQLHEAD", sqlHead.replace(" A.RESULT_SEQ = 0000000000000000 ", " A.RESULT_SEQ = " + resultSeq + " "));
                        ServiceUtils.updateSqlHead(model);
                        model.set("SEGMENT_SIZE", ServiceUtils.findSegmentSize(model));
                        ServiceUtils.updateSegmentSize(model);
                    }
                } catch (SQLException e) {
                    String message = MessageFormat.format("while finding Sub Campaign, exception occurred. {0} TID: {1}", e.getMessage(), service.getTid());
                    logger.error(message);
                    return;
                }
            }
        }
    }

    /**
     * Same per-service "O" marking as checkSeviceStatus, but an exception propagates to the caller
     * instead of being logged.
     */
    public static void setAllServiceStatusO4RW(String serverId, String serviceError) throws IOException {
        Enumeration enu = null;
        Service service = null;
        enu = m_hService.elements();

        while (enu.hasMoreElements()) {
            service = (Service) enu.nextElement();

            boolean bModified = service.setServiceStatusO4RW(serverId, "O");
            if (bModified)
                checkPointDbupdate(service);
        }
    }

    /**
     * Goes through removeService, so each spool entry is deleted along with its table entry.
     */
    public static void removeAllService() {
        Enumeration enu = null;
        enu = m_hService.keys();

        while (enu.hasMoreElements()) {
            removeService((String) enu.nextElement());
        }
    }

    /**
     * Drops the given server's part from each Service; services that report a change are
     * checkpointed and stay in the table.
     */
    public static void removeAllServiceOfServer(final String sServerId) throws IOException {
        Service service = null;
        Enumeration enu = null;
        enu = m_hService.elements();

        while (enu.hasMoreElements()) {
            service = (Service) enu.nextElement();
            if (service.removeServiceOfServer(sServerId))
                checkPointDbupdate(service);
        }
    }

    /**
     * Returns null for an unknown tid.
     */
    public static Service getTidService(final String _sTid) {
        Service service = null;
        try {
            service = m_hService.get(_sTid);
        } catch (Exception e) {
            logger.error(null, e);
        }
        return service;
    }

    /**
     * Returns null when the user is null or the id is unknown. A non-admin user only gets services
     * whose trimmed owner id equals one of the user's sub-user ids; e.g. with sub ids {"u1","u2"},
     * owner "u2 " passes after the trim and owner "u3" gives null.
     */
    public static Service getInfoService(final User uUser, final String sServiceId) {
        Service service = null;
        String[] sSubUsersId = null;
        int iUserType = 0;

        if (uUser == null) {
            return null;
        }

        iUserType = uUser.getType();
        sSubUsersId = uUser.getSubUsersId();
        service = m_hService.get(sServiceId);

        if (service == null) {
            return null;
        }

        if (iUserType != ADMIN && !StringUtil.equalsAny(service.getUserId().trim(), sSubUsersId)) {
            return null;
        }

        return service;
    }

    public static Service getInfoService(final String sServiceId) {
        Service service = m_hService.get(sServiceId);

        if (service == null) {
            return null;
        }

        return service;
    }

    public static String getClientOfService(final String _sServiceId) {
        Service service = m_hService.get(_sServiceId);

        if (service == null) {
            return null;
        }

        return service.getClient();
    }

    /**
     * Returns null for an unknown id.
     */
    public static String getStatusOfService(final String sServiceId) {
        Service service = m_hService.get(sServiceId);

        if (service == null) {
            return null;
        }

        return service.getStatus();
    }

    /**
     * Returns the owner id without surrounding spaces, or null for an unknown id.
     */
    public static String getUserIdOfService(final String sServiceId) {
        Service service = m_hService.get(sServiceId);

        if (service == null) {
            return null;
        }

        return service.getUserId().trim();
    }

    public static boolean hasService(final String _sServiceId) {
        return m_hService.get(_sServiceId) != null;
    }

    /**
     * Sends the SMS only after every filter passes: the global SMS switch, a non-null send mode
     * other than "T", the client switch for "EM" or "EC", and for "EC" also the realtime switch
     * when the service type is "R" and, when the configured number list is non-empty, the service
     * number being on it. E.g. list {"12"} with service number 7 skips, while an empty list lets
     * any number through. A ParseException is logged and no SMS goes out.
     */
    public static void smsSend(Service service) {
        if (!Config.isSmsSend()) {
            return;
        }
        if (service.getSendMode() == null || service.getSendMode().equals("T")) {
            return;
        }

        if (!Config.isSmsEm() && service.getClient().equals("EM")) {
            return;
        }

        if (!Config.isSmsEc() && service.getClient().equals("EC")) {
            return;
        }

        if (service.getClient().equals("EC")) {
            if (service.getServiceType().equals("R") && !Config.isSmsRealtime()) {
                return;
            }
            if (Config.getSmsEcareNo().size() > 0 && !Config.getSmsEcareNo().contains(String.valueOf(service.getNo()))) {
                return;
            }
        }

        SmsSend sms = null;
        try {
            sms = new SmsSendImpl(service);
            sms.smsTarget(service.getClient(), service.getNo());
            sms.smsSend();
        } catch (ParseException e) {
            logger.error(null, e);
        }
    }
}
