/*
 * Holds the parameters of one imaging job: the LBA range, passes, consecutive-error actions,
 * hashing, and signature and artifact search. It also holds state for resuming a job, such as the
 * last block, the pass and the checksum states. Most methods return a field unchanged. The few
 * that do more turn the hash bit mask into an EnumSet and back, copy artifact arrays into fresh
 * lists, and look up an error threshold by action.
 */
package MeltaNix.Imaging;

import Common.Block;
import Common.HelperCharset;

import Hashing.HashType;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * Imaging settings. The fields are never assigned in code; they are filled
 * reflectively, so their names must stay as they are.
 */
@SuppressWarnings("unused")
public class Settings {
    /**
     * ErrorActionValue searches this in order, and the first entry with a matching action wins.
     */
    private ConsecutiveErrorAction[] __ErrorActions;
    private String __SourceStringId;
    private String[] __TargetStringIdList;
    private Pass[] __Passes;
    private boolean __AnalyseSignatures;
    private boolean __CalculateEntropy;
    /**
     * Zero means hashing is off, which is what IsHashingEnabled tests.
     */
    private int __HashTypeMask;

    /**
     * Starts as BADBAD. A null or empty value turns filling off, as FillWithUnreadablePattern
     * shows.
     */
    private String __UnreadablePattern = "BADBAD";
    private boolean __UseReadLong;
    private boolean __ReadSameErrorBlock;
    private byte[] __SignatureTree;
    /**
     * StartLba and EndLba are both inclusive, as the mock map's count of EndLba - StartLba + 1
     * shows.
     */
    private long __StartLba;
    private long __EndLba;
    private short __MaxConsecutivePowerCycles = 1;
    private int __GlobalWaitReadyTimeout;

    private long __HashEndLba;
    private boolean __StopHashingOnFirstError;

    // images internal state
    private long __LastHashedSector;
    private byte[] __FirstChecksumState;
    private byte[] __SecondChecksumState;

    /**
     * Starts as an empty block at LBA 0, so LastBlock has a value from construction. The block
     * before a direction change has no such initial value.
     */
    private Block __Block = new Block(0, 0);
    private Block __BlockBeforeDirectionChange;
    private int __CurrentPass;
    private boolean __IsImagingResumed;

    private boolean __HashMultipleSegments;
    private long __HashSegmentSize;
    private boolean __HashLinear;

    private int[] __ArtifactKeywordsEncodings;

    private String[] __ArtifactRegex;
    private String[] __ArtifactSomRegex;
    private String[] __ArtifactKeywords;
    private boolean __ArtifactExif;
    private boolean __BIP39;

    byte[] SignatureTree() {
        return __SignatureTree;
    }

    Pass[] Passes() {
        return __Passes;
    }

    int CurrentPass() {
        return __CurrentPass;
    }

    boolean AnalyseSignatures() {
        return __AnalyseSignatures;
    }

    boolean CalculateEntropy() {
        return __CalculateEntropy;
    }

    // each set bit of the mask selects the HashType with that ordinal
    EnumSet<HashType> GetHashTypeEnumSet() {

        if (__HashTypeMask == 0)
        {
            return EnumSet.noneOf(HashType.class);
        }

        EnumSet<HashType> set = EnumSet.noneOf(HashType.class);

        // Example: mask 5 has bits 0 and 2 set, which selects the HashTypes with ordinals 0 and 2.
        // Bits at or above the number of HashType values are ignored.
        for (int i = 0; i < HashType.values().length; i++) {
            if (((__HashTypeMask >> i) & 1) == 1) {
                set.add(HashType.values()[i]);
            }
        }

        return set;
    }

    /**
     * Produces one charset per stored code, in the same order. Unlike the list getters below, this
     * needs the array to be set, because a null array throws NullPointerException.
     */
    HelperCharset[] GetKeywordsEncoding() {
        HelperCharset[] keywordsCharsets = new HelperCharset[__ArtifactKeywordsEncodings.length];
        for (int i = 0; i < keywordsCharsets.length; i++) {
            keywordsCharsets[i] = HelperCharset.FromI(__ArtifactKeywordsEncodings[i]);
        }

        return keywordsCharsets;
    }

    ArrayList<String> GetArtifactKeywords() {
        if (__ArtifactKeywords == null) {
            return new ArrayList<>();
        }

        // Returns a fresh ArrayList, so callers can add or remove entries without touching the
        // settings array.
        return new ArrayList<>(Arrays.asList(__ArtifactKeywords));
    }

    ArrayList<String> GetArtifactSOMRegex() {
        if (__ArtifactSomRegex == null) {
            return new ArrayList<>();
        }

        return new ArrayList<>(Arrays.asList(__ArtifactSomRegex));
    }

    ArrayList<String> GetArtifactRegex() {
        if (__ArtifactRegex == null) {
            return new ArrayList<>();
        }

        return new ArrayList<>(Arrays.asList(__ArtifactRegex));
    }

    boolean GetArtifactExif()
    {
        return __ArtifactExif;
    }

    boolean GetBIP39()
    {
        return __BIP39;
    }

    /**
     * The inverse of GetHashTypeEnumSet. The mask is rebuilt from zero, so an empty set turns
     * hashing off. Ordinals must stay below 32, because Java uses only the low five bits of an int
     * shift count.
     */
    void SetFromHashTypeEnumSet(EnumSet<HashType> types) {

        __HashTypeMask = 0;

        for (HashType h : types) {
            __HashTypeMask |= 1 << h.ordinal();
        }
    }

    String UnreadablePattern() {
        return __UnreadablePattern;
    }

    boolean UseReadLong() {
        return __UseReadLong;
    }

    boolean ReadSameErrorBlock() {
        return __ReadSameErrorBlock;
    }

    String SourceStringId() {
        return __SourceStringId;
    }

    String[] TargetStringIdList() {
        return __TargetStringIdList;
    }

    long StartLba() {
        return __StartLba;
    }

    long EndLba() {
        return __EndLba;
    }

    short MaxConsecutivePowerCycles() {
        return __MaxConsecutivePowerCycles;
    }

    int GlobalWaitReadyTimeout() {
        return __GlobalWaitReadyTimeout;
    }

    boolean FillWithUnreadablePattern() {
        return __UnreadablePattern != null && !__UnreadablePattern.isEmpty();
    }

    boolean IsHashingEnabled() {
        return __HashTypeMask != 0;
    }

    /**
     * @return the HashEndLba
     */
    long HashEndLba() {
        return __HashEndLba;
    }

    /**
     * @return the StopHashingOnFirstError
     */
    boolean StopHashingOnFirstError() {
        return __StopHashingOnFirstError;
    }

    /**
     * Returns 0 when no entry has this action. The action list must be set, because looping over a
     * null array throws.
     */
    int ErrorActionValue(Action action) {
        Preconditions.checkNotNull(action);

        for (ConsecutiveErrorAction errorAction : __ErrorActions) {
            if (errorAction.Action() == action) {
                return errorAction.ErrorCount();
            }
        }

        return 0;
    }

    ConsecutiveErrorAction[] ErrorActions() {
        return __ErrorActions;
    }

    /**
     * @param lba the HashEndLba to set
     */
    void SetHashEndLba(long lba) {
        this.__HashEndLba = lba;
    }

    Block LastBlock() {
        return this.__Block;
    }

    Block LastBlockBeforeDirectionChange() {
        return this.__BlockBeforeDirectionChange;
    }

    long LastHashedSector() {
        return this.__LastHashedSector;
    }

    byte[] FirstChecksumState() {
        return this.__FirstChecksumState;
    }

    byte[] SecondChecksumState() {
        return this.__SecondChecksumState;
    }

    boolean IsImagingResumed() {
        return this.__IsImagingResumed;
    }

    boolean HashMultipleSegments() {
        return this.__HashMultipleSegments;
    }

    long HashSegmentSize() {
        return this.__HashSegmentSize;
    }

    boolean HashLinear() {
        return this.__HashLinear;
    }
}
