/*
 * Holds the app's ARGB colour palette and two custom views drawn with it: a progress ring and a
 * bar chart of daily steps against daily goals. Both views take their sizes in dp by multiplying
 * by the display density. The chart lets the user tap a day and reports that day's index through a
 * callback.
 */
package pt.quavemex.stepguard;

final class StepGraphics {
    static final int BACKGROUND = 0xFF101A16;

    static final int CARD = 0xFF182820;

    static final int MUTED = 0xFFB5C8BA;

    static final int LINE = 0xFF355246;

    static final int ACCENT = 0xFFB7F57A;

    static final int GREEN = 0xFF6CA581;

    static final int INK = 0xFFF0F7F1;

    private StepGraphics() {}

    static final class Ring extends android.view.View {
        private final android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);

        private final android.graphics.RectF bounds = new android.graphics.RectF();

        private final float stroke;

        private float fraction;

        Ring(android.content.Context context) {
            super(context);
            stroke = getResources().getDisplayMetrics().density * 11f;
            // Screen readers skip the ring.
            setImportantForAccessibility(
                    android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void setProgress(float value) {
            // Clamps into 0..1, so 1.4 draws a full circle and any negative value draws only the
            // track. The redraw is then scheduled.
            fraction = Math.max(0f, Math.min(1f, value));
            invalidate();
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas);
            // Subtracting the whole stroke width from half the shorter side keeps the stroked
            // circle inside the view. For a 200-pixel square at density 2 the stroke is 22 and the
            // radius is 100 - 22 = 78.
            float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            paint.setStrokeWidth(stroke);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            paint.setColor(LINE);
            canvas.drawCircle(cx, cy, radius, paint);
            if (fraction > 0f) {
                paint.setColor(ACCENT);
                bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
                // A start angle of -90 degrees puts the arc's start at twelve o'clock, and a
                // fraction of 0.25 sweeps 90 degrees clockwise to three o'clock.
                canvas.drawArc(bounds, -90f, 360f * fraction, false, paint);
            }
        }
    }

    static final class Bars extends android.view.View {
        private final long[] steps;
        private final int[] goals;
        private final String[] labels;
        private final java.util.function.IntConsumer selection;
        private final android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final float density;
        private final long max;
        private int selected;

        /**
         * Every index of steps is read from goals as well, so goals must be at least as long as
         * steps. onDraw reads three labels, drawn under the left edge, the centre and the right
         * edge.
         */
        Bars(android.content.Context context, long[] steps, int[] goals,
                String[] labels, int selected, java.util.function.IntConsumer selection) {
            super(context);
            this.steps = steps;
            this.goals = goals;
            this.labels = labels;
            this.selection = selection;
            density = getResources().getDisplayMetrics().density;
            this.selected = selected;
            // Starting at 1 keeps the scale above zero when every value is zero. Because goals
            // count too, a 4000-step day next to an 8000-step goal draws at half height.
            long maximum = 1;
            for (int index = 0; index < steps.length; index++)
                maximum = Math.max(maximum, Math.max(steps[index], goals[index]));
            max = maximum;
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas);
            float left = density * 3f;
            float slot = (getWidth() - left * 2f) / steps.length;
            if (slot <= 0f) return;
            // The baseline sits 25 dp above the view's bottom edge. A full-scale bar (height equal
            // to fullHeight) reaches 8 dp from the top edge, leaving room for the labels below.
            float fullHeight = getHeight() - density * 33f;
            float baseline = fullHeight + density * 8f;
            paint.setStrokeWidth(density);
            // Draws five grid lines, at 0, 25, 50, 75 and 100 percent of fullHeight above the
            // baseline.
            for (int line = 0; line <= 4; line++) {
                float y = baseline - (fullHeight * line / 4f);
                paint.setColor(LINE);
                canvas.drawLine(left, y, getWidth() - left, y, paint);
            }
            for (int day = 0; day < steps.length; day++) {
                float center = left + slot * (day + .5f);
                // This is a half-width, since the bar spans center ± width. It is capped at 12 dp
                // or 32 percent of the slot, whichever is smaller.
                float width = Math.min(density * 12f, slot * .32f);
                // The 2 dp floor keeps a zero-step day visible as a stub.
                float height = Math.max(density * 2f,
                        fullHeight * steps[day] / max);
                // && binds tighter than ||, so a bar gets the accent when it is selected, or when
                // its goal is positive and met.
                paint.setColor(day == selected || goals[day] > 0
                        && steps[day] >= goals[day] ? ACCENT : GREEN);
                float radius = Math.min(density * 4f, width);
                canvas.drawRoundRect(center - width, baseline - height, center + width, baseline,
                        radius, radius, paint);
            }
            paint.setColor(MUTED);
            paint.setTextSize(density * 11f);
            paint.setTextAlign(android.graphics.Paint.Align.LEFT);
            canvas.drawText(labels[0], left, getHeight() - density * 4f, paint);
            paint.setTextAlign(android.graphics.Paint.Align.CENTER);
            canvas.drawText(labels[1], getWidth() / 2f, getHeight() - density * 4f, paint);
            paint.setTextAlign(android.graphics.Paint.Align.RIGHT);
            canvas.drawText(labels[2], getWidth() - left, getHeight() - density * 4f, paint);
        }

        @Override
        public boolean onTouchEvent(android.view.MotionEvent event) {
            // Consuming ACTION_DOWN is needed for this view to receive the matching ACTION_UP.
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) return true;
            if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                float left = density * 3f;
                float slot = (getWidth() - left * 2f) / steps.length;
                // Maps the touch to a slot and clamps it to a valid index. At width 300 and
                // density 1, left is 3 and the slot is (300 - 6) / 7 = 42, so x = 100 gives 97 /
                // 42 = 2.3, which is day 2.
                selected = Math.max(0, Math.min(steps.length - 1,
                        (int) ((event.getX() - left) / slot)));
                performClick();
                return true;
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            selection.accept(selected);
            invalidate();
            return true;
        }
    }
}
