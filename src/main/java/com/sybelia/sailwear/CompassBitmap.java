package com.sybelia.sailwear;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Draws the compass drawable, rotated by a bearing, with a text label rendered on top.
 */
public class CompassBitmap {

    private Bitmap compassBitmap;
    private Context context;
    private int bitmapHeight;
    private int bitmapWidth;


    public CompassBitmap(Context context) {
        super();
        this.context = context;
        compassBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.compass);
        bitmapHeight = compassBitmap.getHeight();
        bitmapWidth = compassBitmap.getWidth();
    }

    // Converts a view to a bitmap
    private Bitmap renderViewToBitmap(final View view) {
        // UNSPECIFIED lets the view take its natural size; it must be laid out at that size before
        // draw() paints anything.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(0, 0, width, height);
        view.draw(canvas);
        return bitmap;
    }

    public Bitmap createLabeledBitmap (final String text, float bearing) {
        Bitmap newBitmap;
        Bitmap tempBitmap;

        tempBitmap = compassBitmap;

        // A rotated bitmap grows to the bounding box of the rotation, so a 100x100 compass at 45
        // degrees becomes about 142x142. All later sizes therefore come from tempBitmap.
        if (bearing != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(bearing);
            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
        }

        // Blank bitmap of the same size and config; the compass is drawn first, then the label
        // over it.
        newBitmap = Bitmap.createBitmap(tempBitmap.getWidth(), tempBitmap.getHeight(),
                tempBitmap.getConfig());
        Canvas tempCanvas = new Canvas(newBitmap);

        // The TextView below will be rendered to a bitmap, and then drawn
        // to the canvas on top of the compass image.

        final TextView textView = (TextView) ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.cog_textview, null);
        // Font size based on the selected compass bitmap
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(compassBitmap.getHeight(),
                compassBitmap.getWidth()) / 8f);

        textView.setText(text);

        // Get the TextView, render it to a bitmap, and draw it on top of the
        // other bitmap
        Bitmap image = renderViewToBitmap(textView);

        float widthDiff = (tempBitmap.getWidth() - image.getWidth())/2;
        // The label is centred, then pushed down by a share of the unrotated gap. With a 180 px
        // compass, 180/8 = 22.5 px text and a 20 px label, this is 80 + 160/4.5, about 115.6.
        // widthDiff uses integer division, so it is whole pixels.
        float heightDiff = (tempBitmap.getHeight()- image.getHeight()) / 2 + (compassBitmap.getHeight() - image.getHeight()) / 4.5f;
        tempCanvas.drawBitmap(tempBitmap, 0, 0, null);
        tempCanvas.drawBitmap(image, widthDiff, heightDiff, null);
        return newBitmap;
    }

    public Bitmap scaleToView(View view) {
        // Calculate the size of the compass image
        // Scale the compass down to fit within three quarters of the view
        if (view.getWidth() != 0 && view.getHeight() != 0) {
            // A zero-sized view, before layout, returns the bitmap unchanged. Example: a 400x300
            // view gives 300x225 and a 225x225 square. bitmapHeight and bitmapWidth keep the
            // decoded size and are not updated here.
            int measuredWidth = Math.max(view.getWidth() / 4 * 3, 3);
            int measuredHeight = Math.max(view.getHeight() / 4 * 3, 3);

            if (bitmapHeight > measuredHeight || bitmapWidth > measuredWidth) {
                int size = Math.min(measuredHeight, measuredWidth);
                // Always square, with filtering off; compassBitmap is replaced, so later calls
                // start from this copy.
                compassBitmap = Bitmap.createScaledBitmap(compassBitmap, size, size, false);
            }
        }
        return compassBitmap;
    }
}
