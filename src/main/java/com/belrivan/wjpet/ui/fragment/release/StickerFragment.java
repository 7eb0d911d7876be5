/*
 * Shows one page of sticker beans in a grid and passes the tapped sticker's id and URL to the host
 * Activity through AddStickerListener. Unlike the bubble and label fragments, the data travels in
 * the arguments Bundle under "datas", set by newInstance. initData reads it back from there into
 * the adapter. The host Activity must implement AddStickerListener, or onAttach throws.
 */
package com.belrivan.wjpet.ui.fragment.release;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belrivan.wjpet.R;
import com.belrivan.wjpet.adapter.release.EPStickerAdapter;
import com.belrivan.wjpet.bean.release.BubbleOrStickerBean;
import com.belrivan.wjpet.ui.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class StickerFragment extends BaseFragment {

    private GridView mGridView;

    private EPStickerAdapter mAdapter;

    private AddStickerListener mListener;

    public interface AddStickerListener {
        public void addStickers(long id, String url);
    }

    /**
     * 创建实例
     * @param list 贴图列表
     */
    public static StickerFragment newInstance(List<BubbleOrStickerBean> list) {
        StickerFragment fragment = new StickerFragment();

        // 通过Bundle传递贴图列表（复制一份：分页得到的 subList 不可序列化）
        Bundle bundle = new Bundle();
        // The copy also separates the fragment's data from later changes to the caller's list. A
        // null list throws a NullPointerException in the ArrayList constructor.
        bundle.putSerializable("datas", new ArrayList<>(list));

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        isCountPage = false;

        // 使Activity实现AddStickerListener接口
        try {
            // Casting at attach time turns a host that lacks the interface into an immediate,
            // readable failure.
            mListener = (AddStickerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AddStickerListener");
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

        mAdapter = new EPStickerAdapter(getActivity());
        // The unchecked cast works only for fragments created through newInstance. Without
        // arguments, getArguments() returns null here.
        mAdapter.appendToList((List<BubbleOrStickerBean>) getArguments().getSerializable("datas"));
        mGridView.setAdapter(mAdapter);
    }

    @Override
    protected void setListeners() {
        super.setListeners();

        // 添加贴图
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the grid's own adapter, so it always matches the cell the
                // user tapped.
                BubbleOrStickerBean bean = (BubbleOrStickerBean) parent.getAdapter().getItem(position);

                if (bean != null) {
                    mListener.addStickers(bean.id, bean.url);
                }
            }
        });
    }
}
