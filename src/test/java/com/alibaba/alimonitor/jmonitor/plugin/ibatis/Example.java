/*
 * Builds an iBATIS client from sql-map-config.xml on the classpath and wraps one session in
 * SqlMapSessionWrapper with a concurrent map. It then runs statements through the wrapper, so each
 * statement id gets one IbatisDataItem in that map. At the end it prints every item's counters.
 */
package com.alibaba.alimonitor.jmonitor.plugin.ibatis;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Plays the caller's part: wraps a session, runs a few statements and prints what was recorded. */
public class Example {

    public static void main(String[] args) throws Exception {

        final SqlMapClient sqlMapClient = SqlMapClientBuilder.buildSqlMapClient(Resources
            .getResourceAsReader("sql-map-config.xml"));
        final ConcurrentMap<String, IbatisDataItem> ibatisDataMap = new ConcurrentHashMap<String, IbatisDataItem>();
        final SqlMapSessionWrapper session = new SqlMapSessionWrapper(sqlMapClient.openSession());
        // The map has to be set before any statement runs. The test shows that with no map, calls
        // pass through and nothing is recorded.
        session.setIbatisDataMap(ibatisDataMap);

        session.update("createTable");
        for (int i = 1; i <= 3; i++) {
            // All three inserts use the id insertItem, so they add up in one item with count 3.
            session.insert("insertItem", item(i, "item " + i));
        }
        session.update("updateItem", item(2, "second"));
        session.queryForObject("getName", 2);
        session.queryForList("listAll");
        try {
            // Id 1 already exists, so this insert fails. The wrapper records it and rethrows,
            // which leaves insertItem with count 4 and errors 1.
            session.insert("insertItem", item(1, "again"));
        } catch (SQLException e) {
            // a duplicate key: counted as an error of insertItem
        }
        session.close();

        for (IbatisDataItem ibatisDataItem : ibatisDataMap.values()) {
            // For ids that never failed, String.valueOf prints a null message as "null".
            // Collapsing whitespace keeps a multi-line driver message on one output line.
            System.out.println(ibatisDataItem.getId() + ": resource=" + ibatisDataItem.getResource()
                               + " count=" + ibatisDataItem.getCount() + " errors="
                               + ibatisDataItem.getErrorCount() + " running="
                               + ibatisDataItem.getRunningCount() + " totalNano="
                               + ibatisDataItem.getTotalNano() + " errorMsg="
                               + String.valueOf(ibatisDataItem.getErrorMsg()).replaceAll("\\s+", " ").trim());
        }
    }

    /**
     * The mapped statements read the keys id and name from this parameter map.
     */
    private static Map<String, Object> item(int id, String name) {
        final Map<String, Object> item = new HashMap<String, Object>();
        item.put("id", id);
        item.put("name", name);
        return item;
    }
}
