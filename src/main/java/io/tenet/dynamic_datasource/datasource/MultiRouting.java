/*
 * Routes each connection request to one keyed target, reading the key from a context holder shared
 * with other beans. Every change to the targets writes into its own concurrent map, then re-runs
 * the parent's afterPropertiesSet, which rebuilds the resolved map the parent routes by.
 */
package io.tenet.dynamic_datasource.datasource;

import io.micrometer.common.lang.NonNullApi;
import io.tenet.dynamic_datasource.context.DataSourceContextHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

@Builder
@AllArgsConstructor
@Getter
@NonNullApi
public class MultiRouting extends AbstractRoutingDataSource {
    private static final Logger log = LoggerFactory.getLogger(MultiRouting.class);

    @Builder.Default
    private Map<Object, Object> targetDataSources = defaultTargetDataSources();
    private String dbName;
    private String username;
    private String password;
    private String driverClassName;
    private DataSourceContextHolder contextHolder;

    public MultiRouting() {
        this.targetDataSources = defaultTargetDataSources();
    }


    @Override
    protected Object determineCurrentLookupKey() {
        // An empty holder gives a null key, which the parent answers with its default target if
        // one was set.
        return contextHolder.getDataSourceContext().orElse(null);
    }

    // Merges the given sources into the existing map and re-resolves the routing targets.
    @Override
    public void setTargetDataSources(Map<Object, Object> targetDataSources) {
        // Existing keys stay; a key given again replaces its source.
        this.targetDataSources.putAll(targetDataSources);
        super.setTargetDataSources(this.targetDataSources);
        super.afterPropertiesSet();
    }

    public void addDataSource(DataSource ds, String dsKey) {
        // A null source or key throws, as the map is concurrent.
        targetDataSources.put(dsKey, ds);
        super.setTargetDataSources(targetDataSources);
        super.afterPropertiesSet();
    }

    public void removeDataSource(String dsKey) {
        targetDataSources.remove(dsKey);
        this.setTargetDataSources(targetDataSources);
        afterPropertiesSet();
        log.info("Removed data source by key: {}", dsKey);
    }

    private static Map<Object, Object> defaultTargetDataSources() {
        return new ConcurrentHashMap<>();
    }

}
