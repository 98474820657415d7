package com.evlaria.link.entities;

/**
 * A row of the models table: a device model's id and name.
 */
public class ButtonModel {
    private long id;
    private String name;

    /**
     * Both fields are set only here; the class has no setters.
     */
    public ButtonModel(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
