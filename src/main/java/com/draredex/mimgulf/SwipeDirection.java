package com.draredex.mimgulf;

// Direction of a horizontal swipe.
enum SwipeDirection {
    LEFT, RIGHT
}
