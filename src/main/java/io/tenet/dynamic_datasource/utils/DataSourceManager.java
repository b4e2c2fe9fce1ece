/*
 * Keeps one database's active pool, a map from member key to DataSourceDTO, in step with that
 * database's MultiRouting router. buildUniqueKey gives each member its key, and checkStatus tells
 * whether the member is already pooled. create opens and checks a Hikari pool, and add records it
 * in both the map and the router. remove drops members no longer listed from both, and the role
 * lookups scan the map for the first member with a given role.
 */
package io.tenet.dynamic_datasource.utils;

import com.zaxxer.hikari.HikariDataSource;

import io.tenet.dynamic_datasource.context.DataSourceContextHolder;
import io.tenet.dynamic_datasource.datasource.MultiRouting;
import io.tenet.dynamic_datasource.datasource.factory.DataSourceFactory;
import io.tenet.dynamic_datasource.enums.DataSourceStatus;
import io.tenet.dynamic_datasource.exception.DataSourceFailedConnectionException;
import io.tenet.dynamic_datasource.exception.DataSourceNotCloseException;
import io.tenet.dynamic_datasource.exception.ResourceNotFound;
import io.tenet.dynamic_datasource.model.DataSourceDTO;
import io.tenet.dynamic_datasource.model.PostgresConnectionInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static steps of the service on one database's active pool, keyed by dsKey.
 */
public class DataSourceManager {
    private static final Logger log = LoggerFactory.getLogger(DataSourceManager.class);

    // One key per member of one database, e.g. "orders_localhost_5433".
    public static String buildUniqueKey(PostgresConnectionInfo info, MultiRouting dsMultiRouting) {
        // The database name comes first, so the same host and port serving two databases still
        // yield two keys.
        return dsMultiRouting.getDbName() + "_" + info.getHost() + "_" + info.getPort();
    }

    /**
     * True when the member is already pooled; a changed role is taken over by the pooled entry.
     */
    public static boolean checkStatus(PostgresConnectionInfo info, String dsKey, Map<String, DataSourceDTO> dsActivePool) {
        // No entry gives NEW, an equal role gives EXISTS, and any other role gives ROLE_CHANGED;
        // e.g. pooled "leader" against incoming "replica" gives ROLE_CHANGED.
        DataSourceDTO pooled = dsActivePool.get(dsKey);
        DataSourceStatus status = pooled == null ? DataSourceStatus.NEW
                : pooled.getRole().equals(info.getRole()) ? DataSourceStatus.EXISTS : DataSourceStatus.ROLE_CHANGED;
        if (status == DataSourceStatus.ROLE_CHANGED) {
            log.info("Data source '{}' changed role from {} to {}.", dsKey, pooled.getRole(), info.getRole());
            // Only the role is updated in place; the pool, host and port of the entry stay as they
            // were.
            pooled.setRole(info.getRole());
        }
        // EXISTS and ROLE_CHANGED both return true, so a caller that creates pools only on false
        // never opens a second pool for a member.
        return status != DataSourceStatus.NEW;
    }

    // Opens one connection to check the member; a pool that cannot connect is closed again.
    public static HikariDataSource create(String host, int port, String dsKey, MultiRouting dsMultiRouting) {
        String url = "jdbc:postgresql://" + host + ":" + port + "/" + dsMultiRouting.getDbName();
        HikariDataSource dataSource = new DataSourceFactory().createDataSource(url, dsMultiRouting.getUsername(),
                dsMultiRouting.getPassword(), dsMultiRouting.getDriverClassName());
        // Naming the pool by dsKey lets Hikari's own logging tell the members apart.
        dataSource.setPoolName(dsKey);
        // The connection is only a reachability check; try-with-resources hands it back to the
        // pool at once.
        try (Connection ignored = dataSource.getConnection()) {
            return dataSource;
        } catch (SQLException e) {
            // The pool is closed before throwing, so a member that cannot connect leaves no open
            // pool behind.
            dataSource.close();
            throw new DataSourceFailedConnectionException("Failed to connect to " + url + ": " + e.getMessage());
        }
    }

    public static DataSourceDTO add(String host, int port, String dsKey, String dbName, String role,
                                    HikariDataSource dataSource, MultiRouting dsMultiRouting,
                                    Map<String, DataSourceDTO> dsActivePool) {
        DataSourceDTO dto = new DataSourceDTO(host, port, dsKey, dbName, role, dataSource);
        // The map and the router are filled together; a key in one but not the other would let
        // routing and role lookups disagree.
        dsActivePool.put(dsKey, dto);
        dsMultiRouting.addDataSource(dataSource, dsKey);
        return dto;
    }

    /**
     * Closes every pooled member whose key is not among the names, and returns those closed.
     */
    public static List<DataSourceDTO> remove(Set<String> names, MultiRouting dsMultiRouting,
                                             Map<String, DataSourceDTO> dsActivePool,
                                             DataSourceContextHolder contextHolder) {
        List<DataSourceDTO> closed = new ArrayList<>();
        // Iterating a copy lets the loop remove entries from the map without disturbing its own
        // iteration.
        for (DataSourceDTO dto : List.copyOf(dsActivePool.values())) {
            String dsKey = dto.getDsKey();
            // names hold dsKeys, not hosts; an empty set closes every pooled member.
            if (names.contains(dsKey)) {
                continue;
            }
            dsMultiRouting.removeDataSource(dsKey);
            dsActivePool.remove(dsKey);
            // The context is cleared only when it names the key being dropped; a context pointing
            // at another member stays.
            if (contextHolder.getDataSourceContext().filter(dsKey::equals).isPresent()) {
                contextHolder.clearDataSourceContext();
            }
            dto.getDataSource().close();
            if (!dto.getDataSource().isClosed()) {
                // Throwing ends the loop: members already handled are closed and removed but not
                // returned, and later ones stay pooled.
                throw new DataSourceNotCloseException("Data source was not closed: " + dsKey);
            }
            closed.add(dto);
        }
        return closed;
    }

    /**
     * Returns null when no member holds the leader role, while the replica lookup below throws
     * instead.
     */
    public static DataSourceDTO findLeaderDataSource(Map<String, DataSourceDTO> dsActivePool, String leaderName) {
        return findByRole(dsActivePool, leaderName).orElse(null);
    }

    public static DataSourceDTO findReplicaDataSource(Map<String, DataSourceDTO> dsActivePool, String replicaName) {
        return findByRole(dsActivePool, replicaName)
                .orElseThrow(() -> new ResourceNotFound("Replica data source not found in the active pool."));
    }

    private static Optional<DataSourceDTO> findByRole(Map<String, DataSourceDTO> dsActivePool, String role) {
        // With several members sharing a role, the map's iteration order decides which one is
        // returned.
        return dsActivePool.values().stream().filter(dto -> role.equals(dto.getRole())).findFirst();
    }
}
