package ly.img.android.pesdk.backend.model.state.manager

/** The base of the settings models, the state that the editor records in its undo history. */
abstract class Settings<T : Settings<T>>
