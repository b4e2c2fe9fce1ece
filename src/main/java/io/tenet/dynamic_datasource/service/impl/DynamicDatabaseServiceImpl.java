/*
 * Manages per-database connection pools held in a shared map keyed by database name, alongside a
 * map of context holders with the same keys. refresh builds a unique key for each Postgres
 * instance and creates and registers a Hikari pool for any instance that
 * DataSourceManager.checkStatus does not accept. change visits every database, finds its leader
 * entry and moves the context from the leader to the replica. close collects the keys of the
 * listed instances and passes them to DataSourceManager.remove.
 */
package io.tenet.dynamic_datasource.service.impl;

import com.zaxxer.hikari.HikariDataSource;

import io.tenet.dynamic_datasource.context.DataSourceContextHolder;
import io.tenet.dynamic_datasource.datasource.MultiRouting;
import io.tenet.dynamic_datasource.exception.DataSourceFailedConnectionException;
import io.tenet.dynamic_datasource.exception.PostgresEmptySource;
import io.tenet.dynamic_datasource.exception.SwitchFailedException;
import io.tenet.dynamic_datasource.model.DataSourceDTO;
import io.tenet.dynamic_datasource.model.PostgresConnectionInfo;
import io.tenet.dynamic_datasource.service.DynamicDatabaseService;
import io.tenet.dynamic_datasource.utils.DataSourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates a builder and a constructor over all four fields; change reads a context holder
 * for every key in dsActivePools, so contextHolderMap needs the same keys.
 */
@Builder
@AllArgsConstructor
public class DynamicDatabaseServiceImpl implements DynamicDatabaseService {
    private static final Logger log = LoggerFactory.getLogger(DynamicDatabaseServiceImpl.class);

    /**
     * The outer key is the database name from MultiRouting.getDbName, and each inner map is handed
     * to the DataSourceManager helpers.
     */
    private final Map<String, Map<String, DataSourceDTO>> dsActivePools;
    private final Map<String, DataSourceContextHolder> contextHolderMap;
    /**
     * These names are passed to DataSourceManager to pick the leader and replica entries out of a
     * pool.
     */
    private final String leaderName;
    private final String replicaName;


    @Override
    public void refresh(List<PostgresConnectionInfo> postgresList, MultiRouting dsMultiRouting) {
        // An empty list is rejected with PostgresEmptySource before any pool is looked up or
        // created.
        if (postgresList.isEmpty()) {
            throw new PostgresEmptySource("No postgres info was accepted");
        }
        log.info("Starting refresh of data sources. Received {} postgres instances.", postgresList.size());

        // Every instance goes to the same pool, the one for dsMultiRouting's database, because the
        // lookup does not depend on the instance.
        for (PostgresConnectionInfo postgres : postgresList) {
            String dbKey = dsMultiRouting.getDbName();
            Map<String, DataSourceDTO> dsActivePool = dsActivePools.get(dbKey);
            handleRefreshForDB(postgres, dsActivePool, dsMultiRouting);
        }
    }

    @Override
    public void change() {
        for (Map.Entry<String, Map<String, DataSourceDTO>> entry : dsActivePools.entrySet()) {
            String dbKey = entry.getKey();
            Map<String, DataSourceDTO> dsActivePool = entry.getValue();
            DataSourceContextHolder contextHolder = contextHolderMap.get(dbKey);

            DataSourceDTO dsLeader = DataSourceManager.findLeaderDataSource(dsActivePool, leaderName);
            if (dsLeader == null) {
                log.warn("No leader data source found in the active pool for DB '{}'.", dbKey);
                // Throwing here ends the loop, so databases not yet visited stay unswitched while
                // those already visited keep their new context.
                throw new SwitchFailedException("Leader data source not found for DB " + dbKey);
            }
            // With no context set, the leader's key is used; for example, an empty context with
            // leader key A gives curContext A, which matches the leader, so the context moves to
            // the replica.
            String curContext = contextHolder.getDataSourceContext().orElse(dsLeader.getDsKey());
            log.info("Switching data source for DB '{}'. Current context: {}", dbKey, curContext);
            handleSwitch(dsLeader, curContext, dsActivePool, contextHolder);
        }
    }

    @Override
    public void close(List<PostgresConnectionInfo> infoList, MultiRouting dsMultiRouting) {
        // Keys come from the same buildUniqueKey call as in refresh, so they match the keys that
        // pools were registered under; duplicate instances collapse into one key.
        Set<String> postgresNames = infoList.stream()
                .map(info -> DataSourceManager.buildUniqueKey(info, dsMultiRouting))
                .collect(Collectors.toSet());
        log.info("Closing unused data sources. Active members: {}", postgresNames);

        Map<String, DataSourceDTO> dsActivePool = dsActivePools.get(dsMultiRouting.getDbName());
        String dbKey = dsMultiRouting.getDbName();
        DataSourceContextHolder contextHolder = contextHolderMap.get(dbKey);

        handleClose(postgresNames, dsMultiRouting, dsActivePool, contextHolder);
    }

    private void handleRefreshForDB(PostgresConnectionInfo postgres, Map<String, DataSourceDTO> dsActivePool, MultiRouting dsMultiRouting) {
        List<DataSourceDTO> dsNewList = new ArrayList<>();
        String dsKey = DataSourceManager.buildUniqueKey(postgres, dsMultiRouting);

        // When checkStatus returns true for this key, no pool is created and nothing is logged.
        if (DataSourceManager.checkStatus(postgres, dsKey, dsActivePool)) {
            return;
        }

        try {
            HikariDataSource dsNew = DataSourceManager.create(postgres.getHost(), postgres.getPort(), dsKey, dsMultiRouting);
            DataSourceDTO dsNewDTO = DataSourceManager.add(postgres.getHost(), postgres.getPort(), dsKey, dsMultiRouting.getDbName(), postgres.getRole(), dsNew, dsMultiRouting, dsActivePool);
            dsNewList.add(dsNewDTO);
            log.info("Data source '{}' created successfully for DB '{}'.", dsKey, dsMultiRouting.getDbName());
        } catch (DataSourceFailedConnectionException e) {
            log.error("Error creating data source '{}': {}", dsKey, e.getMessage());
        }

        // dsNewList holds at most one entry per call, so the logged count is 0 or 1.
        if (dsNewList.isEmpty()) {
            log.info("No new data sources added during refresh for DB '{}'.", dsMultiRouting.getDbName());
        } else {
            log.info("Added {} new data sources during refresh for DB '{}'.", dsNewList.size(), dsMultiRouting.getDbName());
        }
    }

    private void handleSwitch(DataSourceDTO dsLeader, String curContext, Map<String, DataSourceDTO> dsActivePool, DataSourceContextHolder contextHolder) {
        if (dsLeader == null) {
            log.error("No leader data source found in the active pool.");
            throw new SwitchFailedException("Leader data source not found.");
        }

        // Check if we're switching from leader to replica
        if (curContext.equals(dsLeader.getDsKey())) {
            // Only a context equal to the leader key moves, to the replica found by replicaName;
            // any other key is left unchanged, so repeated calls never switch back to the leader.
            DataSourceDTO dsReplica = DataSourceManager.findReplicaDataSource(dsActivePool, replicaName);
            contextHolder.setDataSourceContext(dsReplica.getDsKey());
            log.info("Switched to replica data source '{}'.", dsReplica.getDsKey());
        } else {
            log.info("Already on replica data source '{}', no switch necessary. Leader: {}", curContext, dsLeader.getDsKey());
        }
    }

    private void handleClose(Set<String> infoNames, MultiRouting dsMultiRouting, Map<String, DataSourceDTO> dsActivePool, DataSourceContextHolder contextHolder) {
        // The returned list is used only for its size in the log.
        List<DataSourceDTO> dsClosedList = DataSourceManager.remove(infoNames, dsMultiRouting, dsActivePool, contextHolder);
        if (dsClosedList.isEmpty()) {
            log.info("No data sources were closed for DB '{}'.", dsMultiRouting.getDbName());
        } else {
            log.info("Closed {} data sources for DB '{}'.", dsClosedList.size(), dsMultiRouting.getDbName());
        }
    }
}
