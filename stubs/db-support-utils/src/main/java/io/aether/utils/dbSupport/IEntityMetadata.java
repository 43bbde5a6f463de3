// Replacement of the runtime library io.aether.gradle.plugin:db-support-utils (not served here),
// written from what GenerateDbSupportTask generates; see README.
package io.aether.utils.dbSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Consumer;

/** What a generated <Entity>Metadata class offers for its entity. */
public interface IEntityMetadata<T> {
    Class<T> getEntityClass();

    String getTableName();

    String getCreateTableSql();

    T mapRow(ResultSet resultSet) throws SQLException;

    /** Creates the table when tableInfo is null, otherwise adds missing columns and checks types. */
    void validateAndUpdateTable(TableInfo tableInfo) throws SQLException;

    void findById(Object id, Consumer<T> resultHandler, Consumer<Exception> errorHandler);

    void save(T entity, Consumer<T> resultHandler, Consumer<Exception> errorHandler);

    void deleteById(Object id, Consumer<Boolean> resultHandler, Consumer<Exception> errorHandler);

    void deleteAll(Consumer<Boolean> resultHandler, Consumer<Exception> errorHandler);

    void findAll(Consumer<List<T>> resultHandler, Consumer<Exception> errorHandler);

    IDatabaseManager getDatabaseManager();
}
