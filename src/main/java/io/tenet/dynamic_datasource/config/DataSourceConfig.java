package io.tenet.dynamic_datasource.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Turns on binding for both properties classes so they can be injected as beans.
 */
@Configuration
@EnableConfigurationProperties({DataSourceRoutingProperties.class, DataSourceProperties.class})
public class DataSourceConfig {
}
