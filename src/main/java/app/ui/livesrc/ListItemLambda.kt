package app.ui.livesrc

// Content type of each list item: reads the item at the index and gives no type
class ListItemLambda(private val list: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside the list throws here before null is returned.
        list[index]
        return null
    }
}
