// Replacement of the runtime library io.aether.gradle.plugin:db-support-utils (not served here),
// written from what GenerateDbSupportTask generates; see README.
package io.aether.utils.dbSupport;

/** A column of an existing table, as the database describes it. */
public class ColumnInfo {
    private final String type;

    public ColumnInfo(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
