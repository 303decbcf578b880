/*
 * Groups a source head selection, a rotated selection and a rotation state.
 */
package com.talvolin.reheaded.client.rotator;

import com.talvolin.reheaded.gameplay.HeadSelectionData;

public record HeadRotationResult(
    HeadSelectionData sourceSelection,
    HeadSelectionData rotatedSelection,
    HeadRotationState rotationState
) {
}
