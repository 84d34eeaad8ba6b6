/*
 * ListView subclass that lets rows be dragged to a new position or removed, reporting to
 * DragListener, DropListener and RemoveListener by adapter position. A touch down near a row's
 * right edge snapshots that row into a bitmap and floats it in its own WindowManager window.
 * onTouchEvent then moves that window, finds the drop slot, resizes rows to open a gap there, and
 * scrolls when the finger nears the top or bottom third. On release the row is dropped, or removed
 * if it was flung or released far enough right, and resetItemViews returns every row to the normal
 * height. setTrashcan sets dragState to 2 and supplies a drawable whose level follows the remove
 * zone.
 */
package com.sybelia.sailwear;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

public class TouchInterceptor extends ListView {
    private ImageView dragView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams dragLayoutParams;
    /**
     * Mode read by the touch and float code. In mode 1 the floating row fades as it moves right,
     * and release-to-remove is allowed. Modes 0 and 2 let the row follow the finger sideways, and
     * any other value pins it to x = 0. The fling detector is built only in mode 0.
     */
    private int dragState = -1;
    /**
     * The slot the row would be dropped into; sourcePosition is where the row came from.
     */
    private int dragPosition;
    private int sourcePosition;
    private int normalHeight;
    private int halfNormalHeight;
    private int expandedHeight;
    /**
     * The finger's offset within the grabbed row and the gap between screen and list coordinates,
     * both taken on ACTION_DOWN so the floating window stays under the finger.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    private int rawOffsetX;
    private int rawOffsetY;
    /**
     * Scroll triggers in list pixels; they start near the touch point and widen toward the thirds
     * of the list.
     */
    private int upScrollBound;
    private int downScrollBound;
    private int listHeight;
    private Rect hitRect = new Rect();
    private Drawable trashcanDrawable;
    private final int touchSlop;
    private GestureDetector gestureDetector;
    private DragListener dragListener;
    private DropListener dropListener;
    private RemoveListener removeListener;
    private Bitmap dragBitmap;

    public interface DragListener {
        void onDrag(int position, int newPosition);
    }

    public interface DropListener {
        void onDrop(int position, int newPosition);
    }

    public interface RemoveListener {
        void remove(int position);
    }

    /**
     * Once the finger passes a third line, the bound snaps to that line, so a grab near an edge
     * doesn't start scrolling straight away. With listHeight 900 and an up bound of 176, any y of
     * 300 or more sets the up bound to 300.
     */
    private void adjustScrollBounds(int y) {
        if (y >= listHeight / 3) {
            upScrollBound = listHeight / 3;
        }
        if (y <= listHeight * 2 / 3) {
            downScrollBound = listHeight * 2 / 3;
        }
    }

    /**
     * Walks the visible children and sets each one's height and visibility. The source row
     * collapses to 1 px, or turns invisible while keeping its height when it hasn't moved or is
     * the last row. The child at the drop slot gets expandedHeight to show the gap, and every
     * other child gets normalHeight.
     */
    private void adjustItemHeights() {
        int dragViewPosition = dragPosition - getFirstVisiblePosition();
        // When the slot lies below the source, the gap is opened on the next child down.
        if (dragPosition > sourcePosition) {
            dragViewPosition++;
        }

        int headerViewsCount = getHeaderViewsCount();
        View sourceView = getChildAt(sourcePosition - getFirstVisiblePosition());
        int index = 0;
        View view;
        while ((view = getChildAt(index)) != null) {
            int height = normalHeight;
            int visibility = VISIBLE;
            // A slot among the header views opens the gap at the first child after the headers
            // instead.
            if (dragPosition < headerViewsCount && index == headerViewsCount) {
                if (!view.equals(sourceView)) {
                    height = expandedHeight;
                } else {
                    visibility = View.INVISIBLE;
                }
            } else if (view.equals(sourceView)) {
                if (dragPosition == sourcePosition
                    || getPositionForView(view) == getCount() - 1) {
                    visibility = View.INVISIBLE;
                } else {
                    height = 1;
                }
            } else if (index == dragViewPosition
                && dragPosition >= headerViewsCount
                && dragPosition < getCount() - 1) {
                height = expandedHeight;
            }

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
            view.setVisibility(visibility);

            ++index;
        }
    }

    /**
     * In mode 1, alpha falls linearly from 1 at half the row's width to 0 at its full width. For
     * example, width 400 and x 300 give 100 / 200 = 0.5.
     */
    private void updateFloatingView(int x, int y) {
        if (dragState == 1) {
            int dragWidth = dragView.getWidth();
            int deltaRange = dragWidth / 2;
            float alpha = 1.0f;
            if (x > deltaRange) {
                alpha = (float)(dragWidth - x) / deltaRange;
            }
            dragLayoutParams.alpha = alpha;
        }
        if (dragState == 0 || dragState == 2) {
            dragLayoutParams.x = x - touchOffsetX + rawOffsetX;
        } else {
            dragLayoutParams.x = 0;
        }
        dragLayoutParams.y = y - touchOffsetY + rawOffsetY;
        windowManager.updateViewLayout(dragView, dragLayoutParams);

        // Level 2 when the finger is in the bottom quarter of the list, 1 when it is past a
        // quarter of the row's width, and 0 otherwise. The width test keeps level 1 from being set
        // while the floating view has no measured width.
        if (trashcanDrawable != null) {
            int dragWidth = dragView.getWidth();
            if (y > getHeight() * 3 / 4) {
                trashcanDrawable.setLevel(2);
            } else if (dragWidth > 0 && x > dragWidth / 4) {
                trashcanDrawable.setLevel(1);
            } else {
                trashcanDrawable.setLevel(0);
            }
        }
    }

    /**
     * Probes half a row above the floating row's top edge. With normalHeight 100, touchOffsetY 30
     * and y 430, the probe is at 350; if that point lies in position 3 and the source is 5, the
     * slot becomes 4. A probe above the list gives 0, and any other miss gives -1, which
     * onTouchEvent ignores.
     */
    private int getDropPosition(int y) {
        // find the position to be occupied
        int adjustedY = y - touchOffsetY - halfNormalHeight;
        int pos = getItemPositionAt(0, adjustedY);

        if (pos >= 0) {
            if (pos <= sourcePosition) {
                ++pos;
            }
        } else if (adjustedY < 0) {
            pos = 0;
        }
        return pos;
    }

    /**
     * Returns the adapter position of the visible child containing the point, or -1. A point above
     * the first child is retried one row lower and, if that hit is above position 0, mapped to the
     * position before it.
     */
    private int getItemPositionAt(int x, int y) {
        if (y < 0) {
            int pos = getItemPositionAt(x, y + normalHeight);
            if (pos > 0) {
                return pos - 1;
            }
        }
        Rect hit = hitRect;
        for (int i = getChildCount() - 1; i >= 0; --i) {
            getChildAt(i).getHitRect(hit);
            if (hit.contains(x, y)) {
                return getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    /**
     * Any previous floating view is removed first. The window can't take focus or touches, so
     * touches keep reaching the list, and it keeps the screen on; it starts half transparent at
     * the finger.
     */
    private void startDrag(Bitmap bm, int x, int y) {
        stopDrag();

        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        dragLayoutParams.x = x - touchOffsetX + rawOffsetX;
        dragLayoutParams.y = y - touchOffsetY + rawOffsetY;

        dragLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        ;
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.windowAnimations = 0;

        Context context = getContext();
        ImageView v = new ImageView(context);
        v.setPadding(0,0,0,0);
        v.setImageBitmap(bm);
        dragBitmap = bm;

        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        dragLayoutParams.alpha = 0.5f;
        windowManager.addView(v, dragLayoutParams);
        dragView = v;
    }

    /**
     * Removes the floating window, recycles the snapshot bitmap and resets the trashcan. Each
     * release step is skipped when there is nothing to release.
     */
    private void stopDrag() {
        if (dragView != null) {
            dragView.setVisibility(GONE);
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragView);
            dragView.setImageDrawable(null);
            dragView = null;
        }
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        if (trashcanDrawable != null) {
            trashcanDrawable.setLevel(0);
        }
    }

    /**
     * Restores normalHeight and visibility on every child. When it runs out of children, it
     * re-sets the adapter if asked, keeping the first visible row and its offset, then lays the
     * children out again to pick up any new rows. The loop ends only when a layout pass yields no
     * further child. A removal passes true so the list rebuilds from the changed adapter.
     */
    private void resetItemViews(boolean adapterReset) {
        int index = 0;
        while (true) {
            View view = getChildAt(index);
            if (view == null) {
                if (adapterReset) {
                    int firstVisiblePosition = getFirstVisiblePosition();
                    int top = getChildAt(0).getTop();
                    setAdapter(getAdapter());
                    setSelectionFromTop(firstVisiblePosition, top);
                }
                try {
                    // may throw IllegalStateException
                    layoutChildren();
                    view = getChildAt(index);
                } catch (IllegalStateException ignored) {
                }
                if (view == null) {
                    break;
                }
            }

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = normalHeight;
            view.setLayoutParams(layoutParams);
            view.setVisibility(VISIBLE);

            ++index;
        }
    }

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);

        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();

        Resources resources = getResources();
        normalHeight = resources.getDimensionPixelSize(R.dimen.normal_height);
        halfNormalHeight = normalHeight / 2;
        expandedHeight = resources.getDimensionPixelSize(R.dimen.expanded_height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The fling detector is created on the first intercepted event, and only when a
        // RemoveListener exists and dragState is 0.
        if (removeListener != null && gestureDetector == null && dragState == 0) {
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent start, MotionEvent end, float xVelocity, float yVelocity) {
                    // A rightward fling faster than 1000 px/s that ends past two thirds of the
                    // floating row's width removes the source row. While a drag is active, the
                    // fling is consumed either way.
                    if (dragView != null) {
                        if (xVelocity > 1000.0f) {
                            Rect hit = hitRect;
                            dragView.getDrawingRect(hit);
                            if (end.getX() > hit.right * 2 / 3) {
                                stopDrag();
                                removeListener.remove(sourcePosition);
                                resetItemViews(true);
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        if ((dragListener != null || dropListener != null)
            && event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int)event.getX();
            int y = (int)event.getY();
            int itemPosition = pointToPosition(x, y);
            if (itemPosition != AdapterView.INVALID_POSITION) {
                ViewGroup itemView = (ViewGroup)getChildAt(itemPosition - getFirstVisiblePosition());
                touchOffsetX = x - itemView.getLeft();
                touchOffsetY = y - itemView.getTop();
                rawOffsetX = (int)event.getRawX() - x;
                rawOffsetY = (int)event.getRawY() - y;

                // Only a touch within 96 px of the row's right edge starts a drag. Elsewhere any
                // leftover floating view is cleared, and super handles the touch. The drag path
                // returns false instead of calling super.
                if (itemView.getRight() - x < 96) {
                    itemView.setDrawingCacheEnabled(true);
                    Bitmap bitmap = Bitmap.createBitmap(itemView.getDrawingCache());
                    startDrag(bitmap, x, y);
                    sourcePosition = itemPosition;
                    dragPosition = itemPosition;
                    listHeight = getHeight();
                    // The bounds start at the touch point widened by the touch slop. For
                    // listHeight 900, y 200 and slop 24, the up bound is min(176, 300) = 176 and
                    // the down bound is max(224, 600) = 600.
                    int i = touchSlop;
                    upScrollBound = Math.min(y - i, listHeight / 3);
                    downScrollBound = Math.max(y + i, listHeight * 2 / 3);
                    return false;
                }
                stopDrag();
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override 
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, so a fling can remove a row before the switch below runs.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);        
        }
        if ((dragListener != null || dropListener != null) && dragView != null) {
            int action = event.getAction(); 
            switch (action) { 
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The floating row's size is read before stopDrag clears it. In mode 1, releasing
                // past three quarters of its width removes the row; otherwise the drop is reported
                // only for a slot inside the adapter.
                Rect hit = hitRect;
                dragView.getDrawingRect(hit);
                stopDrag();
                if (dragState == 1 && event.getX() > hit.right * 3 / 4) {
                    if (removeListener != null) {
                        removeListener.remove(sourcePosition);
                    }
                    resetItemViews(true);
                    break;
                }
                if (dropListener != null && dragPosition >= 0 && dragPosition < getCount()) {
                    dropListener.onDrop(sourcePosition, dragPosition);
                }
                resetItemViews(false);
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int x = (int)event.getX();
                int y = (int)event.getY();
                updateFloatingView(x, y);
                int newDragPosition = getDropPosition(y);

                if (newDragPosition >= 0) {
                    // DragListener is told the old and new slot on the first down and whenever the
                    // slot changes; rows are resized only then.
                    if (action == MotionEvent.ACTION_DOWN
                        || newDragPosition != dragPosition) {
                        if (dragListener != null) {
                            dragListener.onDrag(dragPosition, newDragPosition);
                        }
                        dragPosition = newDragPosition;
                        adjustItemHeights();
                    }

                    adjustScrollBounds(y);
                    // Below the down bound, the list scrolls 16 px when the finger is past halfway
                    // to the bottom edge, otherwise 4 px, or 1 px when the last row is already
                    // showing. Above the up bound, it scrolls -16 px in the bound's upper half,
                    // otherwise -4 px, and 0 when the list is at its top. With a down bound of 600
                    // and height 900, y 760 is past 750, so it scrolls 16 px.
                    int scrollYAmount = 0;
                    if (y > downScrollBound) {
                        if (getLastVisiblePosition() < getCount() - 1) {
                            scrollYAmount = y > (downScrollBound + listHeight) / 2 ? 16 : 4;
                        } else {
                            scrollYAmount = 1;
                        }
                    } else if (y < upScrollBound) {
                        scrollYAmount = y < upScrollBound / 2 ? -16 : -4;
                        if (getFirstVisiblePosition() == 0
                            && getChildAt(0).getTop() >= getPaddingTop()) {
                            scrollYAmount = 0;
                        }
                    }
                    if (scrollYAmount != 0) {
                        smoothScrollBy(scrollYAmount, 30);
                    }
                }
                break;
            }
            // While dragging, every event is consumed so the ListView doesn't scroll or select
            // rows itself.
            return true;
        }

        return super.onTouchEvent(event);
    }

    public void setDragListener(DragListener dragListener)
    {
        this.dragListener = dragListener;
    }

    public void setDropListener(DropListener dropListener)
    {
        this.dropListener = dropListener;
    }

    public void setRemoveListener(RemoveListener removeListener)
    {
        this.removeListener = removeListener;
    }

    public void setTrashcan(Drawable trashcanDrawable)
    {
        this.trashcanDrawable = trashcanDrawable;
        // Supplying a trashcan also puts the list into mode 2.
        dragState = 2;
    }
}
