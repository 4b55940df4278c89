package com.ralvono.view.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;

import com.ralvono.R;
import com.ralvono.activity.CusActionbarActivity;
import com.ralvono.listener.ChatActionListener;
import com.ralvono.util.AppState;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stickers and the chat bar: the drawer under the chat bar shows the keyboard's place, the sticker pane
 * or the attach pane, and closes when neither a pane nor the keyboard holds it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatInputPanelsTest {
    @Test
    public void drawerSwitchesBetweenKeyboardStickerAndAttachPanes() {
        CusActionbarActivity activity = Robolectric.buildActivity(CusActionbarActivity.class).setup().get();
        activity.setContentView(R.layout.azstack_activity_chat);
        AppState.prefs = activity.getSharedPreferences("test", 0);
        AppState.screenSize = new Point(320, 470);
        CusKeyboardWidget drawer = activity.findViewById(R.id.drawer);
        View stickers = activity.findViewById(R.id.v_sticker), attach = activity.findViewById(R.id.v_attach);
        ChatActionListener buttons = (ChatActionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ChatActionListener.class }, (proxy, method, args) -> null);
        ChatInputBarController controller = new ChatInputBarController(activity,
                (CusRelativeLayout) activity.findViewById(R.id.root_view), drawer, buttons, size -> { });

        // The keyboard opens the drawer; leaving for the sticker pane keeps it open.
        controller.onKeyboardShown();
        assertTrue(drawer.opened);
        activity.findViewById(R.id.menu_chat_attach_emoji).performClick();
        controller.onKeyboardHidden();
        ShadowLooper.idleMainLooper();
        assertTrue(drawer.opened);
        assertEquals(View.VISIBLE, stickers.getVisibility());
        assertEquals(View.GONE, attach.getVisibility());
        assertTrue(stickers.getHeight() > 0);

        activity.findViewById(R.id.menu_chat_attach_more).performClick();
        assertEquals(View.GONE, stickers.getVisibility());
        assertEquals(View.VISIBLE, attach.getVisibility());

        controller.resumeInput();
        ShadowLooper.idleMainLooper();
        assertFalse(drawer.opened);
        assertEquals(View.GONE, attach.getVisibility());
        assertEquals(drawer.getHeight(), activity.findViewById(R.id.v_keyboard_handle).getBottom());

        // The keyboard alone does not hold the drawer once it hides.
        controller.onKeyboardShown();
        controller.onKeyboardHidden();
        ShadowLooper.idleMainLooper();
        assertFalse(drawer.opened);
    }
}
