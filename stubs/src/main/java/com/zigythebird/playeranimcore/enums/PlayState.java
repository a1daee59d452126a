// Stand-in for PlayerAnimationLib's PlayState: what a controller's state handler answers.
package com.zigythebird.playeranimcore.enums;

public enum PlayState {
    CONTINUE,
    STOP
}
