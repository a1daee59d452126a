// Stand-in for PlayerAnimationLib's FirstPersonConfiguration: which arms and items show in first person.
package com.zigythebird.playeranimcore.api.firstPerson;

public record FirstPersonConfiguration(boolean showRightArm, boolean showLeftArm, boolean showRightItem,
                                       boolean showLeftItem, boolean showArmor) {
}
