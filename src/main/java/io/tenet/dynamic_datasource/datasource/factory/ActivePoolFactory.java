/*
 * Builds one empty concurrent map per database name, gathered in an outer concurrent map keyed by
 * that name.
 */
package io.tenet.dynamic_datasource.datasource.factory;

import io.tenet.dynamic_datasource.model.DataSourceDTO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActivePoolFactory {
    /**
     * Repeated names collapse to one entry; no names yield an empty map.
     */
    public static Map<String, Map<String, DataSourceDTO>> createActivePoolsForDatabases(String... dbNames) {
        Map<String, Map<String, DataSourceDTO>> activePools = new ConcurrentHashMap<>();
        for (String dbName : dbNames) {
            activePools.put(dbName, createActivePoolForDatabase(dbName));
        }
        return activePools;
    }

    private static Map<String, DataSourceDTO> createActivePoolForDatabase(String dbName) {
        return new ConcurrentHashMap<>();
    }
}
