/*
 * Checks that applying the plugin by its id, through GradleHost, registers generateDbSupport. The
 * task reads src/main/java and writes to build/generated/db-support, which is added to the main
 * and test Java sources. The plugin adds the db-support-utils dependency and makes compileJava,
 * compileTestJava and sourcesJar depend on the task.
 */
package io.aether.dbSupport

import org.gradle.api.file.DuplicatesStrategy
import org.gradle.api.tasks.bundling.Jar
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DbSupportPluginTest {

    @TempDir
    File projectDir

    @Test
    void 'applying the plugin by id registers generateDbSupport and wires its output into the build'() {
        def project = GradleHost.project(projectDir)
        // sourcesJar is registered after the plugin was applied, so the wiring checked below must
        // also reach tasks added later.
        def sourcesJar = project.tasks.register('sourcesJar', Jar).get()
        def task = project.tasks.getByName('generateDbSupport')
        File generated = new File(projectDir, 'build/generated/db-support')

        assert task instanceof GenerateDbSupportTask
        assert task.sourceDir == new File(projectDir, 'src/main/java')
        assert task.outputDir == generated
        assert generated in project.sourceSets.main.java.srcDirs
        assert generated in project.sourceSets.test.java.srcDirs
        assert project.configurations.implementation.dependencies.collect { "$it.group:$it.name:$it.version" } ==
                ['io.aether.gradle.plugin:db-support-utils:+']
        ['compileJava', 'compileTestJava', 'sourcesJar'].each {
            assert project.tasks.getByName(it).taskDependencies.getDependencies(null).contains(task)
        }
        assert sourcesJar.duplicatesStrategy == DuplicatesStrategy.EXCLUDE
        File generatedFile = new File(generated, 'io/aether/utils/dbSupport/DatabaseRegistrations.java')
        // The file is written only after configuration and must still appear in the jar's sources,
        // so the jar takes the whole output directory, not a file list fixed earlier.
        generatedFile.parentFile.mkdirs()
        generatedFile.text = 'class DatabaseRegistrations {}'
        assert generatedFile in sourcesJar.source.files
    }
}
