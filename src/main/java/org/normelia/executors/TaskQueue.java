/*
 * Runs a list of tasks and is itself a task that observes every task it holds. In sequential mode
 * startTask starts only the first task, and each notification makes update drop finished tasks
 * from the front and start the next unfinished one. In concurrent mode all tasks start together,
 * and update waits until every one has finished. When none is left, the queue notifies its own
 * observers and clears running.
 */
package org.normelia.executors;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * This class represents a queue of tasks.</br>
 *
 */
public class TaskQueue extends AbstractTask implements ITask, Observer
{
    /**
     * A synchronized list still needs its lock held while it is iterated, which is why the loops
     * below use synchronized (tasks).
     */
    private List<ITask> tasks;
    private int capacity;

    /**
     * Creates non-concurrent queue.
     */
    public TaskQueue()
    {
        tasks = Collections.synchronizedList(new ArrayList<ITask>());
        taskName = getClass().getSimpleName();
    }

    /**
     * @param capacity   queue capacity
     * @param concurrent if true the set of tasks will be run at the same time
     */
    public TaskQueue(int capacity, boolean concurrent)
    {
        this.capacity = capacity;
        tasks = Collections.synchronizedList(new ArrayList<ITask>());
        this.concurrent = concurrent;
        taskName = getClass().getSimpleName();
    }

    /**
     * To add a new task into queue.
     *
     * @param task A task.
     */
    public void addTask(ITask task)
    {
        // After adding the task, the queue observes it so that its notifications reach update.
        // Every task added must extend AbstractTask for that cast to work.
        synchronized (tasks)
        {
            tasks.add(task);
        }

        ((AbstractTask) task).addObserver(this);
    }

    /**
     * Stops and drops every task and clears running, so startTask works again for tasks added
     * later.
     */
    public void stopCurrentTasks()
    {
        running = false;

        synchronized (tasks)
        {
            for (ITask t : tasks)
            {
                t.stopTask();
            }

            tasks.clear();
        }
    }

    /**
     * Starts all tasks if the queue is concurrent, otherwise only the first one.
     */
    @Override
    public void startTask()
    {
        if (running)
        {
            return;
        }

        running = true;
        Log.d("AbstractTask", "started task " + taskName);

        synchronized (tasks)
        {
            if (concurrent)
            {
                for (ITask task : tasks)
                {
                    task.startTask();
                }
            } else
            {
                // An empty sequential queue starts nothing and sends no notification.
                if (tasks.size() == 0)
                {
                    return;
                }
                tasks.get(0).startTask();
            }
        }
    }

    /**
     * To stop the task.
     */
    @Override
    public void stopTask()
    {
        super.stopTask();

        stopCurrentTasks();
    }

    /**
     * @return true if task is finished false otherwise.
     */
    @Override
    public boolean isFinished()
    {
        // Once the finished flag is set, it stays true. Otherwise an empty list, or one whose
        // tasks are all finished, counts as finished, and the list is cleared as a side effect.
        if (isFinished)
        {
            return true;
        }

        synchronized (tasks)
        {
            for (ITask task : tasks)
            {
                if (!task.isFinished())
                {
                    return false;
                }
            }

            tasks.clear();
        }

        isFinished = true;

        return true;
    }

    public boolean isFullCapacity()
    {
        return capacity == tasks.size();
    }

    public boolean isEmpty()
    {
        return tasks.size() == 0;
    }

    @Override
    public void update(Observable observable, Object data)
    {
        if (concurrent)
        {
            if (isFinished())
            {
                notifyObservers();
                running = false;
            }
        } else
        {
            // Tasks are checked in order. With A finished and B and C not, A is removed, B is
            // started, and update returns until B notifies.
            synchronized (tasks)
            {
                Iterator<ITask> iterator = tasks.iterator();
                while (iterator.hasNext())
                {
                    ITask task = iterator.next();
                    if (!task.isFinished())
                    {
                        task.startTask();
                        return;
                    } else
                    {
                        iterator.remove();
                    }
                }
            }

            // This is reached when the loop has emptied the list, so isFinished is true here and
            // the queue reports its own end.
            if (isFinished())
            {
                notifyObservers();
                running = false;
                Log.d("AbstractTask", "finished task queue " + taskName);
            }
        }
    }

    public boolean isRunning()
    {
        return running;
    }

    @Override
    public boolean hasChanged()
    {
        return true;
    }

    /**
     * The queue does no work when run; it acts through startTask and update.
     */
    @Override
    public void run()
    {
    }
}
