/*
 * Calls a listener's onTimerSignal with a fixed param every period, 500 ms by default, with the
 * first call after one period. A java.util.Timer thread posts an empty message to a Handler, which
 * runs the callback on the looper thread that built this object.
 */
package net.velnerel.wotsdis;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

class MainTimer {
	
	private Timer clockTimer;
	private MainTimerListener listener;
	private Object param;

	private class Task extends TimerTask {
		@Override
		public void run() {
			timerHandler.sendEmptyMessage(0);
		}
	}
	
	private final Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			timerSignal();
		}
	};
	
	public MainTimer(MainTimerListener _listener, Object par) {
		set (_listener, par, 500);
	}
	
	public MainTimer(MainTimerListener _listener, Object par, int ms) {
		set (_listener, par, ms);
	}
	
	private void set(MainTimerListener _listener, Object par, int ms) {
		clockTimer = new Timer();
		listener = _listener;
		param = par;
		clockTimer.schedule(new Task(),ms,ms); 
	}
	
	private void timerSignal() {
		if (listener != null)
			listener.onTimerSignal(param);
	}
	
	public void cancel() {
		clockTimer.purge();
		clockTimer.cancel();
		// Clearing the listener keeps messages already queued from reaching it.
		listener = null;
	}
}
