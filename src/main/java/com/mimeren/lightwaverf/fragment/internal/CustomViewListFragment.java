package com.mimeren.lightwaverf.fragment.internal;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list fragment for a layout of the subclass's own (inflated in its onCreateView), which must
 * hold a ListView with the id android:id/list and may hold a TextView android:id/empty and a
 * progress view android:id/progress. Until setListShown(true) only the progress view shows;
 * after it the list, or the empty text while the adapter is empty.
 */
public class CustomViewListFragment extends BaseFragment {

    private ListView mList;
    private View mEmptyView;
    private View mProgressView;
    private ListAdapter mAdapter;
    private boolean mListShown = true;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateViews();
        }

        @Override
        public void onInvalidated() {
            updateViews();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList = (ListView) view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);
        mProgressView = view.findViewById(android.R.id.progress);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((ListView) parent, v, position, id);
            }
        });
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
        updateViews();
    }

    @Override
    public void onDestroyView() {
        mList = null;
        mEmptyView = null;
        mProgressView = null;
        super.onDestroyView();
    }

    /**
     * Called when a row is tapped; does nothing unless overridden.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void setListAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        if (mList != null) {
            mList.setAdapter(adapter);
            updateViews();
        }
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    /**
     * false shows the progress view in place of the list and the empty text.
     */
    public void setListShown(boolean shown) {
        mListShown = shown;
        updateViews();
    }

    public void setEmptyText(CharSequence text) {
        if (mEmptyView instanceof TextView) {
            ((TextView) mEmptyView).setText(text);
        }
    }

    private void updateViews() {
        if (mList == null) {
            return;
        }
        boolean empty = mAdapter == null || mAdapter.isEmpty();
        if (mProgressView != null) {
            mProgressView.setVisibility(mListShown ? View.GONE : View.VISIBLE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(mListShown && empty ? View.VISIBLE : View.GONE);
        }
        mList.setVisibility(mListShown && !(empty && mEmptyView != null) ? View.VISIBLE : View.GONE);
    }
}
