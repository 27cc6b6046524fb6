package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import android.content.ContextWrapper
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * The editor's state: one model per class, made on first ask, and the events that the models
 * dispatch to registered listeners. It wraps the host's [Context], so views inflated in it find it.
 */
class StateHandler(context: Context) : ContextWrapper(context) {
    private val models = HashMap<Class<*>, Any>()
    private val eventSets = HashMap<Class<*>, `$EventSet`>()
    private val initStates: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Synchronized
    fun <T : Any> getStateModel(type: Class<T>): T =
            type.cast(models.getOrPut(type) { type.getConstructor(StateHandler::class.java).newInstance(this) })

    fun <T : Settings<*>> getSettingsModel(type: Class<T>) = getStateModel(type)

    operator fun <T : Any> get(type: KClass<T>) = getStateModel(type.java)

    /** Registers [listener] with its class's accessor, `$<SimpleName>_EventAccessor` in the same package. */
    @Synchronized
    fun registerListener(listener: Any) = eventSets.getOrPut(listener.javaClass) {
        val type = listener.javaClass
        (Class.forName("${type.`package`!!.name}.\$${type.simpleName}_EventAccessor").newInstance() as `$EventSet`)
                .also { it.initStates = initStates }
    }.add(listener)

    @Synchronized
    fun unregisterListener(listener: Any) = eventSets[listener.javaClass]?.remove(listener)

    /** Calls [event] on the listeners whose accessors list it, and remembers it for those registered later. */
    fun dispatchEvent(event: String) {
        initStates += event
        synchronized(this) { eventSets.values.toList() }.forEach { it.callEvent(event) }
    }
}
