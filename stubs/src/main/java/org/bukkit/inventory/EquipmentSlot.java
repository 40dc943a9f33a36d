// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
