/*
 * Generates, compiles and loads a User entity's Metadata class, then runs its asynchronous save,
 * find and delete methods against a SQLite file. The two static helpers are also used by
 * GenerateDbSupportTaskTest.
 */
package io.aether.dbSupport

import io.aether.utils.dbSupport.JdbcDatabaseManager
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

class GeneratedCrudTest {

    @TempDir
    File projectDir

    /** Calls an asynchronous generated method with a result and an error handler and waits for the result. */
    static Object await(Closure call) {
        // Each generated method reports through one of two Consumer callbacks, and the future
        // turns that into a blocking result. An error is rethrown wrapped in an
        // ExecutionException, and the wait times out after 10 seconds if neither callback is
        // called.
        def result = new CompletableFuture()
        call({ result.complete(it) } as Consumer, { result.completeExceptionally(it) } as Consumer)
        result.get(10, TimeUnit.SECONDS)
    }

    /** Generates and compiles the sources and registers them on the manager. */
    static ClassLoader setUp(File projectDir, Map<String, String> sources, JdbcDatabaseManager manager) {
        def loader = GradleHost.generateAndCompile(GradleHost.project(projectDir, sources))
        // Registration creates or checks the tables, so the manager is ready before any Metadata
        // instance is used.
        loader.loadClass('io.aether.utils.dbSupport.DatabaseRegistrations').registerAllAndInitialize(manager)
        loader
    }

    @Test
    void 'generated metadata creates the table and saves, finds, lists and deletes entities'() {
        def manager = new JdbcDatabaseManager("jdbc:sqlite:${new File(projectDir, 'test.db')}")
        def loader = setUp(projectDir, ['shop/User.java': '''
            package shop;
            import io.aether.utils.dbSupport.*;
            @DBEntity
            public class User {
                @Id private Integer id;
                private String name;
                public Integer getId() { return id; }
                public void setId(Integer id) { this.id = id; }
                public String getName() { return name; }
                public void setName(String name) { this.name = name; }
            }'''], manager)
        def users = loader.loadClass('io.aether.utils.dbSupport.UserMetadata').newInstance(manager)
        def ada = loader.loadClass('shop.User').newInstance()
        ada.name = 'Ada'

        // An unset id means insert, and the generated key 1 is written back into ada.
        assert await { ok, error -> users.save(ada, ok, error) }.id == 1
        ada.name = 'Ada L.'
        // ada now has id 1, so this save updates her row instead of inserting a new one.
        await { ok, error -> users.save(ada, ok, error) }
        assert await { ok, error -> users.findById(1, ok, error) }.name == 'Ada L.'
        // An id with no row gives null rather than an error.
        assert await { ok, error -> users.findById(9, ok, error) } == null
        def bob = loader.loadClass('shop.User').newInstance()
        bob.name = 'Bob'
        await { ok, error -> users.save(bob, ok, error) }
        // findAll returns the rows in insertion order here: the updated Ada, then Bob.
        assert await { ok, error -> users.findAll(ok, error) }*.name == ['Ada L.', 'Bob']
        // deleteById reports whether a row was removed, so the second call for the same id returns
        // false.
        assert await { ok, error -> users.deleteById(1, ok, error) }
        assert !await { ok, error -> users.deleteById(1, ok, error) }
        assert await { ok, error -> users.deleteAll(ok, error) }
        assert await { ok, error -> users.findAll(ok, error) }.isEmpty()
    }
}
