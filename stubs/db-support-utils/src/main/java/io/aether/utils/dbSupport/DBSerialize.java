// Replacement of the runtime library io.aether.gradle.plugin:db-support-utils (not served here),
// written from what GenerateDbSupportTask generates; see README.
package io.aether.utils.dbSupport;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBSerialize {
    Class<?> value();
}
