/*
 * Names the handler $EventSet.callEvent reflectively invokes for VideoState.VIDEO_STOP.
 */
package ly.img.android.events;

public class $EventCall_VideoState_VIDEO_STOP {
    public interface MainThread<T> {
        void $callEvent_VideoState_VIDEO_STOP_MAIN_TREAD(T object);
    }
}
