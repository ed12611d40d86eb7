package de.zalteno.fs.exfat;

import java.io.IOException;

/**
 * Cluster number checks. exFAT numbers the clusters of the cluster heap from 2, so 0 and 1 never
 * name a data cluster, and the last one is clusterCount + 1.
 */
final class Cluster {

    /**
     * The number of the first cluster of the cluster heap.
     */
    static final long FIRST_DATA_CLUSTER = 2;

    /**
     * FAT values from this one up mark a bad cluster (0xFFFFFFF7) or the end of a chain.
     */
    static final long LAST_VALID = 0xFFFFFFF6L;

    private Cluster() {
    }

    static void checkValid(long cluster) throws IOException {
        if (cluster < FIRST_DATA_CLUSTER) {
            throw new IOException("invalid cluster value " + cluster);
        }
    }

    /**
     * Also rejects numbers past the end of the cluster heap of the given volume.
     */
    static void checkValid(long cluster, ExFatSuperBlock sb) throws IOException {
        checkValid(cluster);
        if (cluster >= sb.getClusterCount() + FIRST_DATA_CLUSTER) {
            throw new IOException("cluster " + cluster + " is past the end of the cluster heap");
        }
    }
}
