/*
 * Binds the leader and replica names under spring.datasource.routing, which DataSourceConfig
 * passes to the database service.
 */
package io.tenet.dynamic_datasource.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "spring.datasource.routing")
public class DataSourceRoutingProperties {
    private String leaderName;
    private String replicaName;
}
