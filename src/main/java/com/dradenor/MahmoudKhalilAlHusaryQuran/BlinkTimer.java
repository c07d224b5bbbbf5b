package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, from start() until stop(). The screens use
 * it to blink the current-time label while playback is paused.
 */
public class BlinkTimer {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (running) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking. A second call while running changes nothing. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MS);
		}
	}

	/** Stops ticking and drops the pending tick. */
	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
