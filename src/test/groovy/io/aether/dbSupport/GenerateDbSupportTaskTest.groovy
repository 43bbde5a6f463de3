/*
 * Runs generateDbSupport on temporary source trees and checks the Java it writes. The tests cover
 * the SQL schema text built from entity annotations, how converter classes are found and called,
 * and how bad sources fail the task. The last test compiles the generated classes and uses them
 * against a SQLite file. Sources go through GradleHost, which applies the plugin to a
 * ProjectBuilder project, and generate reads the results back from the fixed
 * io/aether/utils/dbSupport output package. The await and setUp helpers come from
 * GeneratedCrudTest.
 */
package io.aether.dbSupport

import io.aether.utils.dbSupport.JdbcDatabaseManager
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.sql.DriverManager
import java.sql.SQLException

import static io.aether.dbSupport.GeneratedCrudTest.await
import static io.aether.dbSupport.GeneratedCrudTest.setUp
import static org.junit.jupiter.api.Assertions.assertThrows

class GenerateDbSupportTaskTest {

    @TempDir
    File projectDir

    /**
     * Prepended to most sources so that they sit in package shop and see the annotations and
     * converter interfaces by simple name.
     */
    static final String HEADER = 'package shop;\nimport io.aether.utils.dbSupport.*;\n'

    /** Generates from the sources and returns each generated file's text by class name. */
    Map<String, String> generate(Map<String, String> sources) {
        def task = GradleHost.generate(GradleHost.project(projectDir, sources))
        // Keys are the file names with .java removed, so AccountMetadata.java becomes
        // AccountMetadata.
        new File(task.outputDir, 'io/aether/utils/dbSupport').listFiles().collectEntries { [it.name - '.java', it.text] }
    }

    @Test
    void 'table names, column types, constraints and keys follow the annotations'() {
        def generated = generate([
                'shop/Account.java': HEADER + '''import java.util.UUID;
                    @DBEntity("accounts_x") public class Account {
                        @Id Long id; String s; int i; Integer i2; long l; double d; Double d2; boolean b; Boolean b2; UUID u;
                        @Nullable String note; @DefaultValue("guest") String role; @DefaultValue("5") int level;
                    }''',
                'shop/Line.java': HEADER + '@DBEntity(value = "lines_x") public class Line { @Id Integer orderId; @Id Integer lineNo; Integer qty; }',
                'shop/Box.java': HEADER + '@DBEntity public class Box { @Id Integer id; }'])

        // There is one Metadata class per @DBEntity plus a single DatabaseRegistrations, whatever
        // table names the entities choose.
        assert generated.keySet() == ['AccountMetadata', 'LineMetadata', 'BoxMetadata', 'DatabaseRegistrations'] as Set
        // Long and int or Integer all become INTEGER, long becomes BIGINT, and boxed and primitive
        // types map alike. A single @Id is an inline PRIMARY KEY. Every column is NOT NULL unless
        // @Nullable, which leaves a space before the comma. @DefaultValue is quoted for text but
        // bare for numbers.
        assert generated.AccountMetadata.contains('return "CREATE TABLE IF NOT EXISTS accounts_x (id INTEGER NOT NULL PRIMARY KEY, ' +
                's TEXT NOT NULL, i INTEGER NOT NULL, i2 INTEGER NOT NULL, l BIGINT NOT NULL, d DOUBLE PRECISION NOT NULL, ' +
                'd2 DOUBLE PRECISION NOT NULL, b BOOLEAN NOT NULL, b2 BOOLEAN NOT NULL, u UUID NOT NULL, note TEXT , ' +
                'role TEXT DEFAULT \'guest\' NOT NULL, level INTEGER DEFAULT 5 NOT NULL)";')
        // With two @Id fields the key becomes a table-level PRIMARY KEY clause, and column names
        // are the field names lower-cased, so orderId gives orderid.
        assert generated.LineMetadata.contains('(orderid INTEGER NOT NULL, lineno INTEGER NOT NULL, qty INTEGER NOT NULL, PRIMARY KEY (orderid, lineno))')
        // Without a table name in @DBEntity, the table is the lower-cased class name plus s, so
        // Box gives boxs.
        assert generated.BoxMetadata.contains('return "boxs";')
        // The entity declared with the value = form of @DBEntity is registered like the others.
        assert generated.DatabaseRegistrations.contains('manager.registerEntity(new LineMetadata(manager));')
    }

    @Test
    void 'converters are resolved through imports or the entity package and accessors are used when present'() {
        def generated = generate([
                'shop/conv/Bytes.java': 'package shop.conv;\nimport io.aether.utils.dbSupport.*;\n' +
                        'public class Bytes implements DBBytesConverter<String> { public byte[] convert(String v) { return null; } public String convert(byte[] v) { return null; } }',
                'shop/Words.java': HEADER + 'public class Words implements DBStringConverter<Integer> { public String convert(Integer v) { return null; } public Integer convert(String v) { return null; } }',
                'shop/Doc.java': HEADER + '''import shop.conv.Bytes;
                    @DBEntity public class Doc {
                        @Id Integer id; @DBSerialize(Bytes.class) String body; @DBSerialize(value = Words.class) Integer count;
                        private String title;
                        public String getTitle() { return title; }
                        public void setTitle(String title) { this.title = title; }
                    }'''])
        String doc = generated.DocMetadata

        // A bytes converter stores its column as BLOB and a string converter as TEXT, whatever the
        // field's own type is.
        assert doc.contains('body BLOB NOT NULL, count TEXT NOT NULL')
        // Bytes is found through Doc's import and Words through Doc's own package shop, and both
        // are imported by full name in the generated file.
        assert doc.contains('import shop.conv.Bytes;') && doc.contains('import shop.Words;')
        // Reads pass the column through the converter's byte[] or String overload and cast the
        // result back to the field type.
        assert doc.contains('instance.body = (String)new Bytes().convert(resultSet.getBytes("body"));')
        assert doc.contains('instance.count = (Integer)new Words().convert(resultSet.getString("count"));')
        // title is private and has accessors, so the generated code calls them. body and count
        // have none and are read and written as fields.
        assert doc.contains('instance.setTitle((String)resultSet.getString("title"));')
        assert doc.contains('new Bytes().convert(entity.body),') && doc.contains('entity.getTitle()')
    }

    @Test
    void 'invalid sources fail the task naming the entity, and no entities write nothing'() {
        // Each entry breaks one rule: no @Id field, a field type with no column mapping (float), a
        // converter class with no source, and a converter class that implements neither converter
        // interface.
        def failures = [
                NoId      : 'public class NoId { String name; }',
                Unmapped  : 'public class Unmapped { @Id Integer id; float ratio; }',
                NoFile    : 'public class NoFile { @Id Integer id; @DBSerialize(Missing.class) String data; }',
                NotAConv  : 'public class NotAConv { @Id Integer id; @DBSerialize(Plain.class) String data; }',
        ]
        failures.each { entity, body ->
            File dir = new File(projectDir, entity)
            def project = GradleHost.project(dir, ["shop/${entity}.java": HEADER + "@DBEntity $body",
                                                   'shop/Plain.java'    : 'package shop; public class Plain {}'])
            // The generator's error arrives wrapped in a RuntimeException, so its message is on
            // the cause, and that message must end with the entity's simple name.
            def error = assertThrows(RuntimeException) { GradleHost.generate(project) }
            assert error.cause.message.endsWith(": $entity")
        }
        // A source with no package declaration fails with an IllegalStateException found two
        // causes down.
        def noPackage = GradleHost.project(new File(projectDir, 'noPackage'),
                ['Loose.java': 'import io.aether.utils.dbSupport.*; @DBEntity public class Loose { @Id Integer id; }'])
        assert assertThrows(RuntimeException) { GradleHost.generate(noPackage) }.cause.cause instanceof IllegalStateException

        // A project with no src/main/java at all fails with an IllegalArgumentException.
        assertThrows(IllegalArgumentException) { GradleHost.generate(GradleHost.project(new File(projectDir, 'noSources'))) }

        // Sources without any @DBEntity class succeed and leave the output directory absent or
        // empty.
        def task = GradleHost.generate(GradleHost.project(new File(projectDir, 'none'), ['shop/Plain.java': 'package shop; public class Plain {}']))
        assert !task.outputDir.exists() || task.outputDir.list().length == 0
    }

    @Test
    void 'composite and long keys save, nulls and converters round-trip and the schema check adds or rejects columns'() {
        // A SQLite file inside the temp directory, shared by the raw JDBC connections and by every
        // manager below.
        String url = "jdbc:sqlite:${new File(projectDir, 'test.db')}"
        // notes is created beforehand without the tag column, so registering Note must add that
        // column rather than fail.
        DriverManager.getConnection(url).withCloseable { it.createStatement().execute('CREATE TABLE notes (id INTEGER PRIMARY KEY, text TEXT NOT NULL)') }
        def manager = new JdbcDatabaseManager(url)
        def loader = setUp(projectDir, [
                'shop/Upper.java': HEADER + 'public class Upper implements DBBytesConverter<String> { public byte[] convert(String v) { return v.toUpperCase().getBytes(); } public String convert(byte[] v) { return new String(v).toLowerCase(); } }',
                'shop/Line.java' : HEADER + '@DBEntity public class Line { @Id public Integer orderId; @Id public Integer lineNo; public Integer qty; @DBSerialize(Upper.class) public String label; }',
                'shop/Note.java' : HEADER + '@DBEntity public class Note { @Id public Integer id; public String text; @Nullable public String tag; }',
                'shop/Tag.java'  : HEADER + 'import java.util.UUID; @DBEntity public class Tag { @Id public Long id; @Nullable public Integer rank; public UUID ref; private boolean shown; public boolean isShown() { return shown; } public void setShown(boolean shown) { this.shown = shown; } }'], manager)
        // Classes are loaded reflectively because they exist only after compilation, and each
        // Metadata constructor takes the manager.
        def lines = loader.loadClass('io.aether.utils.dbSupport.LineMetadata').newInstance(manager)
        def line = loader.loadClass('shop.Line').newInstance()
        line.orderId = 7
        line.lineNo = 1
        // Both saves use the same composite key (7, 1), so the second replaces the first, and one
        // row remains with qty 5 and label ink.
        [[2, 'pen'], [5, 'ink']].each { qty, label ->
            line.qty = qty
            line.label = label
            await { ok, error -> lines.save(line, ok, error) }
        }

        assert await { ok, error -> lines.findAll(ok, error) }.collect { [it.orderId, it.lineNo, it.qty, it.label] } == [[7, 1, 5, 'ink']]
        DriverManager.getConnection(url).withCloseable {
            def rows = it.createStatement().executeQuery('SELECT label FROM lines')
            // The converter upper-cases on write and lower-cases on read, so the stored bytes read
            // INK while the entity sees ink.
            assert rows.next() && new String(rows.getBytes(1)) == 'INK'
        }
        // With a composite key, the single-key findById and deleteById are refused with
        // UnsupportedOperationException, which reaches the test as the cause of the future's
        // error.
        [{ ok, error -> lines.findById(7, ok, error) }, { ok, error -> lines.deleteById(7, ok, error) }].each { call ->
            assert assertThrows(Exception) { await(call) }.cause instanceof UnsupportedOperationException
        }
        def notes = loader.loadClass('io.aether.utils.dbSupport.NoteMetadata').newInstance(manager)
        def note = loader.loadClass('shop.Note').newInstance()
        note.text = 'hello'
        note.tag = 'added'
        // Note has no id set, so save assigns one, and the tag column that registration added
        // stores the value and returns it.
        await { ok, error -> notes.save(note, ok, error) }
        assert await { ok, error -> notes.findById(note.id, ok, error) }.tag == 'added'
        def tags = loader.loadClass('io.aether.utils.dbSupport.TagMetadata').newInstance(manager)
        def tag = loader.loadClass('shop.Tag').newInstance()
        tag.shown = true
        tag.ref = UUID.randomUUID()
        // A Long key is generated as well, so the first Tag saved gets 1L.
        assert await { ok, error -> tags.save(tag, ok, error) }.id == 1L
        // The null Integer comes back null, the boolean goes through isShown and setShown, and the
        // UUID comes back equal.
        assert await { ok, error -> tags.findById(1L, ok, error) }.with { it.rank == null && it.shown && it.ref == tag.ref }
        // Registering again on a new manager over the same file must succeed now that the tables
        // exist and match.
        loader.loadClass('io.aether.utils.dbSupport.DatabaseRegistrations').registerAllAndInitialize(new JdbcDatabaseManager(url))

        // boxs already stores size as TEXT, while Box maps Integer to INTEGER, so registering Box
        // must fail the schema check.
        DriverManager.getConnection(url).withCloseable { it.createStatement().execute('CREATE TABLE boxs (id INTEGER PRIMARY KEY, size TEXT)') }
        def error = assertThrows(RuntimeException) {
            setUp(new File(projectDir, 'boxes'), ['shop/Box.java': HEADER + '@DBEntity public class Box { @Id public Integer id; public Integer size; }'], new JdbcDatabaseManager(url))
        }
        // The failure is a wrapped SQLException whose message names the mismatched column.
        assert error.cause instanceof SQLException && error.cause.message.startsWith('Column type mismatch for size')
    }
}
