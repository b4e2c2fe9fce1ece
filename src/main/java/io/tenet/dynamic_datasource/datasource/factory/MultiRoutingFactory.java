/*
 * Creates the router for one configured database: it looks the name up in the properties, builds
 * one Hikari pool per URL with the shared credentials, and hands the router the caller's holder.
 */
package io.tenet.dynamic_datasource.datasource.factory;

import io.tenet.dynamic_datasource.config.DataSourceProperties;
import io.tenet.dynamic_datasource.context.DataSourceContextHolder;
import io.tenet.dynamic_datasource.datasource.MultiRouting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class MultiRoutingFactory {
    private final DataSourceProperties dataSourceProperties;
    private final DataSourceFactory dataSourceFactory;

    public MultiRouting create(String dbName, DataSourceContextHolder contextHolder) {
        DataSourceProperties.DataSourceConfig config = dataSourceProperties.getDbs().get(dbName);
        // An unknown name fails here rather than yielding a router with no targets.
        if (config == null) {
            throw new IllegalArgumentException("No data source configuration found for dbName: " + dbName);
        }

        Map<Object, Object> dataSources = new ConcurrentHashMap<>();
        // Keys count from 1 in URL order, so orders with two URLs gives orders_1 and orders_2;
        // these are the keys a holder must carry.
        int index = 1;
        for (String url : config.getUrls()) {
            DataSource dataSource = dataSourceFactory.createDataSource(url, config.getUsername(),
                    config.getPassword(), config.getDriverClassName());
            dataSources.put(dbName + "_" + index, dataSource);
            index++;
        }

        MultiRouting multiRouting = MultiRouting.builder()
                .dbName(dbName)
                .username(config.getUsername())
                .password(config.getPassword())
                .driverClassName(config.getDriverClassName())
                .contextHolder(contextHolder)
                .build();
        // The builder only fills fields, so this call registers the pools and re-resolves routing.
        multiRouting.setTargetDataSources(dataSources);

        return multiRouting;
    }
}
