package ly.img.android.pesdk.backend.model.chunk

/** An object that [recycle] returns to its pool, and with it the chain of objects from [alsoRecyclable] on. */
interface Recyclable {
    var alsoRecyclable: Recyclable?

    fun recycle()
}

/** The free objects of one kind; [create] makes one when none is free. */
class RecyclerPool<T : Recyclable>(private val create: () -> T) {
    private val items = ArrayList<T>()

    @Synchronized
    fun obtain(): T = items.removeLastOrNull() ?: create()

    fun recycle(item: T) {
        val next = item.alsoRecyclable
        item.alsoRecyclable = null
        synchronized(this) { items.add(item) }
        next?.recycle()
    }
}

/** The head of a chain: what is chained on at [last] is returned by the mark's one [recycle]. */
class RecyclerMark private constructor() : Recyclable {
    override var alsoRecyclable: Recyclable? = null
    var last: Recyclable = this

    override fun recycle() = POOL.recycle(this)

    companion object {
        private val POOL = RecyclerPool(::RecyclerMark)

        fun obtain() = POOL.obtain().apply { last = this }
    }
}
