package com.example.data

/**
 * Canonical flag coordinates for the Syrian flag.
 *
 *   - 3 equal horizontal stripes (green, white, black)
 *   - 3 red five-pointed stars on the middle stripe
 */
object SyrianFlagSpec {

    /**
     * Literals above Int.MAX_VALUE are Long, so these ARGB constants are Long with an opaque FF
     * alpha byte.
     */
    const val STRIPE_WHITE_HEX = 0xFFFFFFFF
    const val STRIPE_BLACK_HEX = 0xFF000000
    const val STRIPE_GREEN_HEX = 0xFF007A3D
    const val STAR_RED_HEX = 0xFFCE1126
    const val TOP_STRIPE_GREEN_HEX = STRIPE_GREEN_HEX
    const val MIDDLE_STRIPE_WHITE_HEX = STRIPE_WHITE_HEX
    const val BOTTOM_STRIPE_BLACK_HEX = STRIPE_BLACK_HEX

    /** Number of horizontal stripes (Green / White / Black). */
    const val STRIPE_COUNT = 3

    /** Total star count centered along the flag X axis. */
    const val STAR_COUNT = 3

    /** Stars use a 5-point regular boundary polygon. */
    const val STAR_POINTS = 5

    /**
     * Normalized horizontal centers of the three stars (0.0 = left edge, 1.0 = right edge).
     */
    val STAR_CENTER_X_FRACTIONS = listOf(0.25f, 0.5f, 0.75f)

    /** Normalized vertical center of every star in the flag (middle stripe) ~= 0.5 */
    const val STAR_CENTER_Y_FRACTION = 0.5f

    /** Alias of [STAR_CENTER_X_FRACTIONS]. */
    val STAR_X_FRACTIONS: List<Float> = STAR_CENTER_X_FRACTIONS

    /** Each stripe occupies exactly one-third of the flag height. */
    fun stripeHeightFraction(): Float = 1f / STRIPE_COUNT

    /**
     * Computes the 10 alternating outer/inner vertices of a five-pointed star with a
     * given center and outer radius (distance center→outer point). The inner radius
     * defaults to 0.381966 × the outer radius.
     */
    fun computeFivePointedStarVertices(
        centerX: Float,
        centerY: Float,
        outerRadius: Float,
        innerRadius: Float = 0.381966f * outerRadius,
    ): List<Pair<Float, Float>> {
        // Ten vertices alternate: even indices use outerRadius (the tips), odd ones use
        // innerRadius.
        val verticesCount = STAR_POINTS * 2
        // Starting at -π/2 places vertex 0 at (centerX, centerY - outerRadius), the top in y-down
        // screen coordinates.
        val startAngle = -kotlin.math.PI / 2.0
        return (0 until verticesCount).map { i ->
            val radius = if (i % 2 == 0) outerRadius else innerRadius
            // Steps 36° (2π/10) per vertex, so consecutive tips are 72° apart.
            val angle = startAngle + i * (2.0 * kotlin.math.PI / verticesCount)
            Pair(
                (kotlin.math.cos(angle) * radius).toFloat() + centerX,
                (kotlin.math.sin(angle) * radius).toFloat() + centerY,
            )
        }
    }
}
