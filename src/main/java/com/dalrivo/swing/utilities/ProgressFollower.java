package com.dalrivo.swing.utilities;

/** Tells how far a process monitored by a SwingWorkerCompletionWaiter is at its work.
 */
public interface ProgressFollower {
	public int getProgress();
	public int getMaxProgress();
}
