// Replacement of the runtime library io.aether.gradle.plugin:db-support-utils (not served here),
// written from what GenerateDbSupportTask generates; see README.
package io.aether.utils.dbSupport;

/** Turns a field value into the TEXT stored in its column, and back. */
public interface DBStringConverter<T> {
    String convert(T value);

    T convert(String value);
}
