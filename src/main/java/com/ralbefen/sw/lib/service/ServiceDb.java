/*
 * Stores and reads back service status reports for servers whose ids start with LTS or MTS, using
 * named BaseDao statements. setServiceInfo picks a field set and statement id from the server-id
 * prefix, builds one row model from a ServiceInfo, and writes both a per-type record and a
 * transfer record in one transaction. getServiceInfo reads the transfer records for one server,
 * looks up the matching per-type record for each, and rebuilds ServiceDbInfo objects from them.
 * setServiceStatus updates the status of one service, keyed by server id and T_ID.
 */
package com.ralbefen.sw.lib.service;

import com.ralbefen.common.util.CollectionUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.sw.lib.data.BaseDao;
import com.ralbefen.sw.lib.data.SingleModel;
import com.ralbefen.sw.tms.Config;
import com.ralbefen.sw.tms.tm.LtsServiceInfo;
import com.ralbefen.sw.tms.tm.MtsServiceInfo;
import com.ralbefen.sw.tms.tm.ServiceInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceDb {

	//====================================================================
	//	Static variables
	//====================================================================
	private static final Logger logger = LoggerFactory.getLogger(ServiceDb.class);

	/**
	 * Being synchronized static, all callers share the class lock, so no two writes run their
	 * transactions at the same time. The prefix test is case-insensitive. For an LTS id, info must
	 * be an LtsServiceInfo, and for an MTS id it must be an MtsServiceInfo, or the cast throws
	 * ClassCastException.
	 */
	public synchronized static void setServiceInfo(String serverId, ServiceInfo info, String strDbServer){
		SingleModel sModel = null;
		String sSqlId = null;
		
		// Computed once at second precision and used as CREATE_TM for both branches.
		String sCreateTm = DateUtil.dateToString("yyyyMMddHHmmss"	// FORMAT
                									, new Date()); // 생성시간
		if(serverId.toUpperCase().startsWith("LTS")) {
			LtsServiceInfo ltsServiceInfo = (LtsServiceInfo)info;
			
			boolean bDisplayYn = true;
			boolean bShowAll = false;
			
			// DISPLAY_YN becomes "N" when the matching hide flag is set for the service type. For
			// example, isRealtimeHide() true with type "R" gives "N", while type "N" with only
			// that flag set stays "Y".
			if(Config.isRealtimeHide()&&ltsServiceInfo.getServiceType().equals("R")){
				bDisplayYn = false;
			}
			if(Config.isNRealtimeHide()&&ltsServiceInfo.getServiceType().equals("N")){
				bDisplayYn = false;
			}
			sModel = new SingleModel("service info");
			sModel.set("T_ID", ltsServiceInfo.getTid());
			sModel.set("SERVER_ID", serverId);
			sModel.set("START_TM", ltsServiceInfo.getStartTime());
			sModel.set("END_TM", "");
			sModel.set("SERVICE_STS", ltsServiceInfo.getServiceStatus());
			sModel.set("SERVICE_NM", ltsServiceInfo.getServiceName());
			sModel.set("SEND_MODE", ltsServiceInfo.getSendMode());
			sModel.set("SERVICE_TYPE", ltsServiceInfo.getServiceType());
			sModel.set("CLIENT", ltsServiceInfo.getClient());
			sModel.set("USER_ID", ltsServiceInfo.getUserId());
			sModel.set("MTS_CNT", ltsServiceInfo.getMtsNo());
			sModel.set("TARGET_CNT", ltsServiceInfo.getTargetCount());	
			sModel.set("CHANNEL", ltsServiceInfo.getChannel());	
			sModel.set("ETC_INFO", (ltsServiceInfo.getEtcInfo() == null?"":ltsServiceInfo.getEtcInfo()));	
			// The error text goes through StringUtil.substring with the range 0 to 500, the same
			// bound the MTS branch uses.
			sModel.set("ERR_MSG", StringUtil.substring(ltsServiceInfo.getErrorMsg(), 0, 500));
			sModel.set("DISPLAY_YN", bDisplayYn?"Y":"N");
			sModel.set("CREATE_TM", sCreateTm); // 생성시간
			// UPDATE_TM is formatted separately from CREATE_TM, so the two can differ if a second
			// boundary passes between them.
			sModel.set("UPDATE_TM", DateUtil.dateToString("yyyyMMddHHmmss", new Date())); // 수정시간
			// This is a base id. The write step prefixes it with "oracle." or derives a delete id
			// from it.
			sSqlId = "insert.svc.lts";
		} else if(serverId.toUpperCase().startsWith("MTS")) {
			sModel = new SingleModel("service info");
				sModel.set("T_ID", info.getTid());
				sModel.set("SERVER_ID", serverId);
				sModel.set("START_TM", info.getStartTime());
				sModel.set("END_TM", "");
				sModel.set("SERVICE_STS", info.getServiceStatus());
				// Each counter casts info again, so a non-MTS object fails on the first cast here.
				sModel.set("TOT_CNT", ((MtsServiceInfo)info).getTotalCount());
				sModel.set("MADE_CNT", ((MtsServiceInfo)info).getMadeCount());
				sModel.set("MAX_RETRY", ((MtsServiceInfo)info).getMaxRetry());
				sModel.set("SEND_CNT", ((MtsServiceInfo)info).getSendCount());
				sModel.set("SUCCESS_CNT", ((MtsServiceInfo)info).getSuccessCount());
				sModel.set("UNKNOWN_USER_CNT", ((MtsServiceInfo)info).getUnknownUserCount());
				sModel.set("UNKNOWN_HOST_CNT", ((MtsServiceInfo)info).getUnknownHostCount());
				sModel.set("SMTP_EXCEPT_CNT", ((MtsServiceInfo)info).getSmtpExceptCount());
				sModel.set("NO_ROUTE_CNT", ((MtsServiceInfo)info).getNoRouteCount());
				sModel.set("REFUSED_CNT", ((MtsServiceInfo)info).getRefusedCount());
				sModel.set("ETC_EXCEPT_CNT", ((MtsServiceInfo)info).getEtcExceptCount());
				sModel.set("INVALID_ADDR_CNT", ((MtsServiceInfo)info).getInvalidAddressCount());
				sModel.set("QUEUE_CNT", ((MtsServiceInfo)info).getQueueCount());
				sModel.set("THREAD_CNT", ((MtsServiceInfo)info).getThreadCount());
				sModel.set("HANDLER_THREAD_CNT", ((MtsServiceInfo)info).getHandlerThreadCount());
				sModel.set("ERR_MSG", StringUtil.substring(info.getErrorMsg(), 0, 500));
				sModel.set("DISPLAY_YN", "Y");
				sModel.set("CREATE_TM", sCreateTm); // 생성시간
				sModel.set("UPDATE_TM", DateUtil.dateToString("yyyyMMddHHmmss", new Date())); // 수정시간
				sSqlId = "insert.svc.mts";
		}else if(serverId.toUpperCase().startsWith("MPS")) {
		}
		
		// MPS ids build no model and skip the write entirely.
		if(!serverId.toUpperCase().startsWith("MPS")){
			// sSqlId stays null for any prefix other than LTS or MTS, so nothing is written for
			// those.
			if(sSqlId != null) {
				try {
					BaseDao.startTransaction();
					
					logger.info(sModel.toString().replaceAll("\n", "\r\n"));
					
					// On ORACLE or DB2 the rows are only inserted. On any other value, each insert
					// is preceded by a delete, so the row is replaced. For example,
					// "insert.svc.lts" becomes "delete.svc.lts" through replaceFirst.
					if(strDbServer.equals("ORACLE") || strDbServer.equals("DB2")){	
						
						BaseDao.insert("oracle." + sSqlId, sModel);
						
						// CREATE_TM is overwritten with a millisecond timestamp for the transfer
						// record only, after the per-type record has already been stored with the
						// second-precision value.
						sModel.set("CREATE_TM", DateUtil.dateToString("yyyyMMddHHmmssSSS", new Date()));
						BaseDao.insert("oracle.insert.svc.trans", sModel);
					} else {
						BaseDao.delete(sSqlId.replaceFirst("insert", "delete"), sModel);
						BaseDao.insert(sSqlId, sModel);
						
						BaseDao.delete("delete.svc.trans", sModel);
						
						sModel.set("CREATE_TM", DateUtil.dateToString("yyyyMMddHHmmssSSS", new Date()));
						BaseDao.insert("insert.svc.trans", sModel);
					}
					
					BaseDao.commitTransaction();
				} catch(Exception e) {
					logger.error(e.getMessage(), e);
				} finally {
					// endTransaction runs on both success and failure, and any exception it throws
					// is ignored.
					try { BaseDao.endTransaction(); } catch(Exception e){}
				}
			}
			sModel.clear();
		}
	}
	
	/**
	 * Returns null when the transfer query throws or finds no rows. If a later step throws, the
	 * outer catch logs it and the list built so far is returned.
	 */
	public static List<ServiceDbInfo> getServiceInfo(String strLtsServerId)
																	 {
		SingleModel smData = null;
		SingleModel sModel = null;
		ServiceDbInfo serviceDbInfo = null;
		List<ServiceDbInfo> serviceDbInfoList = null; 
		List list = null;
		try {
			try{
				// 해당 LTS로 전송된 보고정보를 가져옴
				list = BaseDao.queryForList("retrieve.svc.trans", strLtsServerId);
			}catch(Exception e){
				// The query exception is neither logged nor rethrown here.
				return null;
			}
			// 처리할 데이터 없음
			if(list == null || list.size() == 0) {
				logger.info("[ServiceDb - 처리할 데이터 없음] : ");
				return null;
			}
			serviceDbInfoList = new ArrayList<ServiceDbInfo>();
			for(int i = 0; i < list.size(); i++) {
				// Each transfer row carries SERVER_ID and CREATE_TM and is passed as the lookup
				// parameter for the matching per-type record.
				smData = (SingleModel)list.get(i);

				// LTS
				if(smData.getString("SERVER_ID").startsWith("LTS")) {
					// Integer.parseInt on MTS_CNT and TARGET_CNT throws NumberFormatException on
					// null or non-numeric text. The outer catch then ends the whole loop.
					sModel = (SingleModel)BaseDao.queryForObject("retrieve.svc.main", smData);
					
					// The server id comes from the looked-up record, but CREATE_TM comes from the
					// transfer row, which holds the millisecond value written by setServiceInfo.
					serviceDbInfo = new ServiceDbInfo(sModel.getString("SERVER_ID")
									, new LtsServiceInfo(sModel.getString("T_ID")
														, sModel.getString("SERVICE_NM")
														, sModel.getString("SEND_MODE")
														, sModel.getString("SERVICE_TYPE")
														, sModel.getString("CLIENT")
														, sModel.getString("USER_ID")
														, sModel.getString("START_TM")
														, sModel.getString("END_TM")
														, Integer.parseInt(sModel.getString("MTS_CNT"))
														, sModel.getString("SERVICE_STS")
														, Integer.parseInt(sModel.getString("TARGET_CNT"))
														, sModel.getString("CHANNEL")
														, sModel.getString("ERR_MSG")
														, sModel.getString("ETC_INFO")
														)
									, (String)smData.get("CREATE_TM")
									);
					
				// MTS
				} else if(smData.getString("SERVER_ID").startsWith("MTS")){
					// Every counter below is parsed with Integer.parseInt, so any null or
					// non-numeric count aborts the remaining rows.
					sModel = (SingleModel)BaseDao.queryForObject("retrieve.svc.mts", smData);
					
					
					serviceDbInfo = new ServiceDbInfo(sModel.getString("SERVER_ID")
								, new MtsServiceInfo(sModel.getString("T_ID")
													, sModel.getString("START_TM")
													, sModel.getString("SERVICE_STS")
													, Integer.parseInt(sModel.getString("TOT_CNT"))
													, Integer.parseInt(sModel.getString("MADE_CNT"))
													, Integer.parseInt(sModel.getString("MAX_RETRY"))
													, Integer.parseInt(sModel.getString("SEND_CNT"))
													, Integer.parseInt(sModel.getString("SUCCESS_CNT"))
													, Integer.parseInt(sModel.getString("UNKNOWN_USER_CNT"))
													, Integer.parseInt(sModel.getString("UNKNOWN_HOST_CNT"))
													, Integer.parseInt(sModel.getString("SMTP_EXCEPT_CNT"))
													, Integer.parseInt(sModel.getString("NO_ROUTE_CNT"))
													, Integer.parseInt(sModel.getString("REFUSED_CNT"))
													, Integer.parseInt(sModel.getString("ETC_EXCEPT_CNT"))
													, Integer.parseInt(sModel.getString("INVALID_ADDR_CNT"))
													, Integer.parseInt(sModel.getString("QUEUE_CNT"))
													, Integer.parseInt(sModel.getString("THREAD_CNT"))
													, Integer.parseInt(sModel.getString("HANDLER_THREAD_CNT"))
													, sModel.getString("ERR_MSG")
													)
									, (String)smData.get("CREATE_TM")
									);

				} 

				serviceDbInfoList.add(serviceDbInfo);
				// Both models are cleared after each row. The finally block clears them again
				// along with the list.
				CollectionUtil.clear(smData);
				CollectionUtil.clear(sModel);
			}
		} catch (Exception e) {
			// The error is logged at info level and not rethrown.
			logger.info("[getServiceInfo() 실행오류]\r\n" + e);
		} finally {
			CollectionUtil.clear(list);
			CollectionUtil.clear(smData);
			CollectionUtil.clear(sModel);
		}

		return serviceDbInfoList;
	}
	
	/**
	 * 서비스 상태를 갱신한다.
	 * @param strLtsServerId
	 * @param strTid
	 * @param strStatus
	 */
	public static void setServiceStatus(String strLtsServerId, String strTid, String strStatus) throws SQLException{
		// Unlike setServiceInfo, no transaction is started here, and SQLException from the update
		// propagates to the caller.
		SingleModel sModel = new SingleModel("LTS+MTS general status info.");
		sModel.set("SERVER_ID", strLtsServerId);
		sModel.set("T_ID", strTid);
		sModel.set("STATUS", strStatus);
		sModel.set("UPDATE_TM", DateUtil.dateToString("yyyyMMddHHmmss", new Date())); // 수정시간

		BaseDao.update("update.svc.status", sModel);
		
		logger.info("Service Status updated. T_ID: " + strTid + ", STATUS: " + strStatus);
	}

}
