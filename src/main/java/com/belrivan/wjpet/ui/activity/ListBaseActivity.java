package com.belrivan.wjpet.ui.activity;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvoza.android.adapter.SimpleBaseAdapter;
import com.dalvoza.android.widgets.ToastUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belrivan.wjpet.R;

import java.util.List;

/**
 * Subclasses implement loadingData, hand the result to bindingDatasToPage, and then call
 * refreshComplete.
 */
public abstract class ListBaseActivity extends BaseActivity {

    protected PullToRefreshListView mRefreshListView;

    /**
     * Pages are 1-based. Pull-down resets to 1, and pull-up advances by one before loading; a
     * pull-up that comes back empty (or fails, in the subclasses' error callbacks) moves back, so
     * the next pull-up asks for the same page.
     */
    protected int page = 1;
    protected boolean isPullDownToRefresh = false;
    protected boolean isPullUpToRefresh = false;

    private TextView noDataTv;

    @Override
    protected void findViews() {
        super.findViews();
        noDataTv = (TextView) findViewById(R.id.tv_no_datas);
        mRefreshListView = (PullToRefreshListView) findViewById(R.id.refreshListView);
    }

    @Override
    protected void initData() {
        super.initData();
        // The first load runs with both pull flags false, so bindingDatasToPage treats it as an
        // initial load.
        loadingData();
        mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mActivity, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                page = 1;
                isPullDownToRefresh = true;
                isPullUpToRefresh = false;
                loadingData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = page + 1;
                isPullDownToRefresh = false;
                isPullUpToRefresh = true;
                loadingData();
            }

        });
    }

    abstract protected void loadingData();

    /**
     * Pull-down and the initial load pass true to appendToList, and pull-up passes false. For an
     * empty or null list, pull-down still passes it with true and shows the no-data view, pull-up
     * leaves the adapter untouched and moves the page back, and the initial load only shows the
     * no-data view.
     */
    protected <E> void bindingDatasToPage(List<E> list, SimpleBaseAdapter<E> adapter) {
        if (null != list && !list.isEmpty()) {
            noDataTv.setVisibility(View.GONE);
            if (isPullDownToRefresh) {
                adapter.appendToList(true, list);
            } else if (isPullUpToRefresh) {
                adapter.appendToList(false, list);
            } else {
                adapter.appendToList(true, list);
            }
        } else {
            if (isPullDownToRefresh) {
                adapter.appendToList(true, list);
                noDataTv.setVisibility(View.VISIBLE);
                ToastUtils.shortToast(mActivity, R.string.response_no_datas);
            } else if (isPullUpToRefresh) {
                page--;
                noDataTv.setVisibility(View.GONE);
                ToastUtils.shortToast(mActivity, R.string.response_no_more_datas);
            } else {
                noDataTv.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void refreshComplete() {
        // Only a pull starts the refresh animation, so the initial load has nothing to complete.
        if (isPullDownToRefresh || isPullUpToRefresh) {
            mRefreshListView.onRefreshComplete();
        }
    }

}
