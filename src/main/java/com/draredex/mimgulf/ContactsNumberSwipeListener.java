package com.draredex.mimgulf;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a horizontal drag into a swipe when it runs farther than swipeMinDistance pixels.
 */
class ContactsNumberSwipeListener implements View.OnTouchListener {
    final ContactsNumber contactsNumber;

    ContactsNumberSwipeListener(ContactsNumber contactsNumber) {
        this.contactsNumber = contactsNumber;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                contactsNumber.touchX = event.getX();
                contactsNumber.touchY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                float curX = event.getX(); // current position where user lifted his finger

                // The threshold is swipeMinDistance; a drag of exactly that distance counts as no swipe.
                if (curX - contactsNumber.touchX > contactsNumber.swipeMinDistance)
                    contactsNumber.onSwipe(SwipeDirection.RIGHT);

                else if (contactsNumber.touchX - curX > contactsNumber.swipeMinDistance)
                    contactsNumber.onSwipe(SwipeDirection.LEFT);
                break;
        }
        // Returning false leaves the touch unconsumed, so item clicks still fire.
        return false;
    }
}
