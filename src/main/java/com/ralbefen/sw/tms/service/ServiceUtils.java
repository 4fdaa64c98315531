/*
 * Static helpers that run named BaseDao statements and cast their results to the caller's expected
 * type. Each helper passes one of three kinds of parameter: a SingleModel, a Map, or an int boxed
 * as an Integer. findSubCampaign is the only one that checks its input before querying. It asks
 * isNotValidCampaign first and skips the database when the service does not qualify. Methods
 * returning int unbox the query result, so the statement must find a row: a null result throws
 * NullPointerException.
 */
package com.ralbefen.sw.tms.service;

import com.ralbefen.sw.lib.data.BaseDao;
import com.ralbefen.sw.lib.data.SingleModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceUtils {

	/**
	 * 서브캠페인 발송 내역을 검색한다.
	 */
	public static List<SingleModel> findSubCampaign(Service service) throws SQLException {
		// Only a service whose client is "EM" and whose status is "E" gets queried. For example,
		// client "EM" with status "O" returns a new empty list and makes no database call.
		if (isNotValidCampaign(service))
			return new ArrayList<SingleModel>();
		return BaseDao.queryForList("selectSubCampaign", createModelFindParameter(service));
	}

	/**
	 * Builds the single-key parameter CAMPAIGN_NO, taken from the service number, that
	 * selectSubCampaign expects.
	 */
	private static SingleModel createModelFindParameter(Service service) {
		SingleModel model = new SingleModel();
		model.set("CAMPAIGN_NO", service.getNo());
		return model;
	}

	/**
	 * 캠페인이 유효한지 유효하지 않은지 검증한다.
	 */
	private static boolean isNotValidCampaign(Service service) {
		// Constants are compared first, so a null client or status counts as invalid instead of
		// throwing.
		if ("EM".equals(service.getClient()) && "E".equals(service.getStatus()))
			return false;
		else
			return true;
	}

	public static SingleModel findSqlHead(SingleModel model) throws SQLException {
		return (SingleModel)BaseDao.queryForObject("selectSqlHead", model);
	}

	public static SingleModel findSqlAll(SingleModel model) throws SQLException {
		return (SingleModel)BaseDao.queryForObject("selectSqlAll", model);
	}

	public static int findSegmentSize(SingleModel model) throws SQLException {
		return (Integer)BaseDao.queryForObject("selectSegmentSize", model);
	}

	public static int updateSqlHead(SingleModel model) throws SQLException {
		return BaseDao.update("updateSqlHead", model);
	}

	/**
	 * Wraps the segment number as SEGMENT_NO, the only key passed to selectFieldKeySeq.
	 */
	public static List<SingleModel> findFieldKeySeq(String segmentNo) throws SQLException {
		SingleModel model = new SingleModel();
		model.set("SEGMENT_NO", segmentNo);
		return BaseDao.queryForList("selectFieldKeySeq", model);
	}

	public static int updateSegmentSize(SingleModel model) throws SQLException {
		return BaseDao.update("updateSegmentSize", model);
	}

	/**
	 * The ecare number is boxed and passed as the whole statement parameter, as in the ecare
	 * lookups below.
	 */
	public static List<Map>findQueryList(int ecareNo) throws SQLException {
		return BaseDao.queryForList("selectAddQuery",new Integer(ecareNo));
	}
	
	public static List<Map>findEcareMultipartFileList(int ecareNo) throws SQLException {
		return BaseDao.queryForList("selectEcareMultipartFile",new Integer(ecareNo));
	}

	public static Map findEcareAdditionalInfo(int ecareNo) throws SQLException {
		return (Map)BaseDao.queryForObject("selectAdditionalEcareInfo", new Integer(ecareNo));
	}
	
	public static String findEcareTraceTerm(int ecareNo) throws SQLException {
		return (String) BaseDao.queryForObject("selectEcareTraceTerm", new Integer(ecareNo));
	}

	public static Map findAlimtalkTemplateInfo(int contsNo) throws SQLException {
		return (Map)BaseDao.queryForObject("selectAlimtalkTemplate", new Integer(contsNo));
	}
	
	public static int findPreviousContentsNo(Map<String, Object> map) throws SQLException {
		return (Integer)BaseDao.queryForObject("selectPreviousEcareContentsNo", map);
	}
	
	public static int findEcareContentsNo(Map<String, Object> map) throws SQLException {
		return (Integer)BaseDao.queryForObject("selectEcareContentsNo", map);
	}

}
