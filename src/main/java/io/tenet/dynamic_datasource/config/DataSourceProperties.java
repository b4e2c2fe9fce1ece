package io.tenet.dynamic_datasource.config;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from spring.datasource.dbs, one entry per database name, e.g. the orders.urls key.
 */
@Data
@ConfigurationProperties(prefix = "spring.datasource")
public class DataSourceProperties {
    private Map<String, DataSourceConfig> dbs;

    @Data
    public static class DataSourceConfig {
        private List<String> urls;
        private String username;
        private String password;
        private String driverClassName;
    }
}
