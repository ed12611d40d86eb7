package MeltaNix.Imaging.Artifacts;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

/**
 * Keeps the newest capacity bytes pushed, as __Data's range from position to limit; Size() is how
 * many are kept.
 */
class PreviousData {
  private final ByteBuffer __Data;
  private final ByteBuffer __TempSpace;

  PreviousData(int capacity) {
    __Data = ByteBuffer.allocateDirect(capacity);
    __TempSpace = ByteBuffer.allocateDirect(capacity);
  }

  boolean IsEmpty() {
    return Size() == 0;
  }

  int Size() {
    return __Data.remaining();
  }

  void Clear() {
    __Data.clear();
    __TempSpace.clear();
  }

  void PushData(ByteBuffer newData) {
    // A buffer of at least capacity bytes replaces everything with its last capacity bytes.
    // newData's position is restored by mark and reset.
    if (newData.remaining() >= __Data.capacity()) {
      __Data.clear();
      newData.mark();
      newData.position(newData.limit() - __Data.capacity());
      __Data.put(newData);
      __Data.clear();
      newData.reset();
    }
    else {
      // Otherwise the old bytes move to temp space, the new bytes go at the end, and the newest
      // old bytes fill what is left before them. Example: capacity 102, 30 old and 40 new give new
      // at 62..101, old at 32..61, and Size 70.
      __TempSpace.clear().mark();
      __TempSpace.limit(__Data.remaining());
      __TempSpace.put(__Data);
      __TempSpace.reset();
      newData.mark();
      __Data.clear().position(__Data.capacity() - newData.remaining());
      __Data.put(newData);
      newData.reset();
      //now __Data position is at the last written byte
      __Data.clear().limit(__Data.capacity() - newData.remaining());
      final int leftSpace = __Data.remaining();
      if (__TempSpace.remaining() > leftSpace) {
        //keep only the newest old bytes that fit into leftSpace
        __TempSpace.position(__TempSpace.limit() - leftSpace);
        __Data.position(0);
        __Data.put(__TempSpace);
        __Data.clear();
      }
      else {
        __Data.position(leftSpace - __TempSpace.remaining());
        __TempSpace.position(0);
        __Data.put(__TempSpace);
        __Data.position(leftSpace - __TempSpace.limit());
        __Data.limit(__Data.capacity());
      }
    }
  }

  /**
   * Copies the last -negativeOffset kept bytes into match. Example: -28 copies 28. The caller
   * ensures that many bytes are kept and that match has room.
   */
  void CopyToMatch(ByteBuffer match, int negativeOffset) {
    Preconditions.checkArgument(negativeOffset < 0);

    __Data.mark();
    __Data.position(__Data.limit() + negativeOffset);
    match.put(__Data);
    __Data.reset();
  }

}
