/*
 * Installs on a RecyclerView as an item touch listener. onInterceptTouchEvent feeds each event
 * over a child into one GestureDetector; when the detector reports a finished single tap, it calls
 * onItemClick and consumes the event. Long presses arrive through the detector's own onLongPress
 * callback, which finds the child under the press again. onTouchEvent and
 * onRequestDisallowInterceptTouchEvent do nothing.
 */
package app.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns touches on a RecyclerView into item clicks and long clicks. A single tap calls
 * onItemClick and a long press calls onItemLongClick, each with the item view under the finger
 * and its adapter position. Touches outside any item are ignored.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Reporting the tap as handled is what makes gestureDetector.onTouchEvent return
                // true for its up event.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Looked up again from the press position, because the detector passes no view.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                if (child != null && RecyclerItemClickListener.this.listener != null) {
                    // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) for a child
                    // with no adapter position, and that value is passed on unchanged.
                    RecyclerItemClickListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

        // The detector sees every event over an item, so it can track long presses too; it
        // returns true only for the up event of a single tap.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
            // Intercepting the tap's up event keeps it from the child view, so the child's own
            // click handling does not also fire.
            return true;
        }

        // Down and move events pass through, so scrolling and presses on the children keep
        // working.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
