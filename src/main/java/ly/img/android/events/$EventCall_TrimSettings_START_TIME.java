/*
 * Names the handler $EventSet.callEvent reflectively invokes for TrimSettings.START_TIME.
 */
package ly.img.android.events;

public class $EventCall_TrimSettings_START_TIME {
    public interface MainThread<T> {
        void $callEvent_TrimSettings_START_TIME_MAIN_TREAD(T object);
    }
}
