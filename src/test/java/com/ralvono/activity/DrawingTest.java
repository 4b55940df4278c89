/*
 * Runs the whole drawing path with rendering on, so pixels are real. The path goes: alice's chat
 * with bob opens, the attach-draw button starts the drawing screen, and a horizontal stroke is
 * drawn on it. The test then sends the drawing and checks the returned file, hands the result back
 * to the chat, and downloads the image bob is told about to sample two of its pixels.
 */
package com.ralvono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.extralibs.draw.DrawResult;
import com.ralvono.net.packet.PacketType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/** Job: a drawing made from the chat is saved as a JPEG, handed back, and sent to bob, whose copy shows its stroke. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
    @Rule public Harness h = new Harness();

    @Test
    public void aDrawingSentFromTheChatShowsItsStrokeToBob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        h.connect("alice");
        Harness.Client bob = h.peer("bob");
        VStackClient.getInstance().startChat(app, "bob", "Bob", null);
        // The chat screen is built from the intent that startChat queued on the shadow
        // application, not from a hand-made intent.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        chat.findViewById(R.id.btn_attach_draw).performClick();
        // This request intent is kept so the same one can be passed to receiveResult later,
        // pairing the result with the chat's request.
        Intent open = shadowOf(chat).getNextStartedActivityForResult().intent;
        // visible() attaches the window so the canvas is laid out; without it getWidth and
        // getHeight would give the stroke no length or row.
        GunDrawActivity draw = Robolectric.buildActivity(GunDrawActivity.class, open).setup().visible().get();
        View canvas = draw.findViewById(R.id.drawing);
        // The stroke runs along half the height, from x 0 to the full width; with an
        // 800-pixel-high canvas it lies on row 400. Only a down and an up event are sent, with no
        // moves in between.
        int y = canvas.getHeight() / 2;
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, canvas.getWidth(), y, 0));
        draw.findViewById(R.id.btn_send).performClick();

        // The result must be OK and carry a DrawResult whose file is non-empty and is named after
        // result.name; a name of "abc" must give "abc.jpg".
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        DrawResult result = (DrawResult) shadowOf(draw).getResultIntent().getSerializableExtra("image");
        assertTrue(new File(result.path).length() > 0);
        assertEquals(new File(result.path).getName(), result.name + ".jpg");

        // Feeding the result back to the chat is what makes it send the image; bob's packet is
        // awaited only after this.
        shadowOf(chat).receiveResult(open, Activity.RESULT_OK, shadowOf(draw).getResultIntent());
        Bitmap got;
        try (InputStream in = new URL(bob.await(PacketType.MESSAGE_FILE_URL).getString("url")).openStream()) {
            got = BitmapFactory.decodeStream(in);
        }
        // One column at half width is sampled twice: the middle row must be dark (red under 64)
        // and the row at one eighth of the height light (red over 192). For an 800-high image
        // these are rows 400 and 100.
        int x = got.getWidth() / 2;
        assertTrue(Color.red(got.getPixel(x, got.getHeight() / 2)) < 64); // the black stroke
        assertTrue(Color.red(got.getPixel(x, got.getHeight() / 8)) > 192); // on white
    }
}
