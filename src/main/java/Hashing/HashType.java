package Hashing;

/**
 * Hash algorithms of the checksum calculators. The ordinal is the type code that the native
 * libraries, the imaging settings mask and the client use, so the order is fixed.
 */
public enum HashType
{
    htMD5,
    htSHA1,
    htSHA224,
    htSHA256,
    htSHA384,
    htSHA512,
    htSHA3_256
}
