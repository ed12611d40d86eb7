/*
 * Kinds of remote target. Only ImageFile names can count as E01 files.
 */
package MeltaNix.Imaging;

public enum RemoteTargetType {

    ImageFile,
    PcDevice
}
