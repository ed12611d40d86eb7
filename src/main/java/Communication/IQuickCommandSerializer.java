package Communication;

/**
 * Reader and writer of quick commands (fixed positional bodies), built on a formatter of its own.
 */
public interface IQuickCommandSerializer {

    BinaryDataFormatter Formatter();
}
