/*
 * Sends text commands to a hub over UDP and matches the replies against the commands still
 * pending. Each command gets a numeric id, either from a counter that wraps between 101 and 997 or
 * a fixed id of 100, 998 or 999, and most are stored with a send time in a static SparseArray
 * before the packet goes out. Packets are written on a background HandlerThread through one
 * socket. response() reads a reply's id to clear acknowledged entries or report failed ones, and
 * getLastResponseInfo() turns the last acknowledged entry into display strings.
 */
package com.mimeren.lightwaverf.udp;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import com.mimeren.lightwaverf.Config;
import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.model.Device;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.Mood;
import com.mimeren.lightwaverf.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Calendar;

public class UdpSend {

    /**
     * Created lazily by instance(); it owns the only socket and background thread that register,
     * poll and getMeter use.
     */
    private static UdpSend mUdpSend = null;
    /**
     * Bound to the NetworkThread looper; every packet is posted here, so socket I/O never runs on
     * the caller's thread.
     */
    private Handler mBackgroundHandler;
    /**
     * Stays null if binding port 9760 throws, and then posted sends are skipped by the null check
     * in the runnable.
     */
    private DatagramSocket mSender;
    public static final int METER_ID = 999;
    public static final int POLL_ID = 100;
    public static final int SEND_UDP_PORT = 9760;
    private static String mCommandString;
    private static boolean mNotRegistered = false;
    private static int mNotRegisteredMessageCount = 0;
    public static int BUFFER_SIZE = 1024;
    private static boolean mMassUpdate = false;
    private static boolean mUseRemote = false;
    /**
     * Maps message id to "command¤time"; put() replaces any older entry under a reused id after
     * the counter wraps.
     */
    private static SparseArray<String> mQueue = new SparseArray<>();

    private static final int ERROR_NONE = 0;
    private static final int ERROR_TIMERSAVE = 1;
    private static final int ERROR_SEQSAVE = 2;
    private static final int ERROR_SEQUENCEDOESNTEXIST = 3;
    private static final int ERROR_TIMENOTSET = 4;

    /**
     * Holds the queue entry of the most recent OK reply and stays null until one arrives;
     * getLastResponseInfo() splits it.
     */
    private static String mLastResponse;

    /**
     * 997 is the last id used: after sending 997 the counter becomes 998 and is reset to 101, so
     * it never reaches the fixed ids 998 and 999.
     */
    private int mMessageCount = 101; // counts from 101 to 997

    public UdpSend(){
        // start a background thread for networking
        HandlerThread backgroundThread = new HandlerThread("NetworkThread",
            android.os.Process.THREAD_PRIORITY_BACKGROUND);
        backgroundThread.start();
        mBackgroundHandler = new Handler(backgroundThread.getLooper());
        try {
            mSender = new DatagramSocket(SEND_UDP_PORT);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    private static UdpSend instance(){
        if(mUdpSend == null){
            mUdpSend = new UdpSend();
        }
        return mUdpSend;
    }

    public static void send(String outMessage) {
        // Messages sent while the flag is set are dropped, not queued for later.
        if(mMassUpdate) return; // held off between doNotSend() and allowSend()

        if(BaseActivity.mUseNewNetworking){
            // send using the network handlers
            LightWaveApp.sendCommandWrapper(outMessage);
        } else {
            // The notice shows on the first call and then on every tenth: the count goes 0 (show)
            // to 1, climbs to 9, and the tenth call takes it to 10, which resets it to 0 so the
            // eleventh call shows it again. The message is still sent afterwards.
            if(mNotRegistered){
                if (mNotRegisteredMessageCount==0)Home.userMessage(R.string.message11);
                mNotRegisteredMessageCount++;
                if (mNotRegisteredMessageCount==10)mNotRegisteredMessageCount=0;
            }

            // Makes the command start with exactly one '!': "!F..." is passed with an empty prefix
            // and "R1D1F1" gets "!".
            if (outMessage.charAt(0)=='!') {
                send(outMessage, "");
            } else {
                send(outMessage, "!");
            }
        }

    }

    // legacy sending path, currently does nothing
    private static void send(String outMessage, String prefix){
    }

    public static void addLegacyQueue(int id, String command){
        mQueue.put(id, command);
    }

    public static boolean getNotRegistered(){
        return mNotRegistered;
    }

    public static void notRegistered(){
        Log.d("called");
        mNotRegistered = true;
    }

    public static void notRegistered(boolean notRegistered) {
        Log.d("called");
        mNotRegistered = notRegistered;
    }

    /**
     * Returns true for poll, OK and unrecognised replies, and false for energy monitor, register
     * and ERR replies and for any reply without a comma.
     */
    public static boolean response(String reply){
        boolean processed = false;
        if (reply.startsWith("*!{")){
            // received from energy monitor, but the UDP socket is shared so these responses will appear
            // in this function
            Log.v("skipping the energy monitor response");
            processed = false;
        } else {

            // easier to split at the comma than check for numbers one at a time
            String fields[] = reply.split(",");
            if(fields.length > 1){
                // For "105,OK" the split gives ["105", "OK"], so the id is 105.
                int id = Integer.parseInt(fields[0]);
                if (id == POLL_ID) {
                    // response to poll
                    int pos = reply.indexOf("?V=");
                    if (pos!=-1) {
                        // Everything after the three characters "?V=" is passed on as the version.
                        String ver=reply.substring(pos+3);
                        Home.setWFLVersion(ver);
                    }
                    processed = true;
                } else if (id == 998) {
                    Log.d("register %s", reply);
                    // register response
                    if (reply.contains("?V=")) {
                        Home.userMessage(R.string.message18);
                    }
                    processed = false;
                } else if (fields[1].substring(0, 2).equals("OK")) {
                    // On OK the pending command becomes the last response and leaves the queue;
                    // the ERR branch below leaves its entry in place.
                    mLastResponse = mQueue.get(id);
                    mQueue.remove(id);
                    processed = true;
                } else if (fields[1].substring(0, 3).equals("ERR")) {
                    // command failed, display error that something failed
                    String error = mQueue.get(id);
                    if (error != null) {
                        Home.addError(error);
                    } else {
                        Log.d("This id not found %s", reply);
                    }
                } else {
                    Log.d("Unhandled response %s", reply);
                    processed = true;
                }
            }
        }

        return processed;
    }

    /**
     * Formats the last sent command into a readable format that can be used for display to a
     * user.
     *
     * @return formatted command
     */
    public static String[] getLastResponseInfo(){
        // Slot 0 holds the kind of command, slot 1 a detail and slot 2 the send time; any slot can
        // stay null when nothing matches.
        String[] ret = new String[3];
        // Splits on the ¤ that sendUdp puts between the command and its time stamp.
        String[] parts = mLastResponse.split("\u00a4");
        if(parts.length > 1){
            String prefix = parts[0].substring(0,3);
            ret[2] = parts[1];
            if(prefix.substring(0,2).equals("!R")){
                // device command
                String[] cmd = parts[0].split("\\|");
                if(cmd.length > 0){
                    if (cmd[0].contains("ReD1F*kP")){
                        // energy meter imp/kwh setting
                        ret[0] = "saved imp/kwh";
                        // Uses the characters from index 8 on, which follow the 8-character marker
                        // when it starts the key.
                        ret[1] = cmd[0].substring(8);
                    } else {
                        // extract the device
                        Device device = Home.getDeviceByHwKey(cmd[0]);
                        if(device != null){
                            if(device.isMood()){
                                Mood mood = device.getMood();
                                if(mood.isAllOff()){
                                    ret[0] = "alloff";
                                } else {
                                    if(cmd[0].contains("m")){
                                        ret[0] = "mood";
                                        // The last character of the key is reported as the mood.
                                        ret[1] = String.format("%s",cmd[0].charAt(cmd[0].length() - 1));
                                    }
                                }
                            } else {

                                ret[0] = "device";
                                ret[1] = device.getName();
                            }
                        }
                    }
                }
            } else {
                // Other commands report the text between the first pair of double quotes as the
                // detail.
                parts = mLastResponse.split("\"");

                if(parts.length > 1){
                   ret[1] = parts[1];
                }

                if(prefix.equals("!Fe")){
                    ret[0] = "create event";
                } else if(prefix.equals("!Fq")){
                    ret[0] = "run event";
                } else if(prefix.equals("!Fi")){
                    ret[0] = "timer";
                }
            }
        }
        return ret;
    }

    public void removeFromQueue(int id){
        mQueue.remove(id);
    }

    /**
     * "@?v" goes out as a poll with id 100 and no queue entry; "register" sends "@?v" under id 998
     * with a queue entry; any other text takes the next counter id.
     */
    private void sendUdp(final String text){
        if(text.equals("@?v")){
            sendUdp(text, POLL_ID);
        } else {
            Calendar c = Calendar.getInstance();

            String time = String.format("%02d:%02d %02d/%02d/%04d",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));

            if(text.equals("register")){
                String registerText = "@?v";
                mQueue.put(998, String.format("%s\u00a4%s", registerText, time));
                sendUdp(registerText, 998);
                // Registering does not advance the counter, so this check only keeps it in range.
                if(mMessageCount > 997){
                    mMessageCount = 101;
                }
            } else {

                mQueue.put(mMessageCount, String.format("%s\u00a4%s", text, time));
                // Post-increment: the packet uses the current id and the counter then moves on.
                sendUdp(text, mMessageCount++);
                if(mMessageCount > 997){
                    mMessageCount = 101;
                }
            }
        }
    }

    private void sendUdp(final String text, final int id){
        Log.v("sendUdp Raw [%d,%s]", id, text);

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Id 105 with text "!R1D1F1" becomes the bytes of "105,!R1D1F1\n".
                byte[] sendData = String.format("%d,%s\n", id, text).getBytes();
                if (mSender != null) {
                    try {
                        // The hub address is looked up for every packet, so a change in Config
                        // applies to the next send.
                        DatagramPacket pack =
                            new DatagramPacket(sendData, sendData.length, Config.getHubAddress(LightWaveApp.getInstance(null)));
                        mSender.send(pack);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Pairs with allowSend(); every send() call in between returns at once.
     */
    public static void doNotSend() {
        mMassUpdate = true;
    }

    public static void allowSend() {
        mMassUpdate = false;
    }

    public static void register(){
        instance().sendUdp("register");
    }

    public static void poll(){
        instance().sendUdp("@?v");
    }

    public static void getMeter(){
        if(!mUseRemote) {
            // Uses the fixed id 999 and puts no entry in the queue.
            instance().sendUdp("@?W", METER_ID);
        }
    }
}
