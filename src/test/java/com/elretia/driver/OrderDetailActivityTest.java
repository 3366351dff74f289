/*
 * Robolectric tests for OrderDetailActivity, which is opened with an orderNum extra, loads
 * inmydetails.html and lists the order's delivery rows. Global.userRoleName decides which blocks
 * and buttons the screen and each row show. A banfu binds a logistics number to a row by typing or
 * scanning it. A driver adds freight, uploads a row photo through the gallery and uCrop, or scans
 * a row. Each action reloads the detail, so tests wait for a new detail request and three rows
 * again before the next step.
 */
package com.elretia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elretia.driver.dialog.ConfirmDialogInput;
import com.elretia.driver.dialog.DialogImage;
import com.yalantis.ucrop.UCrop;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest {
    /**
     * ORDER is written with single quotes and turned into JSON in open(). Its three rows differ:
     * row 0 has a provider and phone but no goods number, row 1 has goods number 5551, and row 2
     * also has an image and is_repair 1.
     */
    private static final String DETAIL = "inmydetails.html", BIND = "shop/trade/saogoods.html",
            UPLOAD = "appwuliu.html", ORDER = "{'orderlist':{'order_number':'D100','status':'WAIT_SELLER_SEND_GOODS_BAN',"
            + "'count':3,'service':'北京','my_location':'朝阳','logistics_address':'天津站','allmoney':50,'payment':45,"
            + "'driver_name':'王师傅','banfu_name':'李师傅','list':[{'lid':7,'provider_name':'甲站','phone':'5550100','is_repair':0},"
            + "{'lid':8,'goods_number':'5551','is_repair':0},{'lid':9,'goods_number':'5552','image':'/p.jpg','is_repair':1}]}}";
    @Rule
    public FakeServer server = new FakeServer();

    @Before
    public void setUp() {
        Global.token = "t-9";
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    // As the order lists start it
    private OrderDetailActivity open(String role) throws Exception {
        Global.userRoleName = role;
        // Replacing each ' with " makes ORDER valid JSON.
        server.reply(DETAIL, true, new JSONObject(ORDER.replace('\'', '"')));
        OrderDetailActivity a = Robolectric.buildActivity(OrderDetailActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("orderNum", "D100")).setup().get();
        FakeServer.waitFor(() -> rows(a).getChildCount() == 3);
        return a;
    }

    private static LinearLayout rows(Activity a) {
        return (LinearLayout) a.findViewById(R.id.orderDetail_llDeliverList);
    }

    private static View v(Activity a, int row, int id) {
        return rows(a).getChildAt(row).findViewById(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int shown(View view) {
        return view.getVisibility();
    }

    private Map<String, String> next(String path, Runnable action) {
        // Counting before the action makes the wait match the request this action caused on that
        // path.
        int n = server.count(path);
        action.run();
        FakeServer.waitFor(() -> server.count(path) > n);
        return server.last(path);
    }

    private static void type(String value) {
        // Types into the newest input dialog and presses its sure button.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_confirm_input_val)).setText(value);
        d.findViewById(R.id.dialog_confirm_input_sure).performClick();
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_sure).performClick();
    }

    private static void toast(String text) {
        FakeServer.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Map<String, String> scan(Activity a, int row, String path, String code) {
        v(a, row, R.id.orderDetail_imgScan).performClick();
        // Scan opens ScanQrcodeActivity for result with request code 111. Feeding back a "result"
        // extra makes the screen post the code to path.
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ScanQrcodeActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(111, started.requestCode);
        return next(path, () -> shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("result", code)));
    }

    // gallery pick, then uCrop, then the upload
    private Map<String, String> upload(Activity a, View icon) throws Exception {
        icon.performClick();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery pick uses request code 1, and the picked file is then passed to uCrop under
        // UCrop.REQUEST_CROP.
        assertEquals(1, pick.requestCode);
        File photo = new File(a.getCacheDir(), "photo.png");
        // A real 4x4 PNG is written so that the file returned by the pick and the crop exists and
        // can be read.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // Clearing toasts makes the wait below match this upload's success toast rather than an
        // earlier one.
        ShadowToast.reset();
        Map<String, String> sent = next(UPLOAD, () -> shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(photo))));
        // Only a non-empty image field is required.
        assertTrue(sent.get("image").length() > 0);
        assertEquals("t-9", sent.get("token"));
        toast("上传成功");
        FakeServer.waitFor(() -> rows(a).getChildCount() == 3);
        return sent;
    }

    @Test
    public void theOrderShowsItsDeliveriesAndTheBlocksOfTheRole() throws Exception {
        OrderDetailActivity a = open("banfu");
        Map<String, String> sent = server.last(DETAIL);
        assertEquals("D100", sent.get("order_number"));
        assertEquals("banfu", sent.get("shop_type"));
        assertEquals("t-9", sent.get("token"));
        assertEquals("D100", text(a.getWindow().getDecorView(), R.id.orderDetail_tvOrderNum));
        // Status WAIT_SELLER_SEND_GOODS_BAN is shown as 进行中.
        assertEquals("进行中", text(a.getWindow().getDecorView(), R.id.orderDetail_btnStatus));
        assertEquals("北京朝阳", text(a.getWindow().getDecorView(), R.id.orderDetail_tvBeginAddress));
        assertEquals("天津站", text(a.getWindow().getDecorView(), R.id.orderDetail_tvEndAddress));
        // allmoney 50 becomes the delivery money and payment 45 the total.
        assertEquals("￥50", text(a.getWindow().getDecorView(), R.id.orderDetail_tvDeliverMoney));
        assertEquals("￥45", text(a.getWindow().getDecorView(), R.id.orderDetail_tvMoneyTotal));
        assertEquals("甲站", text(rows(a).getChildAt(0), R.id.orderDetailItem_tvDeliverName));
        // The contact phone is shown after two spaces.
        assertEquals("  5550100", text(rows(a).getChildAt(0), R.id.orderDetailItem_tvDeliverContract));
        // The shown index is 1-based, so row 1 reads "2".
        assertEquals("2", text(rows(a).getChildAt(1), R.id.orderDetailItem_tvIndex));
        assertEquals("5551", text(rows(a).getChildAt(1), R.id.orderDetailItem_tvGoodNum));
        // For a banfu, the edit button shows on row 0, which has no goods number, and not on row
        // 1.
        assertEquals(View.VISIBLE, shown(v(a, 0, R.id.orderDetailItem_imgEditGood)));
        assertEquals(View.GONE, shown(v(a, 1, R.id.orderDetailItem_imgEditGood)));
        // These ids are looked up on the whole activity, which returns the first match. For a
        // banfu, the driver name is shown and the banfu block hidden; for a driver it is the
        // reverse.
        TextView driver = (TextView) a.findViewById(R.id.orderDetailItem_tvDriverName);
        View banfu = (View) a.findViewById(R.id.orderDetailItem_tvBnaFuName).getParent().getParent();
        assertEquals("王师傅", driver.getText().toString());
        assertEquals(View.VISIBLE, shown((View) driver.getParent()));
        assertEquals(View.GONE, shown(banfu));
        // A banfu sees neither the freight button nor the upload button.
        assertEquals(View.GONE, shown(v(a, 1, R.id.orderDetailItem_btnAddFreight)));
        assertEquals(View.GONE, shown(v(a, 1, R.id.orderDetailItem_imgDriverUpload)));
        // Row 2 has an image, and tapping it opens a DialogImage.
        v(a, 2, R.id.orderDetailItem_imgDeliverImage).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogImage);
        // A pull-down sends the detail request again.
        next(DETAIL, () -> Pull.down(a.findViewById(R.id.orderDetail_pcfContent)));
        FakeServer.waitFor(() -> rows(a).getChildCount() == 3);

        OrderDetailActivity d = open("driver");
        assertEquals(View.GONE, shown((View) d.findViewById(R.id.orderDetailItem_tvDriverName).getParent()));
        assertEquals(View.VISIBLE, shown((View) d.findViewById(R.id.orderDetailItem_tvBnaFuName).getParent().getParent()));
        assertEquals("李师傅", text(d.getWindow().getDecorView(), R.id.orderDetailItem_tvBnaFuName));
        // For a driver, the upload button shows on rows 0 and 1, freight shows on row 1, and row 2
        // hides its scan button.
        assertEquals(View.VISIBLE, shown(v(d, 0, R.id.orderDetailItem_imgDriverUpload)));
        assertEquals(View.VISIBLE, shown(v(d, 1, R.id.orderDetailItem_imgDriverUpload)));
        assertEquals(View.VISIBLE, shown(v(d, 1, R.id.orderDetailItem_btnAddFreight)));
        assertEquals(View.GONE, shown(v(d, 2, R.id.orderDetail_imgScan)));
    }

    @Test
    public void aBanfuBindsOrScansALogisticsNumberForARow() throws Exception {
        OrderDetailActivity a = open("banfu");
        server.reply(BIND, true, "绑定成功");
        v(a, 0, R.id.orderDetailItem_imgEditGood).performClick();
        // A value with a letter is refused with a toast.
        type("12a");
        toast("不是数字!");
        v(a, 0, R.id.orderDetailItem_imgEditGood).performClick();
        // A numeric value only opens a confirm dialog; the bind request goes out on confirm and
        // carries the row's lid 7.
        type("12345");
        // Counting first makes the wait below match the reload caused by the bind.
        int loads = server.count(DETAIL);
        Map<String, String> sent = next(BIND, () -> confirm());
        assertEquals("D100", sent.get("order_number"));
        assertEquals("12345", sent.get("goods_number"));
        assertEquals("7", sent.get("lid"));
        toast("绑定成功");
        FakeServer.waitFor(() -> server.count(DETAIL) > loads && rows(a).getChildCount() == 3);

        int reloads = server.count(DETAIL);
        // Scanning row 1 sends the scanned code with lid 8 and needs no confirm step.
        sent = scan(a, 1, BIND, "888");
        assertEquals("888", sent.get("goods_number"));
        assertEquals("8", sent.get("lid"));
        assertEquals("D100", sent.get("order_number"));
        FakeServer.waitFor(() -> server.count(DETAIL) > reloads && rows(a).getChildCount() == 3);
    }

    @Test
    public void aDriverAddsFreightUploadsARowsPhotoAndScansARowForItsPhoto() throws Exception {
        OrderDetailActivity a = open("driver");
        server.reply("apppassport-udpaterepair", true, "ok").reply(UPLOAD, true, "上传成功")
                .reply("drisaogoods.html", true, "扫描成功");
        // a row without a logistics number yet still asks for the amount
        v(a, 0, R.id.orderDetailItem_btnAddFreight).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialogInput);
        v(a, 1, R.id.orderDetailItem_btnAddFreight).performClick();
        type("12.5");
        // The confirm sends row 1's goods number 5551 together with the amount.
        Map<String, String> sent = next("apppassport-udpaterepair", () -> confirm());
        assertEquals("5551", sent.get("goods_number"));
        assertEquals("12.5", sent.get("repair_money"));
        assertEquals("t-9", sent.get("token"));
        // Two detail requests in all: the open and the reload after the freight change.
        FakeServer.waitFor(() -> server.count(DETAIL) == 2 && rows(a).getChildCount() == 3);

        assertEquals("5551", upload(a, v(a, 1, R.id.orderDetailItem_imgDriverUpload)).get("goods_number"));

        // A driver's scan posts to drisaogoods.html; afterwards row 0's upload icon has the photo
        // drawable as its background.
        assertEquals("777", scan(a, 0, "drisaogoods.html", "777").get("goods_number"));
        ImageView icon = (ImageView) v(a, 0, R.id.orderDetailItem_imgDriverUpload);
        FakeServer.waitFor(() -> icon.getBackground() != null);
        assertEquals(R.drawable.photo, shadowOf(icon.getBackground()).getCreatedFromResId());
        // Row 0 now uploads under the scanned number 777.
        assertEquals("777", upload(a, icon).get("goods_number"));
    }
}
