package com.ralvono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.extralibs.draw.DrawResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job: the drawing screen saves the drawing as a JPEG and hands back its path and name. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
    @Rule public Harness h = new Harness();

    @Test
    public void sentDrawingIsSavedAndHandedBack() {
        GunDrawActivity draw = Robolectric.buildActivity(GunDrawActivity.class).setup().visible().get();
        draw.findViewById(R.id.btn_send).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        DrawResult result = (DrawResult) shadowOf(draw).getResultIntent().getSerializableExtra("image");
        assertTrue(new File(result.path).length() > 0);
        assertEquals(new File(result.path).getName(), result.name + ".jpg");
    }
}
