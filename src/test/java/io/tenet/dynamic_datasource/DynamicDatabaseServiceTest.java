/*
 * Tests the dynamic service against two local Postgres servers on ports 5432 and 5433, using the
 * beans of the "orders" database. Each test refreshes the active pool with member lists, switches
 * with change() and checks which server the router reaches by asking it for its port. tearDown
 * closes with an empty member list and clears the routing context, so every test starts from the
 * targets the router was built with at startup.
 */
package io.tenet.dynamic_datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zaxxer.hikari.HikariDataSource;

import io.tenet.dynamic_datasource.context.DataSourceContextHolder;
import io.tenet.dynamic_datasource.datasource.MultiRouting;
import io.tenet.dynamic_datasource.datasource.factory.MultiRoutingFactory;
import io.tenet.dynamic_datasource.exception.PostgresEmptySource;
import io.tenet.dynamic_datasource.exception.ResourceNotFound;
import io.tenet.dynamic_datasource.exception.SwitchFailedException;
import io.tenet.dynamic_datasource.model.PostgresConnectionInfo;
import io.tenet.dynamic_datasource.service.DynamicDatabaseService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Runs against the two local servers of .ci/run; orders gets a second configured URL here.
 */
@SpringBootTest(properties = "spring.datasource.dbs.orders.urls="
        + "jdbc:postgresql://localhost:5432/orders,jdbc:postgresql://localhost:5433/orders")
class DynamicDatabaseServiceTest {
    /**
     * These two members give the keys orders_localhost_5432 and orders_localhost_5433 that the
     * assertions look for.
     */
    private static final PostgresConnectionInfo LEADER = new PostgresConnectionInfo("localhost", 5432, "leader");
    private static final PostgresConnectionInfo REPLICA = new PostgresConnectionInfo("localhost", 5433, "replica");

    @Autowired
    private DynamicDatabaseService service;
    @Autowired
    private Map<String, MultiRouting> multiRoutingMap;
    @Autowired
    private Map<String, DataSourceContextHolder> contextHolderMap;
    @Autowired
    private MultiRoutingFactory multiRoutingFactory;

    private MultiRouting orders;
    private DataSourceContextHolder holder;

    @BeforeEach
    void setUp() {
        // Both beans are looked up by the database name, matching the spring.datasource.dbs entry.
        orders = multiRoutingMap.get("orders");
        holder = contextHolderMap.get("orders");
    }

    @AfterEach
    void tearDown() {
        // An empty list keeps no member, as closeDropsUnlistedMembers shows for a one-member list.
        service.close(List.of(), orders);
        holder.clearDataSourceContext();
    }

    @Test
    void refreshPoolsReachableMembersOnceAndTakesOverRoles() {
        // Nothing listens on port 5499, so that member cannot connect; the refresh still pools the
        // other two, as the assertion checks.
        List<PostgresConnectionInfo> members = List.of(LEADER,
                new PostgresConnectionInfo("localhost", 5499, "replica"), REPLICA);
        service.refresh(members, orders);
        // The snapshot holds the pool instances, and the equality check after a second refresh
        // shows no member got a new pool.
        Map<Object, DataSource> targets = Map.copyOf(orders.getResolvedDataSources());
        assertThat(targets).containsKeys("orders_localhost_5432", "orders_localhost_5433")
                .doesNotContainKey("orders_localhost_5499");

        service.refresh(members, orders);
        assertThat(orders.getResolvedDataSources()).isEqualTo(targets);

        // The roles are swapped on the same two servers, so change() now picks 5432 as the
        // replica.
        service.refresh(List.of(new PostgresConnectionInfo("localhost", 5432, "replica"),
                new PostgresConnectionInfo("localhost", 5433, "leader")), orders);
        service.change();
        assertThat(holder.getDataSourceContext()).contains("orders_localhost_5432");

        // An empty member list is rejected with PostgresEmptySource.
        assertThatThrownBy(() -> service.refresh(List.of(), orders)).isInstanceOf(PostgresEmptySource.class);
    }

    @Test
    void changeRoutesToTheReplica() throws SQLException, InterruptedException {
        // Before any refresh nothing is pooled, and the switch fails with SwitchFailedException.
        assertThatThrownBy(service::change).isInstanceOf(SwitchFailedException.class);

        service.refresh(List.of(LEADER, REPLICA), orders);
        // A request thread waiting on the holder must see the key that change() sets on this one;
        // it spins first, so that its compiled loop would keep a stale read of a plain field.
        AtomicReference<String> seenByReader = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            Optional<String> key;
            while ((key = holder.getDataSourceContext()).isEmpty()) {
            }
            seenByReader.set(key.get());
        });
        reader.setDaemon(true);
        reader.start();
        Thread.sleep(500);
        service.change();
        assertThat(holder.getDataSourceContext()).contains("orders_localhost_5433");
        // The port the server reports confirms that the router really connects to the replica.
        assertThat(port()).isEqualTo(5433);
        reader.join(2000);
        assertThat(seenByReader).hasValue("orders_localhost_5433");

        // A second change() keeps the context on the same replica key.
        service.change();
        assertThat(holder.getDataSourceContext()).contains("orders_localhost_5433");
    }

    @Test
    void closeDropsUnlistedMembers() {
        service.refresh(List.of(LEADER, REPLICA), orders);
        service.change();
        // The pool is taken before close, because close removes it from the router's targets.
        HikariDataSource replicaPool = (HikariDataSource) orders.getResolvedDataSources().get("orders_localhost_5433");

        service.close(List.of(LEADER), orders);
        assertThat(replicaPool.isClosed()).isTrue();
        assertThat(orders.getResolvedDataSources()).containsKey("orders_localhost_5432")
                .doesNotContainKey("orders_localhost_5433");
        // The context is emptied because it named the dropped replica's key.
        assertThat(holder.getDataSourceContext()).isEmpty();
        // The replica is gone from the active pool too, so there is nothing to switch to.
        assertThatThrownBy(service::change).isInstanceOf(ResourceNotFound.class);
    }

    @Test
    void routerHasOneTargetPerConfiguredUrl() throws SQLException {
        // Targets made at startup are numbered from 1 in the order of the configured URLs, so
        // orders_1 is port 5432 and orders_2 is port 5433.
        assertThat(orders.getResolvedDataSources()).containsOnlyKeys("orders_1", "orders_2");
        holder.setDataSourceContext("orders_1");
        assertThat(port()).isEqualTo(5432);
        holder.setDataSourceContext("orders_2");
        assertThat(port()).isEqualTo(5433);

        // A database name with no configuration is rejected with IllegalArgumentException.
        assertThatThrownBy(() -> multiRoutingFactory.create("unknown", new DataSourceContextHolder()))
                .isInstanceOf(IllegalArgumentException.class);
    }

    private int port() throws SQLException {
        try (Connection connection = orders.getConnection();
             ResultSet result = connection.createStatement().executeQuery("SHOW port")) {
            result.next();
            return result.getInt(1);
        }
    }
}
