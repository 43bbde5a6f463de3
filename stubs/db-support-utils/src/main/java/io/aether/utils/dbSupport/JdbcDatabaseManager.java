// Replacement of the runtime library io.aether.gradle.plugin:db-support-utils (not served here),
// written from what GenerateDbSupportTask generates; see README.
package io.aether.utils.dbSupport;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The database manager on a JDBC URL; one daemon thread runs the asynchronous calls in order. */
public class JdbcDatabaseManager implements IDatabaseManager {
    private final Map<Class<?>, IEntityMetadata<?>> entities = new LinkedHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "db-support");
        thread.setDaemon(true);
        return thread;
    });
    private final JdbcDatabaseWorker worker;

    public JdbcDatabaseManager(String url) {
        this.worker = new JdbcDatabaseWorker(url);
    }

    @Override
    public void registerEntity(IEntityMetadata<?> metadata) {
        entities.put(metadata.getEntityClass(), metadata);
    }

    @Override
    public void initialize() throws Exception {
        for (IEntityMetadata<?> metadata : entities.values()) {
            metadata.validateAndUpdateTable(worker.getTableInfo(metadata.getTableName()));
        }
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }

    @Override
    public JdbcDatabaseWorker getWorker() {
        return worker;
    }
}
