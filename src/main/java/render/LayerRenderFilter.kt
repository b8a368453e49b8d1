package render

/**
 * Both lists default to empty and both amplitudes to 0.5.
 */
data class LayerRenderFilter(
    val interfereList: List<RenderInterfere> = emptyList(),
    val interfereAmplitude: Float = 0.5f,
    val effectList: List<RenderEffect> = emptyList(),
    val effectAmplitude: Float = 0.5f
) {
}

/** A filter's algorithm name, as the filter page stores it ("wave", "breathe", "loss"). */
typealias RenderInterfere = String

/** An effect's name, as the filter page stores it ("magnifier", "tornado", "noise", "soul"). */
typealias RenderEffect = String
