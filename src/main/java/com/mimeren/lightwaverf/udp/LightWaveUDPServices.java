/*
 * A thread that receives UDP datagrams on RECEIVE_UDP_PORT and passes each one as text to a
 * UdpDelegate. Instances are made only through listener(), which keeps a single current instance.
 * Each call closes the previous socket, binds a new one and starts a fresh thread, since the
 * constructor calls start(). Stopping works by closing the socket, which makes the blocking
 * receive throw and ends the loop.
 */
package com.mimeren.lightwaverf.udp;

import com.mimeren.lightwaverf.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class LightWaveUDPServices extends Thread {
	
	//receive from lightwave
	public final static int RECEIVE_UDP_PORT = 9761;
	
	//send to lightwave
	public final static int SEND_UDP_PORT = 9760;
	
	/**
	 * DatagramSocket.receive truncates datagrams longer than this. It is read only when an
	 * instance allocates its buffer.
	 */
	public static int BUFFER_SIZE = 1024;
	private static LightWaveUDPServices mUdpListener = null;
	
	private boolean mStop = false;
	/**
	 * Reused for every packet. Each message is copied into a String before the next receive
	 * overwrites it.
	 */
	private byte[] buffer = new byte[BUFFER_SIZE];
	
	private UdpDelegate mDelegate;
	private DatagramSocket mListener;
	
	/**
	 * Fields are assigned before start() because run reads them on the new thread immediately.
	 */
	private LightWaveUDPServices ( UdpDelegate delegate, DatagramSocket listener) {
		super( "LightWaveUDPServices" );
		mDelegate = delegate;
		mListener = listener;
		setStop( false );
		start();
	}
	
	/**
	 * Closing the socket unblocks a receive in progress. Setting the flag alone would not end a
	 * loop waiting for data.
	 */
	public synchronized void setStop( boolean stop ) {
		mStop = stop;
		if (mListener != null && stop) {
			try {
				mListener.close();
				Log.d("mListener.close()");
			} catch ( Exception e ) {
				Log.d("Error closing server : setStop : %s", e);
			}
		}
	}

	/**
	 * Each call stops the current instance, binds a new socket and replaces the instance with a new
	 * one.
	 */
	public synchronized static LightWaveUDPServices listener( UdpDelegate delegate ) {
		DatagramSocket listener = null;
		if ( mUdpListener != null ) {
			// The old socket is closed before binding because the new socket needs the same port,
			// and binding would otherwise fail while it is held.
			mUdpListener.setStop( true );
		}
		try {
			listener = new DatagramSocket( RECEIVE_UDP_PORT );
		} catch ( SocketException e1 ) {
			e1.printStackTrace();
			// On failure, listener stays null and the new instance below is created without a
			// socket.
			delegate.handleUdpServerError("initialising mListener: " + e1.getMessage());
		}
		if ( mUdpListener == null ) {
			mUdpListener = new LightWaveUDPServices( delegate ,listener );
		} else {
			if ( mUdpListener.mListener != null ) {
				try {
					mUdpListener.setStop(true);
					if(mUdpListener.mListener!=null){
						mUdpListener.mListener.close();
					}
				} catch ( Exception e ) {
					delegate.handleUdpServerError("closing running " + listener.toString() + " " + e.getMessage());
				}
			}
			mUdpListener.mListener = null;
			mUdpListener = new LightWaveUDPServices( delegate ,listener );
		}
		return mUdpListener;
	}


	
	@Override
	public void run() {
		DatagramPacket pack = new DatagramPacket( buffer, buffer.length );
		Log.d("pack created going into loop mStop=%s", mStop);
		while ( !mStop ) {
			try {
				if(mListener!=null){
					mListener.receive( pack );
					if ( mUdpListener != null ) {
						if ( mListener == mUdpListener.mListener ) {
							if ( mDelegate != null ) {
								// new String uses the platform default charset and only the
								// received length.
								mDelegate.handleUdpServerMessage( new String( pack.getData(), 0, pack.getLength() ) );
							}
						} else {
							if ( mDelegate != null ) {
								mDelegate.handleUdpServerMessage( new String( pack.getData(), 0, pack.getLength() ) );
							}
						}
						
					} else {
						if ( mDelegate != null ) {
							mDelegate.handleUdpServerMessage( new String( pack.getData(), 0, pack.getLength() ) );
						}
					}
				}
			} catch ( IOException e ) {
				// When setStop(true) closed the socket, the resulting exception is expected and
				// dropped. Any other failure is reported once and stops the loop.
				if ( !mStop ) {
					if ( mDelegate != null ) {
						mDelegate.handleUdpServerError( String.format( "run %s %s Error acception connection", mListener.toString(), e.getMessage() ) );
					}
					mStop = true;
				}
			}
		}
		Log.d("run:stopped");
	}

}
