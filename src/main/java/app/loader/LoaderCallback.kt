package app.loader

import app.repo.MetadataRepo

/** Receives the outcome of an emoji metadata load. */
interface LoaderCallback {
    /**
     * Receives the loaded font and metadata.
     */
    fun onLoaded(repo: MetadataRepo)

    fun onFailed(error: Throwable)
}
