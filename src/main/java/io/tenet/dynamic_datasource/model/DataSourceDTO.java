package io.tenet.dynamic_datasource.model;

import com.zaxxer.hikari.HikariDataSource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * One pooled member of a database, kept in the active pool under its dsKey.
 */
@Data
@Builder
@AllArgsConstructor
public class DataSourceDTO {
    private String host;
    private int port;
    private String dsKey;
    private String dbName;
    private String role;
    private HikariDataSource dataSource;
}
