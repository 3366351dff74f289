// Stand-in for the ultra-ptr pull-to-refresh library (load-more variant), written for this app: no registry serves it.
package in.srain.cube.views.ptr;

import android.view.View;

public interface PtrHandler {

    /**
     * 手指向下拉时询问: 现在能否下拉刷新
     */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    /**
     * 下拉松手超过阈值, 开始刷新; 完成后调用 frame.refreshComplete()
     */
    void onRefreshBegin(PtrFrameLayout frame);
}
