package com.belrivan.wjpet.ui.fragment;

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
 * 有 列表 的原始 Fragment
 *
 */
public abstract class ListBaseFragment extends BaseFragment {
    protected PullToRefreshListView mRefreshListView;
    private TextView noDataTv;
    /**
     * Pages start at 1. Pull-down resets to 1 and pull-up moves to the next page; a pull-up that
     * comes back empty (or fails, in the subclasses' error callbacks) moves back, so the next
     * pull-up asks for the same page.
     */
    protected int page = 1;
    protected boolean isPullDownToRefresh = false;
    protected boolean isPullUpToRefresh = false;

    @Override
    protected void findViews() {
        super.findViews();
        noDataTv = (TextView) rootView.findViewById(R.id.tv_no_datas);
        mRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.refreshListView);
    }

    @Override
    protected void initData() {
        super.initData();
        // The first load runs with both pull flags false, so its result replaces the list without
        // a toast.
        loadingData();

        // Both pull-down refresh and pull-up load more are enabled.
        mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                page = 1;
                isPullDownToRefresh = true;
                isPullUpToRefresh = false;
                loadingData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                page++;
                isPullDownToRefresh = false;
                isPullUpToRefresh = true;
                loadingData();
            }
        });
    }

    /**
     * 加载数据
     */
    protected abstract void loadingData();

    /**
     * With an empty or null result, a pull-down clears the adapter and shows the no-data view. A
     * pull-up keeps the existing rows, toasts and moves the page back. The first load shows the
     * no-data view without touching the adapter. With data, only a pull-up appends, and every
     * other case replaces the list.
     */
    protected <E> void bindingDatasToPage(List<E> list, SimpleBaseAdapter<E> adapter) {
        if (list == null || list.isEmpty()) {
            if (isPullDownToRefresh) {
                adapter.appendToList(true, list);
                noDataTv.setVisibility(View.VISIBLE);
                ToastUtils.shortToast(getActivity(), R.string.response_no_datas);
            } else if (isPullUpToRefresh) {
                page--;
                noDataTv.setVisibility(View.GONE);
                ToastUtils.shortToast(getActivity(), R.string.response_no_more_datas);
            } else {
                noDataTv.setVisibility(View.VISIBLE);
            }
        } else {
            noDataTv.setVisibility(View.GONE);
            if (isPullDownToRefresh) {
                adapter.appendToList(true, list);
            } else if (isPullUpToRefresh) {
                adapter.appendToList(false, list);
            } else {
                adapter.appendToList(true, list);
            }
        }
    }

    /**
     * 刷新结束
     */
    protected void refreshComplete() {
        // Only a pull shows the refresh indicator, so the first load has nothing to stop.
        if (isPullDownToRefresh || isPullUpToRefresh) {
            mRefreshListView.onRefreshComplete();
        }
    }
}
