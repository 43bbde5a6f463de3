// Replacement of the runtime library io.aether.gradle.plugin:db-support-utils (not served here),
// written from what GenerateDbSupportTask generates; see README.
package io.aether.utils.dbSupport;

import java.util.Map;

/** The columns of an existing table, keyed by lower-case column name. */
public class TableInfo {
    private final Map<String, ColumnInfo> columns;

    public TableInfo(Map<String, ColumnInfo> columns) {
        this.columns = columns;
    }

    public boolean hasColumn(String name) {
        return columns.containsKey(name.toLowerCase());
    }

    public ColumnInfo getColumn(String name) {
        return columns.get(name.toLowerCase());
    }
}
