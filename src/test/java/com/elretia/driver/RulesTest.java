/*
 * Unit checks for the helpers the screens rely on: the Des round trip, JsonUtil's map and list
 * parsing, ValidateUtil's input rules and Global.checkLogin's handling of failure messages. The
 * last test builds a fresh plain Activity for each case, so each case's toast, started intent and
 * finishing state are checked on their own.
 */
package com.elretia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.elretia.driver.util.Des;
import com.elretia.driver.util.JsonUtil;
import com.elretia.driver.util.ValidateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void desRoundTrips() {
        String text = "login_account=13800000001&company_addr=长沙市 岳麓区";
        String secret = Des.encrypt(text);
        // The cipher text must contain none of the Chinese plain text and no line break, so it
        // travels as a single line.
        assertFalse(secret.contains("长沙") || secret.contains("\n"));
        assertEquals(text, Des.decrypt(secret));
        // Empty input decrypts to an empty string instead of failing.
        assertEquals("", Des.decrypt(""));
    }

    @Test
    public void jsonKeepsNestingAndNullAndToleratesNonJson() {
        Map<String, Object> map = JsonUtil.Json2Map(
                "{\"state\":\"success\",\"message\":{\"list\":[{\"id\":3}],\"none\":null}}");
        assertEquals("success", map.get("state"));
        // Nested objects come back as values whose toString is JSON again, so they are parsed in a
        // second step.
        Map<String, Object> message = JsonUtil.Json2Map(map.get("message").toString());
        assertNull(message.get("none"));
        // A JSON null is kept as a key with a null value and is not dropped.
        assertTrue(message.containsKey("none"));
        List<Map<String, Object>> list = JsonUtil.GetMapList(message.get("list").toString());
        // The id must come back as an Integer, because 3 boxed as a Long or held as a String would
        // not equal it.
        assertEquals(3, list.get(0).get("id"));
        // Non-JSON replies, such as an error page or a bare status word, give empty results
        // instead of exceptions.
        assertTrue(JsonUtil.Json2Map("<html>500</html>").isEmpty());
        assertTrue(JsonUtil.GetMapList("nosignin").isEmpty());
    }

    @Test
    public void inputChecks() {
        // A mobile number needs exactly 11 digits: 10 digits, 12 digits or a letter all fail.
        assertTrue(ValidateUtil.isMobile("13800000001"));
        assertFalse(ValidateUtil.isMobile("1380000000"));
        assertFalse(ValidateUtil.isMobile("138000000012"));
        assertFalse(ValidateUtil.isMobile("1380000000a"));
        // Verification codes must be exactly 6 characters long; passwords take 6 to 16.
        assertTrue(ValidateUtil.valVCodeLen("123456"));
        assertFalse(ValidateUtil.valVCodeLen("12345"));
        assertFalse(ValidateUtil.valVCodeLen("1234567"));
        assertFalse(ValidateUtil.valPwdLen("12345"));
        assertTrue(ValidateUtil.valPwdLen("123456"));
        assertTrue(ValidateUtil.valPwdLen("1234567890123456"));
        assertFalse(ValidateUtil.valPwdLen("12345678901234567"));
        // A number is digits with at most one decimal point.
        assertTrue(ValidateUtil.isNumber("12"));
        assertTrue(ValidateUtil.isNumber("12.5"));
        assertFalse(ValidateUtil.isNumber("1.2.5"));
        assertFalse(ValidateUtil.isNumber("12a"));
    }

    @Test
    public void aLostSessionGoesBackToLoginOtherFailuresOnlyToast() {
        // These three codes mean the session is gone: each one toasts, opens LoginActivity and
        // finishes the activity.
        for (String lost : new String[]{"nosignin", "nouser", "illegaluser"}) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Global.checkLogin(activity, lost);
            assertEquals("您未登录或登录失效，请重新登录!", ShadowToast.getTextOfLatestToast());
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Any other message is toasted as it is, with no navigation.
        Global.checkLogin(activity, "余额不足");
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
