/*
 * Builds HikariCP pools; all three overloads share one helper that sets the URL, credentials and
 * driver class, then each applies its own sizing and timeouts.
 */
package io.tenet.dynamic_datasource.datasource.factory;

import com.zaxxer.hikari.HikariDataSource;

import org.springframework.stereotype.Component;

@Component
public class DataSourceFactory {
    /**
     * Fixed settings: at most 10 connections, 5 kept idle, each retired after 600000 ms (10
     * minutes), and a 30000 ms (30 second) wait for a free connection.
     */
    public HikariDataSource createDataSource(String url, String username, String password,
                                             String driverClassName) {
        HikariDataSource dataSource = getHikariDataSource(url, username,
                password, driverClassName);
        dataSource.setMaximumPoolSize(10);
        dataSource.setMinimumIdle(5);
        dataSource.setMaxLifetime(600000);
        dataSource.setConnectionTimeout(30000);
        return dataSource;
    }

    /**
     * Minimum idle and maximum lifetime are left to HikariCP's defaults, where minimum idle equals
     * the maximum pool size.
     */
    public HikariDataSource createDataSource(String url, String username, String password,
                                             String driverClassName, int maxPoolSize,
                                             long connectionTimeout) {
        HikariDataSource dataSource = getHikariDataSource(url, username,
                password, driverClassName);
        dataSource.setMaximumPoolSize(maxPoolSize);
        dataSource.setConnectionTimeout(connectionTimeout);
        return dataSource;
    }

    /**
     * Every sizing value comes from the caller; the timeouts are in milliseconds.
     */
    public HikariDataSource createDataSource(String url, String username, String password,
                                             String driverClassName, int maxPoolSize,
                                             int minIdle, long connectionTimeout, long maxLifeTime) {
        HikariDataSource dataSource = getHikariDataSource(url, username, password, driverClassName);
        dataSource.setMaximumPoolSize(maxPoolSize);
        dataSource.setMinimumIdle(minIdle);
        dataSource.setConnectionTimeout(connectionTimeout);
        dataSource.setMaxLifetime(maxLifeTime);
        return dataSource;
    }

    private HikariDataSource getHikariDataSource(String url, String username, String password, String driverClassName) {
        // The no-argument constructor opens nothing; the pool starts on the first getConnection,
        // so a bad URL or password surfaces there.
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(url);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        dataSource.setDriverClassName(driverClassName);
        return dataSource;
    }
}
