/*
 * Callback contract with one method, CleanUpOnConnection, taking and returning nothing.
 */
package MeltaNix;

public interface IConnectionCleaner {
    void CleanUpOnConnection();
}
