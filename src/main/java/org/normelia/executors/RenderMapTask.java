package org.normelia.executors;

import android.os.AsyncTask;
import android.util.Log;

import org.normelia.objects.MapRenderContext;
import org.normelia.util.gui.ProgressDialogBar;

/**
 * This task informs the map view of the render context that the map has been drawn, so the
 * view can be updated.
 *
 */
public class RenderMapTask extends AbstractTask implements ITask
{
    private AsyncTask<Void, Void, Void> task;

    public RenderMapTask(final MapRenderContext renderContext, final ProgressDialogBar progressDialogBar)
    {
        addObserver(renderContext.getMapView());
        taskName = getClass().getSimpleName();

        concurrent = true;
        task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... voids)
            {
                Log.d("AbstractTask", "started task " + taskName);
                if (isFinished)
                {
                    return null;
                }

                // notify observers like map view to redraw current map; finished first, so a queue
                // running this task sees it done
                isFinished = true;
                notifyObservers("MDR");
                progressDialogBar.dismiss();
                renderContext.getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        renderContext.getMapView().setKeepScreenOn(false);
                    }
                });

                return null;
            }
        };
    }

    @Override
    public void stopTask()
    {
        super.stopTask();
        task.cancel(true);
    }

    @Override
    public void startTask()
    {
        if (running)
        {
            return;
        }

        running = true;
        task.execute();
    }
}
