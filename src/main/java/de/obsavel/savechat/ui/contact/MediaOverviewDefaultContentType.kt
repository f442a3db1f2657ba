package de.obsavel.savechat.ui.contact

/** Default content type of the media list in [MediaOverviewScreen]. */
internal object MediaOverviewDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
