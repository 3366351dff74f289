/*
 * Robolectric tests for MyOrderActivity, a pager of three order lists that all post to
 * shop/trade/inmyorder.html. The tag extra picks the starting page, and each page the pager builds
 * asks for page 1 of its own status. A pull-up asks for the next page and appends rows; a
 * pull-down asks for page 1 again and replaces them. One queued reply answers every request until
 * another is queued, so helpers count requests on the single path P to tell which action caused
 * which request.
 */
package com.elretia.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyOrderActivityTest {
    private static final String P = "shop/trade/inmyorder.html";
    @Rule
    public FakeServer server = new FakeServer();

    @Before
    public void login() {
        Global.token = "t-7";
        Global.userRoleName = "driver";
    }

    /**
     * Takes (number, status) pairs and gives each order the same service, location and payment.
     * orders() with no arguments gives an empty orderlist, which the pages treat as no more data.
     */
    private JSONObject orders(String... numberStatus) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < numberStatus.length; i += 2) {
            list.put(new JSONObject().put("order_number", numberStatus[i]).put("status", numberStatus[i + 1])
                    .put("service", "北京").put("my_location", "朝阳").put("payment", "30"));
        }
        return new JSONObject().put("orderlist", list);
    }

    // As MineFragment starts it; waits until the pages built so far have asked (requests in all)
    private ViewPager open(String tag, int requests) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyOrderActivity.class).putExtra("tag", tag);
        View pager = Robolectric.buildActivity(MyOrderActivity.class, intent).setup().get().findViewById(R.id.myOrder_viewpager);
        // The count is cumulative for the test. "all" (item 0) builds pages 0 and 1, giving 2
        // requests; "finished" also gives 2; "notfinished" (item 1) builds all three, so after a
        // "finished" screen the total is 2 + 3 = 5.
        FakeServer.waitFor(() -> server.count(P) == requests);
        return (ViewPager) pager;
    }

    private static View page(ViewPager pager, int i) {
        // Reads the view of the fragment at position i; it is used only for pages the pager has
        // already built.
        return ((ViewPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    private static LinearLayout rows(View page) {
        return (LinearLayout) page.findViewById(R.id.myOrder_llContent);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Runs the action and returns the request it caused. */
    private Map<String, String> next(Runnable action) {
        // Counting before the action makes the wait match the request this action caused, not an
        // earlier one.
        int n = server.count(P);
        action.run();
        FakeServer.waitFor(() -> server.count(P) > n);
        return server.last(P);
    }

    // scrolled to the bottom first, as a finger would
    private Map<String, String> pullUp(View page) {
        ((View) rows(page).getParent()).scrollTo(0, 99999);
        return next(() -> Pull.up(page.findViewById(R.id.myOrder_lvContent)));
    }

    @Test
    public void theAllListShowsRowsPagesOnPullUpAndReloadsOnPullDown() throws Exception {
        server.reply(P, true, orders("A1", "TRADE_FINISHED", "B2", "WAIT_BUYER_CONFIRM_GOODS"));
        ViewPager pager = open("all", 2);
        View all = page(pager, 0);
        FakeServer.waitFor(() -> rows(all).getChildCount() == 2);
        assertEquals(0, pager.getCurrentItem());
        View a = rows(all).getChildAt(0), b = rows(all).getChildAt(1);
        assertEquals("A1", text(a, R.id.myOrderItem_tvOrderNo));
        // Service and location are joined with no separator, and the payment gets a leading ￥.
        assertEquals("北京朝阳", text(a, R.id.myOrderItem_tvMyPosition));
        assertEquals("￥30", text(a, R.id.myOrderItem_tvInfactPayedMoney));
        // TRADE_FINISHED and WAIT_BUYER_CONFIRM_GOODS get different labels and colours.
        assertEquals("已完成", text(a, R.id.myorderItem_tvStatus));
        assertEquals("进行中", text(b, R.id.myorderItem_tvStatus));
        assertEquals(all.getResources().getColor(R.color.ff3e18), ((TextView) a.findViewById(R.id.myorderItem_tvStatus)).getCurrentTextColor());
        assertEquals(all.getResources().getColor(R.color.dbc4b5), ((TextView) b.findViewById(R.id.myorderItem_tvStatus)).getCurrentTextColor());

        Map<String, String> sent = pullUp(all);
        // After the initial page 1, the first pull-up asks for page 2 and sends the page's status
        // and login fields along.
        assertEquals("2", sent.get("page"));
        assertEquals("all", sent.get("status"));
        assertEquals("t-7", sent.get("token"));
        assertEquals("driver", sent.get("shop_type"));
        // The same two orders come back, so they are appended: 2 + 2 = 4 rows.
        FakeServer.waitFor(() -> rows(all).getChildCount() == 4);

        ((View) rows(all).getParent()).scrollTo(0, 0);
        // The list is back at the top, so the pull-down is accepted. It asks for page 1 and the
        // list returns to 2 rows, replaced rather than appended.
        assertEquals("1", next(() -> Pull.down(all.findViewById(R.id.myOrder_lvContent))).get("page"));
        FakeServer.waitFor(() -> rows(all).getChildCount() == 2);
    }

    @Test
    public void theTagPicksThePageAndEachPageAsksItsStatus() throws Exception {
        server.reply(P, true, orders("A1", "WAIT_SELLER_SEND_GOODS"));
        // "finished" opens at item 2 and "notfinished" at item 1; "all" opened at 0 in the
        // previous test.
        assertEquals(2, open("finished", 2).getCurrentItem());
        ViewPager pager = open("notfinished", 5);
        assertEquals(1, pager.getCurrentItem());
        for (int i = 0; i < 3; i++) {
            View p = page(pager, i);
            FakeServer.waitFor(() -> rows(p).getChildCount() == 1);
            View row = rows(p).getChildAt(0);
            // WAIT_SELLER_SEND_GOODS is shown with the same label and colour on every page.
            assertEquals("已经下单", text(row, R.id.myorderItem_tvStatus));
            assertEquals(p.getResources().getColor(R.color.c66cc99), ((TextView) row.findViewById(R.id.myorderItem_tvStatus)).getCurrentTextColor());
        }
        // The not-finished page sends status "incomplete" and the finished page sends
        // "TRADE_FINISHED".
        assertEquals("incomplete", pullUp(page(pager, 1)).get("status"));
        Map<String, String> sent = pullUp(page(pager, 2));
        assertEquals("TRADE_FINISHED", sent.get("status"));
        assertEquals("2", sent.get("page"));
    }

    @Test
    public void anEmptyOrFailedLaterPageStepsBackSoTheNextPullAsksItAgain() throws Exception {
        server.reply(P, true, orders("A1", "WAIT_SELLER_SEND_GOODS"));
        View all = page(open("all", 2), 0);
        FakeServer.waitFor(() -> rows(all).getChildCount() == 1);
        // An empty page 2 leaves the single row and toasts. The page number steps back, so the
        // next pull-up asks for 2 again instead of 3.
        server.reply(P, true, orders());
        assertEquals("2", pullUp(all).get("page"));
        FakeServer.waitFor(() -> "没有更多的数据了!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", pullUp(all).get("page"));
        assertEquals(1, rows(all).getChildCount());
        // The second empty reply toasts as well, making two toasts in all.
        FakeServer.waitFor(() -> ShadowToast.shownToastCount() == 2);
        // A failed reply toasts the server's message and also steps the page back, so page 2 is
        // asked for once more.
        server.reply(P, false, "服务器忙");
        assertEquals("2", pullUp(all).get("page"));
        FakeServer.waitFor(() -> "服务器忙".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", pullUp(all).get("page"));
    }

    @Test
    public void aReplyThatComesAfterTheScreenClosedIsDropped() throws Exception {
        server.reply(P, true, orders("A1", "WAIT_SELLER_SEND_GOODS"));
        ActivityController<MyOrderActivity> screen = Robolectric.buildActivity(MyOrderActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), MyOrderActivity.class).putExtra("tag", "notfinished")).setup();
        // "notfinished" builds all three pages, hence 3 requests before destroy.
        FakeServer.waitFor(() -> server.count(P) == 3);
        ViewPagerAdapter pages = (ViewPagerAdapter) ((ViewPager) screen.get().findViewById(R.id.myOrder_viewpager)).getAdapter();
        screen.pause().stop().destroy();
        String reply = orders("A1", "WAIT_SELLER_SEND_GOODS").toString();
        // Each page has its own allHandler. No assertion follows, so the test passes only if none
        // of the three late replies raises an exception.
        FakeServer.late(((MyOrderAll) pages.getItem(0)).allHandler, 1, reply);
        FakeServer.late(((MyOrderNotFinished) pages.getItem(1)).allHandler, 1, reply);
        FakeServer.late(((MyOrderFinished) pages.getItem(2)).allHandler, 1, reply);
    }

    @Test
    public void eachSearchKindFiltersTheAllListFromItsFirstPageAndPagesBelowIt() throws Exception {
        server.reply(P, true, orders("A1", "WAIT_SELLER_SEND_GOODS", "B2", "WAIT_SELLER_SEND_GOODS"));
        ViewPager pager = open("all", 2);
        View all = page(pager, 0);
        FakeServer.waitFor(() -> rows(all).getChildCount() == 2);
        // Paging to page 2 first lets the search show that it restarts from page 1.
        assertEquals("2", pullUp(all).get("page"));
        FakeServer.waitFor(() -> rows(all).getChildCount() == 4);
        // Spinner position i chooses keys[i], and the typed word is sent under that key.
        String[] keys = {"order_number", "time", "logistics_address"};
        String[] words = {"A100", "2024-05-01", "天津"};
        for (int i = 0; i < 3; i++) {
            server.reply(P, true, orders("S" + i, "WAIT_SELLER_SEND_GOODS"));
            pager.getRootView().findViewById(R.id.myOrder_imgSearch).performClick();
            View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.orderSearch_tvOk).getRootView();
            EditText word = (EditText) dialog.findViewById(R.id.orderSearch_etValue);
            // The dialog keeps the last word typed: it is empty on the first open and holds the
            // previous word after that.
            assertEquals(i == 0 ? "" : words[i - 1], word.getText().toString());
            ((Spinner) dialog.findViewById(R.id.orderSearch_spKind)).setSelection(i);
            // Idling the main looper lets the posted spinner selection take effect before the word
            // is typed and confirmed.
            shadowOf(Looper.getMainLooper()).idle();
            word.setText(words[i]);
            Map<String, String> sent = next(() -> dialog.findViewById(R.id.orderSearch_tvOk).performClick());
            assertEquals(words[i], sent.get(keys[i]));
            assertEquals("all", sent.get("status"));
            // Every search sends page 1 with status "all" and replaces the list with the single
            // row S<i>.
            assertEquals("1", sent.get("page"));
            String shown = "S" + i;
            FakeServer.waitFor(() -> rows(all).getChildCount() == 1
                    && shown.equals(text(rows(all).getChildAt(0), R.id.myOrderItem_tvOrderNo)));
        }
        server.reply(P, true, orders("T1", "WAIT_SELLER_SEND_GOODS"));
        // After a search, a pull-up keeps the last filter (logistics_address 天津), asks for page 2
        // and appends one row, giving 2.
        Map<String, String> sent = pullUp(all);
        assertEquals("2", sent.get("page"));
        assertEquals("天津", sent.get("logistics_address"));
        FakeServer.waitFor(() -> rows(all).getChildCount() == 2);
        server.reply(P, true, orders());
        // An empty page 3 keeps the 2 rows and shows the no-more toast.
        assertEquals("3", pullUp(all).get("page"));
        FakeServer.waitFor(() -> "没有更多的数据了!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, rows(all).getChildCount());
    }
}
