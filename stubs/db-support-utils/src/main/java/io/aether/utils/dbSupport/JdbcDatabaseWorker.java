// Replacement of the runtime library io.aether.gradle.plugin:db-support-utils (not served here),
// written from what GenerateDbSupportTask generates; see README.
package io.aether.utils.dbSupport;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runs prepared statements on a JDBC URL, one connection a call. */
public class JdbcDatabaseWorker {
    private final String url;

    public JdbcDatabaseWorker(String url) {
        this.url = url;
    }

    public <T> List<T> executeSelect(String sql, Object[] params, IEntityMetadata<T> metadata) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement statement = prepare(connection, sql, params, Statement.NO_GENERATED_KEYS);
             ResultSet resultSet = statement.executeQuery()) {
            List<T> rows = new ArrayList<>();
            while (resultSet.next()) {
                rows.add(metadata.mapRow(resultSet));
            }
            return rows;
        }
    }

    public int executeUpdate(String sql, Object[] params) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement statement = prepare(connection, sql, params, Statement.NO_GENERATED_KEYS)) {
            return statement.executeUpdate();
        }
    }

    /** Returns the key that the database generated for the inserted row, or null. */
    public Object executeInsert(String sql, Object[] params) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement statement = prepare(connection, sql, params, Statement.RETURN_GENERATED_KEYS)) {
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                return keys.next() ? keys.getObject(1) : null;
            }
        }
    }

    public void initializeTable(String table, String createSql) throws SQLException {
        executeUpdate(createSql, new Object[0]);
    }

    public void addColumn(String table, String column, String type, String constraints) throws SQLException {
        executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type + " " + constraints, new Object[0]);
    }

    public boolean isTypeCompatible(String expected, String actual) {
        return expected.equalsIgnoreCase(actual);
    }

    /** The table's columns from the database's metadata, or null when the table is absent. */
    TableInfo getTableInfo(String table) throws SQLException {
        Map<String, ColumnInfo> columns = new HashMap<>();
        try (Connection connection = DriverManager.getConnection(url);
             ResultSet resultSet = connection.getMetaData().getColumns(null, null, table, null)) {
            while (resultSet.next()) {
                columns.put(resultSet.getString("COLUMN_NAME").toLowerCase(), new ColumnInfo(resultSet.getString("TYPE_NAME")));
            }
        }
        return columns.isEmpty() ? null : new TableInfo(columns);
    }

    private PreparedStatement prepare(Connection connection, String sql, Object[] params, int keys) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql, keys);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
