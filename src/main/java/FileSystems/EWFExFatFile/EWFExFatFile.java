/*
 * Exposes an EWF image stored as files on an exFAT disk. As a data source factory it opens or
 * creates segment files named by base name plus extension and wraps each exFAT node in an
 * EWFExFatDataSource. Sector reads and writes, sizing, hashing and repair are handed to an
 * attached EWFImageFileDataSource. That source must be supplied through SetImageFile before any of
 * those calls, because they use it without a null check. __LastExtension remembers the most
 * recently opened or created segment for FileName.
 */
package FileSystems.EWFExFatFile;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;

import Common.AtolaLogger;

import FileSystems.ExFatImageFile;

import common.ByteBufferKt;
import common.dataSources.IDataSource;
import common.dataSources.IDataSourceFactory;

import imageFiles.ewf.EWFFileFactory;
import imageFiles.ewf.EWFImageFileDataSource;
import imageFiles.ewf.EWFSave;
import imageFiles.ewf.MaxSegmentSize;
import imageFiles.ewf.enums.EWFType;
import imageFiles.ewf.exceptions.internal.EWFInvalidIoException;
import imageFiles.ewf.l01.L01LogicalFacade;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class EWFExFatFile extends ExFatImageFile implements IDataSourceFactory
{
    private final String __FileName;
    private String __LastExtension;
    private EWFImageFileDataSource __ImageFile;

    public EWFExFatFile(ATADisk underlyingDisk, String fileName) throws ATADeviceException, IOException
    {
        super(underlyingDisk, underlyingDisk.SectorSize());

        __LastExtension = "E01";

        // Keeps everything before the last dot as the base name, so "case.E01" gives "case". A
        // name with no dot makes lastIndexOf return -1, and substring then throws.
        __FileName = fileName.substring(0, fileName.lastIndexOf('.'));
    }

    @Override
    @NotNull
    public IDataSource Open(@NotNull String extension) throws IOException
    {
        try
        {
            String fullFileName = __FileName + "." + extension;
            if (!OpenFile(fullFileName))
                throw new FileNotFoundException(fullFileName);

            __LastExtension = extension;

            return new EWFExFatDataSource(GetFile());
        }
        catch (Exception e)
        {
            // A missing segment keeps its FileNotFoundException so callers can tell absence apart
            // from other failures. Any other exception becomes a bare IOException with no cause
            // attached.
            if (e instanceof FileNotFoundException)
                throw e;

            throw new IOException();
        }
    }

    @Override
    @NotNull
    public IDataSource Create(@NotNull String extension) throws IOException
    {
        try
        {
            // The extension is recorded before CreateFromEmpty runs, so FileName already names the
            // new segment if that step throws.
            OpenOrCreateEmpty(__FileName + "." + extension);
            __LastExtension = extension;

            CreateFromEmpty(SectorSize());

            return new EWFExFatDataSource(GetFile());
        }
        catch (ATADeviceException e)
        {
            throw new IOException();
        }
    }

    @Override
    public void close()
    {
        __ImageFile.close();
    }

    @Override
    public void Close(int deviceID)
    {
        super.Close(deviceID);
    }

    @Override
    public String FileName()
    {
        return __FileName + "." + __LastExtension;
    }

    public void SetImageFile(EWFImageFileDataSource imageFile)
    {
        __ImageFile = imageFile;
    }

    public EWFImageFileDataSource GetImageFile()
    {
        return __ImageFile;
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout)
    {
        try
        {
            // Limits the buffer to exactly LBCount sectors and reads from byte offset LBA times
            // sector size. For example, 8 sectors at LBA 100 with 512-byte sectors gives a limit
            // of 4096 at offset 51200. Any throwable is logged and returned as -1; success returns
            // 0.
            buffer.limit(LBCount * SectorSize());
            __ImageFile.Read(buffer, LBA * SectorSize());
        }
        catch (Throwable e)
        {
            AtolaLogger.Write(e);
            return -1;
        }

        return 0;
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
    {
        try
        {
            // Unlike reads, writes first reset the position to 0, so the range is always taken
            // from the start of the buffer.
            buffer.position(0);
            buffer.limit(LBCount * SectorSize());

            __ImageFile.Write(buffer, LBA * SectorSize());
        }
        catch (Throwable e)
        {
            // Invalid-IO errors return -1 without being logged; every other throwable is logged
            // first.
            if (e instanceof EWFInvalidIoException)
                return -1;

            AtolaLogger.Write(e);
            return -1;
        }

        return 0;
    }

    @Override
    public long SectorCount()
    {
        // Rounds up so that a partial trailing sector still counts: a 1000-byte image with
        // 512-byte sectors gives 2.
        return (long)Math.ceil((double)__ImageFile.Size() / SectorSize());
    }

    @Override
    public long CheckPrepareGetLength(String fileName)
    {
        // Ignores the file name argument and reports the size of the attached image.
        return __ImageFile.Size();
    }

    public void SetHashes(String md5String, String sha1String)
    {
        byte[] md5 = null;
        byte[] sha1 = null;

        // A null hash string stays a null array. Otherwise the hex text is converted to bytes, and
        // the image stores the hashes and is flushed at once.
        if (md5String != null)
            md5 = ByteBufferKt.EncodeHex(md5String);
        if (sha1String != null)
            sha1 = ByteBufferKt.EncodeHex(sha1String);

        __ImageFile.SetHashes(md5, sha1);
        __ImageFile.Flush();
    }

    public boolean IsTheSameFile(String filename)
    {
        // Matches only when both names have their last dot at the same index, and then compares
        // the base names case-insensitively, ignoring extensions. For example, "CASE.E02" matches
        // a current "case.E01".
        if (filename.length() < 3)
            return false;

        if (!filename.contains("."))
            return false;

        int pointPosition = filename.lastIndexOf('.');
        int itPointPosition = FileName().lastIndexOf('.');

        if (pointPosition != itPointPosition)
            return false;

        return filename.substring(0, pointPosition).toLowerCase().equals(FileName().toLowerCase().substring(0, itPointPosition));
    }

    public long SegmentSize()
    {
        // An unsegmented image reports the Unlimited max segment size value instead of its own
        // segment size.
        return __ImageFile.getIsSegmented() ? __ImageFile.getSegmentSize() : MaxSegmentSize.Unlimited.INSTANCE.getValue();
    }

    public EWFSave GetEWFSave(long size)
    {
        return __ImageFile.GetEWFSave(size);
    }

    public boolean IsCorrupted()
    {
        return __ImageFile.getIsCorrupted();
    }

    public void Repair(EWFSave save)
    {
        __ImageFile.Repair(save);

        // After the repair the image is closed and the first segment is reopened. A new image is
        // then built with the segment size read from the previous image object.
        close();
        OpenFile(__FileName + "." + "E01");
        SetImageFile(EWFFileFactory.INSTANCE.OpenExisting(this, EWFType.E01, MaxSegmentSize.Companion.FromLong(__ImageFile.getSegmentSize())));
    }

    public L01LogicalFacade GetLogical()
    {
        return __ImageFile.getLogical();
    }
}
