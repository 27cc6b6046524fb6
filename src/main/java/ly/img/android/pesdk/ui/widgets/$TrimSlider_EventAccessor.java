/*
 * Delivers the VideoState.PRESENTATION_TIME event to TrimSlider objects by calling their
 * current-time update on the main thread, both when the event fires and when a slider is added
 * while that event is listed in initStates.
 */
package ly.img.android.pesdk.ui.widgets;

import ly.img.android.events.$EventCall_VideoState_PRESENTATION_TIME;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings({"deprecation", "unused"})
@Deprecated
public class $TrimSlider_EventAccessor extends $EventSet implements
  $EventCall_VideoState_PRESENTATION_TIME.MainThread<TrimSlider> {
    // Left empty, so this accessor handles no events on the calling thread.
    private final static String[] eventNames = new String[]{
    };
    private final static String[] mainThreadEventNames = new String[]{
      "VideoState.PRESENTATION_TIME",
    };

    @Override
    public synchronized void add(Object rawObject) {
        // Any object that is not a TrimSlider fails here with ClassCastException before it is
        // added.
        final TrimSlider object = (TrimSlider) rawObject;
        super.add(object);

        // This catches a newly added slider up at once, without waiting for the next event.
        if (initStates.contains("VideoState.PRESENTATION_TIME")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                public void run() {
                    object.onUpdateCurrentTime$pesdk_mobile_ui_video_trim_release();
                }
            });
        }
    }

    public String[] getSyncronEventNames() {
        return eventNames;
    }

    public String[] getMainThreadEventNames() {
        return mainThreadEventNames;
    }

    @Override
    public void $callEvent_VideoState_PRESENTATION_TIME_MAIN_TREAD(TrimSlider object) {
        object.onUpdateCurrentTime$pesdk_mobile_ui_video_trim_release();
    }
}
