/*
 * Checks the comment list screen. It asks for the first page with the token and the role name,
 * shows one row per comment, reloads on pull-down and opens an order from a row. FakeServer
 * answers every request to P with the same two comments, so the row count shows whether a reload
 * replaced rows or added to them.
 */
package com.elretia.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserCommentActivityTest {
    private static final String P = "shop/rate-comment.html";
    @Rule
    public FakeServer server = new FakeServer();

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void commentsListReloadOnPullDownAndOpenTheirOrder() throws Exception {
        Global.token = "t-3";
        // userRoleName is what the request sends as shop_type.
        Global.userRoleName = "banfu";
        // The second comment holds only an order number and a star value, which checks that a row
        // is built even when fields are missing.
        server.reply(P, true, new JSONObject().put("comm", new JSONArray()
                .put(new JSONObject().put("order_number", "C1").put("name", "张三").put("created_time", "2024-05-01")
                        .put("star", "4").put("content", "很好"))
                .put(new JSONObject().put("order_number", "C2").put("star", "2"))));
        UserCommentActivity activity = Robolectric.buildActivity(UserCommentActivity.class).setup().get();
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.userComment_llContent);
        FakeServer.waitFor(() -> rows.getChildCount() == 2);
        Map<String, String> sent = server.last(P);
        assertEquals("t-3", sent.get("token"));
        assertEquals("banfu", sent.get("shop_type"));
        assertEquals("1", sent.get("pages"));
        View first = rows.getChildAt(0);
        assertEquals("C1", text(first, R.id.userComment_tvOrderNum));
        assertEquals("张三", text(first, R.id.userComment_tvUserName));
        assertEquals("2024-05-01", text(first, R.id.userComment_tvCommentDate));
        assertEquals("4", text(first, R.id.userComment_tvCommentScore));
        assertEquals("很好", text(first, R.id.userComment_tvContent));
        // The star string "4" is both shown as text and used to set the rating bar.
        assertEquals(4f, ((RatingBar) first.findViewById(R.id.userComment_rbItem)).getRating(), 0f);

        // Pull.down drags the list from its top and lets the delayed reload run.
        Pull.down(activity.findViewById(R.id.userComment_lvContent));
        // A second request that still leaves two rows, not four, shows that the refresh replaced
        // the list.
        FakeServer.waitFor(() -> server.count(P) == 2 && rows.getChildCount() == 2);
        // A refresh starts again at page 1.
        assertEquals("1", server.last(P).get("pages"));

        rows.getChildAt(1).findViewById(R.id.userComment_llOrderNo).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        // The tapped row's order number travels as the orderNum extra.
        assertEquals("C2", next.getStringExtra("orderNum"));
    }
}
