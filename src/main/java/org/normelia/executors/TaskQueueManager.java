/*
 * A static holder for one shared sequential TaskQueue. initQueue must run before the other methods
 * use the field, and calling it again replaces the queue.
 */
package org.normelia.executors;

/**
 * Holds a shared queue of tasks.
 *
 */
public class TaskQueueManager
{
    static TaskQueue taskQueue;

    public static void initQueue()
    {
        taskQueue = new TaskQueue();
    }

    public static void addTask(ITask task)
    {
        taskQueue.addTask(task);
    }

    public static void stopCurrentTasks()
    {
        taskQueue.stopCurrentTasks();
    }

    public static void startTasks()
    {
        taskQueue.startTask();
    }
}
