package com.calvafen.betterelevator.model;

/**
 * A single named floor with its anchor coordinates.
 */
public record Floor(String name, double anchorX, double anchorY, double anchorZ) {
    /**
     * Returns a new Floor with the same name; this record is unchanged.
     */
    public Floor with(double x, double y, double z) {
        return new Floor(name, x, y, z);
    }
}
