package fonts;

/**
 * Receives the outcome of a font request.
 */
interface FontResultCallback {
    void onResult(FontRequestWorker.FontResult fontResult);
}
