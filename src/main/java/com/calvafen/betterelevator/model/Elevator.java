/*
 * Holds one elevator's fixed identity and cabin size together with its adjustable speed, current
 * floor and origin offset. The floor and trigger lists are created empty, and their getters return
 * the same mutable lists, so callers add or remove entries directly on them. findFloor looks
 * floors up by name without regard to case.
 */
package com.calvafen.betterelevator.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A registered elevator: its identity, cabin size, floors, triggers and
 * movement settings.
 */
public final class Elevator {

    private final String name;
    private final String worldName;
    private final UUID owner;
    private final long createdAt;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final List<Floor> floors;
    private final List<TriggerBlock> triggers;
    private double blocksPerSecond;
    /**
     * Starts at 1, and the setter raises anything lower to 1, so setSpeedLevel(0) or
     * setSpeedLevel(-3) stores 1.
     */
    private int speedLevel = 1;
    /**
     * Null until set; only a name is stored, and it is not checked against the floors list.
     */
    private String currentFloor;
    private int originOffsetX;
    private int originOffsetY;
    private int originOffsetZ;

    public Elevator(String name,
                    String worldName,
                    UUID owner,
                    long createdAt,
                    int sizeX,
                    int sizeY,
                    int sizeZ,
                    double blocksPerSecond) {
        // name and worldName throw NullPointerException when null, while owner may be null.
        this.name = Objects.requireNonNull(name);
        this.worldName = Objects.requireNonNull(worldName);
        this.owner = owner;
        this.createdAt = createdAt;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.blocksPerSecond = blocksPerSecond;
        this.floors = new ArrayList<>();
        this.triggers = new ArrayList<>();
    }

    public String name() { return name; }
    public String worldName() { return worldName; }
    public UUID owner() { return owner; }
    public long createdAt() { return createdAt; }

    public int sizeX() { return sizeX; }
    public int sizeY() { return sizeY; }
    public int sizeZ() { return sizeZ; }
    /**
     * Multiplies the three sizes as ints, for example 3 * 4 * 3 = 36.
     */
    public int volume() { return sizeX * sizeY * sizeZ; }

    public double blocksPerSecond() { return blocksPerSecond; }
    public void setBlocksPerSecond(double blocksPerSecond) { this.blocksPerSecond = blocksPerSecond; }

    public int speedLevel() { return speedLevel; }
    public void setSpeedLevel(int level) { this.speedLevel = Math.max(1, level); }

    public String currentFloor() { return currentFloor; }
    public void setCurrentFloor(String name) { this.currentFloor = name; }

    /**
     * Returns the internal list itself, so adding a floor here changes this elevator.
     */
    public List<Floor> floors() { return floors; }
    public List<TriggerBlock> triggers() { return triggers; }

    public int originOffsetX() { return originOffsetX; }
    public int originOffsetY() { return originOffsetY; }
    public int originOffsetZ() { return originOffsetZ; }
    /**
     * All three offsets stay 0 until this is called.
     */
    public void setOriginOffset(int x, int y, int z) {
        this.originOffsetX = x;
        this.originOffsetY = y;
        this.originOffsetZ = z;
    }

    /**
     * Returns the first floor in list order whose name matches ignoring case, so "Lobby" finds
     * "lobby"; returns null for a null name or when nothing matches.
     */
    public Floor findFloor(String name) {
        if (name == null) return null;
        for (Floor f : floors) {
            if (f.name().equalsIgnoreCase(name)) return f;
        }
        return null;
    }
}
