/*
 * Callbacks the scheduler calls on its own thread as tasks start, finish or cancel.
 */
package fr.sydemex.codeglimpse.scheduler;

public interface SchedulerListener {

	public void taskStarted(Task task);
	public void taskFinished(Task task);
	public void taskCanceled(Task task);
	
}
