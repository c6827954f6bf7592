/*
 * Gives fragments shared helpers for the host's support action bar, the back stack, fragment
 * replacement, pull-to-refresh and forwarding device commands to a BaseActivity host.
 * onViewCreated must run through super before any refresh helper is called, because it looks up
 * the SwipeRefreshLayout those helpers use. A layout without R.id.swipeRefreshContainer makes the
 * refresh helpers throw. Many of the other helpers check for a null activity or fragment manager
 * and do nothing while the fragment is detached.
 */
package com.mimeren.lightwaverf.fragment.internal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.container.commands.DeviceCommand;
import com.mimeren.lightwaverf.helpers.GenericHelper;

@SuppressWarnings("ConstantConditions")
public class BaseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public ActionBar getActionBar()
    {
        // The host activity is cast to ActionBarActivity, so this works only in such hosts, and it
        // returns the support action bar rather than the framework one.
        return ((ActionBarActivity) super.getActivity()).getSupportActionBar();
    }

    /**
     * Set in onViewCreated and left null when the layout has no refresh container;
     * getSwipeRefreshWidget turns that null into an exception.
     */
    private SwipeRefreshLayout mSwipeRefreshWidget;

    protected void setTitle(String title) {
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(title);
        }
    }

    protected void setDisplayHomeAsUpEnabled(boolean enable) {
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshContainer);
        if (mSwipeRefreshWidget != null) {
            // Pull-to-refresh starts disabled, so a subclass must call setRefreshEnabled(true) to
            // let the user trigger onRefresh.
            mSwipeRefreshWidget.setEnabled(false);
            mSwipeRefreshWidget.setOnRefreshListener(this);
            mSwipeRefreshWidget.setColorSchemeResources(R.color.refresh_colour1, R.color.refresh_colour2, R.color.refresh_colour3, R.color.refresh_colour4);
        }
    }

    protected void popBackStack() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // popBackStack only queues the pop, so the previous fragment is not back yet when this
            // returns; popBackStackImmediate below runs it before returning.
            fm.popBackStack();
        }
    }

    protected void popBackStackImmediate() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.popBackStackImmediate();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // getActivity is read after super.onDetach; the null check keeps a missing host from
        // reaching the BaseActivity cast.
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).onDetachFragment(BaseFragment.this);
        }
    }

    protected void replaceFragment(int viewId, Fragment fragment, boolean addBackStack) {
        GenericHelper.replaceFragment(getFragmentManager(), viewId, fragment, addBackStack);
    }

    protected void replaceThisFragment(Fragment fragment, boolean addBackStack) {
        // getId is the container id this fragment was added to, so the new fragment takes this
        // one's place in the same container.
        GenericHelper.replaceFragment(getFragmentManager(), getId(), fragment, addBackStack);
    }

    protected void setNavigationMode(int mode) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity.getActionBar() != null) {
            // This goes through the framework getActionBar, not the support action bar that
            // setTitle and setDisplayHomeAsUpEnabled use.
            activity.getActionBar().setNavigationMode(mode);
        }
    }

    protected LightWaveApp getApp() {
        return LightWaveApp.getInstance(getActivity());
    }

    protected void setMenuItemVisibility(Menu menu, int menuItemId, boolean isVisible) {
        MenuItem menuItem = menu.findItem(menuItemId);
        if (menuItem != null) {
            menuItem.setVisible(isVisible);
        }
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Every refresh helper goes through here, so calling one on a layout with no refresh container
     * fails fast with a RuntimeException.
     */
    private SwipeRefreshLayout getSwipeRefreshWidget() {
        if (mSwipeRefreshWidget == null) {
            throw new RuntimeException("SwipeRefreshLayout wasn't not found in layout");
        }
        return mSwipeRefreshWidget;
    }

    protected void setRefreshColorScheme(int color1, int color2, int color3, int color4) {
        getSwipeRefreshWidget().setColorScheme(color1, color2, color3, color4);
    }

    protected void setRefreshing(boolean refreshing) {
        getSwipeRefreshWidget().setRefreshing(refreshing);
    }

    protected void setRefreshEnabled(boolean refreshEnabled) {
        getSwipeRefreshWidget().setEnabled(refreshEnabled);
    }

    protected boolean isRefreshing() {
        return getSwipeRefreshWidget().isRefreshing();
    }

    public boolean onBackPressed() {
        // Default of false; subclasses can override it.
        return false;
    }

    public void sendCommand(DeviceCommand command) {
        // Commands are forwarded only when the host is a BaseActivity; with any other host, or
        // none, they are silently dropped.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).sendCommand(command);
        }
    }
}
