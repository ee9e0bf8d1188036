package javacard.security;

/**
 * The base interface of all keys.
 */
public interface Key {

    /** True once the key value has been set, until clearKey. */
    boolean isInitialized();

    void clearKey();

    /** One of the KeyBuilder.TYPE_ constants. */
    byte getType();

    /** The key size in bits, e.g. KeyBuilder.LENGTH_DES3_2KEY. */
    short getSize();
}
