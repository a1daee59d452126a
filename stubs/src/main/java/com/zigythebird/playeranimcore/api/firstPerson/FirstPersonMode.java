// Stand-in for PlayerAnimationLib's FirstPersonMode: how an animation shows in first person.
package com.zigythebird.playeranimcore.api.firstPerson;

public enum FirstPersonMode {
    NONE,
    VANILLA,
    THIRD_PERSON_MODEL,
    DISABLED
}
