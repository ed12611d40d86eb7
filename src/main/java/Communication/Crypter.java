package Communication;

/**
 * Encoding of the command token on the wire. BinaryDataFormatter writes the length of the plain
 * token before the encoded one and reads exactly that many bytes back as UTF-8, so an encoding
 * must keep the token's length and map ASCII to ASCII. The unit and the client stand-in share the
 * plainest such form: the token travels as it is.
 */
public final class Crypter {

    private Crypter() {
    }

    public static String Encode(final String value) {
        return value;
    }

    public static String Decode(final String value) {
        return value;
    }
}
