package com.evlaria.ble.obfuscated;

/**
 * A mutable box, used as an out-parameter.
 */
public class ValueHolder<T> {
    /**
     * Protected, so only subclasses and classes of this package read or set it.
     */
    protected T value;

    public ValueHolder(T value) {
        this.value = value;
    }
}
