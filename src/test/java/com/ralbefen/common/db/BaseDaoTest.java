/*
 * Checks that BaseDao, once given an SqlSessionFactory and set up, runs mapped statements by their
 * bare ids against an in-memory H2 table, and that each call is committed. The test builds a
 * MyBatis Configuration by hand from the test mapper and adds a clashing statement in another
 * namespace. It then drives insert, select, update and delete through the DAO and reads the table
 * back on a separate connection.
 */
package com.ralbefen.common.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.builder.StaticSqlSource;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

class BaseDaoTest {

	@Test
	void statementsRunInTheMapperNamespace() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes,
		// so the table is still there for the DAO and for the final check.
		ds.setURL("jdbc:h2:mem:basedao;DB_CLOSE_DELAY=-1");
		ds.setUser("sa");
		try (Connection c = ds.getConnection()) {
			c.createStatement().execute("create table item (id int primary key, name varchar(50))");
		}
		Configuration cfg = new Configuration(new Environment("test", new JdbcTransactionFactory(), ds));
		try (InputStream in = Resources.getResourceAsStream("mapper/test-mapper.xml")) {
			new XMLMapperBuilder(in, cfg, "mapper/test-mapper.xml", cfg.getSqlFragments()).parse();
		}
		// a second "count" in another namespace: the bare id is now ambiguous, so only "mapper.count" works
		cfg.addMappedStatement(new MappedStatement.Builder(cfg, "other.count", new StaticSqlSource(cfg, "select -1"), SqlCommandType.SELECT)
				.resultMaps(List.of(new ResultMap.Builder(cfg, "other.count-int", Integer.class, List.of()).build())).build());
		BaseDao dao = new BaseDao();
		dao.setSqlSessionFactory(new SqlSessionFactoryBuilder().build(cfg));
		dao.afterPropertiesSet();

		assertEquals(1, dao.insert("insert", Map.<String, Object>of("id", 1, "name", "하나")));
		// The cast gives the argument the static type Object, so overload resolution picks an
		// insert that takes Object, where the call above passes a typed Map.
		assertEquals(1, dao.insert("insert", (Object) Map.of("id", 2, "name", "two")));
		// Two rows after two inserts; the bare id resolves to the mapper's own count, not to
		// other.count, which would give -1.
		assertEquals(2, dao.selectOne("count"));
		assertEquals("하나", dao.selectOne("select", Map.of("id", 1)));
		// A select that matches no row gives null rather than an error.
		assertNull(dao.selectOne("select", Map.of("id", 9)));
		assertEquals(List.of("하나", "two"), dao.selectList("names"));
		assertEquals(1, dao.update("update", Map.of("id", 2, "name", "둘")));
		assertEquals(List.of("둘"), dao.selectList("namesFrom", Map.of("from", 2)));
		// more than one row for selectOne, or an unknown id, is an error
		assertThrows(RuntimeException.class, () -> dao.selectOne("namesFrom", Map.of("from", 0)));
		// "nope" is mapped in no namespace, so the lookup fails.
		assertThrows(RuntimeException.class, () -> dao.selectList("nope"));
		assertEquals(1, dao.delete("delete", Map.of("id", 1)));
		// The row is already gone, so the second delete affects 0 rows.
		assertEquals(0, dao.delete("delete", Map.of("id", 1)));

		// each call was committed: a separate connection sees the result
		try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery("select id, name from item")) {
			// Only row 2 remains, carrying the name it was given by the update.
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			assertEquals("둘", rs.getString(2));
			assertFalse(rs.next());
		}
	}
}
