/*
 * Unit of work run by a Scheduler, holding the scheduled, running and canceled flags that the
 * scheduler reads and writes directly, plus a name, tags and two behavior flags. hasSideEffects
 * makes every later task in the scheduler's list depend on this one, so scheduling it also
 * schedules them. alwaysSchedule makes the scheduler reschedule the task after any pass that does
 * not end with a finished task, and hides it from status output. Until the task is added to a
 * scheduler, schedule() does nothing and dependsOn is false.
 */
package fr.sydemex.codeglimpse.scheduler;

public abstract class Task {
		
	Scheduler scheduler;
	boolean scheduled = false;
	boolean running = false;
	boolean canceled = false;
	String name;
	String[] tags;
	boolean alwaysSchedule = false;
	boolean hasSideEffects = true;
	
	/**
	 * Convenience constructor.
	 * @param name Human readable name.
	 * @param tag Single tag for that task.
	 */
	public Task(String name, String tag){
		this.name = name;
		this.tags = new String[]{tag};
	}
	
	public Task(String name, String[] tags){
		this.name = name;
		this.tags = tags;
	}
	
	public Task(String name, String[] tags, boolean hasSideEffects, boolean alwaysSchedule){
		this.name = name;
		this.tags = tags;
		this.hasSideEffects = hasSideEffects;
		this.alwaysSchedule = alwaysSchedule;
	}
	
	abstract public void run();
	
	public boolean hasTag(String tag){
		for(String s : tags)
			if(s.equals(tag))
				return true;
		return false;
	}
	
	protected void checkHasScheduler(){
		if(scheduler==null)
			throw new IllegalStateException("Task has not been added to a scheduler");
	}
	
	/**
	 * Without a scheduler this returns quietly instead of throwing as checkHasScheduler would.
	 */
	public void schedule(){
		if(scheduler!=null)
			scheduler.schedule(this);
	}
	
	/**
	 * Dependency is purely positional: this task depends on the given one when it has side effects
	 * and sits earlier in the list; both must be in the scheduler or isTaskBefore throws.
	 */
	public boolean dependsOn(Task task){
		if(scheduler==null)
			return false;
		return task.hasSideEffects() && scheduler.isTaskBefore(task, this);
	}
	
	public boolean isScheduled(){
		return scheduled;
	}
	
	public boolean isRunning(){
		return running;
	}
	
	public boolean isCanceled(){
		return canceled;
	}
	
	public String getName(){
		return name;
	}
	
	public String[] getTags(){
		return tags;
	}
		
	public boolean hasSideEffects(){
		return hasSideEffects;
	}
	
	public boolean alwaysSchedule(){
		return alwaysSchedule;
	}

	/**
	 * No side effects, so scheduling it never pulls in later tasks; always scheduled, so it runs
	 * again whenever the scheduler has nothing finished to report. An interrupt just ends the
	 * sleep early.
	 */
	public static Task createSleepTask(final int sleepms){
		return new Task("Sleeping",new String[]{"scheduler"},false,true){
			public void run() {
				try {
					Thread.sleep(sleepms);
				} catch (InterruptedException e) {}
			}			
		};
	}
	
	/**
	 * An empty task that does not display a message when executed.
	 */
	public static Task createEmptyTask(){
		// The empty name makes ignoreDisplay true, so neither the status label nor verbose output
		// shows it.
		return new Task("",new String[]{""}){
			@Override
			public void run() {
			}
			
		};
	}
	
	public static void schedule(Task[] tasks){
		for(Task task : tasks)
			task.schedule();
	}
	
	public static boolean hasScheduledTask(Task[] tasks){
		for(Task task : tasks)
			if(task.isScheduled())
				return true;
		return false;
	}
	
	public static boolean hasRunningTask(Task[] tasks){
		for(Task task : tasks)
			if(task.isRunning())
				return true;
		return false;
	}

	/**
	 * Hidden when always scheduled or unnamed.
	 */
	public boolean ignoreDisplay(){
		return alwaysSchedule || name.length()==0;
	}
	
}
