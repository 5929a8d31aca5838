/*
 * Tests SqlMapSessionWrapper against a real iBATIS client built from sql-map-config.xml. The
 * static client and its table are created once for the class. Before each test, the rows are reset
 * to ids 1 and 2 and a fresh session is wrapped with this test's map, and the wrapper is closed
 * afterwards. The tests check that each mapped call returns the delegate's result and is recorded
 * under its statement id. They also check that failures are counted and rethrown, that recording
 * is capped by map size, that calls pass straight through with no map, and that other operations
 * are delegated.
 */
package com.alibaba.alimonitor.jmonitor.plugin.ibatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibatis.common.resources.Resources;
import com.ibatis.common.util.PaginatedList;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.ibatis.sqlmap.engine.impl.SqlMapSessionImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SqlMapSessionWrapperTest {

    /**
     * Every recorded item in these tests must report this mapping file as its resource.
     */
    private static final String RESOURCE = "com/alibaba/alimonitor/jmonitor/plugin/ibatis/Item.xml";

    private static SqlMapClient sqlMapClient;

    /**
     * JUnit 4 creates a new instance for each test, so each test starts with an empty map.
     */
    private final ConcurrentMap<String, IbatisDataItem> ibatisDataMap = new ConcurrentHashMap<String, IbatisDataItem>();

    private SqlMapSessionImpl sqlMapSession;

    private SqlMapSessionWrapper wrapper;

    @BeforeClass
    public static void buildClient() throws Exception {
        sqlMapClient = SqlMapClientBuilder.buildSqlMapClient(Resources
            .getResourceAsReader("sql-map-config.xml"));
        // The table is created once and persists across tests. Only its rows are reset before each
        // test.
        sqlMapClient.update("createTable");
    }

    @Before
    public void openWrapper() throws SQLException {
        // The reset runs on the client directly, not through the wrapper, so the setup adds
        // nothing to the map.
        sqlMapClient.delete("deleteAll");
        sqlMapClient.insert("insertItem", item(1, "one"));
        sqlMapClient.insert("insertItem", item(2, "two"));
        // The cast to SqlMapSessionImpl lets the last test check isClosed.
        sqlMapSession = (SqlMapSessionImpl) sqlMapClient.openSession();
        wrapper = new SqlMapSessionWrapper(sqlMapSession);
        wrapper.setIbatisDataMap(ibatisDataMap);
    }

    @After
    public void closeWrapper() {
        wrapper.close();
    }

    private static Map<String, Object> item(int id, String name) {
        final Map<String, Object> item = new HashMap<String, Object>();
        item.put("id", id);
        item.put("name", name);
        return item;
    }

    /**
     * Asserts that the item exists under its id, has the expected resource and count, has nothing
     * still running and no errors, and recorded a positive time.
     */
    private void assertRecorded(String id, long count) {
        final IbatisDataItem ibatisDataItem = ibatisDataMap.get(id);
        assertNotNull(id, ibatisDataItem);
        assertEquals(id, ibatisDataItem.getId());
        assertEquals(RESOURCE, ibatisDataItem.getResource());
        assertEquals(id, count, ibatisDataItem.getCount());
        assertEquals(0, ibatisDataItem.getRunningCount());
        assertEquals(0, ibatisDataItem.getErrorCount());
        assertTrue(ibatisDataItem.getTotalNano() > 0);
    }

    @Test
    public void recordsEveryFormAndReturnsItsResult() throws SQLException {
        assertNull(wrapper.insert("insertItem", item(3, "three")));
        assertNull(wrapper.insert("insertDefault"));
        assertEquals(1, wrapper.update("updateItem", item(3, "drei")));
        assertEquals("drei", wrapper.queryForObject("getName", 3));
        // The count is 4: rows 1 and 2, row 3, and the row added by insertDefault.
        assertEquals(4, wrapper.queryForObject("countItems"));
        final Map<String, Object> resultObject = new HashMap<String, Object>();
        // The three-argument form fills the given object and returns that same instance.
        assertSame(resultObject, wrapper.queryForObject("getItem", 2, resultObject));
        assertEquals("two", resultObject.get("NAME"));
        assertEquals(3, wrapper.queryForList("listFrom", 2).size());
        assertEquals(4, wrapper.queryForList("listAll").size());
        // Starting from id 2 and skipping one row, the first row returned is id 3, which was
        // renamed to drei.
        assertEquals("drei", ((Map) wrapper.queryForList("listFrom", 2, 1, 5).get(0)).get("NAME"));
        // Skipping 3 of the 4 rows leaves 1, even though the limit is 5.
        assertEquals(1, wrapper.queryForList("listAll", 3, 5).size());
        // The result is keyed by the ID column, and each value is the whole row.
        assertEquals("one", ((Map) wrapper.queryForMap("listFrom", 1, "ID").get(1)).get("NAME"));
        // With a value property, each map value is just the NAME column.
        assertEquals("two", wrapper.queryForMap("listFrom", 1, "ID", "NAME").get(2));
        assertEquals(4, wrapper.update("renameAll"));
        assertEquals(1, wrapper.delete("deleteItem", 3));
        // After id 3 is deleted, three rows remain.
        assertEquals(3, wrapper.delete("deleteAll"));

        assertRecorded("insertItem", 1);
        assertRecorded("insertDefault", 1);
        assertRecorded("updateItem", 1);
        assertRecorded("getName", 1);
        assertRecorded("countItems", 1);
        assertRecorded("getItem", 1);
        // Two queryForList calls and two queryForMap calls are all counted under the one id
        // listFrom.
        assertRecorded("listFrom", 4);
        assertRecorded("listAll", 2);
        assertRecorded("renameAll", 1);
        assertRecorded("deleteItem", 1);
        assertRecorded("deleteAll", 1);
        // There are 11 distinct ids: one item per statement id, whichever method ran it.
        assertEquals(11, ibatisDataMap.size());
    }

    @Test
    public void countsAFailingStatementAsAnErrorAndRethrowsIt() throws SQLException {
        wrapper.insert("insertItem", item(3, "three"));
        try {
            wrapper.insert("insertItem", item(1, "again"));
            fail("duplicate key inserted");
        } catch (SQLException e) {
            final IbatisDataItem ibatisDataItem = ibatisDataMap.get("insertItem");
            // The failing call is included in count. runningCount is back to 0, which shows
            // recording finishes even when the statement throws. The kept message equals the
            // thrown exception's message.
            assertEquals(2, ibatisDataItem.getCount());
            assertEquals(1, ibatisDataItem.getErrorCount());
            assertEquals(0, ibatisDataItem.getRunningCount());
            assertEquals(e.getMessage(), ibatisDataItem.getErrorMsg());
        }
    }

    @Test
    public void stopsRecordingOnlyWhenTheMapHoldsMoreThan2000Ids() throws SQLException {
        // After this loop the map holds exactly 2000 entries.
        for (int i = 0; i < 2000; i++) {
            ibatisDataMap.put("filler" + i, new IbatisDataItem("filler" + i, RESOURCE));
        }
        // At exactly 2000 entries a new id is still added, which brings the size to 2001.
        assertEquals(2, wrapper.queryForObject("countItems"));
        assertRecorded("countItems", 1);

        // Once the map holds 2001 entries, getName still runs and returns its result, but nothing
        // is recorded.
        assertEquals("one", wrapper.queryForObject("getName", 1));
        assertFalse(ibatisDataMap.containsKey("getName"));
        assertEquals(2001, ibatisDataMap.size());
    }

    @Test
    public void passesEveryCallStraightThroughWithNoMap() throws SQLException {
        // With no map, every call still runs, and this test's map stays empty.
        wrapper.setIbatisDataMap(null);
        wrapper.insert("insertItem", item(3, "three"));
        assertEquals(1, wrapper.update("updateItem", item(3, "drei")));
        assertEquals("drei", wrapper.queryForObject("getName", 3));
        assertEquals(3, wrapper.queryForList("listAll").size());
        // With a null parameter, queryForMap keyed by ID returns one entry for each of the 3 rows.
        assertEquals(3, wrapper.queryForMap("listAll", null, "ID").size());
        assertEquals(1, wrapper.delete("deleteItem", 3));
        assertTrue(ibatisDataMap.isEmpty());
    }

    @Test
    public void delegatesQueriesBatchesTransactionsAndConnections() throws SQLException {
        final List<Object> rows = new ArrayList<Object>();
        // listAll passes 2 rows to rows::add and listFrom from id 2 passes 1, so the total is 3.
        wrapper.queryWithRowHandler("listAll", rows::add);
        wrapper.queryWithRowHandler("listFrom", 2, rows::add);
        assertEquals(3, rows.size());
        // A page size of 1 over 2 rows leaves a next page available.
        final PaginatedList page = wrapper.queryForPaginatedList("listAll", 1);
        assertEquals(1, page.size());
        assertTrue(page.isNextPageAvailable());
        assertEquals(2, wrapper.queryForPaginatedList("listFrom", 1, 5).size());
        assertNotNull(wrapper.getDataSource());

        wrapper.startTransaction();
        assertNotNull(wrapper.getCurrentConnection());
        // Inside the transaction the inserts are queued, and executeBatch returns 2 for the two
        // rows it adds.
        wrapper.startBatch();
        wrapper.insert("insertItem", item(3, "three"));
        wrapper.insert("insertItem", item(4, "four"));
        assertEquals(2, wrapper.executeBatch());
        wrapper.commitTransaction();
        wrapper.endTransaction();
        assertEquals(4, wrapper.queryForObject("countItems"));

        // This transaction ends without a commit, so the insert of id 5 is rolled back and the
        // count stays 4.
        wrapper.startTransaction();
        wrapper.insert("insertItem", item(5, "five"));
        wrapper.endTransaction();
        assertEquals(4, wrapper.queryForObject("countItems"));

        final Connection connection = wrapper.getDataSource().getConnection();
        wrapper.setUserConnection(connection);
        assertSame(connection, wrapper.getUserConnection());
        // The user connection is cleared before the connection is closed.
        wrapper.setUserConnection(null);
        connection.close();

        wrapper.close();
        // Closing the wrapper closes the wrapped session.
        assertTrue(sqlMapSession.isClosed());
    }
}
