package Hashing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Checksums of one hash job, one entry per hash type in the order the types were added. An entry
 * may be added before its checksum is known and filled in later with Set.
 */
public final class ChecksumCollection
{
    private final LinkedHashMap<HashType, String> __Checksums = new LinkedHashMap<>();
    private final LinkedHashMap<HashType, DigestState> __States = new LinkedHashMap<>();

    /**
     * Adds or replaces the entry of a hash type; checksum and state may be null while unknown.
     */
    public synchronized void Add(HashType type, String checksum, DigestState state)
    {
        __Checksums.put(type, checksum);
        __States.put(type, state);
    }

    /**
     * Sets the checksum of a hash type, keeping its place in the order.
     */
    public synchronized void Set(HashType type, String checksum)
    {
        __Checksums.put(type, checksum);
    }

    /**
     * The checksums in the order their types were added; null where one is not known yet.
     */
    public synchronized List<String> Checksums()
    {
        return new ArrayList<>(__Checksums.values());
    }
}
