/*
 * An AsyncTask that starts the UDP receiver with itself as delegate and keeps a poll timer running
 * until cancelled. PollTimer sends a poll every POLL_WAIT while mReady is true. Every incoming
 * message pushes the next poll back, so polls only go out after silence. Received messages and
 * errors reach the UI side as progress strings.
 */
package com.mimeren.lightwaverf.udp;

import android.os.AsyncTask;
import android.os.Handler;

import com.mimeren.lightwaverf.util.Log;

public class AsyncUDPListener extends AsyncTask<Void, String, Void> implements
        UdpDelegate {

    private static final long POLL_WAIT = 10000L;
    private static final long WAIT_2_MINS = 120000L;

    /**
     * Static, so a pause set through any instance is seen by all of them.
     */
    private static boolean mPaused = false;

    protected LightWaveUDPServices mUdpServices = null;

    private boolean mSwitchAvailable = false;
    /**
     * Polls sent since the last accepted message. handleUdpServerMessage resets it to zero.
     */
    private int mPollCount = 0;
    
    public boolean mReady = false;

    private PollTimer mPollTimer = new PollTimer();
    /**
     * The no-argument Handler binds to the Looper of the thread that creates this task, so
     * PollTimer and its polls run there, not on the background thread.
     */
    private Handler pollHandler = new Handler();

    protected Void doInBackground(Void... params) {
	mUdpServices = LightWaveUDPServices.listener(this);

	// The first tick fires after 100 ms. Clearing kill lets each run repost itself.
	pollHandler.postDelayed(mPollTimer, 100L);
	mPollTimer.kill(false);

	while (!isCancelled()) {
	}
	// After cancellation, a pending run may still fire once but will not repost itself. The
	// receiver thread is stopped, which closes its socket.
	mPollTimer.kill(true);
	if (mUdpServices != null) {
	    mUdpServices.setStop(true);
	}
	Log.d("ended");
	return null;
    }

    /**
     * post adds a copy without removing pending ones. A duplicate collapses on the next run, which
     * removes all pending copies before reposting.
     */
    public void setPaused(boolean paused) {
	Log.d("setPaused %s", paused);
	mPaused = paused;
	if (!mPaused) {
	    if (mPollTimer == null) {
		mPollTimer = new PollTimer();
	    }
	    if (pollHandler == null) {
		pollHandler = new Handler();
	    }
	    mPollTimer.kill(false);
	    pollHandler.post(mPollTimer);
	} else {
	    pollHandler.removeCallbacks(mPollTimer);
	}
    }

    public void handleUdpServerMessage(String message) {
	Log.d("handleUdpServerMessage %s, mPollCount: %d, mSwitchAvailable: %s", message.replace("\r\n", ""), mPollCount, mSwitchAvailable);

	// Any incoming message pushes the next poll back by a full POLL_WAIT, until cancelled.
	pollHandler.removeCallbacks(mPollTimer);
	if (!isCancelled()) {
	    pollHandler.postDelayed(mPollTimer, POLL_WAIT);
	}
	// Case-insensitive match. Such messages leave mSwitchAvailable and mPollCount unchanged.
	if (message.toLowerCase().contains("not yet registered")) {
	    publishProgress("notRegistered");
	} else {
	    // The first normal reply publishes only "switchAvailable". After that, a message is
	    // published only when no poll was sent since the previous one. For example, a poll makes
	    // the count 1, so the reply is absorbed and resets it to 0, and the next unsolicited
	    // message is published.
	    if (mSwitchAvailable && mPollCount == 0) {
		publishProgress(message);
	    }
	    if (!mSwitchAvailable) {
		publishProgress("switchAvailable");
	    }
	    mSwitchAvailable = true;
	    mPollCount = 0;
	}
    }

    public void handleUdpServerError(String message) {
	Log.d("handleUdpServerError %s", message);
	publishProgress(message);
    }

    @Override
    public void recreateListener() {
	publishProgress("recreateListener");
    }

    public void poll() {
	mPollCount++;
	UdpSend.poll();
    }

    private class PollTimer implements Runnable {
	public boolean mKill=false; 
	@Override
	public void run() {
	    Log.d("PollTimer mReady: %s kill: %s mSwitchAvailable: %s mPollCount: %d mPaused: %s", mReady, mKill, mSwitchAvailable, mPollCount, mPaused);
	    if (mReady) {
	    	poll();
		    
	    }
	    // Removing pending copies before reposting keeps at most one run queued.
	    if (!mKill) {
		pollHandler.removeCallbacks(this);
		pollHandler.postDelayed(this, POLL_WAIT);
	    }
	}

	public void kill(boolean kill) {
	    mKill = kill;
	}

    }
}
