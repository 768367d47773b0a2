package fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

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

class FontRequestWorker {
    static final LruCache<String, Typeface> TYPEFACE_CACHE = new LruCache(16);
    private static final ExecutorService DEFAULT_EXECUTOR = FontExecutors.create("fonts-androidx", 10, 10000);
    static final Object LOCK = new Object();
    static final SimpleArrayMap<String, ArrayList<ResultCallback<FontResult>>> PENDING_REPLIES = new SimpleArrayMap();

    private static String createCacheKey(FontRequest fontRequest, int i) {
        return fontRequest.getIdentifier() + "-" + i;
    }

    private static int resultStatus(FontsContractCompat.FontFamilyResult fontFamilyResult) {
        int statusCode = fontFamilyResult.getStatusCode();
        if (statusCode == 0) {
            FontsContractCompat.FontInfo[] fonts = fontFamilyResult.getFonts();
            if (fonts != null && fonts.length != 0) {
                for (FontsContractCompat.FontInfo resultCode : fonts) {
                    int resultCode2 = resultCode.getResultCode();
                    if (resultCode2 != 0) {
                        return resultCode2 < 0 ? -3 : resultCode2;
                    }
                }
                return 0;
            }
            return 1;
        }
        if (statusCode != 1) {
            return -3;
        }
        return -2;
    }

    FontRequestWorker() {
    }

    static FontResult fetchFont(String str, Context context, FontRequest fontRequest, int i) {
        FontResult fontResult;
        Typeface typeface = TYPEFACE_CACHE.get(str);
        if (typeface != null) {
            return new FontResult(typeface);
        }
        try {
            FontsContractCompat.FontFamilyResult query = FontsContractCompat.fetchFonts(context, null, fontRequest);
            int resultStatus = resultStatus(query);
            if (resultStatus != 0) {
                return new FontResult(resultStatus);
            }
            Typeface createFromFontInfo = TypefaceCompat.createFromFontInfo(context, null, query.getFonts(), i);
            if (createFromFontInfo != null) {
                TYPEFACE_CACHE.put(str, createFromFontInfo);
                fontResult = new FontResult(createFromFontInfo);
            } else {
                fontResult = new FontResult(-3);
            }
            return fontResult;
        } catch (PackageManager.NameNotFoundException e) {
            return new FontResult(-1);
        }
    }

    static Typeface getFontAsync(Context context, FontRequest fontRequest, int i, Executor executor, FontResultCallback fontResultCallback) {
        final String createCacheKey = createCacheKey(fontRequest, i);
        Typeface typeface = TYPEFACE_CACHE.get(createCacheKey);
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
            ArrayList<ResultCallback<FontResult>> arrayList = PENDING_REPLIES.get(createCacheKey);
            if (arrayList != null) {
                arrayList.add(replyCallback);
                return null;
            }
            ArrayList<ResultCallback<FontResult>> arrayList2 = new ArrayList<>();
            arrayList2.add(replyCallback);
            PENDING_REPLIES.put(createCacheKey, arrayList2);
        }
        Callable<FontResult> fetchCallable = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                return FontRequestWorker.fetchFont(createCacheKey, context, fontRequest, i);
            }
        };
        if (executor == null) {
            executor = DEFAULT_EXECUTOR;
        }
        FontExecutors.execute(executor, fetchCallable, new ResultCallback<FontResult>() {
            @Override
            public void onResult(FontResult fontResult) {
                ArrayList<ResultCallback<FontResult>> arrayList;
                synchronized (FontRequestWorker.LOCK) {
                    arrayList = FontRequestWorker.PENDING_REPLIES.get(createCacheKey);
                    if (arrayList == null) {
                        return;
                    }
                    FontRequestWorker.PENDING_REPLIES.remove(createCacheKey);
                }
                for (int i = 0; i < arrayList.size(); i++) {
                    arrayList.get(i).onResult(fontResult);
                }
            }
        });
        return null;
    }

    static Typeface getFontSync(Context context, FontRequest fontRequest, FontResultCallback fontResultCallback, int i, int i2) {
        final String createCacheKey = createCacheKey(fontRequest, i);
        Typeface typeface = TYPEFACE_CACHE.get(createCacheKey);
        if (typeface != null) {
            fontResultCallback.onResult(new FontResult(typeface));
            return typeface;
        } else if (i2 == -1) {
            FontResult fetchFont = fetchFont(createCacheKey, context, fontRequest, i);
            fontResultCallback.onResult(fetchFont);
            return fetchFont.typeface;
        } else {
            Callable<FontResult> fetchCallable = new Callable<FontResult>() {
                @Override
                public FontResult call() {
                    return FontRequestWorker.fetchFont(createCacheKey, context, fontRequest, i);
                }
            };
            try {
                FontResult fontResult = FontExecutors.executeWithTimeout(DEFAULT_EXECUTOR, fetchCallable, i2);
                fontResultCallback.onResult(fontResult);
                return fontResult.typeface;
            } catch (InterruptedException e) {
                fontResultCallback.onResult(new FontResult(-3));
                return null;
            }
        }
    }

    static final class FontResult {
        final Typeface typeface;
        final int resultCode;

        FontResult(int i) {
            this.typeface = null;
            this.resultCode = i;
        }

        FontResult(Typeface typeface) {
            this.typeface = typeface;
            this.resultCode = 0;
        }

        boolean isSuccess() {
            return this.resultCode == 0;
        }
    }
}
