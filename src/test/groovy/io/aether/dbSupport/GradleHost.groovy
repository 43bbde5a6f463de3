/*
 * Does Gradle's part for the tests: Gradle is not served here, so ProjectBuilder (Gradle's
 * in-process project) hosts the plugin.
 */
package io.aether.dbSupport

import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

class GradleHost {

    /** A project on projectDir with the java plugin and this plugin applied by its id. */
    static Project project(File projectDir) {
        Project project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        project.pluginManager.apply('java')
        project.pluginManager.apply('io.aether.db-support')
        project
    }
}
