// Stand-in for the ultra-ptr pull-to-refresh library (load-more variant), written for this app: no registry serves it.
package in.srain.cube.views.ptr;

import android.view.View;

/**
 * 加上上拉加载更多
 */
public abstract class PtrDefaultHandler2 extends PtrDefaultHandler {

    /**
     * 内容已在底部(不能再向下滚)时才可上拉
     */
    public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
        return !content.canScrollVertically(1);
    }

    /**
     * 上拉松手超过阈值, 开始加载; 完成后调用 frame.refreshComplete()
     */
    public abstract void onLoadMoreBegin(PtrFrameLayout frame);
}
