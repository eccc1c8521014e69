/*
 * Runs screen capture and stream publishing on a background thread. The outer object only starts
 * and stops that thread and passes pause, resume and audio-mode requests to it. The inner thread
 * starts a poller thread and a ScreenRecorder. The recorder's frame callback builds a PushTask
 * from the first frame's size, then hands every frame to it, with an AudioCaptureThread feeding
 * audio when audio is enabled. Audio-mode changes go through a shared queue, which the poller
 * drains only while the push task reports started.
 */
package com.veldatix.screenrecord2.recorder;

import android.annotation.SuppressLint;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.SystemClock;

import com.veldatix.live.streampublisher.PushTask;
import com.veldatix.screenrecord2.configure.Configure;
import com.veldatix.screenrecord2.configure.Debug;
import com.veldatix.screenrecord2.utils.LogUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SyncScreen {
	/**
	 * Volatile so the inner threads see changes without locking. It is set before the inner thread
	 * starts, so the poller's first loop check sees true.
	 */
	volatile boolean bRunning = false;
	private MainThread mainThread;
	/**
	 * Holds pending audio modes until the poller applies them. It is also the monitor the poller
	 * waits on, so an add wakes the poller before its 100 ms timeout.
	 */
	private ConcurrentLinkedQueue<Integer> queue;

	public SyncScreen(DisplayManager displayManager, Configure cfg, String address, boolean hasAudio, int audioMode) {
		Debug.debugLog();
		queue = new ConcurrentLinkedQueue<Integer>();
		mainThread = new MainThread(displayManager, cfg, address, hasAudio, audioMode);
	}

	public SyncScreen(MediaProjection mp, Configure cfg, String address, boolean hasAudio, int audioMode) {
		Debug.debugLog();
		queue = new ConcurrentLinkedQueue<Integer>();
		mainThread = new MainThread(mp, cfg, address, hasAudio, audioMode);
	}
	@Override
	protected void finalize() throws Throwable {
		stop();
		super.finalize();
		Debug.debugLog();
	}

	public void start() {
		Debug.debugLog();
		bRunning = true;
		mainThread.start();
	}

	/**
	 * Waits up to 10 seconds for the inner thread. mainThread is cleared only if join returns
	 * without interruption, so a later call can retry quit.
	 */
	public void stop() {
		Debug.debugLog();
		LogUtils.e("mainThread", "" + Thread.currentThread().getName());
		if (mainThread != null) {
			try {
				mainThread.quit();
				mainThread.join(10 * 1000);
				mainThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The mode is applied later on the poller thread, one queued mode per wake-up and in queue
	 * order. Modes queued before the push task starts wait until it does.
	 */
	public void setAudioMode(int audioMode) {
		synchronized (queue) {
			queue.add(audioMode);
			queue.notifyAll();
		}
	}
	public void pauseRecord() {
		if(mainThread != null) {
			mainThread.pauseRecord();
		}
	}
	
	public void resumeRecord() {
		if(mainThread != null) {
			mainThread.resumeRecord();
		}
	}
	
	public boolean isRunning() {
		return bRunning;
	}


	class MainThread extends Thread implements PushTask.PushTaskListener {
		private Thread thread;
		private ScreenRecorder recorderThread;
		private AudioCaptureThread audioCaptureThread;
		private PushTask pushTask; // for push stream
		private Configure mCfg;
		private String mAddress;
		private int mAudioSource;
		/**
		 * Set by onSendFailure and read by the poller loop, which it ends. Each poller run resets
		 * it to false first.
		 */
		private boolean error = false;
		private boolean hasAudio = false;
		/**
		 * Passed to every new AudioCaptureThread, so a restarted capture keeps the current pause
		 * state.
		 */
		private boolean mPauseAudio = false;
		private MediaProjection mp;
		private DisplayManager displayManager;

		public MainThread(DisplayManager displayManager, Configure cfg, String address, boolean hasAudio, int audioMode) {
			this.mCfg = cfg;
			this.mAddress = address;
			this.hasAudio = hasAudio;
			this.mAudioSource = getAudioSource(audioMode);
			this.displayManager = displayManager;
			// Poller: while the object is running and no send has failed, it waits up to 100 ms on
			// the queue once the push task has started, then applies at most one queued mode.
			// Until the task starts it only sleeps in 100 ms steps.
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					error = false;
					while (bRunning && !error) {
						try {
							if (pushTask != null && pushTask.isbStart()) {
								synchronized (queue) {
									queue.wait(100);
								}
								Integer ret = queue.poll();
								if (ret != null) {
									setAudioMode(ret);
								}
							} else {
								Thread.sleep(100);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}
			});
		}

		/**
		 * Same as the display constructor, but capture comes from the MediaProjection; run() uses
		 * mp ahead of displayManager.
		 */
		public MainThread(MediaProjection mp, Configure cfg, String address, boolean hasAudio, int audioMode) {
			this.mCfg = cfg;
			this.mAddress = address;
			this.hasAudio = hasAudio;
			this.mAudioSource = getAudioSource(audioMode);
			this.mp = mp;
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					error = false;
					while (bRunning && !error) {
						try {
							if (pushTask != null && pushTask.isbStart()) {
								synchronized (queue) {
									queue.wait(100);
								}
								Integer ret = queue.poll();
								if (ret != null) {
									setAudioMode(ret);
								}
							} else {
								Thread.sleep(100);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}
			});
		}

		/**
		 * Called for each captured frame. Whenever there is no started push task, it creates one
		 * sized to the frame, with destination size equal to source size. An address beginning
		 * with "rtmp" selects flv and any other address selects mp4. With audio enabled, the
		 * longer constructor is used.
		 */
		private IDataCallback callback = new IDataCallback() {
			@Override
			public void collect(byte[] data, int srcPicWidth, int srcPicHeight, int size) {
				if(pushTask == null || !pushTask.isbStart()) {
					int destPicWidth = srcPicWidth;
					int destPicHeight = srcPicHeight;
					String fileFmt = "mp4";
					boolean isLive = (mAddress.startsWith("rtmp"));
					try {
						if (isLive) {
							fileFmt = "flv";
						}
						if (hasAudio) {
							pushTask = new PushTask(srcPicWidth, srcPicHeight, mCfg.getPixFormat(), destPicWidth, destPicHeight, 0, 5, fileFmt, mAddress, mCfg.getBitrate(), 24, 48, mCfg.getFramerate(), mCfg.getGopSize(), 44100, 40000);
						} else {
							pushTask = new PushTask(srcPicWidth, srcPicHeight, mCfg.getPixFormat(), destPicWidth, destPicHeight, 0, 5, fileFmt, mAddress, mCfg.getBitrate(), 24, 48, mCfg.getFramerate(), mCfg.getGopSize());
						}
						pushTask.setOnSendListener(MainThread.this);
						pushTask.start();
					} catch (Exception e) {
						e.printStackTrace();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						return;
					}
					// Audio capture starts only after the push task started without an exception,
					// so it is given a running task.
					if (hasAudio) {
						audioCaptureThread = new AudioCaptureThread(mAudioSource, pushTask, mPauseAudio);
						audioCaptureThread.start();
					}
				}
				// The field is read once into a local, so myStop clearing pushTask between the
				// check and addPicture cannot make this call see null.
				PushTask task = pushTask;
				if(task != null && task.isbStart()) {
					long s = System.currentTimeMillis();
					LogUtils.d("time1", "" + s);
					task.addPicture(data, size);
					LogUtils.d("time2", "" + (System.currentTimeMillis() - s));
				}
			}
		};

		@SuppressLint("InlinedApi")
		private int getAudioSource(int audioMode) {
			// Every mode other than 3, and mode 3 without system audio, gives VOICE_COMMUNICATION.
			int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
			// mode 3 records the system audio when the configuration allows it
			if (audioMode == 3 && mCfg.hasSystemAudio()) {
				audioSource = MediaRecorder.AudioSource.REMOTE_SUBMIX;
			}
			return audioSource;
		}

		/**
		 * Ends only the poller loop. The recorder and push task keep running until stop.
		 */
		public void onSendFailure() {
			Debug.debugLog();
			error = true;
		}

		/**
		 * Starts the poller, then clears any earlier recorder, audio thread and push task before
		 * starting a new ScreenRecorder, so old and new components never overlap.
		 */
		public void run() {
			thread.start();
			myStop();
			if(mp != null) {
				recorderThread = new ScreenRecorder(mCfg, mp, callback);
			} else if(displayManager != null) {
				recorderThread = new ScreenRecorder(mCfg, displayManager, callback);
			}
			recorderThread.start();
		}

		public void myPause() {
			mPauseAudio = true;
			if(audioCaptureThread != null) {
				audioCaptureThread.setPauseAudio(mPauseAudio);
			}
		}
		
		public void myResume() {
			mPauseAudio = false;
			if(audioCaptureThread != null) {
				audioCaptureThread.setPauseAudio(mPauseAudio);
			}
		}

		/**
		 * Clears the running flag so the poller leaves its loop, and waits up to 3 s for it. A
		 * mode change in progress therefore finishes before teardown, unless the wait times out.
		 */
		private void quit() {
			bRunning = false;
			if (thread != null) {
				try {
					thread.join(3 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			myStop();
		}

		/**
		 * Stops the frame and audio producers before the push task they write to. Timestamps are
		 * logged between the steps.
		 */
		private void myStop() {
			
			long l = SystemClock.elapsedRealtime();
			LogUtils.e("Maintime0", "" + l);
			if (recorderThread != null) {
				recorderThread.quit();
			}
			LogUtils.e("Maintime1", "" + SystemClock.elapsedRealtime());
			if (audioCaptureThread != null) {
				try {
					audioCaptureThread.exit();
					audioCaptureThread.join(3 * 1000);
					audioCaptureThread = null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			LogUtils.e("Maintime2", "" + SystemClock.elapsedRealtime());
			if (pushTask != null) {
				pushTask.stop();
				pushTask = null;
			}
			LogUtils.e("Maintime3", "" + SystemClock.elapsedRealtime());
		}

		/**
		 * Does nothing without audio. The source is recomputed for every mode but used only by
		 * modes 2 and 3. Those stop the current capture thread, waiting up to 3 s, and start a new
		 * one with the new source and the current pause state. Modes 0 and 1 only toggle pause,
		 * and other values change only mAudioSource.
		 */
		public void setAudioMode(int audioMode) {
			if (hasAudio) {
				mAudioSource = getAudioSource(audioMode);
				switch (audioMode) {
				case 0:
					myPause();
					break;
				case 1:
					myResume();
					break;
				case 2:
					if (audioCaptureThread != null) {
						audioCaptureThread.exit();
						try {
							audioCaptureThread.join(3 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						audioCaptureThread = null;
					}
					audioCaptureThread = new AudioCaptureThread(mAudioSource, pushTask, mPauseAudio);
					audioCaptureThread.start();

					break;
				case 3:
					if (audioCaptureThread != null) {
						audioCaptureThread.exit();
						try {
							audioCaptureThread.join(3 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						audioCaptureThread = null;
					}
					audioCaptureThread = new AudioCaptureThread(mAudioSource, pushTask, mPauseAudio);
					audioCaptureThread.start();
					break;
				}
			}
		}
		
		/**
		 * Pauses the push task itself, unlike myPause, which only pauses audio capture.
		 */
		public void pauseRecord() {
			if(pushTask != null)
				pushTask.pause();
		}
		
		public void resumeRecord() {
			if(pushTask != null)
				pushTask.resume();
		}
	}
}
