/*
 * Opens the share screen with a small internal photo and checks that the image and the send label
 * are shown. It then follows the terms link and checks that the terms text contains all seven term
 * strings in their listed order.
 */
package com.dratero.sexlogcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratero.sexlogcam.utils.FileUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TermsActivityTest {

    @Test
    public void shareScreenShowsThePhotoAndItsTermsLinkShowsTheSevenTexts() throws Exception {
        // Writes a 40x20 JPEG named IMG_1.jpg into the app image folder as the photo to share.
        File photo = CameraActivityTest.jpeg(new File(FileUtils.getImageFolder(RuntimeEnvironment.getApplication()), "IMG_1.jpg"), 40, 20, 0);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)).putExtra("chamada_interna", true);
        Activity share = Robolectric.buildActivity(DrateroShareActivity.class, intent).setup().get();
        assertNotNull(((ImageView) share.findViewById(R.id.sexshared_image)).getDrawable());
        assertEquals(share.getString(R.string.enviar), ((Button) share.findViewById(R.id.sexlogshare_btnShare)).getText().toString());

        share.findViewById(R.id.sexlogshare_txtAcceptTerms).performClick();
        // Builds the terms screen from the intent that the link started.
        Activity terms = Robolectric.buildActivity(DrateroTermsActivity.class, shadowOf(share).getNextStartedActivity()).setup().get();
        String text = ((TextView) terms.findViewById(R.id.dratero_terms_text)).getText().toString();
        int[] ids = { R.string.dratero_terms_1, R.string.dratero_terms_2, R.string.dratero_terms_3, R.string.dratero_terms_4,
                R.string.dratero_terms_5, R.string.dratero_terms_6, R.string.dratero_terms_7 };
        int from = 0;
        for (int id : ids) {
            // Each resource is parsed as HTML and trimmed, so it can be compared with the plain
            // text the screen displays.
            String part = Html.fromHtml(terms.getString(id)).toString().trim();
            // Each part must appear at or after the end of the previous match, which enforces the
            // order; the part's text is the failure message.
            assertTrue(part, text.indexOf(part, from) >= from);
            from = text.indexOf(part, from) + part.length();
        }
    }
}
