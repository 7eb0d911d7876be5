/*
 * Shows bubble choices in a grid and passes the tapped bubble's id and image resource id to the
 * host Activity through AddBubbleListener. The caller must hand over the list with setList before
 * initData runs, because initData copies it into the adapter. Click handling reads the same list
 * again by position. The host Activity must implement AddBubbleListener, or onAttach throws.
 */
package com.belrivan.wjpet.ui.fragment.release;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belrivan.wjpet.R;
import com.belrivan.wjpet.adapter.release.EPBubbleAdapter;
import com.belrivan.wjpet.ui.fragment.BaseFragment;

import java.util.HashMap;
import java.util.List;

public class BubbleFragment extends BaseFragment {

    private GridView mGridView;

    // 气泡列表
    private List<HashMap<String, Object>> mList;
    private EPBubbleAdapter mAdapter;

    private AddBubbleListener mListener;

    public interface AddBubbleListener {
        public void addBubbles(String id, int resId);
    }

    /**
     * 设置参数
     * @param list 气泡列表
     */
    public void setList(List<HashMap<String, Object>> list) {
        // The list is kept by reference, not copied, so later changes to it also change what a
        // click reports.
        this.mList = list;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        isCountPage = false;

        // 使Activity实现AddBubbleListener接口
        try {
            // Casting at attach time fails at once with a readable message if the host does not
            // implement the interface, rather than failing later on the first click.
            mListener = (AddBubbleListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AddBubbleListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentLayout(R.layout.rel_edit_pic_gridview);
    }

    @Override
    protected void findViews() {
        super.findViews();
        mGridView = (GridView) rootView.findViewById(R.id.gridView);

    }

    @Override
    protected void initData() {
        super.initData();

        mAdapter = new EPBubbleAdapter(getActivity());
        mAdapter.appendToList(mList);
        mGridView.setAdapter(mAdapter);
    }

    @Override
    protected void setListeners() {
        super.setListeners();

        // 切换气泡
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as an index into mList, which assumes the adapter
                // holds the same items in the same order.
                if (mList == null || mList.isEmpty()) return;

                HashMap<String, Object> map = mList.get(position);

                if (map != null && !map.isEmpty()) {
                    // Each map must hold a String under "bubbleId" and an Integer under
                    // "bubbleResId". A missing "bubbleResId" unboxes to a NullPointerException.
                    mListener.addBubbles((String) map.get("bubbleId"), (Integer) map.get("bubbleResId"));
                }

            }
        });

    }
}
