package io.tenet.dynamic_datasource.context;

import java.util.Optional;

/**
 * Holds one key in a volatile field, so every caller sharing an instance sees the same key.
 */
public class DataSourceContextHolder {
    private volatile String contextHolder = null;

    public void setDataSourceContext(String dsKey) {
        this.contextHolder = dsKey;
    }

    /**
     * Empty until a key is set, and again after clearing.
     */
    public Optional<String> getDataSourceContext() {
        return Optional.ofNullable(this.contextHolder);
    }

    public void clearDataSourceContext() {
        this.contextHolder = null;
    }
}
