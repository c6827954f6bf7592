/**
 * Stand-in for the Wi-Fi hub, a device on the home network that the app talks to over UDP. Tests
 * and the start command run it on loopback, with the app's hub address (Config.setHubAddress)
 * pointed at it. It takes "id,command" datagrams and answers each to the sender's address on port
 * 9761, where the app listens, as "id,reply":
 *   F*p and @?v (polls, registration): ?V="firmware"
 *   @?W (energy monitor): ?W=current,0,today,yesterday;
 *   R(r)F*r (heating state): OK, then a *!{json} state packet for the device in room r
 *   R(r)Dh... (heating target F*tP(v), schedule F*s=...): OK, then the device's state packet,
 *     with v as its target after a target, as a device reports its state after any change
 *   R(r)F*L (link): OK, then a link-result packet; the new device then lives in room r
 *   anything else: OK
 * unless setError gave the command another reply. A leading "!" and the display text after "|"
 * are left out when matching. Everything received is kept in received().
 */
package com.mimeren.lightwaverf.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HubStandIn {
    public static final int REPLY_PORT = 9761;

    private static final Pattern STATE = Pattern.compile("R(\\d+)F\\*r");
    private static final Pattern HEATING = Pattern.compile("R(\\d+)Dh(?:F\\*tP([0-9.]+))?.*");
    private static final Pattern LINK = Pattern.compile("R(\\d+)F\\*L");

    private final InetSocketAddress mAddress;
    private DatagramSocket mSocket;
    private final List<String> mReceived = new ArrayList<>();
    private final Map<String, String> mErrors = new ConcurrentHashMap<>();
    // heating devices by room: prod, serial, current temperature, target
    private final Map<Integer, String[]> mHeating = new ConcurrentHashMap<>();
    private volatile String mFirmware = "N2.91D";
    private volatile String mLinkProduct = "valve";
    private volatile int mLinked = 0;
    private volatile long[] mEnergy = { 0, 0, 0 };
    private volatile InetAddress mLastSender;

    /**
     * @param host - e.g. "127.0.0.1"
     * @param port - the port the app's hub address names, e.g. 19760
     */
    public HubStandIn(String host, int port) {
        mAddress = new InetSocketAddress(host, port);
    }

    public synchronized void start() throws IOException {
        mSocket = new DatagramSocket(mAddress);
        final DatagramSocket socket = mSocket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                        answer(socket, packet.getAddress(), new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim());
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "HubStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    /**
     * Every datagram received so far, e.g. "3,!R1D1F1|Lounge|Lamp on".
     */
    public List<String> received() {
        synchronized (mReceived) {
            return new ArrayList<>(mReceived);
        }
    }

    /**
     * From now on the command (display text and leading "!" left out) is answered with the given
     * reply, e.g. setError("F*p", "ERR,2,\"Not yet registered\""). A null reply clears it.
     */
    public void setError(String command, String reply) {
        if (reply == null) {
            mErrors.remove(command);
        } else {
            mErrors.put(command, reply);
        }
    }

    public void setFirmware(String firmware) {
        mFirmware = firmware;
    }

    /**
     * The meter readings: current power in W, today's and yesterday's use in Wh.
     */
    public void setEnergy(long current, long today, long yesterday) {
        mEnergy = new long[] { current, today, yesterday };
    }

    /**
     * A heating device already linked in the room; prod as the hub names it ("valve", "tmr1ch",
     * "electr").
     */
    public void addHeating(int room, String prod, String serial, float currentTemperature, float target) {
        mHeating.put(room, new String[] { prod, serial, String.valueOf(currentTemperature), String.valueOf(target) });
    }

    /**
     * The kind of device that answers the next link commands, "valve" unless set.
     */
    public void setLinkProduct(String prod) {
        mLinkProduct = prod;
    }

    private void answer(DatagramSocket socket, InetAddress sender, String datagram) throws IOException {
        mLastSender = sender;
        synchronized (mReceived) {
            mReceived.add(datagram);
        }
        int comma = datagram.indexOf(',');
        if (comma < 0) {
            return;
        }
        String id = datagram.substring(0, comma);
        String command = datagram.substring(comma + 1);
        if (command.indexOf('|') >= 0) {
            command = command.substring(0, command.indexOf('|'));
        }
        if (command.startsWith("!")) {
            command = command.substring(1);
        }

        String packet = null;
        String reply = "OK";
        Matcher m;
        if (mErrors.containsKey(command)) {
            reply = mErrors.get(command);
        } else if (command.equals("F*p") || command.equals("@?v")) {
            reply = "?V=\"" + mFirmware + "\"";
        } else if (command.equals("@?W")) {
            long[] energy = mEnergy;
            reply = String.format("?W=%d,0,%d,%d;", energy[0], energy[1], energy[2]);
        } else if ((m = STATE.matcher(command)).matches()) {
            packet = statePacket(Integer.parseInt(m.group(1)));
        } else if ((m = HEATING.matcher(command)).matches()) {
            int room = Integer.parseInt(m.group(1));
            String[] device = mHeating.get(room);
            if (device != null && m.group(2) != null) {
                device[3] = m.group(2);
            }
            packet = statePacket(room);
        } else if ((m = LINK.matcher(command)).matches()) {
            int room = Integer.parseInt(m.group(1));
            String serial = String.format("%06X", 0xA10000 + ++mLinked);
            addHeating(room, mLinkProduct, serial, 20.0f, 20.0f);
            packet = String.format("{\"type\":\"link\",\"msg\":\"success\",\"prod\":\"%s\",\"serial\":\"%s\",\"room\":%d}", mLinkProduct, serial, room);
        }

        send(socket, sender, id + "," + reply);
        if (packet != null) {
            send(socket, sender, "*!" + packet);
        }
    }

    /**
     * The user presses the hub's link button: the hub tells the phone it last heard from the rest
     * of its MAC, e.g. "21:02:04".
     */
    public void pressLinkButton(String macTail) throws IOException {
        send(mSocket, mLastSender, String.format("*!{\"type\":\"link\",\"prod\":\"lwl\",\"mac\":\"%s\"}", macTail));
    }

    private String statePacket(int room) {
        String[] device = mHeating.get(room);
        if (device == null) {
            return null;
        }
        return String.format("{\"type\":\"temp\",\"prod\":\"%s\",\"serial\":\"%s\",\"cTemp\":%s,\"cTarg\":%s}", device[0], device[1], device[2], device[3]);
    }

    private void send(DatagramSocket socket, InetAddress to, String text) throws IOException {
        byte[] data = (text + "\r\n").getBytes("UTF-8");
        socket.send(new DatagramPacket(data, data.length, to, REPLY_PORT));
    }

    /**
     * Runs the stand-in until the process ends: HubStandIn [host [port]], by default 127.0.0.1
     * 19760.
     */
    public static void main(String[] args) throws Exception {
        HubStandIn hub = new HubStandIn(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 19760);
        hub.start();
        System.out.println("Hub stand-in on " + hub.mAddress);
        Thread.currentThread().join();
    }
}
