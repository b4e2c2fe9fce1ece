/*
 * Three labels for a data source: already present, role changed, or new.
 */
package io.tenet.dynamic_datasource.enums;

public enum DataSourceStatus {
    EXISTS, ROLE_CHANGED, NEW
}
