/*
 * Drives the join form. It picks the banfu role, then the driver role. Car rows appear only for
 * the driver role, and each required field produces its own toast when empty. The service area
 * comes from a list fetched once, and the date comes from a date picker. The test then checks
 * every field posted to the save path.
 */
package com.elretia.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JoinActivityTest {
    @Rule
    public FakeServer server = new FakeServer();

    private JoinActivity activity;

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private void join(String toast) {
        activity.findViewById(R.id.join_btnJoinUs).performClick();
        FakeServer.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Presses the dialog's positive button, then drains the main looper so the dialog's callback
     * has run before the next assertion.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * carRows is a visibility constant, View.GONE or View.VISIBLE, and it is applied to the three
     * car rows. The role images are compared by the drawable resource each background was created
     * from.
     */
    private void assertRole(int driverImage, int banfuImage, int carRows) {
        assertEquals(driverImage, shadowOf(activity.findViewById(R.id.join_imgvDriver).getBackground()).getCreatedFromResId());
        assertEquals(banfuImage, shadowOf(activity.findViewById(R.id.join_imgvBanfu).getBackground()).getCreatedFromResId());
        for (int row : new int[]{R.id.join_llCarPlate, R.id.join_llCarModels, R.id.join_llCarBuyDate}) {
            assertEquals(carRows, activity.findViewById(row).getVisibility());
        }
    }

    @Test
    public void applyingAsADriverSendsTheFormWithTheChosenAreaAndDate() throws Exception {
        server.reply("wap/appservi.html", true, new JSONArray()
                .put(new JSONObject().put("service", "长沙").put("ser_id", "7"))
                .put(new JSONObject().put("service", "株洲").put("ser_id", "8")));
        server.reply("wap/appsave.html", true, "申请已提交");
        activity = Robolectric.buildActivity(JoinActivity.class).setup().get();

        activity.findViewById(R.id.join_imgvBanfu).performClick();
        assertRole(R.drawable.join_driver, R.drawable.join_banfu_sel, View.GONE);
        // Validation stops at the first empty field: name, then service area, and later car model
        // and purchase date.
        join("请输入联系人姓名");
        field(R.id.join_etName).setText("张三");
        field(R.id.join_etMobile).setText("13800000003");
        field(R.id.join_etAddress).setText("长沙市");
        join("请选择服务地区!");

        // the areas come with the page's GET; once there a tap opens the picker
        FakeServer.waitFor(() -> field(R.id.join_etServiceArea).performClick());
        assertEquals(1, server.count("wap/appservi.html"));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second area. Its ser_id "8", not its name, is what the save request sends
        // as "service".
        shadowOf(picker).clickOnItem(1);
        ok(picker);
        assertEquals("株洲", field(R.id.join_etServiceArea).getText().toString());

        activity.findViewById(R.id.join_imgvDriver).performClick();
        assertRole(R.drawable.join_driver_sel, R.drawable.join_banfu, View.VISIBLE);
        join("请输入车型");
        field(R.id.join_etCarModels).setText("依维柯");
        field(R.id.join_etCarPlate).setText("湘A12345");
        join("请选择购车日期");
        field(R.id.join_etCarBuyDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so month index 2 appears as 3 in the field text,
        // with no zero padding.
        date.updateDate(2019, 2, 5);
        ok(date);
        assertEquals("2019-3-5", field(R.id.join_etCarBuyDate).getText().toString());

        // With every field filled, the toast is the message of the server's success reply.
        join("申请已提交");
        Map<String, String> sent = server.last("wap/appsave.html");
        assertEquals("driver", sent.get("shop_type"));
        assertEquals("张三", sent.get("company_contacts"));
        assertEquals("13800000003", sent.get("company_cmobile"));
        assertEquals("长沙市", sent.get("company_addr"));
        assertEquals("8", sent.get("service"));
        assertEquals("依维柯", sent.get("model"));
        assertEquals("湘A12345", sent.get("carnum"));
        assertEquals("2019-3-5", sent.get("car_time"));
    }
}
