/*
 * A draggable bubble built by inflating R.layout.view_img_bubble into this LinearLayout. It holds
 * a content area whose background is the bubble image, a fixed text view, an edit box and a delete
 * button. Every constructor inflates the layout before wiring the delete button, because
 * setListener needs the button that initViews finds. setIsEdit switches the border, delete button
 * and editability together. Touch drags move the view by rewriting its margins, and getTextContent
 * joins the fixed text with the typed text.
 */
package com.dalvoza.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvoza.android.R;
import com.dalvoza.android.utils.StringUtils;

public class BubbleView extends LinearLayout {
    //坐标相关
    private float mLastTouchX;
    /**
     * Raw screen coordinates of the previous touch event; each move is turned into a delta against
     * them.
     */
    private float mLastTouchY;

    //操作界面
    private RelativeLayout mBackgroundLayout;
    private LinearLayout mContentLayout;
    private TextView mTextView;
    private EditText mEditText;
    private ImageButton deleteIbtn;

    //是否允许拖动移动
    private boolean isRemovable = true;

    /**
     * Receives delete-button clicks; while it is null, clicks do nothing.
     */
    private OperationListener mListener;

    public BubbleView(Context context) {
        super(context);
        initViews(context);
        setListener();
    }

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        setListener();
    }

    public BubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        setListener();
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_img_bubble, this);

        mBackgroundLayout = (RelativeLayout) findViewById(R.id.rl_background_layout);

        mContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
        mTextView = (TextView) findViewById(R.id.textView);
        mEditText = (EditText) findViewById(R.id.editText);
        deleteIbtn = (ImageButton) findViewById(R.id.ibtn_delete);
    }

    /**
     * Must run after initViews, since deleteIbtn is only assigned once the layout is inflated.
     */
    private void setListener() {
        deleteIbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDeleteView();
                }
            }
        });
    }

    public void displayImage(int imgResId) {
        if (mContentLayout != null) {
            mContentLayout.setBackgroundResource(imgResId);
        }
    }

    /**
     * 相关监听
     * @param listener
     */
    public void setOperationListener(OperationListener listener) {
        mListener = listener;
    }

    /**
     * 是否在编辑状态
     * @param isEdit
     */
    public void setIsEdit(boolean isEdit) {
        // Edit mode shows the border background and the delete button and enables typing. Leaving
        // it clears the background (resource 0), hides the button with GONE so it takes no space,
        // and disables the edit box.
        if (isEdit) {
            mBackgroundLayout.setBackgroundResource(R.drawable.border_line);
            deleteIbtn.setVisibility(VISIBLE);
            mEditText.setEnabled(true);
        } else {
            mBackgroundLayout.setBackgroundResource(0);
            deleteIbtn.setVisibility(GONE);
            mEditText.setEnabled(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // 记录触摸点坐标
                mLastTouchX = event.getRawX();
                mLastTouchY = event.getRawY();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // 计算手指移动了多少
                float x = event.getRawX();
                float y = event.getRawY();
                // Raw coordinates are screen-based, so the delta does not shift as the view moves
                // under the finger. For example, x going from 100 to 112 moves the view 12 px
                // right.
                float dx = x - mLastTouchX;
                float dy = y - mLastTouchY;
                // 移动组件
                if (isRemovable) {
                    movingView((int) dx, (int) dy);
                }

                // 记录触摸坐标
                mLastTouchX = event.getRawX();
                mLastTouchY = event.getRawY();
                break;
            }

            default:
                break;
        }
        // Returning true claims the whole gesture, so this view keeps receiving the MOVE events
        // that follow the DOWN.
        return true;
    }

    /**
     * The new RelativeLayout params drop any other rules or margins the view had. The margins are
     * the current position plus the delta: left 40 and dx 12 give a leftMargin of 52.
     */
    private void movingView(int dx, int dy) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getLeft() + dx;
        params.topMargin = getTop() + dy;
        setLayoutParams(params);
        invalidate();
    }

    public View getContentLayout() {
        return mContentLayout;
    }

    public void setIsRemovable(boolean isRemovable) {
        this.isRemovable = isRemovable;
    }

    /**
     * Setting text also forces the text view to VISIBLE.
     */
    public void setTextViewContent(String text) {
        if (mTextView != null) {
            mTextView.setText(text);
            mTextView.setVisibility(VISIBLE);
        }
    }

    public String getTextContent() {
        // The text view's text is added first, and only when it is not empty; the edit box text is
        // then always appended. For example, "Re:" and "hi" give "Re:hi".
        StringBuffer buffer = new StringBuffer();

        String replyText = mTextView.getText().toString();
        if (!StringUtils.isEmpty(replyText)) {
            buffer.append(replyText);
        }

        buffer.append(mEditText.getText().toString());

        return buffer.toString();
    }

    /**
     * 删除操作监听
     */
    public interface OperationListener {
        /**
         * 删除该View
         */
        void onDeleteView();
    }
}
