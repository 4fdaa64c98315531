/*
 * Runs MyBatis statements through the SqlSession that SqlSessionDaoSupport supplies, so a session
 * factory or template must be set on it before any call. Each method adds "mapper." to the given
 * id, so "user.find" runs the statement "mapper.user.find", and then returns the session's result
 * unchanged.
 */
package com.ralbefen.common.db;

import java.util.List;
import java.util.Map;

import org.mybatis.spring.support.SqlSessionDaoSupport;

public class BaseDao extends SqlSessionDaoSupport {

	public BaseDao() {
		super();
	}

	/**
	 * Returns the affected row count that MyBatis reports; the Map overload below is picked when
	 * the argument's static type is Map<String, Object>.
	 */
	public int insert(String queryId, Object parameterObject) {
		return getSqlSession().insert("mapper."+queryId, parameterObject);
	}
	
	public int insert(String queryId, Map<String, Object> parameterMap) {
		return getSqlSession().insert("mapper." + queryId, parameterMap);
	}

	public int update(String queryId, Map<String, Object> parameterMap) {
		return getSqlSession().update("mapper."+queryId, parameterMap);
	}

	public int delete(String queryId, Map<String, Object> parameterMap) {
		return getSqlSession().delete("mapper."+queryId, parameterMap);
	}

	/**
	 * MyBatis returns null for no row and throws when more than one row comes back.
	 */
	public Object selectOne(String queryId) {
		return getSqlSession().selectOne("mapper."+queryId);
	}
	
	public Object selectOne(String queryId, Map<String, Object> parameterMap) {
		return getSqlSession().selectOne("mapper."+queryId, parameterMap);
	}

	/**
	 * Returns a raw List; callers must cast each element to the mapped result type.
	 */
	public List selectList(String queryId) {
		return getSqlSession().selectList("mapper."+queryId);
	}
	
	public List selectList(String queryId, Map<String, Object> parameterMap) {
		return getSqlSession().selectList("mapper."+queryId, parameterMap);
	}

}
