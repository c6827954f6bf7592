/*
 * Hosts a heating list fragment and sends "add" requests from the action bar, a popup menu and the
 * submenu to that fragment's addHeatingDevice, passing true for a normal device and false for a
 * manual one. In debug builds the add item opens a normal/manual choice. Outside debug, every add
 * request adds a normal device.
 */
package com.mimeren.lightwaverf.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.fragment.HeatingListFragment;

public class HeatingActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener {

    private HeatingListFragment mHeatingListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is created only on a fresh start. After recreation the restored one is
        // looked up again.
        if (savedInstanceState == null){
            mHeatingListFragment = new HeatingListFragment();
            // Only a fresh start creates the fragment; the else branch finds the restored one by
            // the R.id.content container.
            addFragment(mHeatingListFragment, false);
        } else {
            mHeatingListFragment = (HeatingListFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The parent item of the submenu carries action_add. Outside debug the submenu gets no
        // children, so tapping the item goes straight to onOptionsItemSelected.
        SubMenu submenu = menu.addSubMenu(0, R.id.action_add, 1, R.string.add).setIcon(R.drawable.ic_action_content_new);
        MenuItemCompat.setShowAsAction(submenu.getItem(), MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (LightWaveApp.isDebug()) {
            submenu.add(0, R.id.action_add_normal, 0, R.string.normal);
            submenu.add(0, R.id.action_add_manual, 1, R.string.manual);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Outside debug every item is forwarded to onMenuItemClick. In debug the action_add parent
        // is skipped because it only opens its submenu, while its normal and manual children are
        // forwarded. Other ids reach the switch's default and do nothing.
        if (LightWaveApp.isDebug() && item.getItemId() != R.id.action_add || !LightWaveApp.isDebug()) {
            onMenuItemClick(item);
        }

        return super.onOptionsItemSelected(item);
    }

    public void onAddClicked(View view) {
        if (LightWaveApp.isDebug()) {
            //Show popup menu
            PopupMenu popupMenu = new PopupMenu(this, view);
            popupMenu.getMenu().add(0, R.id.action_add_normal, 0, R.string.normal);
            popupMenu.getMenu().add(0, R.id.action_add_manual, 1, R.string.manual);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        } else {
            //Add new heating option
            mHeatingListFragment.addHeatingDevice(true);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The fragment may be null or detached (for example before onCreate has finished), so the
        // add is dropped in that case. The method returns false for every item.
        if (mHeatingListFragment != null && mHeatingListFragment.isAdded()) {
            switch (menuItem.getItemId()) {
                case R.id.action_add:
                case R.id.action_add_normal:
                    mHeatingListFragment.addHeatingDevice(true);
                    break;
                case R.id.action_add_manual:
                    mHeatingListFragment.addHeatingDevice(false);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public Context getServiceBindableContext() {
        // When this activity is embedded in a parent activity, it returns the parent; otherwise it
        // returns itself.
        return getParent() != null ? getParent() : this;
    }
}
