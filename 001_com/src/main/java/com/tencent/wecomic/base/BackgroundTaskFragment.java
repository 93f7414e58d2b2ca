package com.tencent.wecomic.base;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.config.Logger;

import com.tencent.wecomic.R;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.ViewTouchBlocker;
import com.tencent.wecomic.thirdparty.CrashHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A task fragment implements background tasks.<br>
 * The body set with {@link #setTask(BackgroundTaskBody)} runs off the UI thread, its result is
 * passed to {@link BaseFragment#onPostResult} of the fragment that started the task.
 */
public class BackgroundTaskFragment extends Fragment {

    /**
     * The value returned by run() is passed unchanged as the result to onPostResult of the starter
     * fragment, and it may be null.
     */
    public interface BackgroundTaskBody {
        Object run();
    }

    /**
     * The instance is retained across configuration changes, so the running task and the state it
     * holds survive activity recreation instead of being started again.
     */
    public BackgroundTaskFragment() {
        setRetainInstance(true);
    }

    /** A flag indicating this fragment will be used to block the screen */
    private boolean addToContent;
    /** Whether the task runs on the app's executor instead of AsyncTask's thread pool */
    private boolean useThreadPool = true;

    /** The body of the task */
    private BackgroundTaskBody task;
    private String starterTag;
    private int requestCode;
    /** Reference to the attached activity, if any */
    private BaseActivity activity;
    /** See {@link #setRegisterBackListener} */
    private boolean registerBackListener = true;
    /** Set once the task has finished or was never set; nav-backs pass through from then on */
    private boolean taskCompleted;
    /** Reference to the listener of nav-back events, if any */
    private BaseActivity.NavBackListener backListener;
    /** See {@link #setUseContainerLayout(boolean)} */
    private boolean useContainerLayout;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (Logger.DEBUG) {
            Logger.d("BTF", "finalize() #" + Integer.toHexString(hashCode()));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof BaseActivity)) {
            throw new IllegalStateException("To attach a BackgroundTaskFragment, the context "
                    + "object must be a BaseActivity");
        }
        if (Logger.DEBUG) {
            Logger.d("BTF", "onAttach() (tag=" + getTag() + ") #" + Integer.toHexString(hashCode()));
        }
        activity = (BaseActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger.DEBUG) {
            Logger.d("BTF", "onCreate() (" + "savedInstanceState is "
                        + ((savedInstanceState == null) ? "NULL" : "NOT NULL")
                        + ") #" + Integer.toHexString(hashCode()));
        }
        // A task is only set through the setter before the fragment is added. When the framework
        // recreates the fragment on its own, the task is missing, so it is marked completed and
        // nav-backs are not swallowed.
        if (task == null) {
            Logger.i("BTF", "Internal task is not set");
            taskCompleted = true;

            HashMap<String, String> data = new HashMap<>();
            Context ctx = getContext();
            data.put("context", ctx != null ? ctx.toString() : "null");
            CrashHelper.reportCustomException("BTF",
                    "Task not set", "A BTF should only be added through execBackgroundTask()", data);
        } else {
            // The runner holds this fragment only weakly, so a fragment that has been collected is
            // skipped both before the body runs and when the result is delivered.
            new BackgroundTaskRunner(this).executeOnExecutor(useThreadPool ?
                    ThreadPools.executor : AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        // Only a fragment added to the content container shows a view. In that case the loading
        // view covers the screen and consumes touches until the fragment is removed.
        if (!addToContent) {
            return null;
        }
        View loading;
        if (useContainerLayout) {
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
            Logger.d("BTF", "onDestroy() #" + Integer.toHexString(hashCode()));
        }
    }

    @Override
    public void onDetach() {
        if (Logger.DEBUG) {
            Logger.d("BTF", "onDetach() (tag=" + getTag() + ") #" + Integer.toHexString(hashCode()));
        }
        super.onDetach();
        activity = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // When back registration is off, nav-backs are swallowed while the task is running: the
        // listener returns true until taskCompleted is set.
        if (!registerBackListener) {
            backListener = new BaseActivity.NavBackListener() {
                @Override
                public boolean onNavBack(boolean fromKey) {
                    return !taskCompleted;
                }
            };
            activity.addNavListener(backListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This pairs with the registration in onStart, so the listener is only attached while the
        // fragment is started.
        if (!registerBackListener) {
            if (backListener != null) {
                activity.removeNavListener(backListener);
            }
        }
    }

    /**
     * Sets whether the fragment will use the loading screen layout container
     *
     * @param use Should the layout be used
     */
    public void setUseContainerLayout(boolean use) {
        useContainerLayout = use;
    }

    /**
     * Sets whether the fragment will be added to {@link android.R.id#content}
     *
     * @param add Should the fragment be added to   {@link android.R.id#content};
     */
    public void setAddToContent(boolean add) {
        addToContent = add;
    }

    /**
     * Sets the body of the task
     *
     * @param task The body of the task
     */
    public void setTask(BackgroundTaskBody task) {
        this.task = task;
    }

    /**
     * When set to false, a nav-back listener is registered with the host activity while this
     * fragment is started, and nav-backs are swallowed until the task has finished.
     *
     * @param register false to swallow nav-backs while the task runs
     */
    public void setRegisterBackListener(boolean register) {
        registerBackListener = register;
    }

    /**
     * Called when the background task has finished. App-level logic is dispatched to the target.<br>
     * Note: if the target fragment is no longer valid (i.e., popped-out from the stack) when the
     * task finishes, this can cause that fragment's onPostResult not being called.
     *
     * @param fm The chosen fragment's fragment manager
     * @param targetTag The target fragment's tag. A target fragment must be a BaseFragment
     * @param task The id of the task
     * @param tag The tag of the BTF
     * @param result The returned result
     */
    private void dispatchTaskResult(FragmentManager fm, String targetTag, int task, String tag,
            Object result) {
        // Results are routed by tag instead of by reference, so a starter recreated under the same
        // tag still receives them. A starter that was popped from the stack is found missing and
        // the result is dropped.
        if (targetTag == null) {
            Logger.e("BTF", "dispatchTaskResult(), starter tag is null");
        } else {
            Fragment starter = fm.findFragmentByTag(targetTag);
            if (starter != null) {
                if (starter instanceof BaseFragment) {
                    ((BaseFragment) starter)
                        .onPostResult(task, tag, result, ((BaseFragment) starter).mViewAttached);
                } else {
                    Logger.e("BTF", "dispatchTaskResult(), "
                        + "tag '" + targetTag + "' is not targeting a BaseFragment");
                }
            } else {
                Logger.e("BTF", "dispatchTaskResult(), can not find fragment with tag '" +
                    targetTag + "'");
            }
        }
    }

    /**
     * Executes the task and notify the given fragment. The tag under which the task fragment will
     * be placed in the fragment manager of the hosted activity is created by some simple algorithm
     *
     * @param notifyFragment The fragment to notify with the result
     * @param requestCode The request code returned in callback
     */
    public void execBackgroundTask2(BaseFragment notifyFragment, int requestCode) {
        execBackgroundTask3(notifyFragment, null, requestCode);
    }

    /**
     * Executes the task and notify the given fragment
     *
     * @param notifyFragment The fragment to notify with the result
     * @param tag The tag under which this fragment will be placed in the fragment
     *            manager of the hosted activity. If this argument is set to null, the tag
     *            will be created by some simple algorithm
     * @param requestCode The request code returned in callback
     */
    public void execBackgroundTask3(BaseFragment notifyFragment, String tag, int requestCode) {
        Activity activity = notifyFragment.getActivity();
        // The fragment is not added when the host activity is gone or finishing. In that case the
        // task never runs and no callback is made.
        if (activity == null || activity.isFinishing()) {
            // Skipped, the host activity is gone or finishing
        } else {
            if (task != null) {
                this.requestCode = requestCode;
                starterTag = notifyFragment.getTag();
                // A tag is required because the result is looked up by the starter's tag. Without
                // one the fragment is not added and the error is reported.
                if (starterTag == null || starterTag.length() == 0) {
                    CrashHelper.reportException(new IllegalStateException("The host base fragment must have a tag"));
                    return ;
                }
                if (tag == null) {
                    // The default tag is derived from the identity hash, for example "BTF#1a2b3c".
                    // It is unique only among live instances.
                    tag = "BTF#" + Integer.toHexString(this.hashCode());
                }
                FragmentTransaction ft = notifyFragment.requireActivity().getSupportFragmentManager().beginTransaction();
                if (addToContent) {
                    ft.add(android.R.id.content, this, tag);
                } else {
                    ft.add(this, tag);
                }
                ft.commitAllowingStateLoss();

            } else {
                Log.e("BTF", "execBackgroundTask() skipped, setBackgroundTask() not "
                    + "called or called with null passed in");
            }
        }

    }

    /**
     * The async task which runs the given background task body
     */
    private static class BackgroundTaskRunner extends AsyncTask<Void, Void, Object> {
        /** Reference to the host "BackgroundTaskFragment" */
        private WeakReference<BackgroundTaskFragment> hostFragment;

        private BackgroundTaskRunner(BackgroundTaskFragment btf) {
            super();
            hostFragment = new WeakReference<>(btf);
        }

        @Override
        protected Object doInBackground(Void... params) {
            BackgroundTaskFragment fragment = hostFragment.get();
            if (fragment == null) {
                Logger.i("BTF", "Internal task begins to run, but host BTF has been "
                        + "recycled");
                return null;
            } else {
                return fragment.task.run();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            BackgroundTaskFragment fragment = hostFragment.get();
            if (fragment == null) {
                Logger.i("BTF", "Internal task finishes running, but host BTF has "
                        + "been recycled");
            } else {
                if (fragment.activity == null) {
                    Logger.e("BTF", "Internal task finishes running, but the "
                        + "host BTF is detached");
                } else {
                    String tag = fragment.getTag();
                    FragmentManager fm = fragment.activity.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // The fragment removes itself before dispatching, so the blocking overlay is
                    // gone by the time onPostResult runs.
                    ft.remove(fragment);
                    ft.commitNowAllowingStateLoss();
                    // This is set before dispatch, so nav-backs pass through during and after the
                    // result callback.
                    fragment.taskCompleted = true;
                    fragment.dispatchTaskResult(fm, fragment.starterTag, fragment.requestCode, tag, result);
                }
            }
        }
    }
}
