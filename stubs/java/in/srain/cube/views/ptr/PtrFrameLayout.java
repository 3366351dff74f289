// Stand-in for the ultra-ptr pull-to-refresh library (load-more variant), written for this app: no registry serves it.
package in.srain.cube.views.ptr;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 下拉刷新/上拉加载容器: 布局里放一个内容子视图, 头部在内容上方, 底部在内容下方, 随拉动距离一起移动.
 * 内容移动的距离是手指移动距离的一半; 超过 头部(底部)高度 x 比例 后松手开始刷新(加载).
 */
public class PtrFrameLayout extends ViewGroup {

    // 界面状态, 子类据此更新头部/底部的文字
    protected static final int UI_PULL = 1;
    protected static final int UI_RELEASE = 2;
    protected static final int UI_BUSY = 3;
    protected static final int UI_COMPLETE = 4;

    private static final int DRAG_NONE = 0;
    private static final int DRAG_CONTENT = 1;
    private static final int DRAG_REFRESH = 2;
    private static final int DRAG_LOAD = 3;
    private static final int DRAG_DONE = 4;

    private View header;
    private View footer;
    private PtrHandler handler;
    private float ratio = 1.2f;
    private int durationToClose = 200;
    private int durationToCloseHeader = 1000;
    private boolean pullToRefresh = false;
    private boolean keepHeader = true;

    private final int touchSlop;
    private int offset;//内容当前的位移, 下拉为正, 上拉为负
    private float pullOffset;
    private float downX, downY, lastY;
    private int drag = DRAG_NONE;
    private boolean overThreshold;
    private boolean busy;
    private boolean loadingMore;
    private ValueAnimator animator;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setHeaderView(new View(context));
        setFooterView(new View(context));
    }

    public void setPtrHandler(PtrHandler handler) {
        this.handler = handler;
    }

    public void setRatioOfHeaderHeightToRefresh(float ratio) {
        this.ratio = ratio;
    }

    public void setDurationToClose(int duration) {
        this.durationToClose = duration;
    }

    public void setDurationToCloseHeader(int duration) {
        this.durationToCloseHeader = duration;
    }

    public void setPullToRefresh(boolean pullToRefresh) {
        this.pullToRefresh = pullToRefresh;
    }

    public void setKeepHeaderWhenRefresh(boolean keepHeader) {
        this.keepHeader = keepHeader;
    }

    /**
     * 刷新或加载完成: 收回头部/底部
     */
    public void refreshComplete() {
        if (!busy) {
            return;
        }
        busy = false;
        onUiChange(loadingMore, UI_COMPLETE);
        animateTo(0, durationToCloseHeader);
    }

    protected void setHeaderView(View view) {
        if (header != null) {
            removeView(header);
        }
        header = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, dp(60)));
    }

    protected void setFooterView(View view) {
        if (footer != null) {
            removeView(footer);
        }
        footer = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, dp(60)));
    }

    /**
     * 子类在拉动状态变化时更新界面
     */
    protected void onUiChange(boolean loadMore, int state) {
    }

    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                return child;
            }
        }
        return null;
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private int height(View v) {
        return v.getMeasuredHeight() > 0 ? v.getMeasuredHeight() : dp(60);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        View content = getContent();
        int w = getPaddingLeft() + getPaddingRight() + (content == null ? 0 : content.getMeasuredWidth());
        int h = getPaddingTop() + getPaddingBottom() + (content == null ? 0 : content.getMeasuredHeight());
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop() + offset;
        int bottom = top;
        View content = getContent();
        if (content != null) {
            bottom = top + content.getMeasuredHeight();
            content.layout(left, top, left + content.getMeasuredWidth(), bottom);
        }
        header.layout(left, top - header.getMeasuredHeight(), left + header.getMeasuredWidth(), top);
        footer.layout(left, bottom, left + footer.getMeasuredWidth(), bottom + footer.getMeasuredHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View content = getContent();
        if (!isEnabled() || handler == null || content == null) {
            return super.dispatchTouchEvent(ev);
        }
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastY = y;
                drag = DRAG_NONE;
                super.dispatchTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drag == DRAG_NONE && !busy && (Math.abs(y - downY) > touchSlop || Math.abs(x - downX) > touchSlop)) {
                    boolean vertical = Math.abs(y - downY) > Math.abs(x - downX);
                    if (vertical && y > downY && handler.checkCanDoRefresh(this, content, header)) {
                        drag = DRAG_REFRESH;
                    } else if (vertical && y < downY && handler instanceof PtrDefaultHandler2
                            && ((PtrDefaultHandler2) handler).checkCanDoLoadMore(this, content, footer)) {
                        drag = DRAG_LOAD;
                    } else {
                        drag = DRAG_CONTENT;
                    }
                    if (drag != DRAG_CONTENT) {
                        // 开始拉动: 内容里已按下的点击/滚动取消
                        stopAnimation();
                        pullOffset = (y - downY) / 2;
                        overThreshold = false;
                        onUiChange(drag == DRAG_LOAD, UI_PULL);
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                } else if (drag == DRAG_REFRESH || drag == DRAG_LOAD) {
                    pullOffset += (y - lastY) / 2;
                }
                lastY = y;
                if (drag == DRAG_REFRESH || drag == DRAG_LOAD) {
                    pull();
                    return true;
                }
                if (drag == DRAG_DONE) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (drag == DRAG_REFRESH || drag == DRAG_LOAD || drag == DRAG_DONE) {
                    release();
                    drag = DRAG_NONE;
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void pull() {
        boolean loadMore = drag == DRAG_LOAD;
        if (loadMore ? pullOffset > 0 : pullOffset < 0) {
            pullOffset = 0;
        }
        moveTo((int) pullOffset);
        boolean over = Math.abs(offset) >= (loadMore ? height(footer) : height(header)) * ratio;
        if (over != overThreshold) {
            overThreshold = over;
            onUiChange(loadMore, over ? UI_RELEASE : UI_PULL);
        }
        if (over && pullToRefresh) {
            begin(loadMore);
            drag = DRAG_DONE;
        }
    }

    private void release() {
        if (drag != DRAG_DONE && overThreshold) {
            begin(drag == DRAG_LOAD);
        }
        int to = 0;
        if (busy && keepHeader) {
            to = loadingMore ? -height(footer) : height(header);
        }
        animateTo(to, durationToClose);
    }

    private void begin(boolean loadMore) {
        busy = true;
        loadingMore = loadMore;
        onUiChange(loadMore, UI_BUSY);
        if (loadMore) {
            ((PtrDefaultHandler2) handler).onLoadMoreBegin(this);
        } else {
            handler.onRefreshBegin(this);
        }
    }

    private void moveTo(int to) {
        int delta = to - offset;
        offset = to;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetTopAndBottom(delta);
        }
        invalidate();
    }

    private void animateTo(int to, int duration) {
        stopAnimation();
        animator = ValueAnimator.ofInt(offset, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
