/*
 * Runs a batch of task bodies off the main thread while held in the activity's fragment manager,
 * optionally as a loading overlay over the content view. Callers add tasks and options, then call
 * execBackgroundTask4 or execBackgroundTask5 to add the fragment, and its onCreate starts one
 * subscription per task. Results arrive on the main thread in slots indexed by task; when every
 * slot is filled the listener gets them and the fragment removes itself. A failing task removes
 * the fragment without calling the listener.
 */
package com.tencent.wecomic.base;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import app.config.Logger;

import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewTouchBlocker;
import com.tencent.wecomic.net.utils.SchedulerProviders;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class SimpleTaskFragment extends Fragment {
    private boolean transparentPlaceholder;

    public interface SimpleTaskBody {
        Object run();
    }

    public interface ResultListener {
        /**
         * starterTag is the starting fragment's tag, or null when started through
         * execBackgroundTask5; result is the single result for one task, or the Object[] of all
         * results for more.
         */
        void onTaskResult(String starterTag, int request, String taskTag, Object result);
    }

    public SimpleTaskFragment() {
        tasks = new ArrayList<>();
        // A retained instance survives activity recreation, so its tasks and arrays carry over
        // instead of starting again.
        setRetainInstance(true);
    }

    /** The body of the tasks */
    private ArrayList<SimpleTaskBody> tasks;
    private ResultListener resultListener;
    private String starterTag;
    private int requestCode;
    /** A flag indicating this fragment will be used to block the screen */
    private boolean addToContent;
    /** See {@link #setUseContainerLayout(boolean)} */
    private boolean useContainerLayout;

    /**
     * One flag per task, in the order tasks were added; created in startTasks, so null before
     * onCreate.
     */
    private boolean[] taskDone;
    /**
     * Results by the same index; a null result is stored as a placeholder Object.
     */
    private Object[] taskResults;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (Logger.DEBUG) {
            Logger.d("SimpleTask", "finalize() #" + Integer.toHexString(hashCode()));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof FragmentActivity)) {
            throw new IllegalStateException("To attach a SimpleTaskFragment, the context "
                    + "object must be a FragmentActivity");
        }
        if (Logger.DEBUG) {
            Logger.d("SimpleTask", "onAttach() (tag=" + getTag() + ") #" + Integer.toHexString(hashCode()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger.DEBUG) {
            Logger.d("SimpleTask", "onCreate() (" + "savedInstanceState is "
                    + ((savedInstanceState == null) ? "NULL" : "NOT NULL")
                    + ") #" + Integer.toHexString(hashCode()));
        }
        // Tasks start here, so every task must be added before the fragment is added; one added
        // afterwards is never run.
        startTasks();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        if (!addToContent) {
            return null;
        }
        View loading;
        if (transparentPlaceholder) {
            loading = new View(getContext());
            loading.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (useContainerLayout) {
            loading = inflater.inflate(R.layout.global_app_loading_with_container, container,
                    false);
        } else {
            loading = inflater.inflate(R.layout.global_app_loading, container, false);
        }
        ViewTouchBlocker.blockTouch(loading);
        return loading;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Logger.DEBUG) {
            Logger.d("SimpleTask", "onDestroy() #" + Integer.toHexString(hashCode()));
        }
    }

    private boolean allTasksDone() {
        for (boolean done : taskDone) {
            if (!done) {
                return false;
            }
        }
        return true;
    }

    private void startTasks() {
        int c = tasks.size();
        // Nothing starts and the arrays stay null; execBackgroundTask5 never adds the fragment
        // with an empty list.
        if (c <= 0) {
            return;
        }
        taskDone = new boolean[c];
        taskResults = new Object[c];
        runTasks(c);
    }

    public void addTask(SimpleTaskBody task) {
        if (task == null) {
            throw new IllegalArgumentException("Can not add null as a task");
        }
        tasks.add(task);
    }

    public void setAddToContent(boolean addToContent) {
        this.addToContent = addToContent;
    }

    private void dismissSelf() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(this);
            // The synchronous commit takes effect before this returns; state loss is allowed
            // because a task can finish after the activity saved its state.
            ft.commitNowAllowingStateLoss();
        }
    }

    /**
     * c is the count taken in startTasks; each task gets its own subscription on the IO scheduler,
     * and index ties its result to its slot whatever order they finish in.
     */
    private void runTasks(final int c) {
        for (int ii = 0; ii < c; ii++) {
            final SimpleTaskBody task = tasks.get(ii);
            final int index = ii;
            Observable.create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(ObservableEmitter<Object> emitter) {
                    Object result = task.run();
                    // RxJava 2 rejects null items, so a null result becomes a plain Object; the
                    // listener then gets that placeholder rather than null.
                    emitter.onNext(result == null ? new Object() : result);
                }
            })
            .subscribeOn(SchedulerProviders.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(SchedulerProviders.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object result) {
                    // Runs on the main thread, as set by observeOn, so the arrays are only written
                    // there.
                    taskDone[index] = true;
                    taskResults[index] = result;
                    // Example with three tasks: the first two completions only fill slots and the
                    // third delivers. If the activity is gone or finishing then, the listener
                    // isn't called and the fragment isn't removed here.
                    if (allTasksDone() && getActivity() != null && !getActivity().isFinishing()) {
                        if (resultListener != null) {
                            // For c of 1 the listener gets the bare result; for more it gets the
                            // taskResults array in the order the tasks were added.
                            resultListener.onTaskResult(starterTag, requestCode, getTag(), (c != 1) ? taskResults : result);
                        }
                        dismissSelf();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    // The failed slot stays false, so allTasksDone can't pass later and the
                    // listener is never called for this batch.
                    Logger.e(SimpleTaskFragment.class.getName(), throwable.getMessage());
                    dismissSelf();
                }
            });
        }
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void setUseContainerLayout(boolean use) {
        useContainerLayout = use;
    }

    public void setBlankOverlay(boolean shouldSet) {
    }

    /**
     * Executes the tasks by adding this fragment to the given activity
     *
     * @param activity The activity to add the SimpleTask fragment to
     * @param tag The tag under which this fragment is added
     * @param requestCode request code passed to resultListener
     */
    public void execBackgroundTask5(FragmentActivity activity, String tag, int requestCode) {
        // Tasks start in the fragment's onCreate once this add is committed.
        if (tasks.size() > 0) {
            this.requestCode = requestCode;
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            if (addToContent) {
                ft.add(android.R.id.content, this, tag);
            } else {
                ft.add(this, tag);
            }
            ft.commitAllowingStateLoss();
        } else {
            Log.e("SimpleTask", "execBackgroundTask() skipped, addBackgroundTask() not "
                    + "called");
        }
    }

    /**
     * Executes the tasks in the activity of the given fragment, whose tag is passed to
     * resultListener as the starter tag
     *
     * @param fragment The host fragment.
     * @param tag The tag under which this fragment is added
     * @param requestCode request code passed to resultListener
     */
    public void execBackgroundTask4(BaseFragment fragment, String tag, int requestCode) {
        // Stored before the add, since results read it; a fragment without a tag passes null on.
        starterTag = fragment.getTag();
        execBackgroundTask5(fragment.requireActivity(), tag, requestCode);
    }
}
