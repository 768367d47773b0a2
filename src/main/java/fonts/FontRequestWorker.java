/*
 * Loads downloadable fonts from a font provider as Typefaces, with an LRU cache and shared
 * in-flight requests. fetchFont is the one loading path: it checks the cache, queries the
 * provider, turns the provider status into a FontRequestCallback code, and builds and caches the
 * Typeface. getFontAsync runs fetchFont on an executor and keeps, under LOCK, a list of waiting
 * callbacks per key, so concurrent requests for the same font share one fetch. getFontSync fetches
 * on the calling thread or waits on the default executor with a timeout. FontResult carries either
 * a Typeface or a failure code.
 */
package fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Process;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import callback.ResultCallback;
import androidx.core.graphics.TypefaceCompat;
import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

class FontRequestWorker {
    /**
     * Holds up to 16 Typefaces, keyed by createCacheKey and shared by every loading path.
     */
    static final LruCache<String, Typeface> TYPEFACE_CACHE = new LruCache<>(16);
    /**
     * Used when getFontAsync is given no executor, and for every timed synchronous fetch.
     */
    private static final ExecutorService DEFAULT_EXECUTOR = FontExecutors.create("fonts-androidx", Process.THREAD_PRIORITY_BACKGROUND, 10000);
    static final Object LOCK = new Object();
    /**
     * Maps a cache key to the callbacks waiting on its in-flight fetch. A key is present only
     * while its fetch runs, and every access is guarded by LOCK.
     */
    static final SimpleArrayMap<String, ArrayList<ResultCallback<FontResult>>> PENDING_REPLIES = new SimpleArrayMap<>();

    private static String createCacheKey(FontRequest fontRequest, int style) {
        // For example, identifier "X" with style 2 gives "X-2", so each style of a family is
        // cached separately.
        return fontRequest.getIdentifier() + "-" + style;
    }

    private static int resultStatus(FontsContractCompat.FontFamilyResult fontFamilyResult) {
        int statusCode = fontFamilyResult.getStatusCode();
        if (statusCode == FontsContractCompat.FontFamilyResult.STATUS_OK) {
            FontsContractCompat.FontInfo[] fonts = fontFamilyResult.getFonts();
            // STATUS_OK with a null or empty font list still counts as FAIL_REASON_FONT_NOT_FOUND.
            if (fonts != null && fonts.length != 0) {
                for (FontsContractCompat.FontInfo font : fonts) {
                    int resultCode = font.getResultCode();
                    // The first font that is not OK decides the result. A code of -3 becomes
                    // FAIL_REASON_FONT_LOAD_ERROR, while a positive code such as 2 is returned
                    // unchanged.
                    if (resultCode != FontsContractCompat.Columns.RESULT_CODE_OK) {
                        return resultCode < 0 ? FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR : resultCode;
                    }
                }
                return FontRequestCallback.RESULT_OK;
            }
            return FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND;
        }
        // Every non-OK status other than wrong certificates is reported as a load error.
        if (statusCode != FontsContractCompat.FontFamilyResult.STATUS_WRONG_CERTIFICATES) {
            return FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
        }
        return FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES;
    }

    FontRequestWorker() {
    }

    static FontResult fetchFont(String cacheKey, Context context, FontRequest fontRequest, int style) {
        FontResult fontResult;
        // Checked again because another fetch may have filled the cache since the caller last
        // looked.
        Typeface typeface = TYPEFACE_CACHE.get(cacheKey);
        if (typeface != null) {
            return new FontResult(typeface);
        }
        try {
            // A NameNotFoundException from here is reported as FAIL_REASON_PROVIDER_NOT_FOUND.
            FontsContractCompat.FontFamilyResult fontFamilyResult = FontsContractCompat.fetchFonts(context, null, fontRequest);
            int resultStatus = resultStatus(fontFamilyResult);
            if (resultStatus != FontRequestCallback.RESULT_OK) {
                return new FontResult(resultStatus);
            }
            Typeface fetchedTypeface = TypefaceCompat.createFromFontInfo(context, null, fontFamilyResult.getFonts(), style);
            if (fetchedTypeface != null) {
                // Only successful Typefaces are cached, so a failed font is fetched again on the
                // next request.
                TYPEFACE_CACHE.put(cacheKey, fetchedTypeface);
                fontResult = new FontResult(fetchedTypeface);
            } else {
                fontResult = new FontResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
            }
            return fontResult;
        } catch (PackageManager.NameNotFoundException e) {
            return new FontResult(FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
        }
    }

    static Typeface getFontAsync(Context context, FontRequest fontRequest, int style, Executor executor, FontResultCallback fontResultCallback) {
        final String cacheKey = createCacheKey(fontRequest, style);
        Typeface typeface = TYPEFACE_CACHE.get(cacheKey);
        // On a cache hit the callback runs synchronously on the calling thread. Otherwise this
        // method returns null and the result arrives later through the callback.
        if (typeface != null) {
            fontResultCallback.onResult(new FontResult(typeface));
            return typeface;
        }
        final ResultCallback<FontResult> replyCallback = new ResultCallback<FontResult>() {
            @Override
            public void onResult(FontResult fontResult) {
                fontResultCallback.onResult(fontResult);
            }
        };
        // Requests for the same key share one fetch; later callers only queue their callback.
        synchronized (LOCK) {
            ArrayList<ResultCallback<FontResult>> pendingReplies = PENDING_REPLIES.get(cacheKey);
            // A fetch for this key is already running, so this caller only waits for its result.
            if (pendingReplies != null) {
                pendingReplies.add(replyCallback);
                return null;
            }
            ArrayList<ResultCallback<FontResult>> replies = new ArrayList<>();
            replies.add(replyCallback);
            PENDING_REPLIES.put(cacheKey, replies);
        }
        Callable<FontResult> fetchCallable = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                return FontRequestWorker.fetchFont(cacheKey, context, fontRequest, style);
            }
        };
        if (executor == null) {
            executor = DEFAULT_EXECUTOR;
        }
        FontExecutors.execute(executor, fetchCallable, new ResultCallback<FontResult>() {
            @Override
            public void onResult(FontResult fontResult) {
                ArrayList<ResultCallback<FontResult>> replies;
                // The entry is removed under the lock before dispatch, so a request arriving
                // afterwards starts a new fetch instead of joining a finished one. The callbacks
                // run outside the lock, so they do not block other threads that are registering
                // requests.
                synchronized (FontRequestWorker.LOCK) {
                    replies = FontRequestWorker.PENDING_REPLIES.get(cacheKey);
                    if (replies == null) {
                        return;
                    }
                    FontRequestWorker.PENDING_REPLIES.remove(cacheKey);
                }
                for (int i = 0; i < replies.size(); i++) {
                    replies.get(i).onResult(fontResult);
                }
            }
        });
        return null;
    }

    static Typeface getFontSync(Context context, FontRequest fontRequest, FontResultCallback fontResultCallback, int style, int timeoutMillis) {
        final String cacheKey = createCacheKey(fontRequest, style);
        Typeface typeface = TYPEFACE_CACHE.get(cacheKey);
        if (typeface != null) {
            fontResultCallback.onResult(new FontResult(typeface));
            return typeface;
        } else if (timeoutMillis == -1) {
            FontResult fontResult = fetchFont(cacheKey, context, fontRequest, style);
            fontResultCallback.onResult(fontResult);
            return fontResult.typeface;
        } else {
            Callable<FontResult> fetchCallable = new Callable<FontResult>() {
                @Override
                public FontResult call() {
                    return FontRequestWorker.fetchFont(cacheKey, context, fontRequest, style);
                }
            };
            try {
                // Only an interruption is caught here; it is reported to the callback as
                // FAIL_REASON_FONT_LOAD_ERROR and null is returned.
                FontResult fontResult = FontExecutors.executeWithTimeout(DEFAULT_EXECUTOR, fetchCallable, timeoutMillis);
                fontResultCallback.onResult(fontResult);
                return fontResult.typeface;
            } catch (InterruptedException e) {
                fontResultCallback.onResult(new FontResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR));
                return null;
            }
        }
    }

    /**
     * The Typeface constructor always sets RESULT_OK. The code constructor always leaves typeface
     * null.
     */
    static final class FontResult {
        final Typeface typeface;
        final int resultCode;

        FontResult(int resultCode) {
            this.typeface = null;
            this.resultCode = resultCode;
        }

        FontResult(Typeface typeface) {
            this.typeface = typeface;
            this.resultCode = FontRequestCallback.RESULT_OK;
        }

        boolean isSuccess() {
            return this.resultCode == FontRequestCallback.RESULT_OK;
        }
    }
}
