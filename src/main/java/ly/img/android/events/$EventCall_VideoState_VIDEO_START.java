/*
 * Names the handler $EventSet.callEvent reflectively invokes for VideoState.VIDEO_START.
 */
package ly.img.android.events;

public class $EventCall_VideoState_VIDEO_START {
    public interface MainThread<T> {
        void $callEvent_VideoState_VIDEO_START_MAIN_TREAD(T object);
    }
}
