/*
 * Scans a block of disk sectors for JPEG files that carry EXIF GPS coordinates and records each
 * position found as a 25-byte artifact. Feed finds every "Exif\0\0" identifier in the block, steps
 * back to where the JPEG start marker would be, and hands a bounds-checking wrapper over the same
 * buffer to TryParseGPS. TryParseGPS checks the header and picks the byte order. It walks IFD0 to
 * the GPS IFD, collects the reference letters and the offsets of the coordinates, and converts
 * degrees, minutes and seconds to signed decimal degrees. Valid results go through the one reused
 * serializer into the artifacts deque.
 */
package MeltaNix.Imaging.Artifacts;

import Common.AtolaLogger;
import Common.Block;
import Common.Native;
import Common.Regex.HyperscanException;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ExifGpsSearcher extends ArtifactsSearcher
{
    private final static byte[] __SOI = new byte[] {(byte)0xFF, (byte)0xD8};
    private final static byte[] __APP1Marker = new byte[] {(byte)0xFF, (byte)0xE1};
    private final static byte[] __II42 = new byte[] {(byte)0x49, (byte)0x49, (byte)0x2A, (byte)0x0};
    private final static byte[] __MM42 = new byte[] {(byte)0x4D, (byte)0x4D, (byte)0x0, (byte)0x2A};
    private final static byte[] __ExifID = new byte[] {(byte)0x45, (byte)0x78, (byte)0x69, (byte)0x66, (byte)0x0, (byte)0x0};
    /**
     * Direct buffer holding the identifier, used as the needle for the native subsequence search.
     */
    private final static ByteBuffer __ExifIDByteBuffer = ByteBuffer.allocateDirect(6).put(__ExifID);
    private final static int __IFDEntrySize = 12;
    private final static short __GPSIFDTag = (short)0x8825;
    private final static short __LatRefTag = (short)0x1;
    private final static short __LatTag = (short)0x2;
    private final static short __LonRefTag = (short)0x3;
    private final static short __LonTag = (short)0x4;
    private final static short __LONG = (short)0x4;
    private final static short __ASCII = (short)0x2;
    private final static short __RATIONAL = (short)0x5;
    /**
     * The identifier sits after the 2-byte start marker, the 2-byte APP1 marker and the 2-byte
     * segment length, so 6 bytes back is the candidate file start.
     */
    private final static int __ExifIDOffsetFromStart = 6;

    /**
     * Wraps the caller's ByteBuffer so that reads and seeks past the end raise
     * ExifBlockEndException, which ends parsing of one candidate; order and position changes act
     * on the wrapped buffer itself.
     */
    private static class ShittyByteBuffer
    {
        private final ByteBuffer __Proxy;

        ShittyByteBuffer(ByteBuffer proxy)
        {
            __Proxy = proxy;
        }

        final ByteOrder order(){return __Proxy.order();}
        final ShittyByteBuffer order(ByteOrder bo){__Proxy.order(bo); return this;}
        final int position(){return __Proxy.position();}
        final ShittyByteBuffer position(int newPosition) throws ExifBlockEndException
        {
            if(newPosition > __Proxy.limit())
                throw new ExifBlockEndException();

            __Proxy.position(newPosition);
            return this;
        }
        final int limit(){return __Proxy.limit();}

        ShittyByteBuffer get(byte[] dst) throws ExifBlockEndException
        {
            if(__Proxy.remaining() < 1)
                throw new ExifBlockEndException();

            __Proxy.get(dst);
            return this;
        }

        int getInt() throws ExifBlockEndException
        {
            if(__Proxy.remaining() < 4)
                throw new ExifBlockEndException();

            return __Proxy.getInt();
        }

        short getShort() throws ExifBlockEndException
        {
            if(__Proxy.remaining() < 2)
                throw new ExifBlockEndException();

            return __Proxy.getShort();
        }
    }

    private static class ExifSerializer extends ArtifactsDeque.AbstractMatchSerializer
    {
        double Latitude;
        double Longtitude;
        long FromByte;

        @Override
        void Serialize(ByteBuffer dest)
        {
            dest.put((byte)ArtifactType.Exif.ordinal());
            dest.putLong(FromByte);
            dest.putDouble(Latitude);
            dest.putDouble(Longtitude);
        }

        @Override
        int MatchSize()
        {
            // One type byte, the 8-byte start offset and two 8-byte doubles, matching the layout
            // written by Serialize.
            return 1 + 8 + 8 + 8;
        }
    }

    private final ExifSerializer __Serializer;

    ExifGpsSearcher(int sectorSize)
    {
        super(sectorSize);
        __Serializer = new ExifSerializer();
    }

    /**
     * Reads two unsigned 32-bit values in the buffer's current order; for example 4 and 1 give
     * 4.0, and a zero in either gives 0.0.
     */
    private static double GetRational(ShittyByteBuffer b) throws ExifBlockEndException
    {
        long nominator =(((long)b.getInt()) & 0xFFFFFFFFL);
        long denominator =(((long)b.getInt()) & 0xFFFFFFFFL);

        if(nominator == 0 || denominator == 0)
            return 0.0;

        return (double)nominator / denominator;
    }

    private static boolean Compare(byte[] source, int srcOffset, byte[] target)
    {
        for(int i = 0; i < target.length; i++)
            if(source[srcOffset + i] != target[i])
                return false;

        return true;
    }

    /**
     * For example 50, 27 and 36 give 50 + 0.45 + 0.01 = 50.46, which becomes -50.46 when sign is
     * false (south or west).
     */
    private static double DMStoDD(double degrees, double minutes, double seconds, boolean sign)
    {
        return (sign?1:-1) * (degrees + minutes/60.0 + seconds/3600.0);
    }

    /**
     * Reads the type and count of an entry whose tag was already read; on a match it returns the
     * 4-byte value field, which leaves the position at the next entry. On a mismatch it returns
     * null with the entry half read, and every caller then gives up.
     */
    private static Integer GetIFDValue(ShittyByteBuffer f, short expectedType, int expectedCount) throws ExifBlockEndException
    {
        if(expectedType != f.getShort())
            return null;

        if(expectedCount != f.getInt())
            return null;

        return f.getInt();
    }

    private static void MoveToNextTag(ShittyByteBuffer f) throws ExifBlockEndException
    {
        // An IFD entry is tag(2), type(2), count(4), value(4); the tag is already consumed, so 10
        // bytes remain.
        f.position(f.position() + __IFDEntrySize - 2); //skip tag we already read
    }

    private void TryParseGPS(ShittyByteBuffer data, long exifFileStartByte, ArtifactsDeque artifacts) throws ExifBlockEndException
    {
        // The position and byte order are saved because the wrapper changes the caller's shared
        // buffer; only the order is restored, in finally.
        int initialPos = data.position();
        ByteOrder initialOrder = data.order();

        try
        {
            byte[] buffer = new byte[16];

            // 16 bytes cover the start marker, APP1 marker, segment length, the 6-byte identifier
            // and the 4-byte TIFF byte-order mark with 42, checked at offsets 0, 2, 6 and 12.
            data.get(buffer); //preload the JPEG/APP1/Exif/TIFF header

            if(!Compare(buffer, 0, __SOI))
                return;

            if(!Compare(buffer, __SOI.length, __APP1Marker))
                return;

            if(!Compare(buffer, __SOI.length + __APP1Marker.length + 2, __ExifID))
                return;

            // All later multi-byte reads use the order chosen here, so it must be set before the
            // IFD0 offset is read.
            if(Compare(buffer, __SOI.length + __APP1Marker.length + 2 + __ExifID.length, __II42))
                data.order(ByteOrder.LITTLE_ENDIAN);
            else if(Compare(buffer, __SOI.length + __APP1Marker.length + 2 + __ExifID.length, __MM42))
                data.order(ByteOrder.BIG_ENDIAN);
            else
                return;

            // EXIF offsets are relative to the TIFF header, which starts 12 bytes after the file
            // start; an IFD0 offset of 8, for example, puts IFD0 at initialPos + 20.
            int baseOffset = 12;

            int ifd0Offset = data.getInt(); //follows the TIFF header
            if(initialPos + ifd0Offset + baseOffset >= data.limit())
                return;

            data.position(initialPos + ifd0Offset + baseOffset); //seek to IFD0

            Integer gpsIFDPointer = null;

            //IFD0 - search for GPS IFD pointer...
            int numberOfEntries = data.getShort();
            // A tag count read as a negative short skips the loop, leaving the pointer null.
            for(int i = 0; i < numberOfEntries; i++)
            {
                if(__GPSIFDTag != data.getShort())
                {
                    MoveToNextTag(data);
                    continue;
                }

                // The GPS IFD pointer must be a single LONG; any other type or count abandons the
                // candidate.
                gpsIFDPointer = GetIFDValue(data, __LONG, 1); //LONG
                if(gpsIFDPointer == null)
                    return;

                break;
            }

            if(gpsIFDPointer == null)
                return; //Can't find GPS IFD

            data.position(initialPos + baseOffset + gpsIFDPointer); //seek to GPS IFD
            numberOfEntries = data.getShort();

            // 'a' and -1 act as not-found markers, checked after the loop.
            char latitudeRef = 'a';
            char longtitudeRef = 'a';
            int latitudePointer = -1;
            int longtitudePointer = -1;

            for(int entry = 0; entry < numberOfEntries; entry++)
            {
                short tag = data.getShort();
                if(__LatRefTag == tag)
                {
                    Integer value = GetIFDValue(data, __ASCII, 2);
                    if(value == null)
                        return;

                    // A two-character ASCII value such as "N\0" fits in the 4-byte value field, so
                    // its first byte is the high byte in big-endian order and the low byte in
                    // little-endian order.
                    latitudeRef = (char)((data.order() == ByteOrder.BIG_ENDIAN ? value >>> 24 : value) & 0xFF);

                    if(latitudeRef != 'N' && latitudeRef != 'S')
                        return;
                }
                else if(__LonRefTag == tag)
                {
                    Integer value = GetIFDValue(data, __ASCII, 2);
                    if(value == null)
                        return;

                    longtitudeRef = (char)((data.order() == ByteOrder.BIG_ENDIAN ? value >>> 24 : value) & 0xFF);

                    if(longtitudeRef != 'E' && longtitudeRef != 'W')
                        return;
                }
                else if(__LatTag == tag)
                {
                    // Three RATIONALs take 24 bytes, too large for the value field, so the value
                    // is an offset from the TIFF header to degrees, minutes and seconds.
                    Integer value = GetIFDValue(data, __RATIONAL, 3);
                    if(value == null)
                        return;

                    latitudePointer = value;
                }
                else if(__LonTag == tag)
                {
                    Integer value = GetIFDValue(data, __RATIONAL, 3);
                    if(value == null)
                        return;

                    longtitudePointer = value;
                }
                else
                {
                    MoveToNextTag(data);
                }
            }

            //we have everything? data collected?
            if(latitudeRef == 'a' || longtitudeRef == 'a' || latitudePointer == -1 || longtitudePointer == -1)
                return;

            data.position(initialPos + baseOffset + latitudePointer);
            double degr = GetRational(data);
            double min = GetRational(data);
            double sec = GetRational(data);

            double latitude = DMStoDD(degr, min, sec, latitudeRef == 'N');

            data.position(initialPos + baseOffset + longtitudePointer);
            degr = GetRational(data);
            min = GetRational(data);
            sec = GetRational(data);

            double longtitude = DMStoDD(degr, min, sec, longtitudeRef == 'E');

            // Values outside ±90 latitude or ±180 longitude are taken as false positives and
            // dropped.
            if(latitude > 90 || latitude < -90 || longtitude > 180 || longtitude < -180)
                return; //coordinates out of range

            Matched(artifacts, exifFileStartByte, latitude, longtitude);

            return;
        }
        finally
        {
            // Restores the order on every exit, including exceptions, so a big-endian candidate
            // does not leave the shared buffer big-endian for later candidates or the caller.
            data.order(initialOrder);
        }
    }

    /**
     * The one serializer instance is overwritten for each match before it is passed to AddOne.
     */
    private void Matched(ArtifactsDeque artifacts, long fromByte, double latitude, double longtitude)
    {
        __Serializer.FromByte = fromByte;
        __Serializer.Latitude = latitude;
        __Serializer.Longtitude = longtitude;

        artifacts.AddOne(__Serializer);
    }

    @Override public void Feed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts) throws HyperscanException
    {
        Preconditions.checkNotNull(data);
        Preconditions.checkNotNull(dataRange);
        Preconditions.checkNotNull(artifacts);
        // The buffer must hold exactly the sectors described by dataRange.
        Preconditions.checkArgument(data.remaining() == dataRange.Count() * __SectorSize);

        int exifOffset = Native.FindSubsequence(data, 0, __ExifIDByteBuffer);

        try
        {
            // The loop ends once the search returns a value that is not above zero; each new
            // search starts one byte past the last hit, so overlapping candidates are each tried.
            for (; exifOffset > 0; exifOffset = Native.FindSubsequence(data, exifOffset + 1, __ExifIDByteBuffer))
            {
                data.position(exifOffset - __ExifIDOffsetFromStart);
                ShittyByteBuffer sbb = new ShittyByteBuffer(data);

                try
                {
                    // The artifact offset is absolute: the range's first LBA times the sector
                    // size, plus the candidate file start within the block.
                    TryParseGPS(sbb, dataRange.LBA() * __SectorSize + exifOffset - __ExifIDOffsetFromStart, artifacts);
                }
                catch (ExifBlockEndException ex)
                {
                    //probably cut too early, nothing we can do - we're trying to parse
                }
            }
        }
        catch (Throwable e)
        {
            // Any other failure ends scanning of the whole block after logging the range and the
            // last identifier offset.
            AtolaLogger.WriteError("EXIF GPS ERROR: " + dataRange.toString() + " - offset: " + exifOffset);
            AtolaLogger.WriteError(e);
        }
    }
}
