/*
 * Describes one partition table entry as a start relative to its table plus an offset, with an
 * optional parent for nested entries. StartingSector and EndingSector give absolute sectors only
 * after SetOffset has supplied the base.
 */
package FileSystems;

public class Partition
{
    private final byte __SystemId;
    private final long __RelativeStartingSector;
    /**
     * Stays 0 until SetOffset is called, in which case StartingSector equals the relative start.
     */
    private long __Offset;
    private final long __SectorCount;

    private final Partition __Parent;

    public Partition(final Partition parent, final byte systemId, final long startingSector,
            final long sectorCount)
    {
        __Parent = parent;
        __SystemId = systemId;
        __RelativeStartingSector = startingSector;
        __SectorCount = sectorCount;
    }

    void SetOffset(final long offset)
    {
        __Offset = offset;
    }

    /**
     * Walks up through parents whose system ID is 0x05 and which themselves have a parent, then
     * returns the absolute start of the ancestor it stops at. With no parent, it returns this
     * entry's own relative start instead.
     */
    long AbsoluteSectorOfDosExtendedParentPartition()
    {
        Partition parentPartition = __Parent;
        while (parentPartition != null && parentPartition.Parent() != null &&
                parentPartition.SystemId() == 0x05)
        {
            parentPartition = parentPartition.Parent();
        }

        return parentPartition == null ? __RelativeStartingSector : parentPartition.StartingSector();
    }

    public byte SystemId()
    {
        return __SystemId;
    }

    public long RelativeStartingSector()
    {
        return __RelativeStartingSector;
    }

    public long StartingSector()
    {
        return __RelativeStartingSector + __Offset;
    }

    public long SectorCount()
    {
        return __SectorCount;
    }

    public long EndingSector()
    {
        // The end is inclusive: a start of 2048 with 1000 sectors ends at 3047.
        return StartingSector() + __SectorCount - 1;
    }

    public Partition Parent()
    {
        return __Parent;
    }

    public boolean IsExtendedPartition()
    {
        // System IDs 0x05 and 0x0F both count as extended partitions.
        return __SystemId == 0x05 || __SystemId == 0x0F;
    }

    public boolean IsValid()
    {
        // A zero or negative sector count, or a negative start, makes the entry invalid.
        return __RelativeStartingSector >= 0 && __SectorCount > 0;
    }

    @Override
    public String toString()
    {
        String parentInfo = "";
        if (__Parent != null)
        {
            parentInfo = " ### Parent starting sector: " + __Parent.StartingSector();
        }
        return String.format("Type; %d, Sectors: (%d - %d), Relative starting sector: %d",
                __SystemId, StartingSector(), EndingSector(), __RelativeStartingSector) + parentInfo;
    }
}
