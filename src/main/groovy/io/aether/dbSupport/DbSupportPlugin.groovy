/*
 * Registers a Gradle task that generates code from src/main/java into build/generated/db-support,
 * adds that folder to the main and test sources, and makes compiling and the sourcesJar wait for
 * generation.
 */
package io.aether.dbSupport

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.DuplicatesStrategy
import org.gradle.api.tasks.bundling.Jar

class DbSupportPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        def generateTask = project.tasks.register('generateDbSupport', GenerateDbSupportTask) {
            sourceDir = project.file('src/main/java')
            outputDir = project.file("${project.buildDir}/generated/db-support")
        }

        // Calling get() creates the task during configuration so that its output directory can be
        // read here.
        project.sourceSets.main.java.srcDir(generateTask.get().outputDir)
        project.sourceSets.test.java.srcDir(generateTask.get().outputDir)
        project.dependencies.add('implementation', 'io.aether.gradle.plugin:db-support-utils:+')

        project.tasks.compileJava.dependsOn(generateTask)
        project.tasks.compileTestJava.dependsOn(generateTask)

        project.tasks.withType(Jar).configureEach { jarTask ->
            if (jarTask.name == 'sourcesJar') {
                jarTask.dependsOn(generateTask)
                jarTask.from(generateTask.get().outputDir)
                // If a generated path is already in the jar, only the first copy is kept.
                jarTask.duplicatesStrategy = DuplicatesStrategy.EXCLUDE
            }
        }
    }
}
