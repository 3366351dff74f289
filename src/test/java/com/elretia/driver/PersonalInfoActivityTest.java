/*
 * Drives PersonalInfoActivity against FakeServer: the profile reply arrives DES-encrypted and must
 * be decrypted and shown field by field. Edits and the avatar go out through appsave, and the
 * login-password row hands over to ChangeLoginPwdActivity. Every test starts from open(), which
 * sets the token and the driver role that the requests and the driver section depend on. Global is
 * static, so a role changed inside a test stays changed until the next open() sets it back.
 */
package com.elretia.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elretia.driver.util.Des;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {
    /**
     * Each reply must be registered before the activity is built, because the profile request goes
     * out during setup.
     */
    @Rule
    public FakeServer server = new FakeServer();
    private PersonalInfoActivity a;

    @Before
    public void open() throws Exception {
        Global.token = "t-7";
        Global.userRole = Global.USER_ROLE_DRIVER;
        // The profile payload is encrypted with the same Des helper the app uses, so the screen
        // shows these values only if it decrypts the reply.
        server.reply("appunpdate", true, Des.encrypt(new JSONObject().put("shopuser_name", "王五")
                .put("mobile", "13800000002").put("shop_addr", "北京").put("service", "朝阳区")
                .put("model", "解放").put("carnum", "京A123").put("car_time", "2020-01-02").toString()));
        server.reply("appsave", true, "保存成功");
        a = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        // Loading is asynchronous, and a filled buy date is taken as the sign that the profile
        // reply has been applied.
        FakeServer.waitFor(() -> text(R.id.personal_tvBuyDate).length() > 0);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheProfileAndSavesTheAddress() {
        assertEquals("t-7", server.last("appunpdate").get("token"));
        // Joining the seven fields with spaces checks all of them, and their order, in one
        // assertion.
        assertEquals("王五 13800000002 北京 朝阳区 解放 京A123 2020-01-02", text(R.id.personal_tvContract) + " "
                + text(R.id.personal_tvMobile) + " " + text(R.id.personal_tvAddress) + " "
                + text(R.id.personal_tvServiceAddress) + " " + text(R.id.personal_tvCarModel) + " "
                + text(R.id.personal_tvCarPlate) + " " + text(R.id.personal_tvBuyDate));
        assertEquals(View.VISIBLE, a.findViewById(R.id.personal_llDriver).getVisibility());

        a.findViewById(R.id.personal_tvAddress).performClick();
        // The address row opens an input dialog, and its views are reached through the decor view
        // of the latest dialog.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.dialog_confirm_input_val)).setText("上海");
        dialog.findViewById(R.id.dialog_confirm_input_sure).performClick();
        // The request is checked right after the click and before the toast wait, so it must
        // already have been sent by then.
        assertEquals("上海", server.last("appsave").get("company_addr"));
        FakeServer.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("上海", text(R.id.personal_tvAddress));

        // 板夫没有车辆信息
        Global.userRole = Global.USER_ROLE_BANFU;
        // A fresh activity is needed because the driver section's visibility is read straight
        // after setup, without waiting for the profile reply.
        a = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.personal_llDriver).getVisibility());
    }

    @Test
    public void theCroppedAvatarIsKeptInDownloadsAndUploaded() throws Exception {
        // Granted first so that the avatar flow can write its copy into the public Downloads
        // directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picked = new File(a.getCacheDir(), "picked.png");
        // An 8x8 image is enough to give the pick result a real file to point to.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picked);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // listFiles returns null for a missing directory, so the directory is created here before
        // the search below.
        downloads.mkdirs();

        a.findViewById(R.id.personal_imgUserFace).performClick();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
        // Feeding the pick result back makes the activity start the crop step with the chosen
        // image.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(Uri.fromFile(picked), crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // Both aspect extras must be 1 for a square crop; the default of 0 would fail the check if
        // an extra were absent.
        assertEquals(1f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(1f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        Uri out = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop activity is only started as an intent and never runs, so the test writes the
        // cropped file itself at the output URI the app chose.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(out.getPath()));
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));

        Map<String, String> sent = server.last("appsave");
        assertEquals("t-7", sent.get("token"));
        // Only a non-empty shop_logo is required, so the test does not depend on how the image is
        // encoded.
        assertTrue(sent.get("shop_logo").length() > 0);
        FakeServer.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The copy's name ends with an underscore plus the crop file's name, so something is put
        // in front of it. Equal lengths show that the whole file was copied.
        File[] copies = downloads.listFiles((d, n) -> n.endsWith("_" + out.getLastPathSegment()));
        assertEquals(new File(out.getPath()).length(), copies[0].length());
    }

    @Test
    public void setsTheLoginPasswordWithTheOldOne() {
        a.findViewById(R.id.personal_llSettingLoginPwd).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChangeLoginPwdActivity.class.getName(), next.getComponent().getClassName());
        // Registered only after the tap, because the password request is not sent until the submit
        // below.
        server.reply("passport/appupdate", true, "ok");
        ChangeLoginPwdActivity c = Robolectric.buildActivity(ChangeLoginPwdActivity.class, next).setup().get();
        EditText old = (EditText) c.findViewById(R.id.changLoginPwd_etOldPwd);
        // The old-password row is visible, so this change requires the old password.
        assertEquals(View.VISIBLE, ((View) old.getParent()).getVisibility());
        // The ampersand and the equals sign check that the value reaches the server whole and is
        // not split into extra parameters.
        old.setText("old&12=3");
        ((EditText) c.findViewById(R.id.changLoginPwd_etNewPwd)).setText("new123");
        ((EditText) c.findViewById(R.id.changLoginPwd_etSurePwd)).setText("new123");
        c.findViewById(R.id.changepwd_btnSubmit).performClick();

        Map<String, String> sent = server.last("passport/appupdate");
        assertEquals("old&12=3", sent.get("login_password_old"));
        assertEquals("new123", sent.get("login_password"));
        assertEquals("new123", sent.get("psw_confirm"));
        // After a successful change the activity finishes and sends the user to LoginActivity.
        FakeServer.waitFor(c::isFinishing);
        assertEquals("密码修改成功，请重新登录!", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }
}
