/*
 * Runs a Callable on whatever thread executes this runnable and delivers the outcome on the
 * activity's UI thread through UiCallbackRunnable. The result goes to onSuccess, and any Exception
 * goes to onError.
 */
package app.core;

import com.dalmelin.app.ui.BaseActivity;
import com.dalmelin.app.ui.UiCallbackRunnable;

import java.util.concurrent.Callable;

public final class TaskRunnable implements Runnable
{
    public TaskRunnable(BaseActivity activity, Callable task, ResultCallback onSuccess, ResultCallback onError)
    {
        this.activity = activity;
        this.task = task;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    public final BaseActivity activity;

    public final Callable task;

    public final ResultCallback onSuccess;

    public final ResultCallback onError;

    @Override
    public void run()
    {
        BaseActivity activity = this.activity;
        Callable task = this.task;
        ResultCallback onSuccess = this.onSuccess;
        try
        {
            Object result = task.call();
            activity.runOnUiThread(new UiCallbackRunnable(activity, onSuccess, result));
        }
        catch (Exception e)
        {
            // Only Exception is caught; an Error thrown by the task propagates and no callback
            // runs.
            activity.runOnUiThread(new UiCallbackRunnable(activity, e, onError));
        }
    }
}
