/*
 * Runs a 700 ms eased half-turn that swaps fromView for toView at the halfway point and pushes the
 * view deepest there. initialize must run before applyTransformation, because it sets the pivot
 * and creates the Camera. swapViews flips the turning direction and exchanges the views for the
 * return flip.
 */
package com.draredex.mimgulf;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

// Flips from one view to another by rotating around the Y axis.
public class FlipAnimation extends Animation {
    private Camera camera;

    private View fromView;
    private View toView;
    private float pivotX;
    private float pivotY;
    private boolean forward = true;

    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
        setDuration(700);
        setFillAfter(true);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void swapViews() {
        forward = false;
        View switchView = toView;
        toView = fromView;
        fromView = switchView;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        pivotX = width / 2;
        pivotY = height / 2;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final double radians = Math.PI * interpolatedTime;
        float degrees = (float) (180.0 * radians / Math.PI);

        // At halfway the angle jumps from 90 to -90 and climbs back to 0, e.g. time 0.75 gives
        // -45, so the newly shown view ends facing front.
        if (interpolatedTime >= 0.5f) {
            degrees -= 180.f;

            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
        if (forward)
            degrees = -degrees;

        final Matrix matrix = t.getMatrix();
        camera.save();
        // The view is pushed back by twice the absolute angle, reaching 180 units at 90 degrees.
        camera.translate(0, 0, Math.abs(degrees) * 2);
        camera.getMatrix(matrix);

        camera.rotateY(degrees);

        camera.getMatrix(matrix);
        camera.restore();
        // The pre- and post-translations make the rotation turn around the view's centre instead
        // of its top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }
}
