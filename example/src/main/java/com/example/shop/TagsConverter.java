/*
 * Joins tags with commas on write and splits on commas on read, so the list office, blue becomes
 * the text "office,blue" and back.
 */
package com.example.shop;

import io.aether.utils.dbSupport.DBStringConverter;
import java.util.Arrays;
import java.util.List;

/** Stores a list of tags as comma-separated text. */
public class TagsConverter implements DBStringConverter<List<String>> {
    @Override
    public String convert(List<String> tags) {
        return String.join(",", tags);
    }

    @Override
    public List<String> convert(String text) {
        // Arrays.asList gives a fixed-size list, so add or remove on the returned tags throws
        // UnsupportedOperationException.
        return Arrays.asList(text.split(","));
    }
}
