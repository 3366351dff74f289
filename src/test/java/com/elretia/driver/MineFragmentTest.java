/*
 * Robolectric tests for the "mine" page of MainActivity. A faked shop/index.html reply fills the
 * account fields, the rows open their screens, a pull-down reloads, and the exit button logs out
 * and clears the Global session. The role held in Global decides the role wording and the car
 * block. Every test sets Global before building the activity, because the first request already
 * carries the token.
 */
package com.elretia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elretia.driver.util.Des;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {
    @Rule
    public FakeServer server = new FakeServer();

    /**
     * Sets the Global login state before building the activity. Role 1 is paired with the name
     * "banfu" and any other role with "driver".
     */
    static MainActivity open(int role) {
        Global.token = "t-7";
        Global.userRole = role;
        Global.userRoleName = role == 1 ? "banfu" : "driver";
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // 点击后打开的界面
    static Intent tap(Activity a, int id) {
        // getNextStartedActivity takes the intent off Robolectric's list, so each tap reads only
        // the screen that this click started.
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Builds the reply from alternating key/value arguments; for example, index("allorder", 9)
     * gives {"allorder":9}. The body is the Des-encrypted JSON string, so the page has to decrypt
     * it before it reads any field.
     */
    private void index(Object... kv) throws Exception {
        JSONObject m = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        server.reply("shop/index.html", true, Des.encrypt(m.toString()));
    }

    @Test
    public void mineShowsTheAccountRefreshesAndOpensItsScreens() throws Exception {
        index("allorder", 9, "afterorder", 5, "beforeorder", 4, "is_bank", "true",
                "user_list", new JSONObject().put("shop_name", "王师傅").put("mobile", "13800000002")
                        .put("carnum", "粤A12345").put("model", "厢式货车").put("car_time", "2017-05-01"),
                "cash", new JSONObject().put("yong", "30.5").put("money", "20").put("cash", "3"),
                "comment", new JSONObject().put("star", "4.5").put("comnum", "12"));
        MainActivity a = open(2);
        // Waits only on the all-orders count and then reads the other fields without waiting, so
        // all of them are expected to be filled in the same pass.
        FakeServer.waitFor(() -> text(a, R.id.mine_tvOrderAllQty).equals("9"));
        assertEquals("t-7", server.last("shop/index.html").get("token"));
        int[] ids = {R.id.mine_tvOrderFinishedQty, R.id.mine_tvOrderNeedService, R.id.mine_btnName, R.id.mine_btnMobile,
                R.id.mine_tvPlateForm, R.id.mine_tvCarModel, R.id.mine_tvBuydate, R.id.mine_tvCommission,
                R.id.mine_tvCanWithdrawals, R.id.mine_tvDetailQty, R.id.mine_tvStar, R.id.mine_tvStartQty};
        // Commission and withdrawable money get a leading ￥ and the comment count gets 条; every
        // other value is shown as sent.
        String[] shown = {"5", "4", "王师傅", "13800000002", "粤A12345", "厢式货车", "2017-05-01", "￥30.5", "￥20", "3", "4.5", "12条"};
        for (int i = 0; i < ids.length; i++) assertEquals(shown[i], text(a, ids[i]));

        int[] rows = {R.id.mine_llPersonal, R.id.mine_lluserComment, R.id.mine_llMyCommission, R.id.mine_llCommission,
                R.id.mine_llCommissionDetail, R.id.mine_llWithdrawals};
        // Both commission rows open MyWorthActivity.
        Class<?>[] screens = {PersonalInfoActivity.class, UserCommentActivity.class, MyWorthActivity.class,
                MyWorthActivity.class, CommissionDetailActivity.class, WithdrawalsActivity.class};
        for (int i = 0; i < rows.length; i++) assertEquals(screens[i].getName(), tap(a, rows[i]).getComponent().getClassName());
        int[] orders = {R.id.mine_llMyOrder, R.id.mine_llAllOrder, R.id.mine_llNeedServiceOrder, R.id.mine_llFinishedOrder};
        // The first two order rows both send "all". MyOrderActivity uses this tag to choose its
        // starting page.
        String[] tags = {"all", "all", "notfinished", "finished"};
        for (int i = 0; i < orders.length; i++) {
            Intent order = tap(a, orders[i]);
            assertEquals(MyOrderActivity.class.getName(), order.getComponent().getClassName());
            assertEquals(tags[i], order.getStringExtra("tag"));
        }

        // 下拉刷新重新加载; 没有银行卡时提现先去绑卡
        index("allorder", 10, "is_bank", "false");
        Pull.down(a.findViewById(R.id.mine_lvContent));
        FakeServer.waitFor(() -> text(a, R.id.mine_tvOrderAllQty).equals("10"));
        // Two requests in total: one when the page starts and one from the pull.
        assertEquals(2, server.count("shop/index.html"));
        // With is_bank "false", the withdraw row opens BankAddActivity instead of
        // WithdrawalsActivity and shows a toast.
        assertEquals(BankAddActivity.class.getName(), tap(a, R.id.mine_llWithdrawals).getComponent().getClassName());
        assertEquals("您还没有绑定银行卡，请先绑定!", ShadowToast.getTextOfLatestToast());

        server.reply("logoutapp.html", true, "ok");
        a.findViewById(R.id.mine_btnAppExit).performClick();
        // The login screen starts only after the logout reply arrives. peek leaves the intent in
        // place so the next line can still take it.
        FakeServer.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("t-7", server.last("logoutapp.html").get("token"));
        // Logout resets the token to null, the role to 0 and the role name to "", which is why
        // open sets all three again.
        assertNull(Global.token);
        assertEquals(0, Global.userRole);
        assertEquals("", Global.userRoleName);
        assertEquals("退出成功!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReplyThatComesAfterTheMainScreenClosedIsDropped() throws Exception {
        index("allorder", 9);
        Global.token = "t-7";
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The page is item 1 of the main pager's adapter. It is taken before destroy so that its
        // handler can still be reached afterwards.
        MineFragment mine = (MineFragment) ((ViewPagerAdapter) ((ViewPager) screen.get()
                .findViewById(R.id.main_viewPager)).getAdapter()).getItem(1);
        // Waits for the start request so the screen is destroyed while that reply is still
        // outstanding.
        FakeServer.waitFor(() -> server.count("shop/index.html") == 1);
        screen.pause().stop().destroy();
        // No assertion follows. The test passes only if handing a user_list reply to the destroyed
        // fragment's handler raises no exception.
        FakeServer.late(mine.handler, 1, Des.encrypt(new JSONObject().put("user_list",
                new JSONObject().put("shop_logo", "/logo.png")).toString()));
    }

    @Test
    public void theRoleDecidesScanWordingAndCarInfo() {
        MainActivity banfu = open(1);
        assertEquals("板夫", text(banfu, R.id.mine_tvRoleName));
        assertEquals("扫码核单", text(banfu, R.id.mine_tvOrderBottom));
        assertEquals(View.GONE, banfu.findViewById(R.id.mine_llCarInto).getVisibility());
        // For role 1, the scan button's background is the scan drawable.
        assertEquals(R.drawable.scan, shadowOf(banfu.findViewById(R.id.mine_imgBtnScan).getBackground()).getCreatedFromResId());

        MainActivity driver = open(2);
        assertEquals("司机", text(driver, R.id.mine_tvRoleName));
        assertEquals("扫码上传物流单", text(driver, R.id.mine_tvOrderBottom));
        assertEquals(View.VISIBLE, driver.findViewById(R.id.mine_llCarInto).getVisibility());
    }
}
