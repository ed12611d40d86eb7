/*
 * Builds one searcher for each kind of search requested, runs the searchers over blocks of sector
 * data and collects their matches into a shared ArtifactsDeque, which callers drain through Flush.
 * Feed runs all searchers in parallel on a thread pool and returns one combined future. FeedSync
 * runs them one after another on the calling thread. Finish marks the deque finished, and close
 * shuts the pool and closes searchers that hold resources. ValidateExpressions is a static check
 * that compiles expressions on their own to report which ones fail.
 */
package MeltaNix.Imaging.Artifacts;

import Common.AtolaLogger;
import Common.Block;
import Common.HelperCharset;
import Common.Pair;
import Common.Regex.HsResult;
import Common.Regex.HyperscanCallback;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanExpressionExtensions;
import Common.Regex.HyperscanRegex;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ArtifactsFacade implements AutoCloseable {

    /**
     * Each packet carries up to 2 MiB of matches, and at most 50 packets may wait before overflow
     * handling starts.
     */
    private static final int
            ARTIFACTS_PACKET_SIZE_LIMIT = 2 * 1024 * 1024,
            ARTIFACTS_DEQUE_SIZE_LIMIT = 50;

    static final int SERIALIZE_ARTIFACT_SIZE = 10,
                    SERIALIZE_MATCH_SIZE = 14;

    private final ArtifactsDeque __ArtifactsDeque;
    private final ListeningExecutorService __Pool;
    private final ArrayList<ListenableFuture<Object>> __Futures;
    private final ArrayList<ArtifactsSearcher> __Searchers;
    private final int __SectorSize;

    public ArtifactsFacade(
            ArrayList<String> regularExpressions,
            ArrayList<String> somRegularExpressions,
            ArrayList<String> keywords,
            HelperCharset[] keywordsCharsets,
            boolean exif,
            boolean BIP39,
            int sectorSize,
            boolean findAllArtifacts) throws HyperscanException, CharacterCodingException {

        Preconditions.checkNotNull(keywords);
        Preconditions.checkNotNull(keywordsCharsets);
        Preconditions.checkNotNull(regularExpressions);
        Preconditions.checkNotNull(somRegularExpressions);

        __SectorSize = sectorSize;
        __ArtifactsDeque = new ArtifactsDeque(ARTIFACTS_PACKET_SIZE_LIMIT, ARTIFACTS_DEQUE_SIZE_LIMIT, findAllArtifacts);

        __Searchers = new ArrayList<>();
        __Futures = new ArrayList<>();

        // Regexes, keywords and BIP39 share one Hyperscan searcher, which is created only if at
        // least one of them is requested.
        if (!regularExpressions.isEmpty() || !keywords.isEmpty() || BIP39) {
            __Searchers.add(new HyperscanSearcher(regularExpressions,
                                                  BIP39,
                                                  keywords,
                                                  keywordsCharsets,
                                                  __ArtifactsDeque,
                                                  __SectorSize));
        }

        if (!somRegularExpressions.isEmpty()) {
            __Searchers.add(new HyperscanSOMSearcher(
                somRegularExpressions,
                __ArtifactsDeque,
                __SectorSize));
        }

        if (exif)
            __Searchers.add(new ExifGpsSearcher(__SectorSize));

        // Null placeholders give the list one slot per searcher so that Feed can use set(i).
        for(int i = 0; i < __Searchers.size(); i++)
            __Futures.add(null);

        // One thread per searcher lets every searcher scan the same block at the same time.
        __Pool = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(__Searchers.size()));
    }

    public ByteBuffer Flush() {
        return __ArtifactsDeque.FlushPacket();
    }

    public Future Feed(final ByteBuffer originalData, final Block dataRange, final boolean isLastBlock) throws HyperscanException {
        Preconditions.checkNotNull(originalData);
        Preconditions.checkNotNull(dataRange);

        // duplicate shares the bytes but has its own position and limit, so the caller's buffer is
        // untouched. The limit covers only the block, so 8 sectors of 512 bytes give 4096.
        final ByteBuffer data = originalData.duplicate();
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.clear().limit(dataRange.CountAsInt() * __SectorSize);

        for (int i = 0; i < __Futures.size(); i++) {
            __Futures.set(i, null);

            final ArtifactsSearcher matcher = __Searchers.get(i);

            __Futures.set(i,  __Pool.submit(new Callable<Object>() {
                @Override
                public Object call() throws HyperscanException {
                    try {
                        // Each task gets its own slice so that searchers do not move each other's
                        // position.
                        matcher.Feed(data.slice(), dataRange, isLastBlock, __ArtifactsDeque);
                    } catch (Throwable e) {
                        AtolaLogger.WriteError(e);
                    }
                    return null;
                }
            }));
        }

        // The combined future completes once every searcher's task is done.
        return Futures.successfulAsList(__Futures);
    }

    /**
     * Prepares the input the same way as Feed, but runs the searchers in order on the calling
     * thread and returns when all are done.
     */
    public void FeedSync(final ByteBuffer originalData, final Block dataRange, final boolean isLastBlock) throws HyperscanException {
        Preconditions.checkNotNull(originalData);
        Preconditions.checkNotNull(dataRange);

        final ByteBuffer data = originalData.duplicate();
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.clear().limit(dataRange.CountAsInt() * __SectorSize);

        for (int i = 0; i < __Searchers.size(); i++) {
            final ArtifactsSearcher matcher = __Searchers.get(i);
            try {
                matcher.Feed(data.slice(), dataRange, isLastBlock, __ArtifactsDeque);
            } catch (Throwable e) {
                AtolaLogger.WriteError(e);
            }
        }
    }

    public void Finish() {
        __ArtifactsDeque.Finish();
    }

    /**
     * These callbacks do nothing and are used only so that expressions can be compiled for
     * testing.
     */
    private static HyperscanCallback[] CreateEmptyCallbacks(int size) {
        ArrayList<HyperscanCallback> callbacks = new ArrayList<HyperscanCallback>();
        for (int i = 0; i < size; i++)
            callbacks.add(new HyperscanCallback() {
                @Override
                public boolean OnMatch(long from, long toExclusive) {
                    return false;
                }
            });

        return callbacks.toArray(new HyperscanCallback[callbacks.size()]);
    }

    /**
     * Returns null when the list is empty or compiles, and otherwise returns the compile
     * exception. An exception whose result is HS_SUCCESS also counts as success.
     */
    private static HyperscanException TestExpressions(ArrayList<String> expressions) {
        if (expressions.size() <= 0)
            return null;

        int[] flags = HyperscanSearcher.GetRegexFlags(expressions.size());
        try {
            HyperscanRegex r = HyperscanRegex.Create(
                    expressions.toArray(new String[expressions.size()]),
                    CreateEmptyCallbacks(expressions.size()),
                    HyperscanExpressionExtensions.Empty(expressions.size()),
                    flags);
            r.Compile();
            return null;
        } catch (HyperscanException e) {
            if (e.Result() == HsResult.HS_SUCCESS)
                return null;
            return e;
        }
    }

    /**
     * Compiles repeatedly, removing the reported expression each time, until the rest compile.
     * Each entry pairs an index with its error message, or pairs -1 with the message when the
     * failure is not a compiler error.
     */
    public static Pair<Integer, String>[] ValidateExpressions(String[] expressions) {
        ArrayList<String> copy = new ArrayList<>(Arrays.asList(expressions));
        HyperscanException e = TestExpressions(copy);
        ArrayList<Pair<Integer, String>> invalidExpressions = new ArrayList<>();

        while (e != null) {
            if (e.Result() != HsResult.HS_COMIPLER_ERROR) {
                invalidExpressions.add(new Pair<>(-1, e.Result().Message()));
                break;
            }
            // Adding the count already removed maps the index back to the caller's list. With
            // [a,b,c,d] where b and d fail, b is reported at 1, then d, found at 2 in [a,c,d],
            // becomes 2+1=3.
            invalidExpressions.add(new Pair<>(e.Error().ExpressionNumber() + invalidExpressions.size(), e.Error().Message()));
            copy.remove(e.Error().ExpressionNumber());

            e = TestExpressions(copy);
        }
        return invalidExpressions.toArray(new Pair[invalidExpressions.size()]);
    }

    @Override
    public void close() throws Exception {
        // shutdown refuses new tasks without waiting for running ones; searchers that implement
        // AutoCloseable are then closed.
        __Pool.shutdown();
        for(ArtifactsSearcher s : __Searchers) {
            if (s instanceof AutoCloseable)
                ((AutoCloseable) s).close();
        }
    }
}
