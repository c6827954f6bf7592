package com.mimeren.lightwaverf.model;

import android.content.Context;

import com.mimeren.lightwaverf.ListItemOperations;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.EventsActivity;
import com.mimeren.lightwaverf.udp.UdpSend;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named, ordered list of actions (a sequence) that the hub stores and runs. Id 0 is the
 * arrive-home event and id 1 the leave-home event.
 */
public class Event implements ListItemOperations
{
	private String name;

	private int id;

	private ArrayList<Action> actions;

	private boolean error = false;

	/**
	 * Timers that run this event; null when there are none.
	 */
	public ArrayList<LTimer> timers;

	/**
	 * Set on a rename so that Home.storeRenamedEvent sends this event again; storeEvent clears it.
	 */
	public boolean nameChanged = false;

	public Event(String name)
	{
		this(name, new ArrayList<Action>());
	}

	/**
	 * The given list is kept, not copied.
	 */
	public Event(String name, ArrayList<Action> actions)
	{
		setName(name);
		this.actions = actions;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// legal_characters is used as a regex, and every match is removed from the name.
		this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public ArrayList<Action> getActions() {
		return actions;
	}

	public void setActions(ArrayList<Action> actions) {
		this.actions = actions;
	}

	public void clearActions() {
		actions.clear();
	}

	public void removeAction(Action action) {
		actions.remove(action);
	}

	public void removeDevice(Device device) {
		Iterator<Action> iterator = actions.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getHwKey().equals(device.getHwKey())) {
				iterator.remove();
			}
		}
	}

	public boolean includesDevice(Device device) {
		return getActionForDevice(device) != null;
	}

	/**
	 * The setting of the first action for the device, or 0 when there is none.
	 */
	public int getSettingForDevice(Device device) {
		Action action = getActionForDevice(device);
		return (action == null) ? 0 : action.getSetting();
	}

	private Action getActionForDevice(Device device) {
		for (Action action : actions) {
			if (action.getHwKey().equals(device.getHwKey())) {
				return action;
			}
		}
		return null;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	/**
	 * The name as the hub knows it: names over 16 characters are cut to 16, as LTimer does for
	 * the timers that run an event, so that both keep matching.
	 */
	public String getHubName() {
		return (name.length() > 16) ? name.substring(0, 16) : name;
	}

	/**
	 * Sends the event to the hub as !FeP"name"=!cmd,delay,!cmd,delay,... with one command and
	 * delay per action, the form the settings XML keeps for sequences.
	 */
	public void storeEvent() {
		nameChanged = false;
		StringBuilder command = new StringBuilder("!FeP\"" + getHubName() + "\"=");
		for (int i = 0; i < actions.size(); i++) {
			Action action = actions.get(i);
			String actionCommand = action.getCommand();
			if (!actionCommand.startsWith("!")) {
				actionCommand = "!" + actionCommand;
			}
			if (i > 0) {
				command.append(',');
			}
			command.append(actionCommand).append(',').append(action.getDelay());
		}
		UdpSend.send(command.toString());
	}

	/**
	 * Runs the event now when when is null. Otherwise when is "Thh:mm,Sdd/MM/yy" and the hub gets
	 * a one-shot timer that runs the event then, named like a new LTimer (a timestamp).
	 */
	public void triggerEvent(String when) {
		String run = "!FqP\"" + getHubName() + "\"";
		if (when == null) {
			UdpSend.send(run);
		} else {
			UdpSend.send(String.format("!FiP\"%s\"=%s,%s", new LTimer().name, run, when));
		}
	}

	/**
	 * Deletes the hub's copy under the current name, as before a rename. The actions are kept.
	 */
	public void clear() {
		UdpSend.send("FxP\"" + getHubName() + "\"|" + Home.getString(R.string.deleting_event));
	}

	/**
	 * Adds two "HH:MM:SS" delays. A leading r or R marks a random ("up to") delay; the sum keeps
	 * an r when either had one. Example: "00:00:50" and "r00:01:20" give "r00:02:10".
	 */
	public static String sumDelays(String delay1, String delay2) {
		boolean random = false;
		int secs = 0;
		for (String delay : new String[] { delay1, delay2 }) {
			if (delay.startsWith("r") || delay.startsWith("R")) {
				random = true;
				delay = delay.substring(1);
			}
			String[] units = delay.split(":");
			secs += Integer.parseInt(units[0]) * 3600 + Integer.parseInt(units[1]) * 60 + Integer.parseInt(units[2]);
		}
		return (random ? "r" : "") + String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
	}

	/**
	 * The form Home.loadEvents reads: {"name", "id", "actions": [action, ...]}.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("id", id);
		JSONArray jsonActions = new JSONArray();
		for (Action action : actions) {
			jsonActions.put(action.toJSON());
		}
		json.put("actions", jsonActions);
		return json;
	}

	@Override
	/**
	 * The hub copy under the old name is deleted and the new name saved here, as Home.renameZone
	 * does for rooms; EventsActivity stores the renamed event through Home.storeRenamedEvent.
	 */
	public void renameFromTo(String fromName, String toName) {
		if (fromName.equals(name))
		{
			clear();
			setName(toName);
			nameChanged = true;
			Home.save();
		}
	}

	@Override
	public boolean delete(String name) {
		boolean deleted = false;
		if (name.equals(this.name))
		{
			deleted = Home.removeEvent(this);
		}
		return deleted;
	}

	@Override
	public void moveUp(String name, Context context) {
		if (name.equals(this.name))
		{
			Home.moveEventUp(this);
			((EventsActivity)context).recreateList();
		}
	}
}
