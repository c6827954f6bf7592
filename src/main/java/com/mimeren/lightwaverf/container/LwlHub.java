/*
 * The Lightwave Link hub, identified as a HubDevice by the PRODUCT_LWL code and its display and
 * internal names. It adds no fields, so parceling writes and reads only what HubDevice stores,
 * through the superclass constructor and writeToParcel.
 */
package com.mimeren.lightwaverf.container;

import android.os.Parcel;
import android.os.Parcelable;

public class LwlHub extends HubDevice implements Parcelable
{
	public LwlHub(String firmware)
	{
		super(firmware);
	}

	@Override
	public int getProduct()
	{
		return PRODUCT_LWL;
	}
	
	@Override
	public String getProductName()
	{
		return "Lightwave Link";
	}
	
    @Override
    public String getInternalProductName()
    {
        return "lwl";
    }

	/**
	 * Rebuilds hubs from a parcel through the Parcel constructor, keeping the LwlHub type across
	 * processes.
	 */
	public static final Parcelable.Creator<LwlHub> CREATOR = new Parcelable.Creator<LwlHub>()
	{
		public LwlHub createFromParcel(Parcel in)
		{
			return new LwlHub(in);
		}

		public LwlHub[] newArray(int size)
		{
			return new LwlHub[size];
		}
	};

	/** constructor used for creating object from parcel */

	public LwlHub(Parcel in)
	{
		super(in);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
	}

}
