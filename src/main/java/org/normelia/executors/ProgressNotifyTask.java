/*
 * A one-shot task that passes its notification string to another Observable, then marks itself
 * finished and notifies its own observers, such as a TaskQueue that then starts its next task.
 */
package org.normelia.executors;

import android.util.Log;

import java.util.Observable;

/**
 * This task is a progress notifying task that informs observers about the progress.
 *
 */
public class ProgressNotifyTask extends AbstractTask implements ITask
{
    private Observable observable;
    private String notification;

    public ProgressNotifyTask(Observable observable, String notification)
    {
        this.observable = observable;
        this.notification = notification;
        taskName = getClass().getSimpleName();
    }

    @Override
    public void run()
    {
        // A second run does nothing, so the notification is sent at most once.
        if (isFinished)
        {
            return;
        }

        Log.d("AbstractTask", "started task " + taskName);
        observable.notifyObservers(notification);
        isFinished = true;

        Log.d("AbstractTask", "finished task " + taskName);
        notifyObservers();
    }

}
