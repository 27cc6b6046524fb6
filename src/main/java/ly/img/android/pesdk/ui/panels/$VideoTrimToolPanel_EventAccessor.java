/*
 * Routes the five state events that a VideoTrimToolPanel listens to. StateHandler finds this class
 * by the name $<SimpleName>_EventAccessor, and $EventSet.callEvent invokes the
 * $callEvent_..._MAIN_TREAD method matching an event through runOnMainThread. Time and trim events
 * call updateTimeViews, and play events call updatePlayState. On registration, add replays each
 * group once if any of its events were dispatched before, using the set of dispatched names that
 * the StateHandler shares.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_TrimSettings_END_TIME;
import ly.img.android.events.$EventCall_TrimSettings_START_TIME;
import ly.img.android.events.$EventCall_VideoState_PRESENTATION_TIME;
import ly.img.android.events.$EventCall_VideoState_VIDEO_START;
import ly.img.android.events.$EventCall_VideoState_VIDEO_STOP;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings({"deprecation", "unused"})
@Deprecated
public class $VideoTrimToolPanel_EventAccessor extends $EventSet implements
  $EventCall_VideoState_PRESENTATION_TIME.MainThread<VideoTrimToolPanel>,
  $EventCall_TrimSettings_START_TIME.MainThread<VideoTrimToolPanel>,
  $EventCall_TrimSettings_END_TIME.MainThread<VideoTrimToolPanel>,
  $EventCall_VideoState_VIDEO_START.MainThread<VideoTrimToolPanel>,
  $EventCall_VideoState_VIDEO_STOP.MainThread<VideoTrimToolPanel> {
    // This list is empty, so no event is delivered synchronously on the dispatching thread.
    private final static String[] eventNames = new String[]{
    };
    private final static String[] mainThreadEventNames = new String[]{
      "VideoState.PRESENTATION_TIME",
      "TrimSettings.START_TIME",
      "TrimSettings.END_TIME",
      "VideoState.VIDEO_START",
      "VideoState.VIDEO_STOP",
    };

    // initStates is assigned by registerListener before the first add reaches here.
    @Override
    public synchronized void add(Object rawObject) {
        // StateHandler keeps one accessor per listener class, so only panels arrive here.
        final VideoTrimToolPanel object = (VideoTrimToolPanel) rawObject;
        super.add(object);

        // For example, VideoTrimToolTest sets the presentation time before attaching, so
        // registration calls updateTimeViews right away.
        if (initStates.contains("VideoState.PRESENTATION_TIME") || initStates.contains("TrimSettings.START_TIME")
                || initStates.contains("TrimSettings.END_TIME")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                public void run() {
                    object.updateTimeViews();
                }
            });
        }
        // This is skipped until a start or stop has been dispatched at least once.
        if (initStates.contains("VideoState.VIDEO_START") || initStates.contains("VideoState.VIDEO_STOP")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                public void run() {
                    object.updatePlayState();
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
    public void $callEvent_VideoState_PRESENTATION_TIME_MAIN_TREAD(VideoTrimToolPanel object) {
        object.updateTimeViews();
    }

    @Override
    public void $callEvent_TrimSettings_START_TIME_MAIN_TREAD(VideoTrimToolPanel object) {
        object.updateTimeViews();
    }

    @Override
    public void $callEvent_TrimSettings_END_TIME_MAIN_TREAD(VideoTrimToolPanel object) {
        object.updateTimeViews();
    }

    @Override
    public void $callEvent_VideoState_VIDEO_START_MAIN_TREAD(VideoTrimToolPanel object) {
        object.updatePlayState();
    }

    @Override
    public void $callEvent_VideoState_VIDEO_STOP_MAIN_TREAD(VideoTrimToolPanel object) {
        object.updatePlayState();
    }
}
