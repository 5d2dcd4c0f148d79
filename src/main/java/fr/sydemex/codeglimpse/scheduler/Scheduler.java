/*
 * Runs an ordered list of tasks on one background thread, each pass taking the first task in list
 * order whose scheduled flag is set, so earlier tasks win. Scheduling a task also schedules every
 * later task that depends on it, and scheduling a task that is running marks it canceled; when its
 * run returns with that flag, listeners hear a cancel and the task, still scheduled, runs again.
 * Listeners are called on the scheduler thread. The list can change only while isRunning is false,
 * and a sleep task added by the constructor is re-scheduled whenever a pass ends without a
 * finished task.
 */
package fr.sydemex.codeglimpse.scheduler;

import java.util.ArrayList;

public class Scheduler {

	Task sleepTask;
	ArrayList<Task> tasks = new ArrayList<Task>();
	ArrayList<SchedulerListener> listeners = new ArrayList<SchedulerListener>();

	/**
	 * Volatile so the null written by stop is seen by the loop; the loop checks identity with this
	 * thread, so an old thread exits even if start later creates a new one.
	 */
	volatile Thread schedulerThread = null;
	Task taskRunning = null;

	static boolean verboseRunning = false;
	static boolean verboseScheduled = false;
	
	long time0;
	
	public Scheduler(int sleepMs){
		this.sleepTask = Task.createSleepTask(sleepMs);
		addTask(sleepTask);
	}
	
	public void addListener(SchedulerListener listener){
		listeners.add(listener);
	}
	
	protected void outputStarted(){
		if(verboseRunning && !taskRunning.ignoreDisplay()){
			time0=System.currentTimeMillis();
			System.out.print("[Running] "+taskRunning.getName()+"... ");
		}
	}
	protected void outputFinished(){
		if(verboseRunning && !taskRunning.ignoreDisplay()){
			// Elapsed milliseconds cast to int, integer-divided by 10, then divided by 100.0 gives
			// seconds with two decimals: 1234 ms becomes 123, then 1.23.
			double d = ((int)(System.currentTimeMillis()-time0))/10/100.0;
			System.out.println("("+d+" s)");
		}
	}
	protected void outputCanceled(){
		if(verboseRunning && !taskRunning.alwaysSchedule)
			System.out.println("-- Canceled --");
	}
	
	public void start(){
		if(schedulerThread!=null)
			return;

		// The loop exits only at the top of a pass, so a task in progress always completes before
		// the thread stops.
		schedulerThread = new Thread("Glimpse Task Scheduler"){
			public void run() {
				while(schedulerThread==this){
					Task toRun = null;
					for(Task task : tasks){
						if(task.scheduled){
							toRun = task;
							break;
						}
					}

					taskRunning = toRun;
					// always-scheduled tasks are rescheduled unless a task has just finished
					boolean scheduleAlwaysTasks = true;
					if(taskRunning!=null){
						taskRunning.running = true;
						// Clearing the flag before run lets a schedule() call during the run set
						// it again, which is what doSchedule uses to mark the run canceled.
						taskRunning.scheduled = false;
						for(SchedulerListener listener : listeners)
							listener.taskStarted(taskRunning);
						outputStarted();
						
						taskRunning.run();
						if(taskRunning.canceled){
							taskRunning.canceled = false; // since the task will be run again, we can reset cancel state
							for(SchedulerListener listener : listeners)
								listener.taskCanceled(taskRunning);
							outputCanceled();
						}else{
							for(SchedulerListener listener : listeners)
								listener.taskFinished(taskRunning);
							outputFinished();
							scheduleAlwaysTasks = false;
						}

						taskRunning.running = false;
					}

					if(scheduleAlwaysTasks){
						for(Task task : tasks){
							if(task.alwaysSchedule)
								task.schedule();
						}
					}
				}
			}
		};
		schedulerThread.start();
	}

	/**
	 * Clearing the field makes the loop end after its current task; with wait the caller blocks on
	 * join until then, and join exceptions are ignored.
	 */
	public void stop(boolean wait){
		if(!isRunning())
			return;
		Thread threadToStop = schedulerThread;
		schedulerThread = null;
		if(wait){
			try {
				threadToStop.join();
			} catch (Exception e) {}
		}
	}

	public boolean isRunning(){
		return schedulerThread!=null && schedulerThread.isAlive();
	}

	public Task getFirstTask(){
		if(tasks.size()==0)
			return null;
		return tasks.get(0);
	}

	public Task getLastTask(){
		if(tasks.size()==0)
			return null;
		return tasks.get(tasks.size()-1);
	}

	public Task getTaskAfter(Task task){
		if(!tasks.contains(task))
			return null;
		int i = tasks.indexOf(task);
		// A next task exists only when i+1 < size; for the last task this returns null.
		if(tasks.size()<i+2)
			return null;
		return tasks.get(i+1);
	}
	
	public Task[] getTasksWithTag(String tag){
		ArrayList<Task> ret = new ArrayList<Task>(); 
		for(Task task : tasks)
			if(task.hasTag(tag))
				ret.add(task);
		return toArray(ret);
	}

	private static Task[] toArray(ArrayList<Task> list){
		Task[] ret = new Task[list.size()];
		for(int i=0; i<ret.length; i++)
			ret[i] = list.get(i);
		return ret;
	}
	
	public void addTask(Task task){
		addTask(tasks.size(), task);
	}

	public void addTasks(Task[] tasks){
		for(Task task : tasks)
			addTask(this.tasks.size(), task);
	}
	
	public void addTaskAfter(Task afterTask, Task task){
		checkTaskExists(afterTask);
		addTask(tasks.indexOf(afterTask)+1, task);
	}
	
	public void addTaskBefore(Task beforeTask, Task task){
		checkTaskExists(beforeTask);
		addTask(tasks.indexOf(beforeTask), task);
	}
	
	private void checkTaskExists(Task task){
		if(!tasks.contains(task))
			throw new IllegalArgumentException("Task does not exist");
	}
	
	private void checkNotRunning(){
		if(isRunning())
			throw new IllegalStateException("Illegal operation while scheduler thread is running");
	}
	
	/**
	 * Tasks already flagged scheduled when added are passed through schedule so their dependents
	 * are flagged too.
	 */
	protected void addTask(int i, Task task){
		checkNotRunning();
		if(task.scheduler!=null){
			if(task.scheduler==this)
				throw new IllegalArgumentException("A task cannot be added twice to a scheduler");
			else
				throw new IllegalArgumentException("A task can be added to only one scheduler");
		}
		tasks.add(i, task);
		task.scheduler = this;
		if(task.isScheduled())
			schedule(task);
	}

	public boolean hasTasksScheduled(String tag){
		for(Task task : tasks)
			if(task.hasTag(tag) && task.scheduled)
				return true;
		return false;		
	}

	public boolean isTaskBefore(Task before, Task after){
		checkTaskExists(before);
		checkTaskExists(after);
		return tasks.indexOf(before)<tasks.indexOf(after);
	}
	
	public Task getTaskCurrentlyRunning(){
		return taskRunning;
	}
	
	/**
	 * Flags the task and each task that depends on it, meaning each later task when this one has
	 * side effects: with [A, B, C], scheduling B flags B and C but not A.
	 */
	public void schedule(Task task){
		checkTaskExists(task);
		doSchedule(task);
		for(Task t : tasks)
			if(t.dependsOn(task))
				doSchedule(t);
		
		if(verboseScheduled && !task.ignoreDisplay()){
			System.out.println("[Scheduled] "+task.getName());
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			// Starting at 2 skips the frames for getStackTrace and this method, printing the chain
			// of callers that asked for the schedule.
			for(int i=2; i<trace.length; i++){
				StackTraceElement el = trace[i];
				String className = el.getClassName();
				String methodName = el.getMethodName();
				int lineNumber = el.getLineNumber();
				System.out.println("   "+className+"."+methodName+":"+lineNumber);
			}
		}
	}
	
	/**
	 * A running task gets canceled rather than interrupted; since scheduled is set again, the run
	 * loop picks it up on a later pass.
	 */
	protected void doSchedule(Task task){
		task.scheduled = true;
		if(task.running)
			task.canceled = true;
	}

	public static boolean isVerboseRunning() {
		return verboseRunning;
	}

	public static void setVerboseRunning(boolean verboseRunning) {
		Scheduler.verboseRunning = verboseRunning;
	}

	public static boolean isVerboseScheduled() {
		return verboseScheduled;
	}

	public static void setVerboseScheduled(boolean verboseScheduled) {
		Scheduler.verboseScheduled = verboseScheduled;
	}
	
}
