/*
 * Groups one heating profile: a boost setting, a setback setting and a list of timed schedule
 * blocks, keyed by a profile id. Ids 1 to 7 are the days of the week, and a block's day is the id
 * minus one. The same data is written and read as a plist dict through toPlist and parsePlist,
 * encoded as a device command by getProfileCommand, and passed through a Parcel. ThermostatValue
 * does the per-value conversion in each case, so the available modes handed to parsePlist decide
 * whether raw values of 50 and above become positions or on/off.
 */
package com.mimeren.lightwaverf.container;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mimeren.lightwaverf.rfSettings.XMLConfig;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class ThermostaticProfile implements Parcelable {

    /**
     * Profile ids; toPlist adds an offset to these before writing them, and getName maps each one
     * back to a label.
     */
    public static final int ID_USER = 0;
    public static final int ID_MONDAY = 1;
    public static final int ID_TUESDAY = 2;
    public static final int ID_WEDNESDAY = 3;
    public static final int ID_THURSDAY = 4;
    public static final int ID_FRIDAY = 5;
    public static final int ID_SATURDAY = 6;
    public static final int ID_SUNDAY = 7;
    public static final int ID_WEEKDAY = 8;
    public static final int ID_WEEKEND = 9;
    public static final int ID_COMFORT = 10;
    /**
     * Shares the value 10 with ID_COMFORT, which is why getName has a single case for both.
     */
    public static final int ID_CONSTANT = ID_COMFORT;
    public static final int ID_AWAY = 11;
    public static final int ID_HOLIDAY = 12;
    public static final int ID_FROST = 13;

    @SerializedName("profileId")
    private int mProfileId;
    // mode 1 = temperature
    @SerializedName("boostValue")
    private ThermostatValue mBoostValue = new ThermostatValue(25f, ThermostatDevice.Mode.TEMPERATURE);
    /**
     * Default setback of 15 degrees; the two-argument constructor leaves its maximum at 40.
     */
    @SerializedName("setBackValue")
    private ThermostatValue mSetBackValue = new ThermostatValue(15f, ThermostatDevice.Mode.TEMPERATURE);
    /**
     * The constructor, copyFrom and parsePlist set each block's day to mProfileId minus one;
     * addScheduleBlock and setScheduleBlocks do not enforce it.
     */
    @SerializedName("scheduleBlocks")
    private List<ThermostatScheduleBlock> mScheduleBlocks = new ArrayList<>();

    public ThermostaticProfile(int id, boolean setupDefaultBlocks) {
        mProfileId = id;

        // Default blocks are built only for day ids 1 to 7, at 20 degrees from 07:00 to 09:00 and
        // from 17:00 to 22:00; Monday (1) gets day 0.
        if (setupDefaultBlocks && id >= ID_MONDAY && id <= ID_SUNDAY) {
            ThermostatScheduleBlock block = new ThermostatScheduleBlock();
            block.setDay(id - 1);
            block.setValue(new ThermostatValue(20, ThermostatDevice.Mode.TEMPERATURE));
            block.setStartTime(7, 0);
            block.setEndTime(9, 0);

            // The second block is built from the first and then given the evening times.
            ThermostatScheduleBlock block2 = new ThermostatScheduleBlock(block);
            block2.setStartTime(17, 0);
            block2.setEndTime(22, 0);

            addScheduleBlock(block);
            addScheduleBlock(block2);
        }
    }

    public ThermostaticProfile(int id) {
        this(id, false);
    }

    /**
     * Runs after the field initializers, so mScheduleBlocks is already an empty list for
     * readTypedList to fill; reads in writeToParcel's order.
     */
    private ThermostaticProfile(Parcel in) {
        mProfileId = in.readInt();
        mBoostValue = in.readParcelable(ThermostatValue.class.getClassLoader());
        mSetBackValue = in.readParcelable(ThermostatValue.class.getClassLoader());
        in.readTypedList(mScheduleBlocks, ThermostatScheduleBlock.CREATOR);
    }

    public int getProfileId() {
        return mProfileId;
    }

    public void setBoostValue(ThermostatValue boostValue) {
        mBoostValue = boostValue;
    }

    public ThermostatValue getBoostValue() {
        return mBoostValue;
    }

    public void setSetBackValue(ThermostatValue setBackValue) {
        mSetBackValue = setBackValue;
    }

    public ThermostatValue getSetBackValue() {
        return mSetBackValue;
    }

    public void setScheduleBlocks(List<ThermostatScheduleBlock> scheduleBlocks) {
        mScheduleBlocks = scheduleBlocks;
    }

    public void addScheduleBlock(ThermostatScheduleBlock scheduleBlock) {
        mScheduleBlocks.add(scheduleBlock);
    }

    public void updateScheduleBlock(ThermostatScheduleBlock scheduleBlock) {
        // indexOf uses the block's equals, and a block with no match is ignored rather than added.
        int index = mScheduleBlocks.indexOf(scheduleBlock);
        if (index != -1) {
            mScheduleBlocks.set(index, scheduleBlock);
        }
    }

    public void copyFrom(ThermostaticProfile thermostaticProfile) {
        // Values are rebuilt with the copy constructor, so later edits to either profile's values
        // do not reach the other.
        mSetBackValue = new ThermostatValue(thermostaticProfile.getSetBackValue());
        mBoostValue = new ThermostatValue(thermostaticProfile.getBoostValue());
        mScheduleBlocks.clear();

        // copy the blocks but give them the correct id
        for (ThermostatScheduleBlock scheduleBlock : thermostaticProfile.getScheduleBlocks()) {
            ThermostatScheduleBlock newScheduleBlock = new ThermostatScheduleBlock(scheduleBlock);
            // Re-days each copied block to this profile, so copying Monday into Tuesday gives
            // blocks with day 1.
            newScheduleBlock.setDay(getProfileId() - 1);
            mScheduleBlocks.add(newScheduleBlock);
        }

    }

    public boolean deleteScheduleBlock(ThermostatScheduleBlock scheduleBlock) {
        return mScheduleBlocks.remove(scheduleBlock);
    }

    public List<ThermostatScheduleBlock> getScheduleBlocks() {
        return mScheduleBlocks;
    }

    public void toPlist(XmlSerializer xmlSerializer, int profileOffset) throws IOException {
        xmlSerializer.startTag(null, "dict");

        float boostValue = mBoostValue.getRealValue();
        // A boost of 30 is written as 25; parsePlist maps 30 to 25 on the way in too.
        if (boostValue == 30f) {
            boostValue = 25f;
        }
        XMLConfig.addKeyValuePair(xmlSerializer, "boostTemp", boostValue);
        XMLConfig.addKeyValuePair(xmlSerializer, "setbackTemp", mSetBackValue.getRealValue());
        // The written id is offset, e.g. Monday with an offset of 20 is written as 21, and each
        // block is given the same offset id.
        XMLConfig.addKeyValuePair(xmlSerializer, "id", mProfileId + profileOffset);
        XMLConfig.addKeyValuePair(xmlSerializer, "name", getName());

        // The profileTemps key and its array are left out entirely when there are no blocks.
        if (!mScheduleBlocks.isEmpty()) {
            XMLConfig.addTag(xmlSerializer, "key", "profileTemps");

            xmlSerializer.startTag(null, "array");
            for (ThermostatScheduleBlock block : mScheduleBlocks) {
                block.toPlist(xmlSerializer, mProfileId + profileOffset);
            }
            xmlSerializer.endTag(null, "array");
        }

        xmlSerializer.endTag(null, "dict");
    }

    public void parsePlist(Node node, int mode) {
        NodeList dictNodeChildren = node.getChildNodes();
        // Children are read in pairs, key then value, so the dict must hold an even number of
        // nodes with nothing between them.
        for (int j = 0; j < dictNodeChildren.getLength(); j += 2) {
            String key = dictNodeChildren.item(j).getTextContent();
            String value = dictNodeChildren.item(j + 1).getTextContent();

            // Keys other than the three handled below are skipped.
            if (key.equals("boostTemp")) {
                float realValue = Float.valueOf(value);
                if (realValue == 30f) {
                    realValue = 25f;
                }

                ThermostatValue temperature = new ThermostatValue();
                // mode is the set of modes the device offers, which parseValue uses to tell
                // position from on/off for raw values of 50 and up.
                temperature.parseValue(realValue, mode);
                setBoostValue(temperature);

            } else if (key.equals("setbackTemp")) {
                ThermostatValue temperature = new ThermostatValue();
                temperature.parseValue(Float.valueOf(value), mode);
                setSetBackValue(temperature);


            } else if (key.equals("profileTemps")) {
                // Each array child becomes a block; blocks are appended to any already held and
                // forced to this profile's day.
                NodeList arrayNodeChildren = dictNodeChildren.item(j + 1).getChildNodes();
                for (int k = 0; k < arrayNodeChildren.getLength(); k++) {
                    Node theTempNode = arrayNodeChildren.item(k);

                    ThermostatScheduleBlock newBlock = ThermostatScheduleBlock.newInstanceFromPlist(theTempNode, mode);
                    // Insure correct day
                    newBlock.setDay(mProfileId - 1);
                    addScheduleBlock(newBlock);
                }
            }
        }
    }

    public String getName() {
        String name;
        switch (mProfileId) {
            case ID_USER:
                name = "User";
                break;
            case ID_CONSTANT:
                name = "Comfort/Constant";
                break;
            case ID_MONDAY:
                name = "Monday";
                break;
            case ID_TUESDAY:
                name = "Tuesday";
                break;
            case ID_WEDNESDAY:
                name = "Wednesday";
                break;
            case ID_THURSDAY:
                name = "Thursday";
                break;
            case ID_FRIDAY:
                name = "Friday";
                break;
            case ID_SATURDAY:
                name = "Saturday";
                break;
            case ID_SUNDAY:
                name = "Sunday";
                break;
            case ID_WEEKDAY:
                name = "Weekday";
                break;
            case ID_WEEKEND:
                name = "Weekend";
                break;
            case ID_AWAY:
                name = "Away";
                break;
            case ID_HOLIDAY:
                name = "Holiday";
                break;
            case ID_FROST:
                name = "Frost";
                break;
            default:
                name = "unknown";
                break;
        }

        return name;
    }

    /**
     * Generate the LW command string for this profile.
     * <p/>
     * Looks like:
     * B25.0 boost value
     * Y15.0 setback value
     * followed by the schedule block commands, or T (setback value), S6:00, E6:00 if there are no blocks
     *
     * @return the command string that set this profile
     */
    public String getProfileCommand() {
        List<String> commandStrings = new ArrayList<>();

        for (ThermostatScheduleBlock block : getScheduleBlocks()) {
            commandStrings.add(block.getCommandString());
        }

        // must included a default value if we don't have any schedules
        String setbackValue = getSetBackValue().buildCommandString();
        // A profile with no blocks still sends one entry holding the setback value, so boost 25
        // and setback 15 give B25.0,Y15.0,T15.0,S6:00,E6:00.
        String blocks = commandStrings.isEmpty() ? String.format("T%s,S6:00,E6:00", setbackValue) : TextUtils.join(",", commandStrings);

        return String.format("B%s,Y%s,%s", getBoostValue().buildCommandString(), setbackValue, blocks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor.
        dest.writeInt(mProfileId);
        dest.writeParcelable(mBoostValue, flags);
        dest.writeParcelable(mSetBackValue, flags);
        dest.writeTypedList(mScheduleBlocks);
    }

    public static final Creator<ThermostaticProfile> CREATOR = new Creator<ThermostaticProfile>() {
        public ThermostaticProfile createFromParcel(Parcel in) {
            return new ThermostaticProfile(in);
        }

        public ThermostaticProfile[] newArray(int size) {
            return new ThermostaticProfile[size];
        }
    };

}
