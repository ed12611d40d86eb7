/*
 * Callback that ClusterBitMap.withLock runs while holding the bitmap's write lock.
 */
package de.zalteno.fs.exfat;

import java.io.IOException;

interface BitmapAction<T> {
    T run(ClusterBitMap bitmap) throws IOException;
}
