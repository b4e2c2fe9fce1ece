/*
 * Builds the per-database beans from the names under spring.datasource.dbs, so every map shares
 * the same keys. The other bean methods call contextHolderMap directly; because @Configuration
 * classes are proxied by default, those calls return the container's single map, so each router
 * and the service hold the very same holder for each database name.
 */
package io.tenet.dynamic_datasource.config;

import io.tenet.dynamic_datasource.context.DataSourceContextHolder;
import io.tenet.dynamic_datasource.datasource.MultiRouting;
import io.tenet.dynamic_datasource.datasource.factory.ActivePoolFactory;
import io.tenet.dynamic_datasource.datasource.factory.MultiRoutingFactory;
import io.tenet.dynamic_datasource.service.DynamicDatabaseService;
import io.tenet.dynamic_datasource.service.impl.DynamicDatabaseServiceImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Turns on binding for both properties classes so they can be injected as beans.
 * For every database under spring.datasource.dbs it makes one holder and one router sharing that
 * holder, both keyed by the database name, and one service over all of them.
 */
@Configuration
@EnableConfigurationProperties({DataSourceRoutingProperties.class, DataSourceProperties.class})
public class DataSourceConfig {

    @Bean
    public Map<String, DataSourceContextHolder> contextHolderMap(DataSourceProperties dataSourceProperties) {
        // A concurrent map, since the holders are shared beyond startup; with no configured
        // databases it stays empty.
        Map<String, DataSourceContextHolder> contextHolderMap = new ConcurrentHashMap<>();
        // Each holder starts with no key set.
        dataSourceProperties.getDbs().keySet().forEach(dbName -> contextHolderMap.put(dbName, new DataSourceContextHolder()));
        return contextHolderMap;
    }

    @Bean
    public Map<String, MultiRouting> multiRoutingMap(DataSourceProperties dataSourceProperties,
                                                     MultiRoutingFactory multiRoutingFactory) {
        Map<String, MultiRouting> multiRoutingMap = new ConcurrentHashMap<>();
        // The router for a name is built around that name's holder, so a key set on the holder
        // changes where that router sends connections.
        contextHolderMap(dataSourceProperties).forEach((dbName, contextHolder) ->
                multiRoutingMap.put(dbName, multiRoutingFactory.create(dbName, contextHolder)));
        return multiRoutingMap;
    }

    @Bean
    public DynamicDatabaseService dynamicDatabaseService(DataSourceProperties dataSourceProperties,
                                                         DataSourceRoutingProperties routingProperties) {
        // Pools are keyed by the same names as the holders, and each starts as an empty map.
        return DynamicDatabaseServiceImpl.builder()
                .dsActivePools(ActivePoolFactory.createActivePoolsForDatabases(
                        dataSourceProperties.getDbs().keySet().toArray(String[]::new)))
                .contextHolderMap(contextHolderMap(dataSourceProperties))
                .leaderName(routingProperties.getLeaderName())
                .replicaName(routingProperties.getReplicaName())
                .build();
    }
}
