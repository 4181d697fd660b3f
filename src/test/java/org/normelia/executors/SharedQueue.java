package org.normelia.executors;

/**
 * Test access to the app's shared task queue, which TaskQueueManager keeps package-private.
 */
public final class SharedQueue {

  private SharedQueue() {
  }

  /** True from TaskQueueManager.startTasks until the queue's last task has finished. */
  public static boolean isRunning() {
    return TaskQueueManager.taskQueue.isRunning();
  }
}
