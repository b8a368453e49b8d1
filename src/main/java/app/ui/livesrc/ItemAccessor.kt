package app.ui.livesrc

// Touches the item at the index; no content type is given
class ItemAccessor(private val list: List<Any>):(Int) -> Any? {
    /**
     * An out-of-range index throws here; otherwise always returns null.
     */
    override fun invoke(index: Int): Any? {
        list[index]
        return null
    }
}
