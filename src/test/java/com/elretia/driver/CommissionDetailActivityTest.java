/*
 * Checks the commission detail screen, whose view pager holds an income tab and a withdrawals tab,
 * each filled from its own server path. The server is faked. The first test feeds replies straight
 * into the tabs' handlers after the screen is destroyed. The second test checks the rows, the tab
 * switching and the page numbers. Pull-ups load more pages, and every page number is read back
 * from the requests the fake server recorded.
 */
package com.elretia.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommissionDetailActivityTest {
    @Rule
    public FakeServer server = new FakeServer();

    /**
     * Builds one list row with money "5" and a fixed time. A null status makes org.json remove the
     * "status" key, so income rows, which pass null, carry no status field at all.
     */
    private static JSONObject row(String k, String v, String status) throws Exception {
        return new JSONObject().put(k, v).put("money", "5").put("time", "2024-01-02").put("status", status);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Polls until exactly n requests have hit the path, then returns the key from the newest one.
     * This ties each assertion to a specific request: the second, third or fourth.
     */
    private String sent(String path, int n, String key) {
        FakeServer.waitFor(() -> server.count(path) == n);
        return server.last(path).get(key);
    }

    /**
     * Has no assertion. It passes as long as neither handler throws when handed a reply after the
     * screen was paused, stopped and destroyed.
     */
    @Test
    public void aReplyThatComesAfterTheScreenClosedIsDropped() throws Exception {
        server.reply("settlement_appdetail", true, new JSONObject().put("detail_list", new JSONArray()));
        server.reply("appcashdetail", true, new JSONObject().put("cash", new JSONArray()));
        ActivityController<CommissionDetailActivity> screen = Robolectric.buildActivity(CommissionDetailActivity.class).setup();
        // The adapter is captured while the activity is alive, so its fragments can still be
        // reached after destroy.
        ViewPagerAdapter tabs = (ViewPagerAdapter) ((ViewPager) screen.get().findViewById(R.id.commissionDetail_viewPager)).getAdapter();
        FakeServer.waitFor(() -> server.count("settlement_appdetail") == 1 && server.count("appcashdetail") == 1);
        screen.pause().stop().destroy();
        // Uses what = 1 and a JSON string as the message object, the same pair that is then
        // dispatched synchronously into each tab's handler.
        FakeServer.late(((IncomeDetail) tabs.getItem(0)).handler, 1, new JSONObject().put("detail_list",
                new JSONArray().put(row("order_number", "A1", null))).toString());
        FakeServer.late(((WithdrawalsDetail) tabs.getItem(1)).withdrawHandler, 1, new JSONObject().put("cash",
                new JSONArray().put(row("cash_id", "C1", "success"))).toString());
    }

    @Test
    public void listsIncomeAndWithdrawalsInTabsAndPagesOn() throws Exception {
        Global.token = "t-7";
        server.reply("settlement_appdetail", true, new JSONObject().put("detail_list",
                new JSONArray().put(row("order_number", "A1", null))));
        server.reply("appcashdetail", true, new JSONObject().put("cash",
                new JSONArray().put(row("cash_id", "C1", "success")).put(row("cash_id", "C2", "wait"))));
        CommissionDetailActivity a = Robolectric.buildActivity(CommissionDetailActivity.class).setup().get();
        ViewGroup income = (ViewGroup) a.findViewById(R.id.incomeDetail_llContent);
        ViewGroup cash = (ViewGroup) a.findViewById(R.id.withdrawals_llContent);
        // Income gets one row and withdrawals get two, matching the arrays registered above. This
        // also proves both replies were parsed.
        FakeServer.waitFor(() -> income.getChildCount() == 1 && cash.getChildCount() == 2);
        // The income request names its page field "page" while the withdrawals request uses
        // "pages". Both start at 1, and the withdrawals request carries the global token.
        assertEquals("1 1 t-7", server.last("settlement_appdetail").get("page") + " "
                + server.last("appcashdetail").get("pages") + " " + server.last("appcashdetail").get("token"));
        View first = income.getChildAt(0);
        assertEquals("A1 5元 2024-01-02", text(first, R.id.commissionDetailItem_tvOrderNo) + " "
                + text(first, R.id.commissionDetailItem_tvMoney) + " " + text(first, R.id.commissionDetailItem_tvTime));
        // The income row shows its money with the yuan suffix, while the withdrawals row shows the
        // bare "5". The statuses "success" and "wait" map to two different labels.
        assertEquals("C1 5 提现成功 提现中", text(cash.getChildAt(0), R.id.commissionDetailItem_tvOrderNo) + " "
                + text(cash.getChildAt(0), R.id.commissionDetailItem_tvMoney) + " "
                + text(cash.getChildAt(0), R.id.commissionDetailItem_tvStatus) + " "
                + text(cash.getChildAt(1), R.id.commissionDetailItem_tvStatus));
        first.findViewById(R.id.commissionDetailItem_tvOrderNo).performClick();
        Intent order = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("A1", order.getStringExtra("orderNum"));

        ViewPager pager = (ViewPager) a.findViewById(R.id.commissionDetail_viewPager);
        TextView tab = (TextView) a.findViewById(R.id.commissionDetail_tvWidthdrawals);
        // Checks that tapping a tab moves the pager and recolours the withdrawals label. It turns
        // orange while that tab is selected and dark grey after switching back to income.
        a.findViewById(R.id.commissionDetail_llWithdrawals).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(a.getResources().getColor(R.color.cFF6609), tab.getCurrentTextColor());
        a.findViewById(R.id.commissionDetail_llIncome).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(a.getResources().getColor(R.color.c2e2e2e), tab.getCurrentTextColor());

        // Each pull-up sends the next page: both paths go from 1 to 2. The income reply is
        // unchanged, so page 2 appends a second "A1" row.
        Pull.up(a.findViewById(R.id.withdrawals_lvContent));
        assertEquals("2", sent("appcashdetail", 2, "pages"));
        Pull.up(a.findViewById(R.id.incomeDetail_lvContent));
        assertEquals("2", sent("settlement_appdetail", 2, "page"));
        FakeServer.waitFor(() -> income.getChildCount() == 2);
        // 后一页为空: 提示并退回页码
        server.reply("settlement_appdetail", true, new JSONObject().put("detail_list", new JSONArray()));
        Pull.up(a.findViewById(R.id.incomeDetail_lvContent));
        // The empty third page is requested as page 3. The fourth request still carries 3 rather
        // than 4.
        assertEquals("3", sent("settlement_appdetail", 3, "page"));
        FakeServer.waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        Pull.up(a.findViewById(R.id.incomeDetail_lvContent));
        assertEquals("3", sent("settlement_appdetail", 4, "page"));
    }
}
