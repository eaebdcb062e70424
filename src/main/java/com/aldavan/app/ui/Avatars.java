/*
 * Builds a square avatar view that is sizeDp on each side. A trimmed icon containing a slash or
 * ending in a listed lowercase image extension is loaded as a picture through Img with a path
 * resolved by Store.abs. Any other icon becomes centred text on a rounded two-colour gradient.
 */
package com.aldavan.app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldavan.app.core.Img;
import com.aldavan.app.core.Store;
import com.aldavan.app.core.Theme;
import com.aldavan.app.core.Ui;

/**
 * Avatar: emoji/text (a TextView on a gradient) OR an image when the string looks like an image path/file.
 * Empty -> the default emoji.
 */
public class Avatars {
    public static View view(Context ctx, String icon, int sizeDp) {
        String ic = icon == null ? "" : icon.trim();
        if (ic.length() == 0) ic = "\uD83C\uDF08";
        // Either test is enough: "pics/a" and "me.webp" load as images, while "me.PNG" stays text
        // because the extension match is case-sensitive.
        boolean looksImg = ic.contains("/") || ic.matches(".*\\.(png|jpg|jpeg|gif|webp|bmp)$");
        if (looksImg) {
            ImageView iv = new ImageView(ctx);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Img.load(Store.abs(ic), iv, Ui.dpi(ctx, sizeDp), 0, true);
            iv.setLayoutParams(Ui.lpdp(ctx, sizeDp, sizeDp));
            return iv;
        }
        // The text size is half the box, so a 48dp avatar draws 24-size text.
        TextView t = Ui.tv(ctx, ic, sizeDp * 0.5f, Theme.text, false);
        t.setGravity(Gravity.CENTER);
        // The corner radius scales with the box: 48 / 2.6 gives about 18.5.
        t.setBackground(Ui.gradient(new int[]{0xFFFFE9F1, 0xFFE8F1FF}, sizeDp / 2.6f, ctx));
        t.setLayoutParams(Ui.lpdp(ctx, sizeDp, sizeDp));
        return t;
    }
}
