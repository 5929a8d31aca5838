/*
 * Wraps an iBATIS SqlMapSession and forwards every call to it, while recording per-statement
 * statistics for the calls that run one mapped statement (insert, update, delete, queryForObject,
 * queryForList, queryForMap). Recording happens only after setIbatisDataMap has supplied a
 * non-null map; until then each timed method is a plain pass-through. When recording, a call first
 * gets or creates the IbatisDataItem for its statement id through handleBefore, reads
 * System.nanoTime, runs the delegate inside try/finally, and in the finally block hands the start
 * time and any failure message to handleAfter. Row-handler, paginated, batch, transaction,
 * connection and close calls are forwarded untimed.
 */
package com.alibaba.alimonitor.jmonitor.plugin.ibatis;

import com.ibatis.common.util.PaginatedList;
import com.ibatis.sqlmap.client.SqlMapSession;
import com.ibatis.sqlmap.client.event.RowHandler;
import com.ibatis.sqlmap.engine.execution.BatchException;
import com.ibatis.sqlmap.engine.impl.SqlMapSessionImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlMapSessionWrapper implements SqlMapSession {

    /**
     * Used only to report that the statistics map has grown past maxCount, which logs at error
     * level on every call made while over the cap.
     */
    private static Log LOG                         = LogFactory.getLog(SqlMapSessionWrapper.class);

    /**
     * Statistics keyed by mapped statement id; supplied from outside through setIbatisDataMap and
     * null until then. Each timed method tests it for null before calling handleBefore, which
     * dereferences it without its own check.
     */
    private ConcurrentMap<String, IbatisDataItem> ibatisDataMap;

    /**
     * The delegate that does all real work. When recording is on, handleBefore casts it to
     * SqlMapSessionImpl to look up a statement's resource, so recording of a new id needs that
     * concrete type; the cast failure would be thrown before the try block, so no statistics would
     * be touched.
     */
    private SqlMapSession      sqlMapSession;

    /**
     * Entry cap checked with a strict greater-than: with 2000 entries a new id is still added,
     * making 2001, and from then on handleBefore returns null for every id, new or already
     * present, so no call is recorded until the map shrinks.
     */
    private int                maxCount          = 2000;

    /**
     * Stores the delegate as given; recording stays off until setIbatisDataMap is called with a
     * non-null map.
     */
    public SqlMapSessionWrapper(SqlMapSession sqlMapSession) {

        this.sqlMapSession = sqlMapSession;

    }

    /**
     * Turns recording on for later calls; passing null turns it back off, since each timed method
     * checks this field on every call.
     */
    public void setIbatisDataMap(ConcurrentMap<String, IbatisDataItem> ibatisDataMap) {

        this.ibatisDataMap = ibatisDataMap;

    }

    /**
     * Returns the statistics entry for id with its running count already raised, or null when the
     * map is over maxCount; a null result makes the caller run the statement untracked, because
     * handleAfter ignores null.
     */
    private IbatisDataItem handleBefore(final String id) {

        //忽略一些统计项，为了防止map过大，占用空间过多 
        if (ibatisDataMap.size() > maxCount) {

            // The cap check comes before the lookup, so even ids that already have an entry are
            // skipped, and this message is logged once per such call.
            LOG.error("ibatisDataMap's size(" + ibatisDataMap.size() + ") >maxCount(" + maxCount
                      + ")");

            return null;

        }

        IbatisDataItem ibatisDataItem = ibatisDataMap.get(id);

        if (null == ibatisDataItem) {
            // The resource of the mapped statement is fetched only when an id is seen for the
            // first time, so the cast and lookup cost is paid once per id while its entry remains
            // in the map.
            final SqlMapSessionImpl impl = (SqlMapSessionImpl) this.sqlMapSession;
            String resource = impl.getMappedStatement(id).getResource();
            ibatisDataItem = new IbatisDataItem(id, resource);
            // The get and the put are separate steps on the concurrent map, so the entry stored
            // here is the one later calls for this id will find and update.
            ibatisDataMap.put(id, ibatisDataItem);

        }
        // Counted before the caller reads the start time, so the entry shows the call as running
        // from just before timing begins until handleAfter runs.
        ibatisDataItem.incrementRunningCount();

        return ibatisDataItem;
    }

    /**
     * Single place where a finished call is handed to its entry; a null entry, from the map being
     * over maxCount, means the call leaves no trace.
     */
    private void handleAfter(IbatisDataItem ibatisDataItem, long startNano, boolean error,
                             String errorMsg) {

        if (null != ibatisDataItem) {
            ibatisDataItem.handleAfter(startNano, error, errorMsg);
        }
    }

    /**
     * Reference version of the timing pattern that every other recorded method repeats with only
     * the delegated call changed.
     */
    public Object insert(String id, Object parameterObject) throws SQLException {

        // No map means no recording; the delegate is called directly with no timing or
        // bookkeeping.
        if (null == ibatisDataMap) {
            return sqlMapSession.insert(id, parameterObject);
        }

        final IbatisDataItem ibatisDataItem = handleBefore(id);
        // Read after handleBefore, so the map lookup and any first-time entry creation are not
        // counted in the measured time.
        final long startNano = System.nanoTime();
        boolean error = false;
        String errorMsg = null;
        try {
            return sqlMapSession.insert(id, parameterObject);
        } catch (SQLException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (RuntimeException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (Error e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } finally {
            // Runs on success and on every failure path, so each handleBefore that returned an
            // entry is matched by exactly one handleAfter for that entry.
            handleAfter(ibatisDataItem, startNano, error, errorMsg);
        }
    }

    /**
     * Same timing pattern as insert(String, Object), for a statement that takes no parameter
     * object.
     */
    public Object insert(String id) throws SQLException {

        if (null == ibatisDataMap) {
            return sqlMapSession.insert(id);
        }

        final IbatisDataItem ibatisDataItem = handleBefore(id);
        final long startNano = System.nanoTime();
        boolean error = false;
        String errorMsg = null;
        try {
            return sqlMapSession.insert(id);
        } catch (SQLException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (RuntimeException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (Error e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } finally {
            handleAfter(ibatisDataItem, startNano, error, errorMsg);
        }
    }

    /**
     * Timed like insert; the row count from the delegate is returned unchanged, and the count is
     * not recorded.
     */
    public int update(String id, Object parameterObject) throws SQLException {

        if (null == ibatisDataMap) {
            return sqlMapSession.update(id, parameterObject);
        }

        final IbatisDataItem ibatisDataItem = handleBefore(id);
        final long startNano = System.nanoTime();
        boolean error = false;
        String errorMsg = null;
        try {
            return sqlMapSession.update(id, parameterObject);
        } catch (SQLException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (RuntimeException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (Error e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } finally {
            handleAfter(ibatisDataItem, startNano, error, errorMsg);
        }
    }

    /**
     * Parameterless update, recorded under the same id-keyed entry as the variant that takes a
     * parameter.
     */
    public int update(String id) throws SQLException {

        if (null == ibatisDataMap) {
            return sqlMapSession.update(id);
        }

        final IbatisDataItem ibatisDataItem = handleBefore(id);
        final long startNano = System.nanoTime();
        boolean error = false;
        String errorMsg = null;
        try {
            return sqlMapSession.update(id);
        } catch (SQLException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (RuntimeException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (Error e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } finally {
            handleAfter(ibatisDataItem, startNano, error, errorMsg);
        }
    }

    /**
     * Timed delete; both delete variants share one statistics entry per statement id.
     */
    public int delete(String id, Object parameterObject) throws SQLException {

        if (null == ibatisDataMap) {
            return sqlMapSession.delete(id, parameterObject);
        }

        final IbatisDataItem ibatisDataItem = handleBefore(id);
        final long startNano = System.nanoTime();
        boolean error = false;
        String errorMsg = null;
        try {
            return sqlMapSession.delete(id, parameterObject);
        } catch (SQLException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (RuntimeException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (Error e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } finally {
            handleAfter(ibatisDataItem, startNano, error, errorMsg);
        }
    }

    /**
     * Parameterless delete with the same bookkeeping as insert.
     */
    public int delete(String id) throws SQLException {

        if (null == ibatisDataMap) {
            return sqlMapSession.delete(id);
        }

        final IbatisDataItem ibatisDataItem = handleBefore(id);
        final long startNano = System.nanoTime();
        boolean error = false;
        String errorMsg = null;
        try {
            return sqlMapSession.delete(id);
        } catch (SQLException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (RuntimeException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (Error e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } finally {
            handleAfter(ibatisDataItem, startNano, error, errorMsg);
        }
    }

    /**
     * Timed single-row query; the returned object is passed back untouched and its contents are
     * not inspected.
     */
    public Object queryForObject(String id, Object parameterObject) throws SQLException {

        if (null == ibatisDataMap) {
            return sqlMapSession.queryForObject(id, parameterObject);
        }

        final IbatisDataItem ibatisDataItem = handleBefore(id);
        final long startNano = System.nanoTime();
        boolean error = false;
        String errorMsg = null;
        try {
            return sqlMapSession.queryForObject(id, parameterObject);
        } catch (SQLException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (RuntimeException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (Error e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } finally {
            handleAfter(ibatisDataItem, startNano, error, errorMsg);
        }
    }

    /**
     * Same as the two-argument queryForObject with no parameter object.
     */
    public Object queryForObject(String id) throws SQLException {

        if (null == ibatisDataMap) {
            return sqlMapSession.queryForObject(id);
        }

        final IbatisDataItem ibatisDataItem = handleBefore(id);
        final long startNano = System.nanoTime();
        boolean error = false;
        String errorMsg = null;
        try {
            return sqlMapSession.queryForObject(id);
        } catch (SQLException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (RuntimeException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (Error e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } finally {
            handleAfter(ibatisDataItem, startNano, error, errorMsg);
        }
    }

    /**
     * The caller's result object is forwarded to the delegate as is; only the elapsed time and
     * failure status are recorded.
     */
    public Object queryForObject(String id, Object parameterObject, Object resultObject)
                                                                                        throws SQLException {

        if (null == ibatisDataMap) {
            return sqlMapSession.queryForObject(id, parameterObject, resultObject);
        }

        final IbatisDataItem ibatisDataItem = handleBefore(id);
        final long startNano = System.nanoTime();
        boolean error = false;
        String errorMsg = null;
        try {
            return sqlMapSession.queryForObject(id, parameterObject, resultObject);
        } catch (SQLException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (RuntimeException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (Error e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } finally {
            handleAfter(ibatisDataItem, startNano, error, errorMsg);
        }
    }

    /**
     * Timed list query; the measured time covers fetching the whole list from the delegate.
     */
    public List queryForList(String id, Object parameterObject) throws SQLException {

        if (null == ibatisDataMap) {
            return sqlMapSession.queryForList(id, parameterObject);
        }

        final IbatisDataItem ibatisDataItem = handleBefore(id);
        final long startNano = System.nanoTime();
        boolean error = false;
        String errorMsg = null;
        try {
            return sqlMapSession.queryForList(id, parameterObject);
        } catch (SQLException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (RuntimeException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (Error e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } finally {
            handleAfter(ibatisDataItem, startNano, error, errorMsg);
        }
    }

    /**
     * Parameterless list query with the same timing pattern.
     */
    public List queryForList(String id) throws SQLException {

        if (null == ibatisDataMap) {
            return sqlMapSession.queryForList(id);
        }

        final IbatisDataItem ibatisDataItem = handleBefore(id);
        final long startNano = System.nanoTime();
        boolean error = false;
        String errorMsg = null;
        try {
            return sqlMapSession.queryForList(id);
        } catch (SQLException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (RuntimeException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (Error e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } finally {
            handleAfter(ibatisDataItem, startNano, error, errorMsg);
        }
    }

    /**
     * skip and max go to the delegate unchanged, and the call is recorded under the same id entry
     * as an unpaged query of that statement, so paged and full runs are not told apart in the
     * statistics.
     */
    public List queryForList(String id, Object parameterObject, int skip, int max)
                                                                                  throws SQLException {

        if (null == ibatisDataMap) {

            return sqlMapSession.queryForList(id, parameterObject, skip, max);

        }

        final IbatisDataItem ibatisDataItem = handleBefore(id);
        final long startNano = System.nanoTime();
        boolean error = false;
        String errorMsg = null;
        try {
            return sqlMapSession.queryForList(id, parameterObject, skip, max);
        } catch (SQLException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (RuntimeException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (Error e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } finally {
            handleAfter(ibatisDataItem, startNano, error, errorMsg);
        }
    }

    /**
     * Paged query without a parameter object; same bookkeeping as the version above.
     */
    public List queryForList(String id, int skip, int max) throws SQLException {

        if (null == ibatisDataMap) {
            return sqlMapSession.queryForList(id, skip, max);
        }

        final IbatisDataItem ibatisDataItem = handleBefore(id);
        final long startNano = System.nanoTime();
        boolean error = false;
        String errorMsg = null;
        try {
            return sqlMapSession.queryForList(id, skip, max);
        } catch (SQLException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (RuntimeException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (Error e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } finally {
            handleAfter(ibatisDataItem, startNano, error, errorMsg);
        }
    }

    /**
     * Forwarded without timing, so statements run through a row handler never create or update an
     * entry even when recording is on.
     */
    public void queryWithRowHandler(String id, Object parameterObject, RowHandler rowHandler)
                                                                                             throws SQLException {

        sqlMapSession.queryWithRowHandler(id, parameterObject, rowHandler);

    }

    /**
     * Also forwarded untimed, like the other row-handler variant.
     */
    public void queryWithRowHandler(String id, RowHandler rowHandler) throws SQLException {

        sqlMapSession.queryWithRowHandler(id, rowHandler);

    }

    /**
     * Paginated queries are forwarded without any statistics.
     */
    public PaginatedList queryForPaginatedList(String id, Object parameterObject, int pageSize)
                                                                                               throws SQLException {

        return sqlMapSession.queryForPaginatedList(id, parameterObject, pageSize);

    }

    /**
     * Untimed pass-through, matching the other paginated variant.
     */
    public PaginatedList queryForPaginatedList(String id, int pageSize) throws SQLException {

        return sqlMapSession.queryForPaginatedList(id, pageSize);

    }

    /**
     * Timed map query; keyProp is passed through and plays no part in the statistics key, which is
     * the statement id only.
     */
    public Map queryForMap(String id, Object parameterObject, String keyProp) throws SQLException {

        if (null == ibatisDataMap) {
            return sqlMapSession.queryForMap(id, parameterObject, keyProp);
        }

        final IbatisDataItem ibatisDataItem = handleBefore(id);
        final long startNano = System.nanoTime();
        boolean error = false;
        String errorMsg = null;
        try {
            return sqlMapSession.queryForMap(id, parameterObject, keyProp);
        } catch (SQLException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (RuntimeException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (Error e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } finally {

            // Same finally-block bookkeeping as the other recorded methods, so a failure while
            // building the map is still recorded as an error.
            handleAfter(ibatisDataItem, startNano, error, errorMsg);
        }
    }

    /**
     * Like the three-argument queryForMap with a value property; both variants record under the
     * same statement id.
     */
    public Map queryForMap(String id, Object parameterObject, String keyProp, String valueProp)
                                                                                               throws SQLException {

        if (null == ibatisDataMap) {
            return sqlMapSession.queryForMap(id, parameterObject, keyProp, valueProp);
        }

        final IbatisDataItem ibatisDataItem = handleBefore(id);
        final long startNano = System.nanoTime();
        boolean error = false;
        String errorMsg = null;
        try {
            return sqlMapSession.queryForMap(id, parameterObject, keyProp, valueProp);
        } catch (SQLException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (RuntimeException e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } catch (Error e) {
            error = true;
            errorMsg = e.getMessage();

            throw e;

        } finally {
            handleAfter(ibatisDataItem, startNano, error, errorMsg);
        }
    }

    /**
     * Batch control is forwarded untimed; statements added while batching still go through the
     * timed insert, update and delete methods above.
     */
    public void startBatch() throws SQLException {

        sqlMapSession.startBatch();
    }

    /**
     * The batch run itself is not timed, so its cost is not added to any statement's entry.
     */
    public int executeBatch() throws SQLException {
        return sqlMapSession.executeBatch();
    }

    /**
     * Forwarded as is, and any BatchException propagates to the caller unchanged.
     */
    public List executeBatchDetailed() throws SQLException, BatchException {
        return sqlMapSession.executeBatchDetailed();
    }

    /**
     * Transaction calls pass straight through; statement timings inside a transaction are recorded
     * by the same methods as outside one.
     */
    public void startTransaction() throws SQLException {

        sqlMapSession.startTransaction();
    }

    /**
     * The isolation level is forwarded unchanged to the delegate.
     */
    public void startTransaction(int transactionIsolation) throws SQLException {
        sqlMapSession.startTransaction(transactionIsolation);
    }

    /**
     * Commit is forwarded without recording anything.
     */
    public void commitTransaction() throws SQLException {

        sqlMapSession.commitTransaction();
    }

    /**
     * Forwarded without recording, so no statistics are touched here.
     */
    public void endTransaction() throws SQLException {
        sqlMapSession.endTransaction();
    }

    /**
     * The connection is handed to the delegate; the wrapper keeps no reference to it.
     */
    public void setUserConnection(Connection connection) throws SQLException {

        sqlMapSession.setUserConnection(connection);
    }

    /**
     * Reads the connection from the delegate each time rather than caching it.
     */
    public Connection getUserConnection() throws SQLException {
        return sqlMapSession.getUserConnection();
    }

    /**
     * Also read from the delegate on each call.
     */
    public Connection getCurrentConnection() throws SQLException {

        return sqlMapSession.getCurrentConnection();
    }

    /**
     * Returns the delegate's data source unchanged.
     */
    public DataSource getDataSource() {

        return sqlMapSession.getDataSource();
    }

    /**
     * Closes only the delegate; the statistics map and its entries are left untouched, since they
     * are supplied from outside.
     */
    public void close() {

        sqlMapSession.close();
    }

}
