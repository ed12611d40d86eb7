/*
 * Exposes one exFAT file node as a file object and maps byte ranges of the file onto device
 * clusters. read and write split each request into a partial leading cluster, whole clusters and a
 * trailing remainder. For each piece they look up the cluster through the cluster bitmap and pass
 * it to the device accessor. write first grows the file through truncate when the range ends past
 * the current size, which allocates clusters, flushes the bitmap and records the new size.
 * Metadata flushes go through the node while this object's write lock is held.
 */
package de.zalteno.fs.exfat;

import de.zalteno.fs.AbstractFsObject;
import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsFile;
import de.zalteno.fs.ReadOnlyException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class NodeFile extends AbstractFsObject implements FsFile {
	
	private final Node node;
	private final ClusterBitMap bitmap;
	private final NodeDirectory parent;
	/**
	 * Held for writing by truncate and the two metadata flush methods, so a size change and an
	 * entry write on this file do not interleave.
	 */
	private final ReentrantReadWriteLock nodeFileLock = new ReentrantReadWriteLock();
	
	NodeFile(Node node, NodeDirectory parent, ClusterBitMap bitmap, boolean readOnly) {
		super(readOnly);
        this.node = node;
        this.bitmap = bitmap;
        this.parent = parent;
	}
	
	/**
	 * Only grows the file: an unchanged size returns at once and a smaller one throws. The cluster
	 * count is the size divided by the cluster size, rounded up; with 4096-byte clusters a new
	 * size of 10000 bytes needs ceil(2.44) = 3 clusters.
	 */
	private void truncate(long newSize) throws IOException {
		try {
            nodeFileLock.writeLock().lock();
            
            if (node.getSize() == newSize) return;
            
            int newClustersCount = (int)Math.ceil((double)newSize / (double)node.getSuperBlock().getBytesPerCluster());
            
            if (newSize <= node.getSize()) {
                throw new UnsupportedOperationException("Cannot shrink files!");
            } else { // allocate more clusters
                bitmap.growClusters(node, node.getClusterCount(), newClustersCount);
                if (newClustersCount > node.getClusterCount()) {
                    bitmap.flush(node, false, true);
                }
            }
            
            // The size is set only after the clusters exist, and is then flushed together with the
            // modification time.
            node.setSize(newSize);
            node.fastFlushSizeMtime(); // this needs actual size, which is method's arg!
        } finally {
        	nodeFileLock.writeLock().unlock();
        }
	}
	
	public Node getNode() {
        return node;
    }
	
	public String getName() {
		return node.getName();
    }

	@Override
    public long getLength() {
        return node.getSize();
    }

	@Override
    public void setLength(long length) {
		// Only the current length is accepted; any other value throws, so files cannot be resized
		// through this method.
		if (getLength() == length) return;
		
        throw new UnsupportedOperationException("Not supported yet.");
    }
	
	@Override
    public void read(long offset,
            ByteBuffer dest, int len) throws IOException {
    	
        final ExFatSuperBlock sb = node.getSuperBlock();
        final DeviceAccess da = sb.getDeviceAccess();
		// With 4096-byte clusters, offset 5000 and len 10000, the first piece starts 904 bytes
		// into its cluster and runs 3192 bytes. That leaves 6808 bytes: 1 full cluster and a
		// 2712-byte tail. The pieces land in dest at [0,3192), [3192,7288) and [7288,10000). When
		// offset is cluster-aligned the first piece is empty and whole clusters start at dest
		// position 0.
		int firstClusterOffset = (int)(offset % sb.getBytesPerCluster());
        int firstClusterLen = (firstClusterOffset == 0 ? 0 : sb.getBytesPerCluster() - firstClusterOffset);
        long fullClustersCount = (len - firstClusterLen) / sb.getBytesPerCluster();
        int lastClusterBytes = (len - firstClusterLen) % sb.getBytesPerCluster();
    	
        if (firstClusterOffset > 0) {
            int lowestLimit = Math.min(len, firstClusterLen);
            // Dest positions are counted from 0, not from the buffer's incoming position, so the
            // caller's buffer must hold len bytes from index 0. Each piece sets position and limit
            // so the device read fills exactly that window.
            dest.position(0);
            dest.limit(lowestLimit);
            
            long clusterToProcess = bitmap.getClusterForOffset(node, offset);
            final long offsetToProcess = sb.clusterToOffset(clusterToProcess) + (long) firstClusterOffset;
            da.read(dest, offsetToProcess);
        }
        if (fullClustersCount > 0) {
            int offsetToFull = firstClusterOffset > 0 ? firstClusterLen : 0; // offset to where full clusters start
            for (long i = 0; i < fullClustersCount; i++) {
                // After the leading piece the file offset is cluster-aligned, so each whole
                // cluster is read from the start of its device cluster with no added in-cluster
                // offset.
                long currentFileOffset = offset + offsetToFull + i * sb.getBytesPerCluster();
                long clusterToProcess = bitmap.getClusterForOffset(node, currentFileOffset);
                long devOffsetToProcess = sb.clusterToOffset(clusterToProcess);
                int destPosition = (int) (0 + offsetToFull + (i * sb.getBytesPerCluster()));
                int destLimit = destPosition + sb.getBytesPerCluster();
                dest.position(destPosition);
                dest.limit(destLimit);
                da.read(dest, devOffsetToProcess);
            }
        }
        if (lastClusterBytes > 0) {
            long offsetToFull = firstClusterOffset > 0 ? firstClusterLen : 0;
            long clusterToProcess = bitmap.getClusterForOffset(node, offset + offsetToFull + (fullClustersCount * sb.getBytesPerCluster()));
            long devOffsetToProcess = sb.clusterToOffset(clusterToProcess);
            long destPosotion = firstClusterLen + (fullClustersCount * sb.getBytesPerCluster());
            dest.position((int)destPosotion);
            dest.limit(len);
            da.read(dest, devOffsetToProcess);
        }
        // Position is reset to 0 so the caller reads the filled bytes from the beginning.
        dest.position(0);
    }
	
	@Override
    public void write(long offset, ByteBuffer src, int len)
            throws ReadOnlyException, IOException {
    	
        // Growing happens before any cluster lookup, so clusters covering offset+len already exist
        // when the pieces are mapped.
        node.setWriteMode(true);
        if (offset + len > node.getSize()) {
            truncate(offset + len);
        }
    	
        final ExFatSuperBlock sb = node.getSuperBlock();
        final DeviceAccess da = sb.getDeviceAccess();
        int firstClusterOffset = (int)(offset % sb.getBytesPerCluster());
        int firstClusterLen = (firstClusterOffset == 0) ? 0 : sb.getBytesPerCluster() - firstClusterOffset;
        long fullClustersCount = (len - firstClusterLen) / sb.getBytesPerCluster();
        int lastClusterBytes = (len - firstClusterLen) % sb.getBytesPerCluster();
    	
        // Same piece split as read, with src supplying each piece's bytes at positions counted
        // from 0.
        if (firstClusterOffset > 0) {
            int lowestLimit = Math.min(len, firstClusterLen);
            src.position(0);
            src.limit(lowestLimit);
            
            long clusterToProcess = bitmap.getClusterForOffset(node, offset);
            final long offsetToProcess = sb.clusterToOffset(clusterToProcess) + (long) firstClusterOffset;
            da.write(src, offsetToProcess);
        }
        if (fullClustersCount > 0) {
            int offsetToFull = firstClusterOffset > 0 ? firstClusterLen : 0;
            for (long i = 0; i < fullClustersCount; i++) {
                long currentFileOffset = offset + offsetToFull + i * sb.getBytesPerCluster();
                long clusterToWriteTo = bitmap.getClusterForOffset(node, currentFileOffset);
                long devOffsetToWriteTo = sb.clusterToOffset(clusterToWriteTo);
                int srcPosition = (int) (0 + offsetToFull + (i * sb.getBytesPerCluster()));
                int srcLimit = srcPosition + sb.getBytesPerCluster();
                src.position(srcPosition);
                src.limit(srcLimit);
                da.write(src, devOffsetToWriteTo);
            }
        }
        if (lastClusterBytes > 0) {
            long offsetToFull = firstClusterOffset > 0 ? firstClusterLen : 0;
            long clusterToProcess = bitmap.getClusterForOffset(node, offset + offsetToFull + (fullClustersCount * sb.getBytesPerCluster()));
            long offsetToProcess = sb.clusterToOffset(clusterToProcess);
            long srcOffset = firstClusterLen + (fullClustersCount * sb.getBytesPerCluster());
            // The limit is raised to len first, so that moving the position to the tail's start
            // never passes the current limit, which a buffer rejects.
            src.limit(len);
            src.position((int)srcOffset);
            da.write(src, offsetToProcess);
        }
    }

	@Override
    public LongBuffer getAllocatedClusters() throws IOException {
        return null;
    }

	@Override
    public FsDirectory getParent() {
        return parent;
    }
	
	@Override
    public void readAllocatedChain() throws IOException {
        bitmap.readAllocatedChain(node);
    }

	@Override
    public void setCached() {
        node.setCached();
    }

	@Override
    public boolean getIsCached() {
    	return false;
    }
	
	/**
	 * Delegates to the node under the write lock, so the entry write cannot overlap truncate's
	 * size update.
	 */
	public void writeFileEntry() throws IOException {
		nodeFileLock.writeLock().lock();
		try {
			node.writeFileEntry();
		} finally {
			nodeFileLock.writeLock().unlock();
		}
	}
	
	public void flushNodeValue() throws IOException {
		nodeFileLock.writeLock().lock();
		try {
			node.flushNodeValue();
		} finally {
			nodeFileLock.writeLock().unlock();
		}
	}
}
