/*
 * Models a heating thermostat device. It keeps the current, target and next-target temperatures
 * and a list of fourteen profiles that is created on first use; indexes 1 to 7 hold the per-day
 * schedules, and schedule block day 0 maps to profile 1. Edits to schedule blocks, set-back values
 * or copied profiles change the stored profile first, then send a HeatingStoreProfileCommand for
 * each profile they touch. State replies arrive as JSON through parseStateResponse. The same data
 * is also written to and read from plist XML and Android parcels, and the parcel write and read
 * must keep the same field order.
 */
package com.mimeren.lightwaverf.container;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.container.commands.DeviceCommand;
import com.mimeren.lightwaverf.container.commands.HeatingGetStateCommand;
import com.mimeren.lightwaverf.container.commands.HeatingSetTempCommand;
import com.mimeren.lightwaverf.container.commands.HeatingStoreProfileCommand;
import com.mimeren.lightwaverf.helpers.GenericHelper;
import com.mimeren.lightwaverf.rfSettings.XMLConfig;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class ThermostatDevice extends Device implements Parcelable {
    public static final int STATE_STANDBY = 50;
    public static final int STATE_RUNNING = 51;
    public static final int STATE_MANUAL = 58;
    public static final int STATE_AWAY = 52;
    public static final int STATE_CONSTANT = 54;
    public static final int STATE_FROST_MODE = 53;
    public static final int STATE_HOLIDAY_MODE = 55;
    public static final int STATE_CHILD_LOCK = 56;
    public static final int STATE_SMART_BOOST = 57;
    public static final int STATE_WINDOW = 59;
    public static final int STATE_CALIBRATING = 60;
    /**
     * Maps numeric states to the short strings used in state text; STATE_CHILD_LOCK and
     * STATE_SMART_BOOST have no entry, so both directions fall back to the base class for them.
     */
    private static final SparseArray<String> cStateMap = new SparseArray<String>() {{
        put(STATE_STANDBY, "stby");
        put(STATE_RUNNING, "run");
        put(STATE_MANUAL, "man");
        put(STATE_AWAY, "away");
        put(STATE_CONSTANT, "comf");
        put(STATE_HOLIDAY_MODE, "hday");
        put(STATE_FROST_MODE, "frost");
        put(STATE_WINDOW, "wind");
        put(STATE_CALIBRATING, "calib");
    }};
    @SerializedName ( "currentValue" )
    private ThermostatValue mCurrentValue = new ThermostatValue();
    @SerializedName ( "targetValue" )
    private ThermostatValue mTargetValue = new ThermostatValue();
    /**
     * Indexed by profile id. It stays empty until getProfiles fills it, and the schedule methods
     * index it directly, so that fill must already have happened.
     */
    @SerializedName ( "profiles" )
    protected List<ThermostaticProfile> mProfiles = new ArrayList<ThermostaticProfile>();
    @SerializedName ( "nextTarget" )
    private ThermostatValue mNextTarget = new ThermostatValue();
    /**
     * Raw next-slot text from the last state reply; getNextChange shows a localized unknown string
     * when it is null or empty.
     */
    @SerializedName ( "nextChange" )
    private String mNextChange;

    @Override
    public String getInternalProductType() {
        return "temp";
    }

    /**
     * Get current temperature
     *
     * @return Current temperature
     */
    public ThermostatValue getCurrentValue() {
        return this.mCurrentValue;
    }

    /**
     * Example: 20.3 gives round(40.6) = 41, and 41 / 2 = 20.5; 20.2 gives round(40.4) = 40, so
     * 20.0.
     */
    public void setCurrentValue( float currentValue ) {
        mCurrentValue
                .setValue( Math.round( currentValue * 2.0f ) / 2.0f );// rounded to steps of 0.5 of a degree
    }

    public void setCurrentValue( ThermostatValue currentValue ) {
        mCurrentValue = currentValue;
    }

    /**
     * Target temperature
     *
     * @return Target temperature
     */
    public ThermostatValue getTargetValue() {
        return mTargetValue;
    }

    /**
     * Parses the raw reply number into the existing target object using the supported modes;
     * unlike the public overloads it replaces no object and sends no command.
     */
    private void setTargetValue( float targetValue ) {
        getTargetValue().parseValue( targetValue, getModes() );
    }

    public void setTargetValue( ThermostatValue targetValue ) {
        setTargetValue( targetValue, null );
    }

    /**
     * With a null context the value is only stored; with a context the new target is also sent to
     * the device as a set-temperature command.
     */
    public void setTargetValue( ThermostatValue targetValue, Context context ) {
        this.mTargetValue = targetValue;
        if( context != null ) {
            sendValueCommand( context );
        }
    }

    public String getNextChange( Context context ) {
        return TextUtils.isEmpty( mNextChange ) ? context.getString( R.string.unknown ) : mNextChange;
    }

    /**
     * Next target temperature
     *
     * @return Next target temperature
     */
    public ThermostatValue getNextTarget() {
        return this.mNextTarget;
    }

    private void setNextTarget( float targetValue ) {
        getNextTarget().parseValue( targetValue, getModes() );
    }

    public void setMaxValue( float maxValue ) {
        this.mTargetValue.setMaxValue( maxValue );
    }

    public float getMaxValue() {
        return mTargetValue.getMaxValue();
    }

    /**
     * Modes form a bit set, so each check masks one flag; because getModes returns only
     * TEMPERATURE here, position and on/off report false.
     */
    public final boolean isPositionSupported() {
        return ( getModes() & Mode.POSITION ) != 0;
    }

    public final boolean isTemperatureSupported() {
        return ( getModes() & Mode.TEMPERATURE ) != 0;
    }

    public final boolean isOnOffSupported() {
        return ( getModes() & Mode.ON_OFF ) != 0;
    }

    public int getModes() {
        return Mode.TEMPERATURE;
    }

    public void setMode( int mode ) {
        mTargetValue.setMode( mode );
    }

    @Override
    public void setState( String state ) {
        // Searches the map's values for the text; a match is stored as its numeric key (for
        // example "man" becomes 58), and any other text is left to the base class.
        int stateIndex = GenericHelper.sparseArrayIndexOfValue( cStateMap, state );
        if( stateIndex != -1 ) {
            setState( cStateMap.keyAt( stateIndex ) );
        } else {
            super.setState( state );
        }
    }

    @Override
    protected String getStateAsString() {
        // Uses the base class text as the default for states that have no map entry.
        return cStateMap.get( getState(), super.getStateAsString() );
    }

    public void addScheduleBlock( Context context, ThermostatScheduleBlock block ) {
        // Block days start at 0 while day profiles start at 1, so day 0 goes to profile 1.
        int profile = block.getDay() + 1;
        mProfiles.get( profile ).addScheduleBlock( block );
        sendProfileCommand( context, profile );
    }

    public void updateScheduleBlock( Context context, ThermostatScheduleBlock block ) {
        int foundInProfile = -1;
        ThermostaticProfile thermostatProfile;
        //find the block for this profile already, there will only ever be one but can't be
        // sure its not in the wrong profile.
        for( int i = 1; i <= 7; i++ ) {
            thermostatProfile = mProfiles.get( i );
            List<ThermostatScheduleBlock> profileBlocks = thermostatProfile.getScheduleBlocks();
            for( ThermostatScheduleBlock scheduleBlock : profileBlocks ) {
                // Matches by identity and counts a block only when it sits in a profile that no
                // longer fits its day, which is how a day change is detected; the break leaves
                // only the inner loop.
                if( scheduleBlock == block && scheduleBlock.getDay() + 1 != i ) {
                    foundInProfile = i;
                    break;
                }
            }
        }
        int profile = block.getDay() + 1;
        // Example: a block moved from day 2 to day 4 is found in profile 3, removed there, added
        // to profile 5, and both profiles are sent. An unmoved block is updated in place and only
        // its own profile is sent.
        if( foundInProfile == -1 ) {
            mProfiles.get( profile ).updateScheduleBlock( block );
        } else {
            mProfiles.get( foundInProfile ).deleteScheduleBlock( block );
            mProfiles.get( profile ).addScheduleBlock( block );
            sendProfileCommand( context, foundInProfile );
        }
        sendProfileCommand( context, profile );
    }

    public void deleteScheduleBlock( Context context, ThermostatScheduleBlock block ) {
        int profile = block.getDay() + 1;
        // Sends only when the profile reports that it actually removed the block.
        if( mProfiles.get( profile ).deleteScheduleBlock( block ) ) {
            sendProfileCommand( context, profile );
        }
    }

    public List<ThermostatScheduleBlock> getScheduleBlocks() {
        List<ThermostatScheduleBlock> blocks = new ArrayList<ThermostatScheduleBlock>();
        // Collects blocks from every profile in the list, including those outside 1 to 7.
        for( ThermostaticProfile thermostatProfile : mProfiles ) {
            blocks.addAll( thermostatProfile.getScheduleBlocks() );
        }
        return blocks;
    }

    public List<ThermostatScheduleBlock> getScheduleBlocksForProfile( int profile ) {
        return getProfile( profile ).getScheduleBlocks();
    }

    public ThermostatValue getSetBackValue() {
        // Reads profile 1 only; setSetBackValue writes the same value to profiles 1 to 7, so after
        // that call any of them gives the same value.
        return this.getProfile( 1 ).getSetBackValue();
    }

    public ThermostaticProfile getProfile( int profileId ) {
        return getProfiles().get( profileId );
    }

    public void setSetBackValue( Context context, ThermostatValue setBackValue ) {
        // Sends one store command per day, seven in total.
        for( int i = 1; i <= 7; i++ ) {
            getProfile( i ).setSetBackValue( setBackValue );
            sendProfileCommand( context, i );
        }
    }

    @Override
    public String toString() {
        return String
                .format( "%s{ mTargetValue = %s, mCurrentValue = %s}", super.toString(), mTargetValue, mCurrentValue );
    }

    @Override
    public int getType() {
        return TYPE_THERMOSTATIC;
    }

    /**
     * Marks the stored profile as applying to all days and sends it through the device's own
     * sendCommand, whereas sendProfileCommand hands its command to the app instance. A null
     * context sends nothing.
     */
    public void sendProfileCommandAllSame( Context context, int profileId ) {
        if( context != null ) {
            HeatingStoreProfileCommand command = new HeatingStoreProfileCommand( context,
                                                                                 getRoom(),
                                                                                 getProfile( profileId ),
                                                                                 null );

            command.setAllSame( true );
            sendCommand( command );
        }
    }

    public void sendProfileCommand( Context context, int profile ) {
        // A null context skips sending, so callers can update the model without talking to the
        // device.
        if( context != null ) {
            HeatingStoreProfileCommand command = new HeatingStoreProfileCommand( context,
                                                                                 getRoom(),
                                                                                 getProfile( profile ),
                                                                                 null );
            LightWaveApp.getInstance( context ).sendCommand( command );
        }
    }

    public void sendAllProfileCommands( Context context ) {
        sendMultipleProfileCommands( context, new int[]{ 1, 2, 3, 4, 5, 6, 7 } );
    }

    public void sendMultipleProfileCommands( Context context, int[] profileIds ) {
        if( context != null ) {
            if( profileIds.length == 1 ) {
                sendProfileCommand( context, profileIds[ 0 ] );
            } else {
                String profileCommand;
                // Groups days 1 to 7 by their profile command text. The first map records which
                // days share each text and the second counts them. All seven days are grouped,
                // whichever ids were requested.
                Map<String, List<Integer>> profileStringsMap = new HashMap<String, List<Integer>>();
                Map<String, Integer> uniqueStringsMap = new HashMap<String, Integer>();
                for( int i = 1; i <= 7; i++ ) {
                    profileCommand = getProfile( i ).getProfileCommand();
                    List<Integer> profileIdForString = profileStringsMap.get( profileCommand );
                    if( profileIdForString == null ) {
                        profileIdForString = new ArrayList<Integer>();
                        profileStringsMap.put( profileCommand, profileIdForString );
                    }
                    profileIdForString.add( i );
                    if( !uniqueStringsMap.containsKey( profileCommand ) ) {
                        uniqueStringsMap.put( profileCommand, 1 );
                    } else {
                        uniqueStringsMap.put( profileCommand, uniqueStringsMap.get( profileCommand ) + 1 );
                    }
                }
                //If there is more than one entry, identify the most common one.
                if( uniqueStringsMap.size() != 1 ) {
                    String dominantProfile = null;
                    // Only seven days are counted, so at most one text can reach 5 or 6, and
                    // HashMap iteration order does not change which key is picked.
                    for( String key : uniqueStringsMap.keySet() ) {
                        //a profile is dominant if 5 days share it and more than 3 profiles are to be sent, or
                        // if 6 days share it and more than 2 profiles are to be sent
                        if( ( uniqueStringsMap.get( key ) == 5 && profileIds.length > 3 ) ||
                                ( uniqueStringsMap.get( key ) == 6 && profileIds.length > 2 ) ) {
                            dominantProfile = key;
                            break;
                        }
                    }
                    // Example: days 1 to 5 share text A, day 6 has B and day 7 has C, with all
                    // seven ids requested. A counts 5, so one all-same command goes out for day 1,
                    // then profiles 6 and 7 are sent individually: three commands instead of
                    // seven. Days with other texts are sent even if they were not requested.
                    if( dominantProfile != null ) {
                        //Send a command for the dominant profile
                        sendProfileCommandAllSame( context, profileStringsMap.get( dominantProfile ).get( 0 ) );
                        //Send commands for all other profiles
                        for( String key : uniqueStringsMap.keySet() ) {
                            if( !key.equals( dominantProfile ) ) {
                                for( Integer profileId : profileStringsMap.get( key ) ) {
                                    sendProfileCommand( context, profileId );
                                }
                            }
                        }
                    } else {
                        // Without a dominant text, only the requested ids are sent, one command
                        // each.
                        for( int profileId : profileIds ) {
                            sendProfileCommand( context, profileId );
                        }
                    }
                } else {
                    int profileId = uniqueStringsMap.values().iterator().next(); //All profiles are the same; the count (7) is used as profile id
                    sendProfileCommandAllSame( context, profileId );
                }
            }
        }
    }

    @Override
    public void requestStateUpdate( Context context ) {
        // After the base request, a heating state query is sent. On success, a reply that came
        // through the custom path is parsed and passed to the app's state packet processing;
        // failures are ignored.
        super.requestStateUpdate( context );
        HeatingGetStateCommand command = new HeatingGetStateCommand( context, this, new DeviceCommand.CommandListener() {
            @Override
            public void onCommandSuccessful( DeviceCommand command ) {
                if( command.isExecutedViaCustom() ) {
                    LightWaveApp.getInstance( context )
                            .processStatePacket( ( (HeatingGetStateCommand) command ).getCustomParsedResponse() );
                }
            }


            @Override
            public void onCommandFailure( int reason, DeviceCommand command ) {
                // Not used
            }
        } );


        LightWaveApp.getInstance( context ).sendCommand( command );
    }

    @Override
    public boolean parseStateResponse( JSONObject json ) {
        boolean response = false;
        // Replies for other devices are ignored and return false.
        if( uidMatches( getUidFromStateJson( json ) ) ) {
            // Each key is optional. An exception while reading one is printed and skips the keys
            // after it, but the base class still parses the reply.
            try {
                if( json.has( "cTemp" ) ) {
                    setCurrentValue( (float) json.getDouble( "cTemp" ) );
                }
                if( json.has( "cTarg" ) ) {
                    // Goes through the private float overload, so a reported target updates the
                    // model without sending a command back.
                    setTargetValue( (float) json.getDouble( "cTarg" ) );
                }
                if( json.has( "nTarg" ) ) {
                    setNextTarget( (float) json.getDouble( "nTarg" ) );
                }
                if( json.has( "nSlot" ) ) {
                    mNextChange = json.getString( "nSlot" );
                }
            } catch( Exception e ) {
                e.printStackTrace();
            }
            response = super.parseStateResponse( json );
        }
        return response;
    }

    public void sendValueCommand( Context context ) {
        sendCommand( new HeatingSetTempCommand( context, getRoom(), getTargetValue(), null ) );
    }

    @Override
    public void deleteCommand() {
        super.deleteCommand();
        // Besides the base deletion, sends a command addressed by this device's room number.
        sendCommand( "!R%dF*xU", getRoom() );
    }

    public List<ThermostaticProfile> getProfiles() {
        return getProfiles( true );
    }

    public List<ThermostaticProfile> getProfiles( boolean createDefaultBlocks ) {
        // Fills indexes 0 to 13 once, on first use; createDefaultBlocks only matters for that
        // first fill, and later calls return the list as it is.
        if( mProfiles.isEmpty() ) {
            for( int i = 0; i <= 13; i++ ) {
                ThermostaticProfile profile = new ThermostaticProfile( i, createDefaultBlocks );
                mProfiles.add( i, profile );
            }
        }
        return mProfiles;
    }

    public void copyProfile( Context context, int fromProfile, int toProfile ) {
        // Only the target profile is sent, because the source is unchanged.
        mProfiles.get( toProfile ).copyFrom( mProfiles.get( fromProfile ) );
        sendProfileCommand( context, toProfile );
    }

    public void writeProfilesAsPlist( XmlSerializer s, int planBase ) throws IOException {
        // Writes only the seven day profiles and passes planBase through to each.
        for( int i = 1; i <= 7; i++ ) {
            ThermostaticProfile profile = getProfiles().get( i );
            profile.toPlist( s, planBase );
        }
    }

    public void writePlist( XmlSerializer s, int planBase ) throws Exception {
        s.startTag( null, "dict" );
        XMLConfig.addKeyValuePair( s, "controlsCentralHeating", true );
        XMLConfig.addKeyValuePair( s, "id", getRoom() );
        XMLConfig.addKeyValuePair( s, "name", getName() );
        XMLConfig.addKeyValuePair( s, "paired", isLinked() );
        // Builds seven comma-separated plan ids after planBase; planBase 0 gives
        // p1,p2,p3,p4,p5,p6,p7 and planBase 7 gives p8 to p14.
        String plan = "p" + ( planBase + 1 );
        for( int i = 1; i < 7; i++ ) {
            plan = plan.concat( String.format( ",p%d", ( i + 1 + planBase ) ) );
        }
        XMLConfig.addKeyValuePair( s, "plan", plan );
        XMLConfig.addKeyValuePair( s, "prod", getInternalProductName() );
        XMLConfig.addKeyValuePair( s, "serial", getSerial() );
        s.endTag( null, "dict" );
    }

    /**
     * Reads each dict twice: first to find the prod key and create the matching device class, then
     * to copy the known keys. Children are read as key/value pairs by stepping two at a time. Any
     * exception, such as a product class that is not a ThermostatDevice, stops the whole import
     * and returns the devices read so far.
     */
    public static List<ThermostatDevice> fromPlist( NodeList heatingDevices ) {
        List<ThermostatDevice> devices = new ArrayList<ThermostatDevice>();
        try {
            Node item;
            for( int i = 0; i < heatingDevices.getLength(); i++ ) {
                ThermostatDevice device = null;
                NodeList dictNodeChildren = heatingDevices.item( i ).getChildNodes();
                int child;
                for( child = 0; child < dictNodeChildren.getLength(); child += 2 ) {
                    item = dictNodeChildren.item( child );
                    if( item.getNodeName().equals( "key" ) && item.getTextContent().equals( "prod" ) ) {
                        Class deviceClass = Device.getClassForProduct( dictNodeChildren.item( child + 1 ).getTextContent() );
                        device = (ThermostatDevice) deviceClass.newInstance();
                    }
                }
                // A dict without a prod key produces no device.
                if( device != null ) {
                    for( child = 0; child < dictNodeChildren.getLength(); child += 2 ) {
                        item = dictNodeChildren.item( child );
                        String value = dictNodeChildren.item( child + 1 ).getTextContent();
                        if( item.getNodeName().equals( "key" ) ) {
                            String param = item.getTextContent();
                            if( param.equals( "id" ) ) {
                                device.setRoom( Integer.parseInt( value ) );
                            } else if( param.equals( "serial" ) ) {
                                device.setSerial( value );
                            } else if( param.equals( "name" ) ) {
                                device.setName( value );
                            } else if( param.equals( "paired" ) ) {
                                // A plist boolean is an empty true or false element, so the
                                // element's name, not its text, gives the value.
                                device.setLinked( Boolean.valueOf( dictNodeChildren.item( child + 1 ).getNodeName() ) );
                            } else if( param.equals( "plan" ) ) {
                                // The plan string is kept as the device tag.
                                device.setTag( value );
                            }
                        }
                    }
                    devices.add( device );
                }
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return devices;
    }

    public void parsePlistProfiles( int profileIndex, Node node ) {
        if( node != null ) {
            // If the list is still empty, profiles are created without default blocks, so parsed
            // blocks are not mixed with generated ones; profileIndex 0 lands in profile 1.
            getProfiles( false ).get( profileIndex + 1 ).parsePlist( node, getModes() );
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ThermostatDevice() {
    }

    @Override
    public void writeToParcel( Parcel out, int flags ) {
        super.writeToParcel( out, flags );
        out.writeParcelable( mCurrentValue, flags );
        out.writeParcelable( mTargetValue, flags );
        // getProfiles fills the fourteen default profiles first if the list is empty, so the
        // parcel carries a populated list.
        out.writeTypedList( getProfiles() );
        out.writeParcelable( mNextTarget, flags );
        out.writeString( mNextChange );
    }

    /**
     * Reads in the same order that writeToParcel writes; changing one order without the other
     * misreads every later field.
     */
    public ThermostatDevice( Parcel in ) {
        super( in );
        mCurrentValue = in.readParcelable( ThermostatValue.class.getClassLoader() );
        mTargetValue = in.readParcelable( ThermostatValue.class.getClassLoader() );
        in.readTypedList( mProfiles, ThermostaticProfile.CREATOR );
        mNextTarget = in.readParcelable( ThermostatValue.class.getClassLoader() );
        mNextChange = in.readString();
    }

    public static final Parcelable.Creator<ThermostatDevice> CREATOR =
            new Parcelable.Creator<ThermostatDevice>() {
                public ThermostatDevice createFromParcel( Parcel in ) {
                    return new ThermostatDevice( in );
                }

                public ThermostatDevice[] newArray( int size ) {
                    return new ThermostatDevice[size];
                }
            };

    /**
     * The flags are distinct bits, so they can be combined in one int and tested with a mask.
     */
    public interface Mode {
        int TEMPERATURE = 1;
        int POSITION = 2;
        int ON_OFF = 4;
    }
}
