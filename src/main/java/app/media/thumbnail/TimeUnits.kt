package app.media.thumbnail

/**
 * Frame times run in microseconds; the shaders' time uniforms take seconds (2,500,000 gives 2.5).
 */
fun microsToSeconds(us: Long): Float = us / 1_000_000f
