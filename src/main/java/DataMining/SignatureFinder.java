package DataMining;

import Common.Buffers.CopyBuffer;

import com.google.common.base.Preconditions;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Finds file signatures at the start of sectors while the imager reads a disk. The signatures come
 * from the client as a prefix tree serialized into bytes; a sector whose first bytes spell a
 * signature of the tree is recorded as its LBA with the signature's ID, the longest signature
 * winning. A block is scanned on the pool between BeginCalculateSignatures and
 * WaitApplySignatures; FlushResults takes the recorded sectors out.
 * <p>
 * Tree format, little-endian, nodes in pre-order starting with the root (the empty prefix):
 * <pre>
 *   int32  ID of the signature that ends at this node, -1 when none does
 *   int32  number of children
 *   then for each child: one byte (the next byte of the signature) followed by the child node
 * </pre>
 * A tree with the signatures 4D 5A (ID 3) and 4D 5A 90 (ID 7) is: -1, 1, 4D, [-1, 1, 5A, [3, 1,
 * 90, [7, 0]]].
 */
public class SignatureFinder {

    private static final int NO_SIGNATURE = -1;

    private static final class Node {
        final int Id;
        Node[] Children;
        int ChildrenToRead;

        Node(int id, int childrenCount) {
            Id = id;
            ChildrenToRead = childrenCount;
            Children = (childrenCount > 0) ? new Node[256] : null;
        }
    }

    private final int __ChannelIndex;
    private final Node __Root;
    private final ExecutorService __Pool;
    private final int __SectorSize;

    /**
     * Signatures of the block in progress, handed over to __Results by WaitApplySignatures.
     */
    private Future<Map<Long, Integer>> __Task;

    private final Object __ResultsLock = new Object();
    private Map<Long, Integer> __Results = new HashMap<>();

    /**
     * @throws IllegalArgumentException when signatureTree is not a complete tree in the format
     *         above.
     */
    public SignatureFinder(int channelIndex, byte[] signatureTree, ExecutorService pool, int sectorSize) {
        Preconditions.checkNotNull(signatureTree, "signatureTree");
        Preconditions.checkNotNull(pool, "pool");
        Preconditions.checkArgument(sectorSize > 0, "sectorSize <= 0");

        __ChannelIndex = channelIndex;
        __Pool = pool;
        __SectorSize = sectorSize;
        __Root = ParseTree(signatureTree);
    }

    private Node ParseTree(byte[] signatureTree) {
        ByteBuffer data = ByteBuffer.wrap(signatureTree).order(ByteOrder.LITTLE_ENDIAN);

        try {
            Node root = ReadNode(data);
            Deque<Node> path = new ArrayDeque<>();
            path.push(root);

            // Depth-first without recursion, so a long signature cannot overflow the stack.
            while (!path.isEmpty()) {
                Node parent = path.peek();

                if (parent.ChildrenToRead == 0) {
                    path.pop();
                    continue;
                }

                parent.ChildrenToRead--;
                int value = data.get() & 0xFF;
                Node child = ReadNode(data);
                parent.Children[value] = child;
                path.push(child);
            }

            if (data.hasRemaining()) {
                throw new IllegalArgumentException(String.format(
                        "SignatureFinder (channel %d): %d bytes after the end of the signature tree",
                        __ChannelIndex, data.remaining()));
            }

            return root;
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException(String.format(
                    "SignatureFinder (channel %d): the signature tree is cut short", __ChannelIndex), e);
        }
    }

    private Node ReadNode(ByteBuffer data) {
        int id = data.getInt();
        int childrenCount = data.getInt();

        if (childrenCount < 0 || childrenCount > 256) {
            throw new IllegalArgumentException(String.format(
                    "SignatureFinder (channel %d): a node of the signature tree has %d children",
                    __ChannelIndex, childrenCount));
        }

        return new Node(id, childrenCount);
    }

    /**
     * ID of the longest signature the sector at offset starts with, -1 when none.
     */
    private int MatchSector(ByteBuffer data, int offset) {
        Node node = __Root;
        int result = NO_SIGNATURE;

        for (int i = 0; i < __SectorSize && node.Children != null; i++) {
            node = node.Children[data.get(offset + i) & 0xFF];

            if (node == null) {
                break;
            }

            if (node.Id != NO_SIGNATURE) {
                result = node.Id;
            }
        }

        return result;
    }

    private Map<Long, Integer> FindSignatures(ByteBuffer data, int size, long lba) {
        Map<Long, Integer> found = new HashMap<>();
        int sectorsCount = size / __SectorSize;

        for (int i = 0; i < sectorsCount; i++) {
            int id = MatchSector(data, i * __SectorSize);

            if (id != NO_SIGNATURE) {
                found.put(lba + i, id);
            }
        }

        return found;
    }

    /**
     * Starts scanning the buffer's Size() bytes, whose first sector is lba, on the pool. The
     * buffer must stay unchanged until WaitApplySignatures returns.
     */
    public void BeginCalculateSignatures(CopyBuffer buffer, final long lba) {
        Preconditions.checkNotNull(buffer, "buffer");
        Preconditions.checkNotNull(buffer.Buffer(), "buffer.Buffer()");

        final ByteBuffer data = buffer.Buffer();
        final int size = Math.min(buffer.Size(), data.capacity());

        __Task = __Pool.submit(() -> FindSignatures(data, size, lba));
    }

    /**
     * Waits for the scan started last and adds what it found to the results. Does nothing when no
     * scan is pending.
     */
    public void WaitApplySignatures() throws InterruptedException, ExecutionException {
        Future<Map<Long, Integer>> task = __Task;

        if (task == null) {
            return;
        }

        __Task = null;
        Map<Long, Integer> found = task.get();

        synchronized (__ResultsLock) {
            __Results.putAll(found);
        }
    }

    /**
     * Sectors found since the previous call, LBA to signature ID; each is returned once.
     */
    public Map<Long, Integer> FlushResults() {
        synchronized (__ResultsLock) {
            Map<Long, Integer> result = __Results;
            __Results = new HashMap<>();
            return result;
        }
    }
}
