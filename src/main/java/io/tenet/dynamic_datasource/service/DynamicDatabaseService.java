/*
 * Declares three operations on data sources: refresh and close take Postgres connection info with
 * a routing descriptor, while change takes nothing.
 */
package io.tenet.dynamic_datasource.service;

import io.tenet.dynamic_datasource.datasource.MultiRouting;
import io.tenet.dynamic_datasource.model.PostgresConnectionInfo;

import java.util.List;

public interface DynamicDatabaseService {
    void refresh(List<PostgresConnectionInfo> postgresList, MultiRouting dsMultiRouting);
    void change();
    void close(List<PostgresConnectionInfo> infoList,MultiRouting dsMultiRouting);
}
