// Stand-in for the ultra-ptr pull-to-refresh library (load-more variant), written for this app: no registry serves it.
package in.srain.cube.views.ptr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 带文字头部和底部的刷新容器; 头部显示拉动提示和该列表上次刷新的时间
 */
public class PtrClassicFrameLayout extends PtrFrameLayout {

    private final TextView tvHeader;
    private final TextView tvFooter;
    private String lastUpdateKey;

    public PtrClassicFrameLayout(Context context) {
        this(context, null);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        tvHeader = newText(context);
        tvFooter = newText(context);
        setHeaderView(tvHeader);
        setFooterView(tvFooter);
        onUiChange(false, UI_PULL);
        onUiChange(true, UI_PULL);
    }

    /**
     * 上次刷新时间按这个对象的类名记录
     */
    public void setLastUpdateTimeRelateObject(Object object) {
        lastUpdateKey = object.getClass().getName();
        onUiChange(false, UI_PULL);
    }

    @Override
    protected void onUiChange(boolean loadMore, int state) {
        if (loadMore) {
            tvFooter.setText(state == UI_RELEASE ? "释放立即加载" : state == UI_BUSY ? "正在加载..."
                    : state == UI_COMPLETE ? "加载完成" : "上拉加载更多");
            return;
        }
        SharedPreferences prefs = getContext().getSharedPreferences("ptr_last_update", Context.MODE_PRIVATE);
        if (state == UI_COMPLETE && lastUpdateKey != null) {
            prefs.edit().putLong(lastUpdateKey, System.currentTimeMillis()).apply();
        }
        String text = state == UI_RELEASE ? "释放立即刷新" : state == UI_BUSY ? "正在刷新..."
                : state == UI_COMPLETE ? "刷新完成" : "下拉刷新";
        long last = lastUpdateKey == null ? 0 : prefs.getLong(lastUpdateKey, 0);
        if (last > 0) {
            text += "\n上次更新: " + new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(last));
        }
        tvHeader.setText(text);
    }

    private static TextView newText(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }
}
