/*
 * Tests MainActivity's bottom navigation and pager. It also covers the scan flow from the "mine"
 * page: MainActivity starts ScanQrcodeActivity for a result, which in turn starts a capture
 * activity for a result. The captured text is passed back through both levels by hand. In one test
 * the result opens an order. In the other it is posted as a goods number, followed by a photo
 * taken, cropped and uploaded.
 */
package com.elretia.driver;

import static com.elretia.driver.MineFragmentTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;

import com.yalantis.ucrop.UCrop;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public FakeServer server = new FakeServer();

    @Test
    public void tabsAndPagesStayInStep() {
        MainActivity a = open(2);
        ViewPager pager = (ViewPager) a.findViewById(R.id.main_viewPager);
        BottomNavigationView nav = (BottomNavigationView) a.findViewById(R.id.main_navigation);
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(a.findViewById(R.id.plate_tvVersion));
        // Selecting the nav item moves the pager to page 1. Setting the pager back to 0 reselects
        // the platform item, so sync works in both directions.
        nav.setSelectedItemId(R.id.navigation_mine);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getChildAt(1).findViewById(R.id.mine_tvRoleName) != null);
        pager.setCurrentItem(0);
        assertEquals(R.id.navigation_plateform, nav.getSelectedItemId());
    }

    // 我的 → 扫一扫 → 扫码界面返回 text → 扫一扫把 result 交回 MineFragment
    private void scan(MainActivity main, int id, String text) {
        // Each hop is driven by hand: the started-for-result intent is taken from the shadow, the
        // next activity is built from it, and results are delivered with receiveResult.
        main.findViewById(id).performClick();
        Intent toScan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScanQrcodeActivity.class.getName(), toScan.getComponent().getClassName());
        ScanQrcodeActivity scan = Robolectric.buildActivity(ScanQrcodeActivity.class, toScan).setup().get();
        Intent toCapture = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals("com.elretia.driver.zxing.activity.CaptureActivity", toCapture.getComponent().getClassName());
        // Result type 1 with the text plays the capture screen's OK result. ScanQrcodeActivity
        // must then finish with the text under "result".
        shadowOf(scan).receiveResult(toCapture, Activity.RESULT_OK,
                new Intent().putExtra("result_type", 1).putExtra("result_string", text));
        assertTrue(scan.isFinishing());
        assertEquals(text, shadowOf(scan).getResultIntent().getStringExtra("result"));
        // Replays the scan screen's own result code and intent into MainActivity, matched against
        // the original request intent.
        shadowOf(main).receiveResult(toScan, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
    }

    @Test
    public void aBanfuScanOpensTheScannedOrder() {
        MainActivity main = open(1);
        scan(main, R.id.mine_llOrderBottom, "T20180101");
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("T20180101", detail.getStringExtra("orderNum"));
    }

    @Test
    public void aDriverScanBindsTakesAPhotoAndUploadsIt() throws Exception {
        // The storage permission is granted up front so the photo step is not stopped by a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The calls are chained, since reply returns the server itself. Two paths are registered:
        // the binding and the upload.
        server.reply("drisaogoods.html", true, "ok").reply("appwuliu.html", true, "上传成功");
        MainActivity main = open(2);
        scan(main, R.id.mine_imgBtnScan, "G-88");
        assertEquals("G-88", server.last("drisaogoods.html").get("goods_number"));
        // The binding request carries the scanned code and the token.
        assertEquals("t-7", server.last("drisaogoods.html").get("token"));
        assertEquals("G-88", Global.driverGoodNum);

        FakeServer.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera result comes back with null data. The crop request is expected next, under
        // UCrop's request code.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);

        // A real 4x4 PNG is written to the cache directory, so the crop result points at a
        // readable image file.
        File photo = new File(main.getCacheDir(), "cropped.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The cropped file's URI is returned under UCrop's output key. The upload must then carry
        // the bound goods number and a non-empty image field.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(photo)));
        FakeServer.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("G-88", server.last("appwuliu.html").get("goods_number"));
        assertTrue(server.last("appwuliu.html").get("image").length() > 0);
    }
}
