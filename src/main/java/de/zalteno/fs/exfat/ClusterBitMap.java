/*
 * Tracks which clusters are in use and builds the cluster chains of files and directories.
 * allocateClusters and growClusters scan the bitmap for clear bits and store the chosen clusters
 * as a pending chain per node. getClusterForOffset and getLastCluster read that chain, and flush
 * turns it into set bits and FAT links through the superblock. Every bitmap byte is reached
 * through a one-cluster cache in ReadFromDeviceAcsses or internalFlush, which writes a changed
 * cluster back before loading another. Most entry points take the write half of one reentrant
 * lock, and withLock lets callers group several calls under it.
 */
package de.zalteno.fs.exfat;

import FileSystems.ExFat.ExFatCantGetClusterForOffsetException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Allocation bitmap with one bit per cluster. Cluster n maps to bit n - 2, least significant bit
 * first in each byte, and a set bit means the cluster is used. One cluster of the bitmap is cached
 * in tempCluster. unsavedChanges holds each node's cluster chain keyed by the node. Bits and FAT
 * links are written only by flush.
 */
final class ClusterBitMap {

    /**
     * Supplies geometry, offset and cluster conversion, and the FAT updates made through
     * setFATValue.
     */
    private final ExFatSuperBlock sb;

    /**
     * Bitmap length in bytes; read rejects it unless it covers clusterCount bits, and
     * getUsedClusterCount scans exactly this many bytes.
     */
    private final long size;

    private final long clusterCount;

    /**
     * Device byte offset of the bitmap's first byte, taken from the start cluster, so the bit for
     * cluster c sits at devOffset + (c - 2) / 8.
     */
    private final long devOffset;

    private final DeviceAccess da;

    /**
     * Holds the bitmap cluster numbered lastCluster; a bitmap byte index modulo bytes per cluster
     * gives its position here because the bitmap begins at a cluster offset.
     */
    private final ByteBuffer tempCluster;

    /**
     * Filled by internalFlush: maps each absolute device sector touched in one flush to that
     * sector's start inside tempCluster, so a fast flush can write single 512-byte slices.
     */
    private final Map<Long, Integer> changedSectorsNums;

    /**
     * Pending chain per node in chain order; entry i is the cluster holding bytes from i *
     * bytesPerCluster. A chain stays here after flush unless erase is true.
     */
    private final Map<Node, LongBuffer> unsavedChanges;

    /**
     * Cluster number currently loaded in tempCluster.
     */
    private long lastCluster;

    /**
     * Set when tempCluster has edits not yet on the device; checked before another cluster
     * replaces it.
     */
    private boolean tempClusterChanged;

    /**
     * Only the write lock is taken; reentrancy lets allocateClusters and growClusters call
     * isClusterFree and flush on the same thread without deadlock.
     */
    private final ReentrantReadWriteLock bitmapLock = new ReentrantReadWriteLock();

    /**
     * Creates a new instance.
     *
     * @param sb the super block representing the file system
     * @param startCluster the start cluster number of this bitmap
     * @param size the length of this bitmap in bytes
     * @throws IOException on read error
     */
    private ClusterBitMap(
            ExFatSuperBlock sb, long startCluster, long size)
            throws IOException {
        this.changedSectorsNums = new HashMap<>();
        this.sb = sb;
        this.da = sb.getDeviceAccess();
        this.size = size;
        this.clusterCount = sb.getClusterCount();
        this.devOffset = sb.clusterToOffset(startCluster);
        this.unsavedChanges = new HashMap<>();
        // -1 means nothing is cached yet, so the first load reads without writing anything back.
        this.lastCluster = -1;
        this.tempCluster = ByteBuffer
                .allocateDirect(sb.getBytesPerCluster());
        this.tempCluster.order(ByteOrder.LITTLE_ENDIAN);
        this.tempClusterChanged = false;
    }

    /**
     * Reads the cluster bitmap from disk.
     *
     * @param sb the super block representing the file system
     * @param startCluster the start cluster number of this bitmap
     * @param size the length of this bitmap in bytes
     * @return the newly created ClusterBitMap
     * @throws IOException on read error
     */
     public static ClusterBitMap read(ExFatSuperBlock sb, long startCluster, long size)
            throws IOException {
        Cluster.checkValid(startCluster);
        ClusterBitMap result = new ClusterBitMap(sb, startCluster, size);
        // Each cluster needs one bit, rounded up to whole bytes: 1000 clusters need (1000 + 7) / 8
        // = 125 bytes.
        if (size < (result.clusterCount + 7) / 8) {
            throw new IOException("cluster bitmap too small");
        }
        return result;
    }

    private boolean isClusterFree(long cluster)
            throws IOException {
        try {
            bitmapLock.writeLock().lock();
            Cluster.checkValid(cluster, sb);
            // Clusters are numbered from 2, so cluster 21 is bit 19: byte 19 / 8 = 2 of the
            // bitmap, bit 19 % 8 = 3.
            long bitNum = cluster - 2;
            long offset = bitNum / 8 + devOffset;
            long clusterToRead = sb.offsetToCluster(offset);
            long offsetToRead = this.sb.clusterToOffset(clusterToRead);
            // Loads the bitmap cluster containing that byte into tempCluster, writing back a
            // changed cached cluster first.
            ReadFromDeviceAcsses(clusterToRead, offsetToRead);
            int bufferOffset = (int) ((bitNum / 8) % sb.getBytesPerCluster());
            int bits = DeviceAccess.getUint8(tempCluster, bufferOffset);

            // Bit set means used; for bit 3 the mask is 1 << 3 = 8.
            return (bits & (1 << (int) (bitNum % 8))) == 0;
        } finally {
            bitmapLock.writeLock().unlock();
        }
    }

     void ClearCluster(long cluster)  throws IOException {
        try {
            bitmapLock.writeLock().lock();
            Cluster.checkValid(cluster, sb);
            long bitNum = cluster - 2;
            long offset = bitNum / 8 + devOffset;
            long clusterToRead = sb.offsetToCluster(offset);
            long offsetToRead = this.sb.clusterToOffset(clusterToRead);
            ReadFromDeviceAcsses(clusterToRead, offsetToRead);

            int bufferOffset = (int) ((bitNum / 8) % sb.getBytesPerCluster());
            int bits = DeviceAccess.getUint8(tempCluster, bufferOffset);
            // Clears the bit only in tempCluster and marks it changed; the device sees it when
            // another cluster is loaded or a flush writes the cached cluster.
            int newBits = bits & ~(1 << (int) (bitNum % 8));
            DeviceAccess.setUint8(tempCluster, bufferOffset, newBits);
            this.tempClusterChanged = true;
        } finally {
            bitmapLock.writeLock().unlock();
        }
    }

    /**
     * Does nothing when the wanted cluster is already cached; otherwise writes back the cached
     * cluster if changed, then reads the new one and clears the changed flag.
     */
    private void ReadFromDeviceAcsses(long clusterToRead, long offsetToRead) throws IOException {
        if (clusterToRead != this.lastCluster) {
            if (this.lastCluster == -1) {
                this.tempCluster.rewind();
                da.read(this.tempCluster, offsetToRead);
                this.lastCluster = clusterToRead;
            } else {
                if (this.tempClusterChanged) {
                    //flush changes
                    this.tempCluster.rewind();
                    da.write(this.tempCluster, sb.clusterToOffset(this.lastCluster));
                }
                //read next cluster
                this.tempCluster.rewind();
                da.read(this.tempCluster, offsetToRead);
                this.lastCluster = clusterToRead;
                this.tempClusterChanged = false;
            }
        }
    }

     long getUsedClusterCount() throws IOException {
        try {
            bitmapLock.writeLock().lock();
            long result = 0;

            long totalBytesBitmap = this.size;
            // The cache is filled with rewind and absolute gets, so clearing here only resets
            // position and limit before reads.
            this.tempCluster.clear();

            for (int currentByte = 0; currentByte < totalBytesBitmap; currentByte++) {
                long offset = currentByte + this.devOffset;
                long clusterToRead = sb.offsetToCluster(offset);
                long offsetToRead = this.sb.clusterToOffset(clusterToRead);
                ReadFromDeviceAcsses(clusterToRead, offsetToRead);

                this.tempCluster.clear();
                int bits = DeviceAccess.getUint8(tempCluster, currentByte % sb.getBytesPerCluster());
                // Masks unused high bits of the final byte: with 1003 clusters, 1003 % 8 = 3 keeps
                // mask 0b111; with 1000 clusters the remainder is 0 and the whole byte counts.
                if (currentByte == totalBytesBitmap - 1) {
                    int lastBitsCount = (int) (this.clusterCount % 8);
                    if (lastBitsCount > 0) {
                        bits &= (1 << lastBitsCount) - 1;
                    }
                }
                result += Long.bitCount(bits);
            }
            return result;
        } finally {
            bitmapLock.writeLock().unlock();
        }
    }

    long allocatedClusterForDirectory(Node node) throws IOException {
        try {
            bitmapLock.writeLock().lock();
            return allocateClusters(node, sb.getBytesPerCluster());
        } finally {
            bitmapLock.writeLock().unlock();
        }
    }

     long allocateClusters(Node node, long fullFileSize)  throws IOException {
        try {
            bitmapLock.writeLock().lock();
            // Rounds up to whole clusters: 10000 bytes at 4096 per cluster gives ceil(2.44) = 3
            // clusters and a 24-byte buffer.
            int clustersToAllocate = (int) Math.ceil((double) fullFileSize / sb.getBytesPerCluster());
            long counter = 0;
            LongBuffer allocatedClusters = ByteBuffer.allocateDirect(clustersToAllocate * 8).order(ByteOrder.nativeOrder()).asLongBuffer();
            // First-fit scan from cluster 2; chosen clusters need not be contiguous and are not
            // marked used until flush.
            for (long currentCluster = 2; currentCluster < sb.getClusterCount() + 2; currentCluster++) {
                if (isClusterFree(currentCluster)) {
                    counter++;
                    allocatedClusters.put(currentCluster);
                }
                if (counter == clustersToAllocate) {
                    break;
                }
            }
            // The buffer is full only if every requested cluster was found; otherwise nothing is
            // stored for the node.
            if (allocatedClusters.position() != allocatedClusters.capacity()) {
                throw new IOException("No free space. You should delete some files before adding new.");
            } else {
                //unsaved changes
                if (unsavedChanges.containsKey(node)) {
                    // Appends the new clusters after the node's existing pending chain so its
                    // order still matches file offsets.
                    LongBuffer prev = unsavedChanges.get(node);
                    prev.rewind();
                    LongBuffer newBuff = ByteBuffer.allocateDirect(prev.capacity() * 8 + allocatedClusters.capacity() * 8).order(ByteOrder.nativeOrder()).asLongBuffer();
                    newBuff.put(prev);
                    allocatedClusters.rewind();
                    newBuff.put(allocatedClusters);
                    unsavedChanges.remove(node);
                    unsavedChanges.put(node, newBuff);
                } else {
                    unsavedChanges.put(node, allocatedClusters);
                }
                if (allocatedClusters.position() == 0) {
                    throw new IOException("something wrong with allocateClusters(): no clusters was allocated");
                }

                // Absolute get, so this is the first newly allocated cluster, not the head of a
                // merged chain.
                return allocatedClusters.get(0);
            }
        } finally {
            bitmapLock.writeLock().unlock();
        }
    }

     void growClusters(Node node, long currentClusterCount, long newClustersCount) throws IOException  {
        try {
            bitmapLock.writeLock().lock();
            // Nothing to do when the file keeps or reduces its cluster count.
            long clustersToAllocate = newClustersCount - currentClusterCount;
            if (clustersToAllocate <= 0) {
                return;
            }
            long lastNodeCluster = getLastCluster(node);
            long currentCluster = lastNodeCluster + 1;
            long counter = 0;
            // One extra slot holds the current tail first, so flush writes a FAT link from it to
            // the first new cluster: growing from 3 to 5 clusters stores [tail, a, b].
            LongBuffer allocatedClusters = ByteBuffer.allocateDirect(((int) clustersToAllocate + 1) * 8).order(ByteOrder.nativeOrder()).asLongBuffer();
            allocatedClusters.put(lastNodeCluster);
            // Searches after the tail first so new clusters tend to follow it, then wraps to
            // clusters 2 up to the tail.
            while (currentCluster < sb.getClusterCount() + 2) {
                if (isClusterFree(currentCluster)) {
                    counter++;
                    allocatedClusters.put(currentCluster);
                }
                if (counter == clustersToAllocate) {
                    break;
                }
                currentCluster++;
            }
            if (allocatedClusters.position() != allocatedClusters.capacity()) {//we have not enough clusters NEAR last
                currentCluster = 2;
                while (currentCluster < lastNodeCluster) {
                    if (isClusterFree(currentCluster)) {
                        counter++;
                        allocatedClusters.put(currentCluster);
                    }
                    if (counter == clustersToAllocate) {
                        break;
                    }
                    currentCluster++;
                }
            }
            if (allocatedClusters.position() != allocatedClusters.capacity()) {
                throw new IOException("No free space. Cant grow file!");
            } else {
                //unsaved changes
                if (unsavedChanges.containsKey(node)) {
                    LongBuffer prev = unsavedChanges.get(node);
                    prev.rewind();
                    allocatedClusters.rewind();
                    // When the pending chain already ends with that tail, skipping it avoids
                    // listing the tail twice in the merged chain.
                    if (prev.get(prev.capacity() - 1) == allocatedClusters.get(0)) {
                        allocatedClusters.position(1);
                    }
                    LongBuffer newBuff = ByteBuffer.allocateDirect(prev.remaining() * 8 + allocatedClusters.remaining() * 8).order(ByteOrder.nativeOrder()).asLongBuffer();
                    newBuff.put(prev);
                    newBuff.put(allocatedClusters);
                    unsavedChanges.remove(node);
                    unsavedChanges.put(node, newBuff);
                } else {
                    unsavedChanges.put(node, allocatedClusters);
                }
                //we need flush here
                if (newClustersCount > currentClusterCount) {
                    // Writes bits and FAT links at once with fast flush, keeping the chain
                    // pending.
                    flush(node, false, true);
                }
            }
        } finally {
            bitmapLock.writeLock().unlock();
        }
    }

    private long getLastCluster(Node node)  throws IOException {
        // A pending chain gives the tail directly; otherwise the FAT is walked clusterCount - 1
        // steps from the start cluster, returning the start cluster when the count is 0 or 1.
        LongBuffer buffer = unsavedChanges.get(node);
        if (buffer != null) {
            return buffer.get(buffer.capacity() - 1);
        }
        int clustersCount = (int) node.getClusterCount();
        long currentCluster = node.getStartCluster();
        for (int i = 0; i < clustersCount - 1; i++) {
            currentCluster = node.nextCluster(currentCluster);
        }
        return currentCluster;
    }

    long getClusterForOffset(Node node, long offset) throws IOException {
        if (!unsavedChanges.containsKey(node)) {
            throw new ExFatCantGetClusterForOffsetException("can't get cluster for offset for node: you must allocate clusters before use this.");
        } else {
            // Offset 9000 at 4096 bytes per cluster gives index 2, the third cluster of the
            // pending chain; an offset past the chain throws.
            int clusterNo = (int) (offset / node.getSuperBlock().getBytesPerCluster());
            if (clusterNo >= 0 && clusterNo < unsavedChanges.get(node).capacity()) {
                return unsavedChanges.get(node).get(clusterNo);
            }
            throw new ExFatCantGetClusterForOffsetException("can't get cluster for offset for node: index out of range of allocated clusters [" + clusterNo + "].");
        }
    }

     /**
      * Replaces any unsaved chain stored for this node with the chain read from the FAT.
      */
     void readAllocatedChain(Node node)
        throws IOException {
        try {
            bitmapLock.writeLock().lock();
            int clustersToAllocate = (int) node.getClusterCount();
            LongBuffer allocatedClusters = ByteBuffer.allocateDirect(clustersToAllocate * 8)
                    .order(ByteOrder.nativeOrder()).asLongBuffer();
            long currentCluster = node.getStartCluster();
            // A node with zero clusters gets an empty chain and its start cluster is not stored.
            if (clustersToAllocate > 0) {
                allocatedClusters.put(currentCluster);
            }
            for (int i = 0; i < clustersToAllocate - 1; i++) {
                currentCluster = node.nextCluster(currentCluster);
                allocatedClusters.put(currentCluster);
            }

            unsavedChanges.put(node, allocatedClusters);
        } finally {
            bitmapLock.writeLock().unlock();
        }
    }


    /**
     * Flushes the unsaved data allocations to file.
     *
     * @param erase will the data of this node be eared in this bitmap
     * @param fastFlush if it possible will flush only changed sectors
     * @throws IOException  on read error
     */
    public void flush(Node node, boolean erase, boolean fastFlush)
        throws IOException {
        try {
            bitmapLock.writeLock().lock();
            internalFlush(node, erase, fastFlush);
        } finally {
            bitmapLock.writeLock().unlock();
        }
    }

    public void flush(Node node, boolean erase) throws IOException{
        flush(node, erase, false);
    }

    private void internalFlush(Node node, boolean erase, boolean fastFlush) throws IOException {
        if (!unsavedChanges.containsKey(node)) {
            return;
        }
        LongBuffer allocated = unsavedChanges.get(node);

        this.changedSectorsNums.clear();
        for (int i = 0; i < allocated.capacity(); i++) {
            long currentCluster = allocated.get(i);
            // Each cluster links to the next in the chain; the last gets 0xFFFFFFFF as its FAT
            // value.
            long nextCluster = i == allocated.capacity() - 1 ? 0xFFFFFFFFL : allocated.get(i + 1);
            long bitNum = currentCluster - 2;
            long byteOffsetToRead = this.devOffset + bitNum / 8;

            // Finds which bitmap cluster holds this cluster's bit and its device offset.
            long clusterToRead = sb.offsetToCluster(byteOffsetToRead);
            long clusterByteOffsetToRead = this.sb.clusterToOffset(clusterToRead);

            if (clusterToRead != this.lastCluster) {
                // Recorded sectors refer to the cached cluster, so once a different cluster is
                // loaded the whole cached cluster is written at the end instead.
                fastFlush = false;
                if (this.lastCluster == -1) {
                    this.tempCluster.rewind();
                    da.read(this.tempCluster, clusterByteOffsetToRead);
                    this.lastCluster = clusterToRead;
                } else {
                    if (this.tempClusterChanged) {
                        //flush changes
                        this.tempCluster.rewind();
                        da.write(this.tempCluster, sb.clusterToOffset(this.lastCluster));
                    }
                    //read next cluster
                    this.tempCluster.rewind();
                    da.read(this.tempCluster, clusterByteOffsetToRead);
                    this.lastCluster = clusterToRead;
                }
            }

            // Sector numbers are absolute device sectors; the stored value is the sector's start
            // inside tempCluster, e.g. byte 1300 of the cluster maps to 1024.
            int byteOffsetInCluster = (int) ((bitNum / 8) % sb.getBytesPerCluster());
            long sectorChanged = byteOffsetToRead / DeviceAccess.SECTOR_SIZE;
            int currentValue = DeviceAccess.getUint8(this.tempCluster, byteOffsetInCluster);
            if (!this.changedSectorsNums.containsKey(sectorChanged)) {
                this.changedSectorsNums.put(sectorChanged, byteOffsetInCluster - (byteOffsetInCluster % DeviceAccess.SECTOR_SIZE));
            }
            int newValue = currentValue | (1 << (int) (bitNum % 8));

            DeviceAccess.setUint8(this.tempCluster, byteOffsetInCluster, newValue);
            this.tempClusterChanged = true;

            // Records the chain link on the superblock; sb.flush below follows the bitmap writes.
            sb.setFATValue(currentCluster, nextCluster);
        }

        if (fastFlush) {
            // With fewer than 16 changed sectors each is written alone; otherwise the full cached
            // cluster is written below.
            if (this.changedSectorsNums.size() < 16) {
                //flush changed sectors in one cluster
                for (Map.Entry pair : this.changedSectorsNums.entrySet()) {
                    this.tempCluster.clear();
                    // Position and limit bound one 512-byte sector, and slice shares that region
                    // so only it is written.
                    this.tempCluster.position(((Integer) pair.getValue()).intValue());
                    this.tempCluster.limit(this.tempCluster.position() + DeviceAccess.SECTOR_SIZE);
                    ByteBuffer dataToWrite = this.tempCluster.slice();

                    da.write(dataToWrite, (Long) pair.getKey() * DeviceAccess.SECTOR_SIZE);
                }
                this.tempClusterChanged = false;
                this.tempCluster.clear();
            } else {
                this.tempClusterChanged = true;
                fastFlush = false;
            }
        }
        // Covers a normal flush and a fast flush that fell back: the whole cached cluster is
        // written if changed.
        if (!fastFlush && this.lastCluster != -1 && tempClusterChanged) {
            long offset = sb.clusterToOffset(this.lastCluster);
            this.tempCluster.rewind();
            da.write(this.tempCluster, offset);
        }
        sb.flush();
        // Without erase the chain stays pending, so getClusterForOffset and growClusters can still
        // use it.
        if (erase) {
            unsavedChanges.remove(node);
        }
    }

    /**
     * This method updates the percentage used in boot sectors
     *
     * @throws IOException on read error
     */
    void updatePercentUsage() throws IOException {
        try {
            bitmapLock.writeLock().lock();
            long currentCluster = 2;
            long clustersUsed = 0;
            // Tests each of the clusterCount bits through the cluster cache.
            for (long i = 0; i < this.clusterCount; i++) {
                if (!isClusterFree(currentCluster)) {
                    clustersUsed++;
                }
                currentCluster++;
            }

            // 250 used of 1000 gives 25.0; the int cast truncates, so 33.3 is stored as 33.
            float percents = ((float) clustersUsed / (float) this.clusterCount) * 100;

            long partitionStart = this.sb.getPartitionStart();

            //write to boot sectors
            ByteBuffer bootSector = ByteBuffer.allocateDirect(DeviceAccess.SECTOR_SIZE);
            da.read(bootSector, partitionStart * DeviceAccess.SECTOR_SIZE);
            // Byte 112 of the main boot sector holds the usage percent, and the same byte is
            // updated in the boot sector 12 sectors later.
            bootSector.put(112, (byte) (int) percents);
            bootSector.rewind();
            da.write(bootSector, partitionStart * DeviceAccess.SECTOR_SIZE);
            bootSector.rewind();
            da.read(bootSector, (partitionStart + 12) * DeviceAccess.SECTOR_SIZE);
            bootSector.put(112, (byte) (int) percents);
            bootSector.rewind();
            da.write(bootSector, (partitionStart + 12) * DeviceAccess.SECTOR_SIZE);
        } finally {
            bitmapLock.writeLock().unlock();
        }
    }

     <T> T withLock(BitmapAction<T> action) throws IOException  {
        try {
            bitmapLock.writeLock().lock();
            // The action runs on this thread under the lock, so it may call locked methods of this
            // bitmap again.
            return action.run(this);
        } finally {
            bitmapLock.writeLock().unlock();
        }
    }
}
