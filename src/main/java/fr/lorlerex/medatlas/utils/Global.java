package fr.lorlerex.medatlas.utils;

/**
 * Marks the classes holding the Medatlas settings; it declares no constant yet.
 */
public interface Global {
}
