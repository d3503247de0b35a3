/*
 * Computes how far an icon must be shrunk so its visible shape fits a fixed area budget, and
 * renders icons as translucent white tiles over a blurred rounded-square background.
 * adaptiveIconToIosStyledBitmap is the entry point: it keeps one static IOSNormalizer and
 * background sized to the last requested size, sizes the icon with getScale, draws it centred, and
 * passes the result to convertToIosLiquidStyle, which tints it with tintBitmapWithColor and stacks
 * background, tint and a top highlight. getScale measures non-adaptive icons by drawing them into
 * a reused alpha-only bitmap, tracing each row's left and right edges and making those edges
 * convex, while adaptive icons are measured from their mask and the result is cached.
 * convertToIosLiquidStyle reads the static normalizer's background, so it needs a prior
 * adaptiveIconToIosStyledBitmap call for the same size.
 */
package com.welrovan.smart.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.blur.BlurLayout;

import java.nio.ByteBuffer;

public class IOSNormalizer {

    /** Ratio of icon visible area to full icon size for a circle shape */
    private static final float CIRCLE_AREA_BY_RECT = 0.7853982f;

    /**
     * Budgets for visible area as a fraction of the whole drawing area: round shapes get
     * MAX_CIRCLE_AREA_FACTOR, fuller shapes get MAX_SQUARE_AREA_FACTOR plus a bonus from
     * LINEAR_SCALE_SLOPE, as chosen in getScale.
     */
    private static final float MAX_CIRCLE_AREA_FACTOR = 0.6597222f;
    private static final float MAX_SQUARE_AREA_FACTOR = 0.6510417f;

    /**
     * Added per unit of empty bounding-box fraction: a shape filling 80% of its box gets 0.2 ×
     * 0.040449437 ≈ 0.0081 more budget than a full square.
     */
    private static final float LINEAR_SCALE_SLOPE = 0.040449437f;

    /**
     * Threshold for considering alpha to be "visible" while checking for a valid icon.
     */
    private static final int MIN_VISIBLE_ALPHA = 40;

    /**
     * Read by normalizeAndWrapToAdaptiveIcon on Android O and later; when false that method
     * returns the icon unchanged with a scale of 1.
     */
    public static boolean NORMALISED_ADAPTIVE_ICON = true;
    private static final String TAG = "IconNormalizer";

    private static final float SCALE_NOT_INITIALIZED = 0f;

    private static final boolean DEBUG = false;
    /**
     * Used by the static rendering methods; replaced whenever a different size is requested, which
     * also discards its cached adaptive scale.
     */
    private static IOSNormalizer normalizer;

    private final Bitmap mBitmap;
    private final Canvas mCanvas;
    private final Rect mBounds;
    private final byte[] mPixels;
    /**
     * Twice the constructor's size; the scratch bitmap's side and the largest width or height a
     * drawable is measured at.
     */
    private final int mMaxSize;
    // for each y, stores the left-most and right-most x which are non-transparent
    private final float[] mLeftBorder, mRightBorder;
    /**
     * Static, so every instance wraps non-adaptive icons in the same mutated drawable, and each
     * wrap replaces the icon held by its foreground.
     */
    private static Drawable mWrapperIcon;
    /**
     * Scale of the first adaptive icon this instance measures; stays SCALE_NOT_INITIALIZED until
     * then and is reused for every later adaptive icon, whatever its mask.
     */
    private float mAdaptiveIconScale;
    /**
     * Mask insets as fractions of the side, kept with mAdaptiveIconScale so cached calls can still
     * fill outBounds.
     */
    private final RectF mAdaptiveIconBounds;

    float density;

    public IOSNormalizer(Context context, int maxSize) {
        Resources res = context.getResources();
        density = res.getDisplayMetrics().density;
        mMaxSize = 2 * maxSize;
        // ALPHA_8 stores one byte per pixel, so mPixels holds exactly one copy of the bitmap and
        // the border arrays get one entry per row.
        mBitmap = Bitmap.createBitmap(mMaxSize, mMaxSize, Bitmap.Config.ALPHA_8);
        mCanvas = new Canvas(mBitmap);
        mPixels = new byte[mMaxSize * mMaxSize];
        mLeftBorder = new float[mMaxSize];
        mRightBorder = new float[mMaxSize];
        mBounds = new Rect();
        mAdaptiveIconBounds = new RectF();
        mAdaptiveIconScale = SCALE_NOT_INITIALIZED;
    }

    /**
     * Blurred background for this instance's size; its width decides whether
     * adaptiveIconToIosStyledBitmap rebuilds the normalizer.
     */
    Bitmap backgroundBitmap;

    public static void updateSize(int cellSize) {
    }

    /**
     * Fills the rounded square with the wallpaper-derived color at reduced opacity, blurs it, then
     * draws the blurred copy over a one-pixel white outline of the same shape on a fresh bitmap.
     */
    public static Bitmap genreateBackgroubdBitmap(Context context, int size) {

        // Create a mutable bitmap
        Bitmap background = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Path path = createIosSquirclePath(size);

        Canvas canvas = new Canvas(background);

        // Paint for the semi-transparent background
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(BlurLayout.mWallBackgroundColor);
        // Must follow setColor, which also sets alpha; 110 of 255 leaves the fill about 43%
        // opaque.
        fillPaint.setAlpha(110);
        canvas.drawColor(Color.TRANSPARENT);

        // Draw background path
        canvas.drawPath(path, fillPaint);

        canvas.save();
        canvas.clipPath(path);
        canvas.restore();

        Bitmap tempImg = IOSStyling.blurBitmap(context, background, 20f);

        // Create final bitmap
        Bitmap finalBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas finalCanvas = new Canvas(finalBitmap);

        // Stroke paint
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);
        strokePaint.setColor(Color.WHITE);

        // The outline is drawn first, so the blurred fill is composited on top of it.
        finalCanvas.drawPath(path, strokePaint);
        finalCanvas.drawBitmap(tempImg, 0, 0, null);

        return finalBitmap;
    }


    /**
     * Builds a rounded square whose corner radius is a quarter of the side; for size 100 the
     * corners have radius 25.
     */
    public static Path createIosSquirclePath(int size) {

        float cornerRadius = size * 0.250f;

        RectF rect = new RectF(0, 0, size, size);

        Path path = new Path();
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);

        return path;
    }


    /**
     * Returns the scale needed so that the visible area, relative to {@param size}, does not
     * exceed the allowed area factor for its shape.
     */
    private static float getScale(float area, float boundingArea, float size) {
        // Picks the budget from how much of its bounding box the shape fills, then takes a square
        // root because area grows with the square of the scale. Example: a shape filling its whole
        // box and the whole drawing area has ratio 1, budget 0.6510417 and scale √0.651 ≈ 0.807;
        // shapes already under budget keep scale 1.
        float minAreaFactor = area / boundingArea < CIRCLE_AREA_BY_RECT
                ? MAX_CIRCLE_AREA_FACTOR
                : ((1 - area / boundingArea) * LINEAR_SCALE_SLOPE + MAX_SQUARE_AREA_FACTOR);
        float scale = 1;
        if (area / size > minAreaFactor) {
            scale = (float) Math.sqrt(minAreaFactor / (area / size));
        }

        return scale;
    }


    /**
     * Measures an adaptive icon by its mask rather than its pixels, turning the mask into a Region
     * at size × size whose bounds and area drive the result.
     */
    public static float normalizeAdaptiveIcon(Drawable d, int size, RectF outBounds) {
        // The drawable's bounds are borrowed for the measurement and restored before returning.
        Rect tmpOldBounds = new Rect(d.getBounds());
        d.setBounds(0, 0, size, size);

        Path mask = ((AdaptiveIconDrawable) d).getIconMask();
        Region region = new Region();
        region.setPath(mask, new Region(0, 0, size, size));


        Rect r = region.getBounds();
        int area = GraphicsUtils.getArea(region);
        if (outBounds != null) {
            // Insets from each edge as fractions of size; a mask spanning 10 to 90 at size 100
            // gives 0.1 on every side.
            outBounds.set(
                    ((float) r.left) / size,
                    ((float) r.top) / size,
                    1 - (((float) r.right) / size),
                    1 - (((float) r.bottom) / size));
        }
        d.setBounds(tmpOldBounds);
        // Passing area as both area and bounding area makes the fill ratio 1, so the square budget
        // always applies and only the mask's share of size² matters.
        return getScale(area, area, size * size);
    }

    /**
     * Synchronized because every call reuses the same scratch bitmap, pixel array and border
     * arrays.
     */
    public synchronized float getScale(Drawable d, RectF outBounds) {
        if (!Utilities.ATLEAST_O || !(d instanceof AdaptiveIconDrawable)) {
            int width = d.getIntrinsicWidth();
            int height = d.getIntrinsicHeight();

            if (width > 0 && height > 0) {
                // Scale the icon down proportionally if it does not fit
                if (width > mMaxSize || height > mMaxSize) {
                    // Keeps the aspect ratio: 300 × 150 with mMaxSize 200 becomes 200 × 100.
                    int max = Math.max(width, height);
                    width = width * mMaxSize / max;
                    height = mMaxSize * height / max;
                }
            } else {
                // A dimension reported as zero or negative, such as -1, is measured at mMaxSize.
                if (width <= 0 || width > mMaxSize) {
                    width = mMaxSize;
                }
                if (height <= 0 || height > mMaxSize) {
                    height = mMaxSize;
                }
            }

            // Clearing first keeps the previous icon's pixels out of the scan.
            mBitmap.eraseColor(Color.TRANSPARENT);
            d.setBounds(0, 0, width, height);
            d.draw(mCanvas);

            // The scan below reads mPixels as rows of mMaxSize bytes, taking width bytes and then
            // skipping offset to reach the next row.
            ByteBuffer buffer = ByteBuffer.wrap(mPixels);
            buffer.rewind();
            mBitmap.copyPixelsToBuffer(buffer);


            int topY = -1;
            int bottomY = -1;
            int leftX = mMaxSize + 1;
            int rightX = -1;
            int index = 0;
            int offset = mMaxSize - width;
            for (int y = 0; y < height; y++) {
                int firstX = -1;
                int lastX = -1;
                for (int x = 0; x < width; x++) {
                    // Alpha must exceed 40 of 255, so nearly transparent pixels do not widen the
                    // measured shape.
                    if ((mPixels[index++] & 0xFF) > MIN_VISIBLE_ALPHA) {
                        if (firstX == -1) {
                            firstX = x;
                        }
                        lastX = x;
                    }
                }
                index += offset;
                // Rows with no visible pixel store -1 in both arrays, which later loops treat as
                // empty.
                mLeftBorder[y] = firstX;
                mRightBorder[y] = lastX;

                // Check if this row contains non-transparent pixels
                if (firstX != -1) {
                    if (topY == -1) {
                        topY = y;
                    }
                    bottomY = y;
                    leftX = Math.min(leftX, firstX);
                    rightX = Math.max(rightX, lastX);
                }
            }
            // Nothing visible: no shrinking, and outBounds is left untouched.
            if (topY == -1 || rightX == -1) {
                return 1;
            }
            // Left edges must have rising slopes and right edges falling ones, hence the opposite
            // signs.
            convertToConvexArray(mLeftBorder, 1, topY, bottomY);
            convertToConvexArray(mRightBorder, -1, topY, bottomY);

            // Area of the rectangle required to fit the convex shape
            int rectArea = (bottomY + 1 - topY) * (rightX + 1 - leftX);
            // Counts pixels inside the convex outline row by row; empty rows inside the shape were
            // filled in by convertToConvexArray, so they count too.
            float convexArea = 0;
            for (int y = 0; y < height; y++) {
                if (mLeftBorder[y] > -1) {
                    convexArea += mRightBorder[y] - mLeftBorder[y] + 1;
                }
            }
            mBounds.left = leftX;
            mBounds.right = rightX;
            mBounds.top = topY;
            mBounds.bottom = bottomY;

            // Insets are fractions of the measured width and height, not of mMaxSize.
            if (outBounds != null) {
                outBounds.set(
                        ((float) mBounds.left) / width,
                        ((float) mBounds.top) / height,
                        1 - (((float) mBounds.right) / width),
                        1 - (((float) mBounds.bottom) / height));
            }
            // The drawing area is width × height, so a small logo inside a large transparent
            // drawable needs no shrinking.
            return getScale(convexArea, rectArea, height * width);
        }
        // Adaptive icons get one mask-based scale per instance, measured at mMaxSize on first use.
        if (mAdaptiveIconScale == SCALE_NOT_INITIALIZED) {
            mAdaptiveIconScale = normalizeAdaptiveIcon(d, mMaxSize, mAdaptiveIconBounds);
            android.util.Log.e("AA", "mAdaptiveIconScale=>" + mAdaptiveIconScale);
        }
        if (outBounds != null) {
            outBounds.set(mAdaptiveIconBounds);
        }
        return mAdaptiveIconScale;
    }

    /**
     * Modifies {@param xCoordinates} so that the border between {@param topY} and
     * {@param bottomY} becomes convex, interpolating linearly between the kept points.
     *
     * @param sign 1 if it is left border, -1 if it is right border.
     */
    private static void convertToConvexArray(float[] xCoordinates, int sign, int topY, int bottomY) {
        // angles[i] holds the slope of the chord starting at row i, consulted when backtracking.
        float[] angles = new float[xCoordinates.length - 1];

        // Force the border to be convex by scanning from top to bottom and remove any sharp
        // inward turns.
        float lastAngle = Float.MAX_VALUE;
        int lastY = -1;
        // Joins each visible row to the last kept row by a straight chord; an inward turn
        // backtracks to an earlier row whose chord still bends outward. Example, left border (sign
        // 1) with x = 0, 5, 2 on rows 0 to 2: slope 5 then -3 is inward, so it backs up to row 0
        // and rewrites x as 0, 1, 2.
        for (int y = topY + 1; y <= bottomY; y++) {
            // Skipped empty rows are rewritten by the interpolation once a later visible row is
            // reached.
            if (xCoordinates[y] <= -1) {
                continue;
            }
            if (lastAngle == Float.MAX_VALUE) {
                lastY = topY;
            } else {
                float currentAngle = (xCoordinates[y] - xCoordinates[lastY]) / (y - lastY);

                if ((currentAngle - lastAngle) * sign < 0) {
                    while (lastY > topY) {
                        lastY--;
                        if ((((xCoordinates[y] - xCoordinates[lastY]) / (y - lastY))
                                - angles[lastY]) * sign >= 0) {
                            break;
                        }
                    }
                }
            }

            // Get new angle for the section.
            lastAngle = (xCoordinates[y] - xCoordinates[lastY]) / (y - lastY);
            // Rows from lastY up to, but not including, y are moved onto the chord; row y keeps
            // its value and becomes the next anchor.
            for (int i = lastY; i < y; i++) {
                angles[i] = lastAngle;
                xCoordinates[i] = xCoordinates[lastY] + (i - lastY) * lastAngle;
            }
            lastY = y;
        }
    }

    /**
     * Returns the icon to draw, possibly wrapped, and writes its scale to outScale[0]; below
     * Android O or with NORMALISED_ADAPTIVE_ICON off the scale is 1.
     */
    public Drawable normalizeAndWrapToAdaptiveIcon(Context context, Drawable icon, boolean shrinkNonAdaptiveIcons, RectF outIconBounds, float[] outScale) {
        if (icon == null) {
            return null;
        }

        float scale = 1f;
        if (Utilities.ATLEAST_O && NORMALISED_ADAPTIVE_ICON) {
            if (shrinkNonAdaptiveIcons && !(icon instanceof AdaptiveIconDrawable)) {
                if (mWrapperIcon == null) {
                    // The casts below need this resource to be an AdaptiveIconDrawable whose
                    // foreground is a FixedScaleDrawable; mutate keeps changes off other drawables
                    // loaded from the same resource.
                    mWrapperIcon = context.getDrawable(R.drawable.adaptive_icon_drawable_wrapper)
                            .mutate();
                }
                AdaptiveIconDrawable dr = (AdaptiveIconDrawable) mWrapperIcon;
                dr.setBounds(0, 0, 1, 1);
                // Measured on the raw icon, so the wrapped foreground shrinks by the icon's own
                // pixel-based scale.
                scale = getScale(icon, outIconBounds);

                FixedScaleDrawable fsd = ((FixedScaleDrawable) dr.getForeground());
                fsd.setDrawable(icon);
                fsd.setScale(scale);
                icon = dr;

                // This measurement sees the wrapper, takes the adaptive path and returns the mask
                // scale, overwriting both scale and outIconBounds.
                scale = getScale(icon, outIconBounds);
            } else {
                scale = getScale(icon, outIconBounds);
            }
        }

        // The caller must pass an array of at least one element. A shrunk non-adaptive icon comes
        // back inside the shared wrapper, any other icon as it was.
        outScale[0] = scale;
        return icon;
    }

    /**
     * Only an adaptive icon's foreground is drawn; its background layer is dropped.
     */
    public static Bitmap adaptiveIconToIosStyledBitmap(Context context, Drawable icon, int size) {
        // The normalizer and background are built at the first call and again whenever the size
        // changes, so the background always matches the requested size.
        if (normalizer == null || normalizer.backgroundBitmap.getWidth() != size) {
            normalizer = new IOSNormalizer(context, size);
            normalizer.backgroundBitmap = genreateBackgroubdBitmap(context, size); // background
        }

        // Non-adaptive icons cover three quarters of the tile: for size 100, halfScaled is 37 and
        // bounds run from 13 to 87.
        float scale = 0.75f;

        // Get adaptive icon parts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable adaptiveIcon = (AdaptiveIconDrawable) icon;
            icon = adaptiveIcon.getForeground().mutate();
            // Inverting the shrink factor enlarges the foreground: if getScale returns 0.807,
            // scale ≈ 1.24 and at size 100 the bounds run from -11 to 111, beyond the bitmap's
            // edges.
            scale = 1 / normalizer.getScale(adaptiveIcon, null);
        }

        // Create final bitmap with requested size
        Bitmap finalBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);

        // Calculate bounds for centered scaled drawable
        int center = size / 2;
        int halfScaled = (int) (size * scale) / 2;
        int left = center - halfScaled;
        int top = center - halfScaled;
        int right = center + halfScaled;
        int bottom = center + halfScaled;

        // Draw the icon or adaptive parts with calculated bounds
        icon.setBounds(left, top, right, bottom);

        icon.draw(canvas);

        return convertToIosLiquidStyle(finalBitmap, size);
    }

    /**
     * Produces a white mask whose opacity follows luminance, discarding color; fully transparent
     * pixels stay transparent.
     */
    public static Bitmap tintBitmapWithColor(Bitmap input) {

        int w = input.getWidth();
        int h = input.getHeight();

        Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        float maxBrightness = 0f;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pixel = input.getPixel(x, y);
                int alpha = Color.alpha(pixel);
                if (alpha == 0) continue;

                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);

                // The first pass finds the largest luminance plus an alpha bonus of up to 80, used
                // to normalise the second pass.
                float brightness = 0.299f * r + 0.587f * g + 0.114f * b;
                float alphaFactor = (alpha * 80f) / 255f;

                float combined = brightness + alphaFactor;
                maxBrightness = Math.max(maxBrightness, combined);
            }
        }

        // maxBrightness stays 0 only when every pixel is fully transparent.
        if (maxBrightness == 0f) maxBrightness = 1f;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pixel = input.getPixel(x, y);
                int alpha = Color.alpha(pixel);

                if (alpha == 0) {
                    mask.setPixel(x, y, Color.TRANSPARENT);
                    continue;
                }

                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);

                float brightness = 0.299f * r + 0.587f * g + 0.114f * b;

                // Here the bonus is a flat 80 whatever the alpha. Example: an opaque white pixel
                // gives 335, the maximum, so alpha 255; an opaque black pixel in that image gives
                // 80 / 335 × 255 ≈ 60.
                float combined = brightness + 80f;
                int maskValue = Math.max(0, (int) ((combined / maxBrightness) * 255));
                maskValue = Math.min(255, maskValue);      // Upper limit
                // Clamped to 20–255, so every visible pixel keeps at least a faint white.
                maskValue = Math.max(20, maskValue);      // Lower limit — never allow below 20

                int finalColor = Color.argb(maskValue, 255, 255, 255);
                mask.setPixel(x, y, finalColor);
            }
        }

        return mask;
    }

    /**
     * Layers, bottom to top: the stored background clipped to the rounded square, the white mask
     * unclipped at the origin, then a highlight inside the shape.
     */
    public static Bitmap convertToIosLiquidStyle(Bitmap input, int size) {

        Bitmap whiteGlassed = tintBitmapWithColor(input);

        Bitmap finalBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        Path squirclePath = createIosSquirclePath(size);
        canvas.save();
        canvas.clipPath(squirclePath);
        // The static normalizer must already exist; when called from adaptiveIconToIosStyledBitmap
        // its background matches size.
        Bitmap background = normalizer.backgroundBitmap;
        canvas.drawBitmap(background, 0f, 0f, null);
        canvas.restore();
        canvas.drawBitmap(whiteGlassed, 0f, 0f, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // White at alpha 100 at the top fades to transparent at half height; CLAMP keeps the lower
        // half transparent.
        paint.setShader(new LinearGradient(
                0, 0, 0, size / 2f,
                Color.argb(100, 255, 255, 255),
                Color.argb(0, 255, 255, 255),
                Shader.TileMode.CLAMP));
        canvas.drawPath(squirclePath, paint);

        return finalBitmap;
    }
}
