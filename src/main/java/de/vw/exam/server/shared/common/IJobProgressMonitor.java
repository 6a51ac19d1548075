/*
 * Receives a job's progress: the total work, task names and work ticks, with checkCancel as the
 * point where the job can be stopped.
 */
package de.vw.exam.server.shared.common;

/**
 * Progress of a long-running job; handed in by the caller.
 */
public interface IJobProgressMonitor {
  void start(int totalWork);

  void beginTask(String taskName);

  void worked(int work);

  /**
   * Throws when the job was cancelled.
   */
  void checkCancel();
}
