/*
 * Downloads a LocationInfo for locationId and shows progress or a network error on a leanback
 * error screen. onCreate titles the screen and adds a SpinnerFragment to the activity's
 * search_fragment container. onStart builds a LocationInfoDownloadTask and registers loadListener
 * before starting it. The listener removes the spinner and then drops the task, offers a retry, or
 * closes, depending on the outcome. closeFragment marks the fragment finished, cancels a running
 * task, fires loadQueue and removes the fragment. On success, locationInfo is assigned before
 * loadQueue fires.
 */
package app.search;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.ErrorSupportFragment;

import core.DebugFlags;
import core.Logger;
import config.AppConfig;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.TaskEvent;
import ui.Drawables;
import app.values.RewardState;

import yo.app.R;
import yo.host.HostApp;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.ServerLocationInfoRequest;

public class LocationInfoLoadFragment extends ErrorSupportFragment {
    /**
     * Must be set before onStart. When it is null, onStart throws if DebugFlags.isDebug is set;
     * otherwise it reports the error and closes without loading.
     */
    public String locationId;
    public String title;
    /**
     * Dispatched with null on every close, whether after a successful load, a stop before the load
     * ended, or a missing locationId.
     */
    public RewardState loadQueue = new RewardState();
    public LocationInfo locationInfo;
    private SpinnerFragment searchFragment;
    private LocationInfoDownloadTask loadTask;
    /**
     * Set by closeFragment so that onStop, which checks it, closes the fragment at most once.
     */
    private boolean finished;
    int tries = 0;

    /**
     * Registered on the task's finish signal in onStart. It is removed after a cancel or a
     * success, but stays registered after an error so a retried run reports back here.
     */
    private EventListener loadListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            handleFinish((Event) event);
        }

        public void handleFinish(Event value) {
            TaskEvent task = (TaskEvent) value;
            // The spinner is removed on every outcome before branching, including a cancel.
            LocationInfoLoadFragment.this.getParentFragmentManager().beginTransaction()
                    .remove(LocationInfoLoadFragment.this.searchFragment)
                    .commitAllowingStateLoss();
            LocationInfoLoadFragment fragment = LocationInfoLoadFragment.this;
            // Read before the outcome is checked, so on success the field is already filled when
            // closeFragment fires loadQueue.
            fragment.locationInfo = LocationInfoLoadFragment.this.loadTask.getInfo();
            if (LocationInfoLoadFragment.this.loadTask.isCancelled()) {
                LocationInfoLoadFragment.this.loadTask.onFinishSignal.remove(this);
                LocationInfoLoadFragment.this.loadTask = null;
            } else if (LocationInfoLoadFragment.this.loadTask.getError() != null) {
                // The task is kept and the listener stays attached here, unlike the other two
                // branches, because the retry button reuses this task's retry callback.
                task.consume();
                LocationInfoLoadFragment.this.showNetworkError(task.getRetryCallback(), LocationInfoLoadFragment.this.loadTask.getError());
            } else {
                LocationInfoLoadFragment.this.loadTask.onFinishSignal.remove(this);
                LocationInfoLoadFragment.this.loadTask = null;
                // loadTask is nulled first, so closeFragment's cancel check finds no task and only
                // notifies and removes.
                LocationInfoLoadFragment.this.closeFragment();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows "<title> - Loading..." while the spinner runs. title must already be set, or
        // string concatenation shows "null - Loading...".
        setTitle(getLoadingText());
        searchFragment = new SpinnerFragment();
        FragmentActivity activity = getActivity();
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.search_fragment, searchFragment)
                .commit();
    }

    /**
     * Can be reached from the success branch, from onStop, or from onStart when locationId is
     * null. The finished flag keeps onStop from repeating it.
     */
    private void closeFragment() {
        // Set before anything else so a stop triggered during the removal sees the fragment as
        // closed.
        finished = true;
        if (this.loadTask != null && this.loadTask.isRunning()) {
            this.loadTask.cancel();
        }
        // Listeners are notified before the removal is queued.
        this.loadQueue.dispatch(null);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // closed from onStop the screen's state is saved already: the removal may be lost with it
        fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        // Popping the back stack after the state is saved would throw, so the pop happens only
        // while the state can still change.
        if (!fragmentManager.isStateSaved()) fragmentManager.popBackStack();
    }

    /**
     * Content of the spinner child: a bare ProgressBar.
     */
    public static class SpinnerFragment extends Fragment {
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
            View result = new ProgressBar(container.getContext());
            if (container instanceof FrameLayout) {
                Resources resources = getResources();
                int width = resources.getDimensionPixelSize(R.dimen.spinner_width);
                int height = resources.getDimensionPixelSize(R.dimen.spinner_height);
                // The spinner_width and spinner_height dimens apply only inside a FrameLayout. In
                // any other container the ProgressBar keeps its default layout parameters.
                result.setLayoutParams(new FrameLayout.LayoutParams(width, height, 17));
            }
            return result;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A start must find no task from an earlier run. A second onStart while a task is still
        // held throws here.
        if (this.loadTask != null) throw new RuntimeException("myInfoLoadTask is not null");
        // With no id there is nothing to download, so the fragment closes immediately, and
        // loadQueue still fires.
        if (this.locationId == null) {
            if (DebugFlags.isDebug) {
                throw new RuntimeException("locationId is null, unexpected");
            }
            DebugFlags.reportError("LocationInfoLoadFragment.doStart(), locationId=null", Logger.trace());
            closeFragment();
            return;
        }
        HostApp.getInstance().getModel().prepare();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(this.locationId);
        request.clientItem = "LocationInfoLoadFragment";
        this.loadTask = new LocationInfoDownloadTask(request);
        // The listener is added before start(), so it is in place even if the task finishes during
        // start().
        this.loadTask.onFinishSignal.add(this.loadListener);
        this.loadTask.start();
    }

    /**
     * Only the title returns to the loading text. The error image, message and Retry button stay
     * until the next outcome replaces them or the fragment closes.
     */
    private void retryLoad(TaskEvent.RetryCallback task, View v) {
        setTitle(getLoadingText());
        task.retry(true, true);
    }

    private String getLoadingText() {
        // Example: with title "Paris" and "Loading" left untranslated, this gives "Paris -
        // Loading...".
        return title + " - " + AppConfig.translate("Loading") + "...";
    }

    /**
     * Turns the screen into an error page that shows title, an error image, the translated
     * "Network error" message and a Retry button. The exception itself is not shown.
     */
    private void showNetworkError(TaskEvent.RetryCallback task, Exception e) {
        setTitle(title);
        setImageDrawable(getResources().getDrawable(Drawables.errorImage, null));
        setMessage(AppConfig.translate("Network error"));
        setDefaultBackground(true);
        setButtonText(AppConfig.translate("Retry"));
        // Each error installs a fresh listener that captures the latest retry callback, replacing
        // the previous one.
        setButtonClickListener(btn -> retryLoad(task, btn));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen before the load ends closes it, which cancels a running download and
        // still fires loadQueue.
        if (!finished) {
            closeFragment();
        }
    }
}
