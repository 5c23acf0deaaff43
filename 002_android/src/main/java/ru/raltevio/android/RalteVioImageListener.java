package ru.raltevio.android;

/**
 * Told by RalteVioWebView when the banner image has been shown or could not be loaded.
 */
interface RalteVioImageListener {
    void onImageLoaded();

    void onImageLoadingFailed();
}
