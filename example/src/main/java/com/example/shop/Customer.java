/*
 * Holds one customer row for the metadata in ShopApp: the @Id field stays null on a new object,
 * email is marked @Nullable, and getters and setters expose all three fields, which toString
 * prints for the program's output.
 */
package com.example.shop;

import io.aether.utils.dbSupport.DBEntity;
import io.aether.utils.dbSupport.Id;
import io.aether.utils.dbSupport.Nullable;

/** Table customers: the database assigns the id on the first save. */
@DBEntity
public class Customer {
    @Id
    private Integer id;
    private String name;
    @Nullable
    private String email;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    @Override
    public String toString() {
        return "Customer{id=" + id + ", name=" + name + ", email=" + email + "}";
    }
}
