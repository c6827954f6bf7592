package com.mimeren.lightwaverf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Pair;
import android.util.SparseArray;

import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.container.commands.DeviceCommand;
import com.mimeren.lightwaverf.container.commands.LegacyCommand;
import com.mimeren.lightwaverf.container.commands.PollCommand;
import com.mimeren.lightwaverf.helpers.GenericHelper;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.udp.LightWaveUDPServices;
import com.mimeren.lightwaverf.udp.UdpDelegate;
import com.mimeren.lightwaverf.udp.UdpSend;
import com.mimeren.lightwaverf.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends every hub command as "<id>,<command>" over UDP to the hub address in Config. Replies and
 * stream packets arrive on port 9761 through LightWaveUDPServices. The hub is polled every
 * POLL_WAIT; it counts as available while it answers.
 */
public class NetworkService extends Service implements UdpDelegate {

    public static final String ACTION_SEND_COMMAND = LightWaveApp.createAction(".ACTION_SEND_COMMAND");

    /**
     * DeviceCommand's own timeout. No command in the tree changes it, and the poll uses it too.
     */
    private static final long COMMAND_TIMEOUT = 5000L;
    private static final long POLL_WAIT = 10000L;
    // The debug flags, in the order of R.array.networkServiceDebugFlags
    private static final int LOG_SENT = 1, LOG_REPLIES = 2, LOG_STREAM = 4, LOG_QUEUE = 8, LOG_POLLS = 16, LOG_NETWORK = 32;

    public class LocalBinder extends Binder {
        public NetworkService getService() {
            return NetworkService.this;
        }
    }

    /**
     * A command sent over UDP and waiting for its reply. Run when the command's time is up.
     */
    private class Pending implements Runnable {
        final int mId;
        final DeviceCommand mCommand;

        Pending(int id, DeviceCommand command) {
            mId = id;
            mCommand = command;
        }

        @Override
        public void run() {
            if (mPending.get(mId) == this) {
                mPending.remove(mId);
                setSwitchAvailable(false);
                commandDone(mCommand);
            }
        }
    }

    private final IBinder mBinder = new LocalBinder();
    // Used on the main thread only, down to mPoll.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final SparseArray<Pending> mPending = new SparseArray<>();
    private final LinkedList<DeviceCommand> mQueue = new LinkedList<>();
    private DeviceCommand mQueuedCommand;
    private final List<Pair<Context, NetworkServiceListener>> mListeners = new ArrayList<>();
    private int mNextId = 3;
    private boolean mSwitchAvailable = false;
    private boolean mForceRemote = false;
    private int mFlags = 0;
    private PollCommand mPoll;

    private HandlerThread mSendThread;
    private Handler mSendHandler;
    private DatagramSocket mSender;
    private LightWaveUDPServices mUdpServices;

    private final Runnable mPollTimer = new Runnable() {
        @Override
        public void run() {
            Log.d((mFlags & LOG_POLLS) != 0, "poll %s", mPoll.getRawCommand());
            sendUdp(mPoll);
            mHandler.postDelayed(this, POLL_WAIT);
        }
    };

    private final Runnable mNextQueued = new Runnable() {
        @Override
        public void run() {
            mQueuedCommand = null;
            sendNextQueued();
        }
    };

    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ssid = getCurrentSSID();
            Log.d((mFlags & LOG_NETWORK) != 0, "network changed, SSID %s", ssid);
            for (Pair<Context, NetworkServiceListener> entry : new ArrayList<>(mListeners)) {
                entry.second.onNetworkStateChange(ssid);
            }
            // Ask the hub at once whether it can be reached on the new network.
            mHandler.removeCallbacks(mPollTimer);
            mHandler.post(mPollTimer);
        }
    };

    public static void connect(Context context, ServiceConnection connection) {
        context.bindService(new Intent(context, NetworkService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public static void disconnect(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mSendThread = new HandlerThread("NetworkServiceSend", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mSendThread.start();
        mSendHandler = new Handler(mSendThread.getLooper());
        mSendHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mSender = new DatagramSocket();
                    mSender.setBroadcast(true);
                } catch (IOException e) {
                    Log.e("no UDP socket: %s", e);
                }
            }
        });
        mUdpServices = LightWaveUDPServices.listener(this);

        mPoll = new PollCommand(this, new DeviceCommand.CommandListener() {
            @Override
            public void onCommandSuccessful(DeviceCommand command) {
                LightWaveApp.getInstance(NetworkService.this).getHub(mPoll.getFirmwareString());
            }

            @Override
            public void onCommandFailure(int reason, DeviceCommand command) {
                // A timeout is handled with every other UDP timeout, in Pending
            }
        }, COMMAND_TIMEOUT);
        mHandler.postDelayed(mPollTimer, 100L);

        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mNetworkReceiver);
        mHandler.removeCallbacksAndMessages(null);
        mUdpServices.setStop(true);
        mSendHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSender != null) {
                    mSender.close();
                }
            }
        });
        mSendThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Commands sent with UdpSend.send arrive here, through LightWaveApp.sendCommandWrapper.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_SEND_COMMAND.equals(intent.getAction())) {
            sendCommand(intent.getStringExtra("EXTRA_COMMAND"));
        }
        return START_NOT_STICKY;
    }

    public void sendCommand(String command) {
        sendCommand(new LegacyCommand(this, command, null));
    }

    /**
     * A command goes to the hub over UDP, unless the hub is not available locally and the command
     * has a remote handler of its own. No web relay for plain hub commands exists, so those go
     * over UDP either way (before the first poll has answered, too).
     */
    public void sendCommand(DeviceCommand command) {
        boolean local = command.forceLocal() || (useLocal() && command.isLocalAllowed());
        if (!local && command.hasCustomRemoteHandler()) {
            command.callCustomRemoteHandler();
        } else if (local || command.isRemoteAllowed()) {
            if (command.forceQueue()) {
                mQueue.add(command);
                sendNextQueued();
            } else {
                sendUdp(command);
            }
        }
    }

    /**
     * Queued commands go one at a time: the next leaves getQueueWaitTime() after the reply to, or
     * the timeout of, the one before.
     */
    private void sendNextQueued() {
        if (mQueuedCommand == null && !mQueue.isEmpty()) {
            mQueuedCommand = mQueue.poll();
            Log.d((mFlags & LOG_QUEUE) != 0, "from the queue %s, %d waiting", mQueuedCommand.getRawCommand(), mQueue.size());
            sendUdp(mQueuedCommand);
        }
    }

    private void commandDone(DeviceCommand command) {
        if (command == mQueuedCommand) {
            mHandler.postDelayed(mNextQueued, command.getQueueWaitTime());
        }
    }

    private void sendUdp(DeviceCommand command) {
        // 1 (poll) and 2 (hub link) are fixed ids. 100 and up belong to UdpSend.
        if (command.getTransactionId() == -1) {
            command.setTransactionId(mNextId);
            mNextId = (mNextId < 99) ? mNextId + 1 : 3;
        }
        int id = command.getTransactionId();
        if (command instanceof LegacyCommand) {
            // kept, with the time sent, for the reply's LightWaveRFActivity.udpResponse
            UdpSend.addLegacyQueue(id, String.format("%s\u00a4%tR %<td/%<tm/%<tY", command.getRawCommand(), Calendar.getInstance()));
        }
        final byte[] data = String.format("%d,%s\n", id, command.getRawCommand()).getBytes();
        Log.d((mFlags & LOG_SENT) != 0, "sent %d,%s", id, command.getRawCommand());

        Pending pending = new Pending(id, command);
        Pending old = mPending.get(id);
        if (old != null) {
            mHandler.removeCallbacks(old);
        }
        mPending.put(id, pending);
        command.setExecutedVia(DeviceCommand.EXECUTED_UDP);
        mHandler.postDelayed(pending, COMMAND_TIMEOUT);

        mSendHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mSender.send(new DatagramPacket(data, data.length, Config.getHubAddress(NetworkService.this)));
                } catch (Exception e) {
                    Log.e("sending failed: %s", e);
                }
            }
        });
    }

    /**
     * Called on the listener thread; the message is handled on the main thread.
     */
    @Override
    public void handleUdpServerMessage(final String data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onMessage(data.replace("\r", "").replace("\n", ""));
            }
        });
    }

    private void onMessage(String message) {
        // Any message shows the hub can be reached, and puts off the next poll.
        setSwitchAvailable(true);
        mHandler.removeCallbacks(mPollTimer);
        mHandler.postDelayed(mPollTimer, POLL_WAIT);

        if (message.startsWith("*!")) {
            String json = message.substring(2);
            Log.d((mFlags & LOG_STREAM) != 0, "stream %s", json);
            for (Pair<Context, NetworkServiceListener> entry : new ArrayList<>(mListeners)) {
                entry.second.onStreamReceived(json);
            }
            try {
                LightWaveApp.getInstance(this).processStatePacket(new JSONObject(json));
            } catch (JSONException e) {
                Log.d("not a JSON packet: %s", json);
            }
            return;
        }

        Log.d((mFlags & LOG_REPLIES) != 0, "reply %s", message);
        int comma = message.indexOf(',');
        Pending pending;
        try {
            pending = mPending.get(Integer.parseInt(message.substring(0, comma)));
            if (pending == null) {
                // Not one of ours: a reply to UdpSend's own messages (register, 998) or a late one
                UdpSend.response(message);
                return;
            }
        } catch (RuntimeException e) {
            Log.d("unhandled message %s", message);
            return;
        }
        mPending.remove(pending.mId);
        mHandler.removeCallbacks(pending);
        pending.mCommand.setUdpResponse(message.substring(comma + 1));
        commandDone(pending.mCommand);
        LightWaveRFActivity main = Home.getMainActivity();
        if (main != null && message.toLowerCase().contains("not yet registered")) {
            // the hub has yet to accept this phone: said once, and UdpSend told
            main.notRegistered();
        } else if (main != null && pending.mCommand instanceof LegacyCommand) {
            // an ERR reply marks the device or event and shows ActionErrorActivity; OK clears the mark
            main.udpResponse(message);
        }
    }

    @Override
    public void handleUdpServerError(String errorDetail) {
        Log.e("%s", errorDetail);
    }

    @Override
    public void recreateListener() {
        mUdpServices = LightWaveUDPServices.listener(this);
    }

    public void registerNetworkListener(NetworkServiceListener listener, Context key) {
        for (Pair<Context, NetworkServiceListener> entry : mListeners) {
            if (entry.second == listener) {
                return;
            }
        }
        mListeners.add(new Pair<>(key, listener));
    }

    public void unregisterNetworkListener(Context key) {
        for (int i = mListeners.size() - 1; i >= 0; i--) {
            if (mListeners.get(i).first == key) {
                mListeners.remove(i);
            }
        }
    }

    private void setSwitchAvailable(boolean available) {
        if (mSwitchAvailable != available) {
            mSwitchAvailable = available;
            notifyHubState();
        }
    }

    private void notifyHubState() {
        boolean local = useLocal();
        for (Pair<Context, NetworkServiceListener> entry : new ArrayList<>(mListeners)) {
            entry.second.onHubStateChange(local);
        }
    }

    /**
     * True while the hub answers on the local network.
     */
    public boolean isSwitchAvailable() {
        return mSwitchAvailable;
    }

    public boolean useLocal() {
        return !mForceRemote && mSwitchAvailable;
    }

    public String getCurrentSSID() {
        return GenericHelper.getCurrentSSID(this);
    }

    public void setForceRemote(boolean forceRemote) {
        if (mForceRemote != forceRemote) {
            mForceRemote = forceRemote;
            notifyHubState();
        }
    }

    public boolean isForceRemote() {
        return mForceRemote;
    }

    /**
     * Debug flags, bit i for item i of R.array.networkServiceDebugFlags.
     */
    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }
}
