package com.dalrivo.swing.utilities;

/** Describes the action currently processed by a worker monitored by a SwingWorkerCompletionWaiter.
 */
public interface ProgressDescriber {
	public String describeProgress();
}
