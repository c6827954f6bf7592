package com.mimeren.lightwaverf.content;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.container.Device;

import java.util.List;

/**
 * Implement a Loader to get the device list etc
 * 
 * @see AsyncTaskLoader
 * 
 */
public class DeviceListLoader extends AsyncTaskLoader<List<Device>>
{
	/**
	 * Any filterBy other than FILTER_TYPE falls through to the room lookup in loadInBackground.
	 */
	public static final int FILTER_TYPE = 0;
	public static final int FILTER_ROOM = 1;

	/**
	 * Last delivered result, kept so onStartLoading can hand it back without reloading; cleared by
	 * onReset.
	 */
	private List<Device> mDevices;
	private int mFilterBy, mFilter;

	/**
	 * Constructor
	 * 
	 * @param _context
	 * @param filterBy
	 *            int
	 * @param filter
	 *            int
	 */
	public DeviceListLoader(Context _context, int filterBy, int filter)
	{
		super(_context);
		this.mFilterBy = filterBy;
		this.mFilter = filter;
	}

	/**
	 * Called on a worker thread to perform the actual load and to return the result of the
	 * load operation.
	 * 
	 * 
	 * @return {@link List<Device>}
	 * 
	 * @see AsyncTaskLoader#loadInBackground()
	 */
	@Override
	public List<Device> loadInBackground()
	{
		Context ctx = getContext();
		// Runs on a worker thread; mFilter is read as a type when filtering by type and as a room
		// otherwise.
		return (mFilterBy == FILTER_TYPE ? LightWaveApp.getInstance(ctx).getDevicesByType(mFilter)
				: LightWaveApp.getInstance(ctx).getDevicesByRoom(mFilter));
	}

	/**
	 * Called when there is new data to deliver to the client. The super class will take care
	 * of delivering it; the implementation here just adds a little more logic.
	 * 
	 * @param devices
	 *            {@link List<Device>}
	 */
	@Override
	public void deliverResult(List<Device> devices)
	{
		if (isReset() && devices != null)
		{
			// An async query came in while the loader is stopped. We don't need the result.
			onReleaseResources(devices);
		}

		List<Device> oldDevices = mDevices;
		mDevices = devices;
		if (isStarted())
		{
			// If the Loader is in a started state, deliver the results to the client. The
			// superclass method does this for us.
			super.deliverResult(devices);
		}

		// Release the resources of the data the new list replaces.
		if (oldDevices != null && oldDevices != devices)
		{
			onReleaseResources(oldDevices);
		}
	}

	/**
	 * Called on the main thread when the loader is being started. This is the place where we
	 * kick off the initial load of the data that the loader will be monitoring. && if we've
	 * determined
	 * that we need to be running a query (standard Loader behavior), call forceLoad() to
	 * kick off that operation.
	 */
	@Override
	protected void onStartLoading()
	{
		if (mDevices != null)
		{
			// If we currently have a result available, deliver it immediately.
			deliverResult(mDevices);
		}

		// takeContentChanged also clears the changed flag, so one change triggers only one reload.
		// With no cached result a load is always forced.
		if (takeContentChanged() || mDevices == null)
		{
			this.forceLoad();
		}
	}

	/**
	 * Called when the loader is being stopped. This is where we typically unregister ourselves from
	 * listening to content changes.
	 */
	@Override
	protected void onStopLoading()
	{
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * Called when when an asynchronous query was cancelled before it could return.
	 * @param devices
	 */
	@Override
	public void onCanceled(java.util.List<Device> devices)
	{
		super.onCanceled(devices);
		onReleaseResources(devices);
	};

	/**
	 * Called when the Loader is being reset. This is where we should release existing resources.
	 */
	@Override
	protected void onReset()
	{
		super.onReset();

		// Ensure the loader is stopped.
		onStopLoading();

		// At this point we can release the resources associated with 'devices',
		// close cursor etc if required
		if (mDevices != null)
		{
			onReleaseResources(mDevices);
			// Nulled so the next start finds no cached result and forces a fresh load.
			mDevices = null;
		}
	}

	/**
	 * Helper function to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	protected void onReleaseResources(List<Device> devices)
	{
		// Nothing to do...
	}
}
