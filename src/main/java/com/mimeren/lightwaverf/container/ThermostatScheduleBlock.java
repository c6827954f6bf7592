/*
 * Holds one thermostat schedule slot: the base ScheduleBlock timing plus a ThermostatValue giving
 * the temperature or mode for that slot. Blocks are built from plist dicts, copied from other
 * blocks, or created from raw times. They are turned back into profile command text, display text,
 * plist dicts and parcels.
 */
package com.mimeren.lightwaverf.container;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mimeren.lightwaverf.rfSettings.XMLConfig;

import java.io.IOException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class ThermostatScheduleBlock extends ScheduleBlock implements Parcelable {
    private ThermostatValue mValue;

    public static ThermostatScheduleBlock newInstanceFromPlist( Node item, int modes ) {
        ThermostatScheduleBlock block = new ThermostatScheduleBlock();
        NodeList scheduleBlockNodes = item.getChildNodes();
        // Children are read as key/value pairs, two at a time. Unknown keys are ignored, and
        // missing ones leave the defaults from the no-argument constructor. The target temperature
        // text is parsed as a float and interpreted through the given modes.
        for( int i = 0; i < scheduleBlockNodes.getLength(); i += 2 ) {
            final String key = scheduleBlockNodes.item( i ).getTextContent();
            final String value = scheduleBlockNodes.item( i + 1 ).getTextContent();
            if( key.equals( "endTime" ) ) {
                block.setEndTime( value );
            } else if( key.equals( "startTime" ) ) {
                block.setStartTime( value );
            } else if( key.equals( "targetTemp" ) ) {
                ThermostatValue thermostatValue = new ThermostatValue();
                thermostatValue.parseValue( Float.valueOf( value ), modes );
                block.setValue( thermostatValue );
            }
        }
        return block;
    }

    public ThermostatScheduleBlock() {
        // Starts with a fresh value, so a block built this way has one before any key is parsed.
        mValue = new ThermostatValue();
    }

    public ThermostatScheduleBlock( ThermostatScheduleBlock clone ) {
        super( clone );
        // Builds a new value object from the clone's value, so editing the copy's value does not
        // change the original.
        mValue = new ThermostatValue( clone.getValue() );
    }

    public ThermostatScheduleBlock( long startTime, long endTime, int day, float value, int mode ) {
        super( startTime, endTime, day );
        mValue = new ThermostatValue( value, mode );
    }

    public int getMode() {
        return mValue.getMode();
    }

    public void setMode( int mode ) {
        mValue.setMode( mode );
    }

    public ThermostatValue getValue() {
        return mValue;
    }

    public float getValueAsFloat() {
        return mValue.getValue();
    }

    public void setValue( ThermostatValue value ) {
        mValue = value;
    }

    @Override
    public String getCommandString() {
        // Prefixes T and the value's command text to the base block's command text, separated by a
        // comma.
        return String.format( "T%s,%s", mValue.buildCommandString(), super.getCommandString() );
    }

    @Override
    public String toString() {
        return String.format( "%s, Value: %f, Mode: %d", super.toString(), mValue.getValue(), mValue.getMode() );
    }

    @Override
    public String getFormattedDisplay( Context context ) {
        return String.format( "%s = %s",
                              super.getFormattedDisplay( context ),
                              mValue.getValueFormatted( context, ThermostatValue.Format.MEDIUM ) );
    }

    public void toPlist( XmlSerializer s, int profileId ) throws IOException {
        s.startTag( null, "dict" );
        XMLConfig.addKeyValuePair( s, "endTime", getEndTimeDisplay( true ) );
        // isSmartStart is always written as true; both times use the display form selected by
        // passing true.
        XMLConfig.addKeyValuePair( s, "isSmartStart", true );
        XMLConfig.addKeyValuePair( s, "profileId", profileId );
        XMLConfig.addKeyValuePair( s, "startTime", getStartTimeDisplay( true ) );
        XMLConfig.addKeyValuePair( s, "targetTemp", mValue.getRealValue() );
        s.endTag( null, "dict" );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel out, int flags ) {
        super.writeToParcel( out, flags );
        out.writeParcelable( mValue, flags );
    }

    private ThermostatScheduleBlock( Parcel in ) {
        super( in );
        // Reads the value after the base fields, matching the order in writeToParcel.
        mValue = in.readParcelable( ThermostatValue.class.getClassLoader() );
    }

    public static final Parcelable.Creator<ThermostatScheduleBlock> CREATOR =
            new Parcelable.Creator<ThermostatScheduleBlock>() {
                public ThermostatScheduleBlock createFromParcel( Parcel in ) {
                    return new ThermostatScheduleBlock( in );
                }

                public ThermostatScheduleBlock[] newArray( int size ) {
                    return new ThermostatScheduleBlock[size];
                }
            };
}
