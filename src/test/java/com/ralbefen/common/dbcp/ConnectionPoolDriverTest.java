package com.ralbefen.common.dbcp;

import static org.junit.jupiter.api.Assertions.*;

import com.ralbefen.common.connpool.PooledConnection;
import com.ralbefen.common.connpool.PooledDBManager;
import com.ralbefen.common.sql.iCodec_TEST;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDriver;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.junit.jupiter.api.Test;

class ConnectionPoolDriverTest {

	@Test
	void namedPoolAppliesItsCodecByShortName() throws Exception {
		ConnectionPoolDriver.connInit("org.h2.Driver", "jdbc:h2:mem:pool1;DB_CLOSE_DELAY=-1", "sa", "", "TEST", "pool1");
		assertInstanceOf(iCodec_TEST.class, ConnectionPoolDriver.getCodec("pool1"));
		try (iConnection con = ConnectionPoolDriver.getConnection("pool1")) {
			con.prepareStatement("create table t (id int, name varchar(50))").executeUpdate();
			try (iPreparedStatement ps = con.prepareStatement("insert into t values (?, ?)")) {
				ps.setInt(1, 1);
				ps.setString(2, "홍길동 abc");
				ps.executeUpdate();
				ps.setInt(1, 2);
				ps.setString(2, null); // null is passed as is, not to the codec
				ps.executeUpdate();
			}
			// the database holds the encoded form, the wrapper gives back the original
			try (ResultSet raw = con.getConnection().createStatement().executeQuery("select name from t where id=1")) {
				assertTrue(raw.next());
				assertEquals("cba 동길홍", raw.getString("name"));
			}
			try (iResultSet rs = con.createStatement().executeQuery("select id, name from t order by id")) {
				assertTrue(rs.next());
				assertEquals(1, rs.getInt("id"));
				assertEquals("홍길동 abc", rs.getString("name"));
				assertTrue(rs.next());
				assertNull(rs.getString("name"));
			}
		}
		// an unknown codec name fails; freeConnection closes the whole named pool
		assertThrows(ClassNotFoundException.class, () -> ConnectionPoolDriver.connInit("org.h2.Driver",
				"jdbc:h2:mem:pool1", "sa", "", "NOPE", "bad"));
		ConnectionPoolDriver.freeConnection("pool1");
		assertThrows(SQLException.class, () -> ConnectionPoolDriver.getConnection("pool1"));
	}

	@Test
	void poolTakesTheCallersLimitsAndFlags() throws Exception {
		ConnectionPoolDriver.connInit("org.h2.Driver", "jdbc:h2:mem:pool3", "sa", "", null, 3, 2, 1, null, true, false, "pool3");
		GenericObjectPool<?> pool = (GenericObjectPool<?>) ((PoolingDriver) DriverManager.getDriver("jdbc:apache:commons:dbcp:")).getConnectionPool("pool3");
		assertEquals(3, pool.getMaxTotal());
		assertEquals(1, pool.getMinIdle());
		// H2 takes read-only only as a hint, so the factory's setting is checked
		assertTrue(((PoolableConnectionFactory) pool.getFactory()).getDefaultReadOnly());
		try (iConnection con = ConnectionPoolDriver.getConnection("pool3")) {
			assertFalse(con.getConnection().getAutoCommit());
		}
	}

	@Test
	void pooledConnectionAsConnUsesIt() throws Exception {
		// as Conn.init: codec by full class name, validation query
		PooledConnection pc = PooledDBManager.getInstance().createPooledObject("pool2", "org.h2.Driver",
				"jdbc:h2:mem:pool2;DB_CLOSE_DELAY=-1", "sa", "", 1, 2, "com.ralbefen.common.sql.iCodec_TEST", 60, 300, 600, true);
		pc.setQuery("select 1");
		assertInstanceOf(iCodec_TEST.class, ConnectionPoolDriver.getCodec("pool2"));

		long before = System.currentTimeMillis();
		iConnection a = pc.getIConnection();
		long created = pc.getIConCreateTime(a);
		assertTrue(created >= before && created <= System.currentTimeMillis());
		Connection physical = raw(a);
		pc.freeIConnection(a);

		// a freed connection goes back to the pool and keeps its create time
		iConnection b = pc.getIConnection();
		assertSame(physical, raw(b));
		assertEquals(created, pc.getIConCreateTime(b));
		// a closed one is dropped: the next is a new physical connection
		pc.closeIConnection(b);
		assertTrue(physical.isClosed());
		iConnection c = pc.getIConnection();
		assertNotSame(physical, raw(c));
		pc.freeIConnection(c);

		// a connection not from the pool has no create time (Conn.free then closes it)
		try (iConnection plain = new iConnection(DriverManager.getConnection("jdbc:h2:mem:pool2", "sa", ""), null)) {
			assertThrows(SQLException.class, () -> pc.getIConCreateTime(plain));
		}
		// the validation query is run before a connection is handed out
		pc.setQuery("select * from no_such_table");
		assertThrows(SQLException.class, pc::getIConnection);
		pc.setQuery("select 1");
		pc.freeIConnection(pc.getIConnection());
	}

	private static Connection raw(iConnection con) {
		return ((DelegatingConnection<?>) con.getConnection()).getInnermostDelegateInternal();
	}
}
