// Replacement of the runtime library io.aether.gradle.plugin:db-support-utils (not served here),
// written from what GenerateDbSupportTask generates; see README.
package io.aether.utils.dbSupport;

import java.util.concurrent.Executor;

/** Holds the registered entity metadata, the executor of their asynchronous calls and the worker. */
public interface IDatabaseManager {
    void registerEntity(IEntityMetadata<?> metadata);

    /** Brings every registered entity's table in line with its metadata. */
    void initialize() throws Exception;

    Executor getExecutor();

    JdbcDatabaseWorker getWorker();
}
