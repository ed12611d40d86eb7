package MeltaNix.Imaging.Artifacts;

import Common.AtolaLogger;
import Common.Block;
import Common.Helper;
import Common.HelperCharset;
import Common.Regex.HyperscanCallback;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanExpressionExtensions;
import Common.Regex.HyperscanRegex;

import MeltaNix.Scripts.HyperscanHelpers;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnmappableCharacterException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Класс реализует поиск с помощью библиотеки Hyperscan.
 */
class HyperscanSearcher extends HyperscanSearcherBase {
  /**
   * Matches 12 to 24 words of 3 to 10 Latin letters, each followed by one whitespace character
   * except the last.
   */
  private final String BIP39_REGEX =  "([a-zA-Z]{3,10}\\s){11,23}([a-zA-Z]){3,10}";
  /**
   * Same phrase shape with a zero byte before every character, matching UTF-16BE text of ASCII
   * letters.
   */
  private final String BIP39_REGEX_UNICODE = "(([\\x00][a-zA-Z]){3,10}[\\x00][\\s]){11,23}([\\x00][a-zA-Z]){3,10}";
  private final int BIP39_MATCH_MAX_LENGTH =312;

  private ByteBuffer __CurrentData;
  private final int __KeywordsStartIndex;
  private final int __BIP39StartIndex;
  private final boolean __BIP39;

  private final BIP39Verifier __BIP39Verifier;
  private BIP39Result __BIP39LastResult;
  private final KeywordResult __KeywordLastResult = new KeywordResult();

  private final HashMap<Integer, HelperCharset> __KeywordsMap;

  private final RegexSerializer __RegexSerializer = new RegexSerializer();
  private final KeywordSerializer __KeywordsSerializer = new KeywordSerializer();
  private final BIP39Serializer __BIP39Serializer = new BIP39Serializer();

  private class RegexSerializer extends ArtifactsDeque.AbstractMatchSerializer {
    short RegexNumber;
    long ToByte;
    ByteBuffer Match;

    @Override
    void Serialize(ByteBuffer dest) {
      dest.put((byte) ArtifactType.Regex.ordinal());
      dest.putShort(RegexNumber);
      dest.putLong(ToByte);
      dest.put(Match);
    }

    @Override
    int MatchSize() {
      // ArtifactType -- 1 byte
      // RegexNumber -- 2 bytes
      // ToByte -- 8 bytes
      return 1 + 2 + 8 + Match.remaining();
    }
  }

  private class KeywordSerializer extends ArtifactsDeque.AbstractMatchSerializer {
    long FromByte;
    ByteBuffer Match;
    HelperCharset Charset;

    @Override
    void Serialize(ByteBuffer dest) {
      dest.put((byte) ArtifactType.Keyword.ordinal());
      dest.putLong(FromByte);
      dest.putShort((short) Match.remaining());
      dest.put((byte) Charset.Index());
      dest.put(Match);
    }

    @Override
    int MatchSize() {
      // ArtifactType -- 1 byte
      // FromByte -- 8 bytes
      // (byte count) -- 2 bytes
      // Charset -- 1 byte
      return 15 + Match.remaining();
    }
  }

  private class BIP39Serializer extends ArtifactsDeque.AbstractMatchSerializer {
    long FromByte;
    ByteBuffer Match;

    @Override
    void Serialize(ByteBuffer dest) {
      dest.put((byte) ArtifactType.BIP39.ordinal());
      dest.putLong(FromByte);
      dest.putShort((short) Match.remaining());
      dest.put(Match);
    }

    @Override
    int MatchSize() {
      // ArtifactType -- 1 byte
      // FromByte -- 8 bytes
      // (byte count) -- 2 bytes
      return 1 + 8 + 2 + Match.remaining();
    }
  }

  /**
   * Pattern numbers are laid out as regexes [0, __KeywordsStartIndex), keywords up to
   * __BIP39StartIndex, then the two BIP39 patterns. BIP39 must be tested first because those
   * numbers also pass the keyword test.
   */
  private ArtifactType GetTypeFromPatternNumber(int patternNumber) {
    if (__BIP39 && patternNumber >= __BIP39StartIndex) {
      return ArtifactType.BIP39;
    }
    if (patternNumber >= __KeywordsStartIndex) {
      return ArtifactType.Keyword;
    }
    return ArtifactType.Regex;
  }

  private int GetMatchLength(int patterNumber) {
    final ArtifactType type = GetTypeFromPatternNumber(patterNumber);
    if (type == ArtifactType.BIP39) {
      return BIP39_MATCH_MAX_LENGTH;
    }
    if (type == ArtifactType.Keyword) {
      // Treats every byte of the encoded keyword as four characters of its pattern string, so a
      // 12-character pattern gives a 3-byte match length.
      return __Patterns[patterNumber].length() / 4;
    }
    return MATCH_MAX_LENGTH;
  }

  //<editor-fold defaultstate="collapsed" desc="c'tors">
  HyperscanSearcher(ArrayList<String> regexes, boolean BIP39, ArrayList<String> keywords,
       HelperCharset[] keywordsCharsets, ArtifactsDeque artifacts,int sectorSize) throws
      HyperscanException, CharacterCodingException {
    super(artifacts, MATCH_ACTUAL_LENGTH,sectorSize);
    Preconditions.checkNotNull(regexes);
    Preconditions.checkNotNull(BIP39);
    Preconditions.checkNotNull(keywords);
    Preconditions.checkNotNull(keywordsCharsets);
    Preconditions.checkNotNull(artifacts);
    // Pattern numbers are written as a short by RegexSerializer, so the counts must stay below
    // Short.MAX_VALUE.
    Preconditions.checkArgument(regexes.size() < Short.MAX_VALUE);
    Preconditions.checkArgument(keywords.size() < Short.MAX_VALUE);

    __BIP39 = BIP39;

    __KeywordsMap = new HashMap<>();
    // __BIP39 must already be set, since CreatePatterns reads it. This call also fills
    // __KeywordsMap, which the BIP39 start index below depends on.
    __Patterns = CreatePatterns(regexes, keywords, keywordsCharsets);
    __KeywordsStartIndex = regexes.size();
    if (__BIP39) {
      __BIP39Verifier = new BIP39Verifier();
      // Each distinct keyword pattern has one map entry, so the map size is the keyword pattern
      // count.
      __BIP39StartIndex = __KeywordsStartIndex + __KeywordsMap.size();
    } else {
      __BIP39Verifier = null;
      __BIP39StartIndex = -1;
    }
    final int size = __Patterns.length;
    __Regex = HyperscanRegex
        .Create(__Patterns, CreateCallbacks(size), HyperscanExpressionExtensions.Empty(size),
            GetRegexFlags(size));
    __Regex.Compile();
  }
  //</editor-fold>

  private String[] CreatePatterns(ArrayList<String> regexes, ArrayList<String> keywords,
                                  HelperCharset[] keywordsCharsets) throws CharacterCodingException {
    ArrayList<String> result = new ArrayList<>();
    result.addAll(regexes);
    int keywordIndex = regexes.size();
    for (String word : keywords) {
      Preconditions.checkNotNull(word);
      Preconditions.checkArgument(word.length() > 0);

      for (HelperCharset charset : keywordsCharsets) {
        try {
          String keywordRegex = HyperscanHelpers
              .HexStringToRegexLiteralsString(Helper.ConvertByteBufferToHexStringWithSpaces(Helper.ConvertStringToByteBuffer(word,
                  charset)));
          // Encodings that produce identical bytes, for example an ASCII word in two charsets, are
          // added once and keep the first charset. keywordIndex advances only on an add, so map
          // keys stay equal to pattern positions.
          if (!result.contains(keywordRegex)) {
            result.add(keywordRegex);
            __KeywordsMap.put(keywordIndex, charset);
            keywordIndex++;
          }
        } catch (UnmappableCharacterException ex) {
          // A word that a charset cannot encode is skipped for that charset only.
          continue;
        }
      }
    }
    // ASCII pattern first, then Unicode; the callback tells them apart by this order.
    if (__BIP39) {
      result.add(BIP39_REGEX);
      result.add(BIP39_REGEX_UNICODE);
    }
    return result.toArray(new String[result.size()]);
  }

  static int[] GetRegexFlags(int size) {
    int[] flags = new int[size];
    return flags;
  }

  private HyperscanCallback[] CreateCallbacks(int count) {
    HyperscanCallback[] callbacks = new HyperscanCallback[count];
    for (int i = 0; i < callbacks.length; i++) {
      final int patternNumber = i;
      callbacks[i] = new HyperscanCallback() {
        @Override
        public boolean OnMatch(long from, long toExclusive) {
          // Flags are all zero, so no start offset is requested and only toExclusive carries
          // position. This is the only path that returns true.
          if (from != 0) {
            AtolaLogger.Write(String
                .format("Hyperscan callback: from offset not equals zero. %d", from));
            return true;
          }
          //для логгера
          long realTo = -1;
          // The callback moves __CurrentData's position and limit; the finally block restores
          // them.
          final int pos = __CurrentData.position();
          final int lim = __CurrentData.limit();
          final int length = GetMatchLength(patternNumber);
          try {
            // Stream offsets count from __ContinuousDataBaseOffset. Example: continuous base 0,
            // current base 4096, toExclusive 4150 gives 54 + 20 = 74 as the window end in this
            // buffer. For a regex the window start is 74 - 102 = -28, which means 28 bytes come
            // from previous data.
            final int realRelativeToOverlapped = (int) (toExclusive -
                (__CurrentDataBaseOffset - __ContinuousDataBaseOffset)) + MATCH_OVERLAP;
            final int realRelativeFromOverlapped = realRelativeToOverlapped - (length + MATCH_OVERLAP * 2);

            int relativeToOverlapped = realRelativeToOverlapped;
            int relativeFromOverlapped = realRelativeFromOverlapped;
            ByteBuffer data = __CurrentData;

            // The window ends past this buffer when the match ends within the last MATCH_OVERLAP
            // bytes. The available bytes are copied into a zero-padded array of full window size.
            if (realRelativeToOverlapped > __CurrentData.limit()) {
              byte[] array = new byte[length + MATCH_OVERLAP * 2];
              for (int i = 0; i < __CurrentData.limit() - realRelativeFromOverlapped; i++) {
                array[i] = __CurrentData.get(realRelativeFromOverlapped + i);

              }
              data = Helper.GetByteBuffer(array);
              relativeFromOverlapped = 0;
              relativeToOverlapped = array.length;
            }

            ArtifactType artifactType = GetTypeFromPatternNumber(patternNumber);

            // The window starts before even the kept history. Losing only the leading overlap, or
            // any BIP39 match, is dropped silently; anything else is logged.
            if (relativeFromOverlapped + __PreviousData.Size() < 0) {
              if (relativeToOverlapped - MATCH_OVERLAP <= __CurrentData.limit() && (
                  (relativeFromOverlapped + __PreviousData.Size() + MATCH_OVERLAP >= 0
                      || artifactType == ArtifactType.BIP39))) {
                return false;
              }
              AtolaLogger.WriteError(String.format("Unexpected to-offset. Pattern number: %d, to:%d, "
                      + "__CurrentDataBaseOffset: %d, __ContinuousDataBaseOffset: %d", patternNumber,
                  toExclusive, __CurrentDataBaseOffset, __ContinuousDataBaseOffset));
              return false;
            }
            ByteBuffer match;
            if (relativeFromOverlapped < 0) {
              //part or whole match is located into previous data
              if (__PreviousData.IsEmpty()) {
                // After a gap the history is cleared, so nothing can supply the bytes before this
                // buffer.
                throw new HyperscanException("Negative offset  after reset.");
              }
              match = ByteBuffer.allocateDirect(length + MATCH_OVERLAP * 2);

              match.limit(-relativeFromOverlapped);
              __PreviousData.CopyToMatch(match, relativeFromOverlapped);

              //so now we have -relativeOverlappedFrom bytes from the __PreviousData at pos=0
              data.position(pos).limit(pos + (length + MATCH_OVERLAP * 2) + relativeFromOverlapped);
              match.limit(length + MATCH_OVERLAP * 2);
              match.put(data);
              // Position 0 and full limit, so the whole assembled window reads as the match.
              match.clear();
            } else {
              if (artifactType == ArtifactType.BIP39) {
                int bip39start = relativeFromOverlapped;
                // Within the same buffer, scanning resumes after the last accepted phrase, so
                // overlapping hits of one phrase are not reported again.
                if (__BIP39LastResult != null && (relativeFromOverlapped
                    < __BIP39LastResult.GetStart() + __BIP39LastResult.GetLength()
                    && __CurrentDataBaseOffset - __ContinuousDataBaseOffset ==
                    __BIP39LastResult.GetOffset())) {

                  bip39start =
                      __BIP39LastResult.GetStart() + __BIP39LastResult.GetLength();
                }
                //multiple by 2 because of unicode
                int limit = Math.min(bip39start + 2 * length, data.limit());
                data.position(bip39start).limit(limit);
              }
              else {
                data.position(relativeFromOverlapped).limit(relativeToOverlapped);
              }

              match = data.slice();
            }

            //now we can adjust OnMatch to-offset (which was it) to the real offset
            //we do it here since we will need realTo during debug
            realTo = realRelativeToOverlapped + __CurrentDataBaseOffset - MATCH_OVERLAP;

            //now we have ByteBuffer Match, which needs to be appended to the result depends on pattern



            if (artifactType == ArtifactType.BIP39) {
              //US-ASCII for regex, UTF16BE for regexUnicode
              HelperCharset charset = patternNumber == __BIP39StartIndex ?
                  HelperCharset.US_ASCII : HelperCharset.UTF16BE;

              final BIP39Result res = __BIP39Verifier.VerifyByteData(match, data.position(),
                  __CurrentDataBaseOffset - __ContinuousDataBaseOffset, charset);
              if (res.IsSuccess()) {
                __BIP39LastResult = res;

                __BIP39Serializer.FromByte = __CurrentDataBaseOffset + res.GetStart();
                // Reported bytes are the phrase plus MATCH_OVERLAP bytes of context on each side.
                data.position(res.GetStart() - MATCH_OVERLAP)
                    .limit(res.GetStart() + res.GetLength() + MATCH_OVERLAP);
                __BIP39Serializer.Match = data.slice();
                // The same serializer instance is refilled on every match, so nothing AddOne keeps
                // may depend on these fields after it returns.
                __Dequeue.AddOne(__BIP39Serializer);
              }
              return false;
            }

            if (artifactType != ArtifactType.Keyword) {
              __RegexSerializer.RegexNumber = (short) patternNumber;
              __RegexSerializer.ToByte = realTo;
              __RegexSerializer.Match = match;
              __Dequeue.AddOne(__RegexSerializer);
              return false;
            }

            // The serialized byte count is a short.
            if (length > Short.MAX_VALUE) {
              return false;
            }

            // Example: a 5-byte keyword ending at 1005 starts at 1000.
            final long realFrom = realTo - length;
            // A keyword starting at or before the end of the last reported one is dropped.
            if (__KeywordLastResult.IsKeyFounded(realFrom)) {
              return false;
            }
            __KeywordsSerializer.Charset = __KeywordsMap.get(patternNumber);

            match.position(match.position()).limit(match.limit());
            final ByteBuffer keywordMatch = match.slice();
            __KeywordsSerializer.FromByte = realFrom;
            __KeywordsSerializer.Match = keywordMatch;
            __Dequeue.AddOne(__KeywordsSerializer);

            __KeywordLastResult.SetKeyword(realTo);
            return false;
          } catch (Throwable e) {
            AtolaLogger
                .Write(String.format("Match handler failed. Pattern: %d, LBA: %d, offset: %d", patternNumber,
                    realTo / __SectorSize, realTo % __SectorSize));
            AtolaLogger.WriteError(e);
            return false;
          } finally {
            __CurrentData.position(pos).limit(lim);
          }

        }
      };
    }
    return callbacks;
  }

  @Override
  protected boolean BeforeFeed(ByteBuffer data, Block dataRange, boolean isLastBlock,
                               ArtifactsDeque artifacts) throws HyperscanException {
    super.BeforeFeed(data, dataRange, isLastBlock, artifacts);
    // Set after super.BeforeFeed updates the base offsets; callbacks read both during
    // __Regex.Feed.
    __CurrentData = data;
    return true;
  }

  @Override
  public void close() throws Exception {
    __Regex.close();
  }
}
