/*
 * Does Gradle's part for the tests and the example: Gradle is not served here, so ProjectBuilder
 * (Gradle's in-process project) hosts the plugin, and javax.tools compiles what the consumer's
 * compileJava would, against stubs/db-support-utils, the replacement of the runtime library.
 * main runs the example in example/ (see README).
 */
package io.aether.dbSupport

import groovy.io.FileType
import io.aether.utils.dbSupport.DBEntity
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

import javax.tools.ToolProvider
import java.nio.file.Files

class GradleHost {

    /** A project on projectDir, holding the given sources, with the java plugin and this plugin applied by its id. */
    static Project project(File projectDir, Map<String, String> sources = [:]) {
        sources.each { path, text ->
            File file = new File(projectDir, "src/main/java/$path")
            file.parentFile.mkdirs()
            file.text = text
        }
        Project project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        project.pluginManager.apply('java')
        project.pluginManager.apply('io.aether.db-support')
        project
    }

    /** Runs the actions of generateDbSupport, as Gradle does before compileJava. */
    static GenerateDbSupportTask generate(Project project) {
        def task = project.tasks.getByName('generateDbSupport')
        task.actions.each { it.execute(task) }
        task
    }

    /** Runs generateDbSupport, compiles src/main/java with its output and loads the classes. */
    static ClassLoader generateAndCompile(Project project) {
        def task = generate(project)
        List<String> sources = []
        [task.sourceDir, task.outputDir].findAll { it.exists() }.each { dir ->
            dir.eachFileRecurse(FileType.FILES) { if (it.name.endsWith('.java')) sources << it.path }
        }
        File classes = new File(project.buildDir, 'classes/db-support')
        classes.mkdirs()
        String runtimeLibrary = new File(DBEntity.protectionDomain.codeSource.location.toURI()).path
        int status = ToolProvider.systemJavaCompiler.run(null, null, null,
                (['-d', classes.path, '-cp', runtimeLibrary] + sources) as String[])
        if (status != 0) throw new IllegalStateException("Generated sources do not compile: $sources")
        new URLClassLoader([classes.toURI().toURL()] as URL[], GradleHost.classLoader)
    }

    /** Builds a copy of example/ and runs its main class on the SQLite file args[0] (a new one by default). */
    static void main(String[] args) {
        File example = new File('example')
        File copy = Files.createTempDirectory('db-support-example').toFile()
        example.eachFileRecurse(FileType.FILES) { file ->
            File target = new File(copy, example.toPath().relativize(file.toPath()).toString())
            target.parentFile.mkdirs()
            target.bytes = file.bytes
        }
        String database = args ? args[0] : new File(copy, 'shop.db').path
        generateAndCompile(project(copy)).loadClass('com.example.shop.ShopApp').main([database] as String[])
        System.exit(0) // ProjectBuilder's services leave a thread that would keep the JVM running
    }
}
