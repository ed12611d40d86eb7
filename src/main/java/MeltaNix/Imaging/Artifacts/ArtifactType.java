/*
 * Lists the kinds of artifact match the searchers can report.
 */
package MeltaNix.Imaging.Artifacts;

enum ArtifactType {
    Regex,
    Keyword,
    Exif,
    SOMRegex,
    BIP39
}
