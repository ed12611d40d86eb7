/*
 * Feature bytes for command 13: start selection, or poll its result.
 */
package DalmeTix.GPIO;

final class GPIOSelectCmFeature {

    public static final byte EXECUTE = 0;

    public static final byte RESULT = 1;
}
