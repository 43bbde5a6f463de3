package com.example.shop;

import io.aether.utils.dbSupport.DBEntity;
import io.aether.utils.dbSupport.DBSerialize;
import io.aether.utils.dbSupport.DefaultValue;
import io.aether.utils.dbSupport.Id;
import java.util.List;

/** Table products: the tags are stored as one TEXT column through TagsConverter. */
@DBEntity("products")
public class Product {
    @Id
    public Integer id;
    @DefaultValue("unnamed")
    public String title;
    @DBSerialize(TagsConverter.class)
    public List<String> tags;

    @Override
    public String toString() {
        return "Product{id=" + id + ", title=" + title + ", tags=" + tags + "}";
    }
}
