/*
 * Defines the operations every storage backend offers for elevators and their cabin snapshots, all
 * keyed by elevator name. init prepares tables or folders before the other methods are used, and
 * close releases whatever the backend holds.
 */
package com.calvafen.betterelevator.storage;

import com.calvafen.betterelevator.model.CabinSnapshot;
import com.calvafen.betterelevator.model.Elevator;

import java.util.Collection;
import java.util.Optional;

/**
 * Pluggable persistence layer.
 */
public interface StorageProvider {

    /** Open connections / prepare files. */
    void init() throws Exception;

    /** Release resources. */
    void close();

    /** Identifier of the backend. */
    String name();

    Collection<Elevator> loadAll() throws Exception;

    Optional<Elevator> load(String name) throws Exception;

    void save(Elevator elevator) throws Exception;

    void delete(String name) throws Exception;

    void saveSnapshot(String name, CabinSnapshot snapshot) throws Exception;

    /**
     * Returns empty when nothing is stored under that name.
     */
    Optional<CabinSnapshot> loadSnapshot(String name) throws Exception;

    void clearSnapshot(String name) throws Exception;
}
