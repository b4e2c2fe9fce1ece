package io.tenet.dynamic_datasource.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * One cluster member; role is compared with the configured leader and replica names.
 */
@Data
@Builder
@AllArgsConstructor
public class PostgresConnectionInfo {
    private String host;
    private int port;
    private String role;
}
