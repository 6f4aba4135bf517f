/*
 * A timer task that, when it fires, calls onTimer on the given listener with the argument fixed at
 * construction, which is 0 by default.
 */
package app.ui;

import java.util.TimerTask;

public final class DelayedTask extends TimerTask {
	private SelectionListener target;
	private int argument = 0;
	
	public DelayedTask(SelectionListener target) {
		this(target, 0);
	}
	
	public DelayedTask(SelectionListener target, int argument) {
		this.target = target;
		this.argument = argument;
	}
	
	public final void run() {
		target.onTimer(argument);
	}
}
