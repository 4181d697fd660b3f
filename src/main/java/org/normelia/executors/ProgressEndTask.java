package org.normelia.executors;

import android.util.Log;

import java.util.Observable;

/**
 * This task is a progress notifying task that informs observers about the end of progress.
 *
 */
public class ProgressEndTask extends AbstractTask implements ITask
{
    private Observable observable;

    public ProgressEndTask(Observable observable)
    {
        this.observable = observable;
        taskName = getClass().getSimpleName();
    }

    /**
     * Notifies the observable about the end of progress.
     */
    @Override
    public void run()
    {
        if (isFinished)
        {
            return;
        }

        Log.d("AbstractTask", "started task " + taskName);
        observable.notifyObservers("PBI");
        isFinished = true;

        Log.d("AbstractTask", "finished task " + taskName);
        notifyObservers();
    }
}
