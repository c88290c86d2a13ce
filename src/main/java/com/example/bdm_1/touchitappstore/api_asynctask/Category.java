/*
 * Holds one category's id, name and description as strings. The grid adapter shows only the name,
 * and description has a setter but no getter.
 */
package com.example.bdm_1.touchitappstore.api_asynctask;

public class Category {
    private String id;
    private String name;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
