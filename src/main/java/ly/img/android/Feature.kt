package ly.img.android

/** The editor's tools, as the panels name them. */
enum class Feature {
    TRIM,
}
