package javacardx.crypto;

/**
 * A key whose value is passed to setKey encrypted: the key deciphers it with the Cipher set here
 * (null for a plain value).
 */
public interface KeyEncryption {

    void setKeyCipher(Cipher keyCipher);

    Cipher getKeyCipher();
}
