/*
 * Buffers serialized matches in a bounded queue of direct little-endian packets. Searchers add
 * matches through AddOne, and a consumer drains them through FlushPacket, with both sides sharing
 * one lock. Each packet starts with a four-byte element count and a one-byte final flag, followed
 * by the matches. When the queue is full, the find-all setting decides what happens: either the
 * last packet is flagged final and new matches are dropped, or producers block until a flush frees
 * room. Finish wakes waiting producers, turns later AddOne calls into no-ops and makes the next
 * empty-queue flush hand back a packet flagged final.
 */
package MeltaNix.Imaging.Artifacts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;

class ArtifactsDeque {

    private final Object __Lock = new Object();
    private final Deque<ByteBuffer> __Packets = new ArrayDeque<ByteBuffer>();
    private final int __PacketSize,
            __MaxQueueSize;
    private final boolean __IsFindAllArtifacts;

    private boolean __IsFinish = false;

    ArtifactsDeque(int maxPacketSize, int maxQueueSize, boolean isFindAll) {
        // The packet size is the payload limit plus the 5-byte header, so the facade's 2 MiB limit
        // gives 2,097,157 bytes.
        __PacketSize = maxPacketSize +
                Integer.SIZE / Byte.SIZE +  //Packet Elements
                Byte.SIZE / Byte.SIZE;      //Is Final
        // One open packet exists from the start so that getLast in AddOne always has a target.
        __Packets.add(Allocate());
        __MaxQueueSize = maxQueueSize;
        __IsFindAllArtifacts = isFindAll;
    }

    public void Finish() {
        synchronized (__Lock) {
            __IsFinish = true;
            __Lock.notifyAll();
        }
    }

    /**
     * Leaves the position at 5, just past a zero count and a cleared final flag, ready for the
     * first match.
     */
    private ByteBuffer Allocate() {
        return ByteBuffer.allocateDirect(__PacketSize).
                order(ByteOrder.LITTLE_ENDIAN).
                putInt(0).
                put((byte) 0);
    }

    private ByteBuffer AllocateFinishBuffer() {
        return ByteBuffer.allocateDirect(__PacketSize).
                order(ByteOrder.LITTLE_ENDIAN).
                putInt(0).
                put((byte) 1);
    }

    static abstract class AbstractMatchSerializer {
        abstract void Serialize(ByteBuffer buffer);
        abstract int MatchSize();
    }

    void AddOne(AbstractMatchSerializer serializer) {
        synchronized (__Lock) {
            if (__IsFinish)
                return;

            ByteBuffer last = __Packets.getLast();
            last.limit(last.capacity());
            // A match that does not fit in the rest of the last packet goes into a new packet.
            if (last.position() + serializer.MatchSize() > last.limit()) {
                if (__Packets.size() >= __MaxQueueSize) {
                    if (!__IsFindAllArtifacts) {
                        //Final packet
                        last.put(Integer.SIZE / Byte.SIZE, (byte) 1);
                        // Without find-all, overflow matches are lost rather than blocking the
                        // searchers.
                        return;
                    }
                    else {
                        // The loop re-checks its condition after spurious wakeups; interrupts are
                        // swallowed and the wait resumes.
                        while (!__IsFinish && __Packets.size() >= __MaxQueueSize) {
                            try {
                                __Lock.wait();
                            }
                            catch (InterruptedException e) {
                            }
                        }
                        if (__IsFinish)
                            return;
                    }
                }

                //First serialize element
                last = Allocate();
                __Packets.addLast(last);
                // The new packet holds only this match, so its count is set to 1 rather than
                // incremented.
                last.putInt(0, 1);
            }
            else {
                //Increment serialized elements
                int elementsInPacket = last.getInt(0);
                last.putInt(0, elementsInPacket + 1);
            }
            serializer.Serialize(last);
        }
    }

    ByteBuffer FlushPacket() {
        ByteBuffer packet;
        synchronized (__Lock) {
            packet = __Packets.removeFirst();
            // The queue is refilled at once so that getLast in AddOne never meets an empty deque.
            if (__Packets.isEmpty()) {
                ByteBuffer newPacket;
                if (__IsFinish)
                    newPacket = AllocateFinishBuffer();
                else
                    newPacket = Allocate();

                __Packets.addLast(newPacket);
            }
            // Only find-all producers ever wait, so each flush wakes one of them.
            if (__IsFindAllArtifacts)
                __Lock.notify();

            // The limit becomes the written length, so the caller reads only the header and the
            // matches.
            packet.flip();
        }
        return packet;
    }
}
