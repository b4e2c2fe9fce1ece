package io.tenet.dynamic_datasource.context;

import java.util.Optional;

/**
 * Holds one key in a volatile field, so every caller sharing an instance sees the same key.
 */
public class DataSourceContextHolder {
    private volatile String dataSourceContext = null;

    public void setDataSourceContext(String dsKey) {
        this.dataSourceContext = dsKey;
    }

    /**
     * Empty until a key is set, and again after clearing.
     */
    public Optional<String> getDataSourceContext() {
        return Optional.ofNullable(this.dataSourceContext);
    }

    public void clearDataSourceContext() {
        this.dataSourceContext = null;
    }
}
