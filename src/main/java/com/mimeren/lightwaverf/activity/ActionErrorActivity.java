/*
 * Shows the failed actions that Home keeps, one ActionErrorView per entry, under a title taken
 * from the launching intent's "actionName" extra. Each raw entry from Home.getActionErrors is a
 * pipe-separated string that ActionError splits into a command, a date and a reason string
 * resource. While resumed, the activity stores itself in Home.actionErrorActivity, so code holding
 * that reference can call updateList to rebuild the panel. onPause and onDestroy clear the
 * reference again, and the OK button only finishes the activity.
 */
package com.mimeren.lightwaverf.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.customViews.ActionErrorView;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.util.Log;

import java.util.ArrayList;

public class ActionErrorActivity extends BaseActivity {
    private LinearLayout mErrorLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.action_error_activity);
        // The window fills the width but takes only the height its content needs.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Bundle extras = getIntent().getExtras();
        extras.getString("actionType");
        String name = extras.getString("actionName");
        extras.getString("actionTime");
        TextView title = (TextView) findViewById(R.id.title_txt);
        title.setText(name);
        // The panel must be assigned before updateList, which adds its rows to it.
        mErrorLayout = (LinearLayout) findViewById(R.id.errorsPanel);
        updateList();
        Button okButton = (Button) findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void updateList() {
        ArrayList<ActionError> errors = getErrors();
        // Old rows are removed first, so repeated calls rebuild the list instead of appending
        // duplicates.
        mErrorLayout.removeAllViewsInLayout();
        for (ActionError error : errors) {
            Log.d("command: %s, date: %s, reason: %s", error.command, error.date, error.reason);
            ActionErrorView errorView = new ActionErrorView(this, error.command, error.date, error.reason);
            mErrorLayout.addView(errorView);
        }
    }

    /**
     * Null slots in Home's array are skipped, so the list is never longer than the array. For
     * example, an array of three with one null gives two errors.
     */
    private ArrayList<ActionError> getErrors() {
        String[] errors = Home.getActionErrors();
        ArrayList<ActionError> formatted = new ArrayList<ActionError>(errors.length);
        for (String error : errors) {
            if (error != null) {
                formatted.add(new ActionError(error));
            }
        }
        return formatted;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reference is set only while resumed, and the count raised here is lowered again in
        // onPause.
        Home.actionErrorActivity = this;
        Home.incActivityCount(ActionErrorActivity.class.getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Home.actionErrorActivity = null;
        Home.decActivityCount(ActionErrorActivity.class.getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared here too, so the static reference does not outlive the activity.
        Home.actionErrorActivity = null;
    }

    /**
     * Inner (non-static) class, so it can call the activity's getString. It parses
     * "type|command|date", for example "timer|X|Y", which gives command X, date Y and reason
     * udp_error10.
     */
    private class ActionError {
        private String command;
        private String date;
        private String reason;

        protected ActionError(String error) {
            // The pipe is escaped because split takes a regex, where a bare | means alternation.
            // Trailing empty tokens are dropped, so "mood|X|" yields two tokens and is rejected
            // below.
            String[] tokens = error.split("\\|");
            // With any other token count, all three fields stay null. A type that matches none of
            // the branches leaves reason null but keeps command and date.
            if (tokens.length == 3) {
                this.command = tokens[1];
                this.date = tokens[2];
                if (tokens[0].equals("alloff")) {
                    this.reason = getString(R.string.udp_error5);
                } else if (tokens[0].equals("mood")) {
                    this.reason = getString(R.string.udp_error6);
                } else if (tokens[0].equals("device")) {
                    this.reason = getString(R.string.udp_error7);
                } else if (tokens[0].equals("create event")) {
                    this.reason = getString(R.string.udp_error8);
                } else if (tokens[0].equals("run event")) {
                    this.reason = getString(R.string.udp_error9);
                } else if (tokens[0].equals("timer")) {
                    this.reason = getString(R.string.udp_error10);
                }
            }
        }
    }
}
