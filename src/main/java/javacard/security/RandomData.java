package javacard.security;

/**
 * The constructor is protected, so applets get instances only through getInstance.
 */
public abstract class RandomData {
  /**
   * Constant defining the pseudo random algorithm
   */
  public static final byte ALG_PSEUDO_RANDOM = 1;
  /**
   * Constant defining the secure random algorithm
   */
  public static final byte ALG_SECURE_RANDOM = 2;

  /**
   * protected Constructor
   */
  protected RandomData() {
  }

  /**
   * Returns an instance of RandomData. The algorithm identifier determines
   * what type of number is generated. If a secure number is requested, this
   * method must ensure that the underlying hardware contains a true random
   * number source. The number must be full entropy random (uniform distribution
   * and independence).
   * @param  algorithm - the random number generation algorithm.
   * @return the RandomData instance
   * @throws CryptoException with the following reason code:<br>
   * <ul>
   * <li> CryptoException.NO_SUCH_ALGORITHM is thrown if the requested algorithm
   * is not supported.
   * </ul>
   *
   */
  public static final RandomData getInstance(byte algorithm) throws CryptoException {
    // Only the two algorithm constants are accepted, and both map to WDRandomData, which keeps the
    // type byte it was created with.
    switch(algorithm){
      case ALG_PSEUDO_RANDOM:
        return new WDRandomData(ALG_PSEUDO_RANDOM);
      case ALG_SECURE_RANDOM:
        return new WDRandomData(ALG_SECURE_RANDOM);
      default:
        // Any other value raises NO_SUCH_ALGORITHM here.
        CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
    }
    // This line is never reached, since throwIt always throws. Java still needs a return after the
    // switch.
    return null;
  }

  /**
   * Generates random data
   * @param buffer The buffer where the random data is stored
   * @param offset - the offset within <CODE>buffer</CODE>
   *        where the random data starts
   * @param length the length of the random data
   * @throws CryptoException with the following reason code:<br>
   * <ul>
   * <li> CryptoException.ILLEGAL_VALUE is thrown if the requested random
   * data length is invalid for the algorithm selected.
   * </ul>
   */
  public abstract void generateData(
          byte[] buffer,
          short offset,
          short length) throws CryptoException;

  /**
   * Initializes a pseudo random generator with seed bytes.
   * Only applicable for pseudo random generators. If a secure
   * random generator is implemented, this method must do nothing.
   * Re-seeding the random generator with the appropriate random seed
   * explicitly improves the overall security.
   * @param buffer Array with new bytes.
   * @param offset the offset within <CODE>buffer</CODE>
   *        where the seed starts
   * @param length the byte length of the seed value
   */
  public abstract void setSeed(
          byte[] buffer,
          short offset,
          short length);
}
