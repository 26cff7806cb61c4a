/*
 * Declares fourteen private static component holders, twenty-eight int slots and a few flags, plus
 * five reset methods and clearAll. Each reset method walks holders 1 to 14 in the same order,
 * checks for null, and binds any non-null holder to a final local. Nothing is written back to a
 * field, so calling any of them leaves every holder, slot and flag as it was. The class has no
 * instance state. Every member is static, so all callers share one copy of each holder and slot.
 */
package com.valmetec.kirtan;

/**
 * Registry of component slots.
 */
public final class ComponentRegistry {
    /*
     Reads every registered component slot
     */

    static void resetPrimary() {
        // Each check only reads the holder into a local that goes out of scope at the closing
        // brace, so a null holder and a set one both end the step with nothing changed.
        if (holder1 != null) {
            final FirstSlotComponent first = holder1;
        }

        if (holder2 != null) {
            final SecondSlotComponent second = holder2;
        }

        if (holder3 != null) {
            final ThirdSlotComponent third = holder3;
        }

        if (holder4 != null) {
            final FourthSlotComponent fourth = holder4;
        }

        if (holder5 != null) {
            final FifthSlotComponent fifth = holder5;
        }

        if (holder6 != null) {
            final SixthSlotComponent sixth = holder6;
        }

        if (holder7 != null) {
            final SeventhSlotComponent seventh = holder7;
        }

        if (holder8 != null) {
            final EighthSlotComponent eighth = holder8;
        }

        if (holder9 != null) {
            final NinthSlotComponent ninth = holder9;
        }

        // holder10 is the only holder typed StatusDialog, which extends AudioDialogBase and adds
        // no members of its own. The local is named after that type rather than by position.
        if (holder10 != null) {
            final StatusDialog statusDialog = holder10;
        }

        if (holder11 != null) {
            final EleventhSlotComponent eleventh = holder11;
        }

        if (holder12 != null) {
            final TwelfthSlotComponent twelfth = holder12;
        }

        if (holder13 != null) {
            final ThirteenthSlotComponent thirteenth = holder13;
        }

        if (holder14 != null) {
            final FourteenthSlotComponent fourteenth = holder14;
        }
    }

    /*
     Reads every registered component slot
     */

    static void resetSecondary() {
        // Makes the same fourteen null checks as resetPrimary, in the same holder order, with the
        // same result: no field is modified.
        if (holder1 != null) {
            final FirstSlotComponent first = holder1;
        }

        if (holder2 != null) {
            final SecondSlotComponent second = holder2;
        }

        if (holder3 != null) {
            final ThirdSlotComponent third = holder3;
        }

        if (holder4 != null) {
            final FourthSlotComponent fourth = holder4;
        }

        if (holder5 != null) {
            final FifthSlotComponent fifth = holder5;
        }

        if (holder6 != null) {
            final SixthSlotComponent sixth = holder6;
        }

        if (holder7 != null) {
            final SeventhSlotComponent seventh = holder7;
        }

        if (holder8 != null) {
            final EighthSlotComponent eighth = holder8;
        }

        if (holder9 != null) {
            final NinthSlotComponent ninth = holder9;
        }

        if (holder10 != null) {
            final StatusDialog statusDialog = holder10;
        }

        if (holder11 != null) {
            final EleventhSlotComponent eleventh = holder11;
        }

        if (holder12 != null) {
            final TwelfthSlotComponent twelfth = holder12;
        }

        if (holder13 != null) {
            final ThirteenthSlotComponent thirteenth = holder13;
        }

        if (holder14 != null) {
            final FourteenthSlotComponent fourteenth = holder14;
        }
    }

    /*
     Reads every registered component slot
     */

    static void resetTertiary() {
        // Makes the same ordered null checks as the other reset methods, reading holders 1 through
        // 14 without assigning any field.
        if (holder1 != null) {
            final FirstSlotComponent first = holder1;
        }

        if (holder2 != null) {
            final SecondSlotComponent second = holder2;
        }

        if (holder3 != null) {
            final ThirdSlotComponent third = holder3;
        }

        if (holder4 != null) {
            final FourthSlotComponent fourth = holder4;
        }

        if (holder5 != null) {
            final FifthSlotComponent fifth = holder5;
        }

        if (holder6 != null) {
            final SixthSlotComponent sixth = holder6;
        }

        if (holder7 != null) {
            final SeventhSlotComponent seventh = holder7;
        }

        if (holder8 != null) {
            final EighthSlotComponent eighth = holder8;
        }

        if (holder9 != null) {
            final NinthSlotComponent ninth = holder9;
        }

        if (holder10 != null) {
            final StatusDialog statusDialog = holder10;
        }

        if (holder11 != null) {
            final EleventhSlotComponent eleventh = holder11;
        }

        if (holder12 != null) {
            final TwelfthSlotComponent twelfth = holder12;
        }

        if (holder13 != null) {
            final ThirteenthSlotComponent thirteenth = holder13;
        }

        if (holder14 != null) {
            final FourteenthSlotComponent fourteenth = holder14;
        }
    }

    /*
     Reads every registered component slot
     */

    static void resetQuaternary() {
        // Makes the same ordered read of holders 1 through 14 as the other reset methods, and
        // leaves them unchanged.
        if (holder1 != null) {
            final FirstSlotComponent first = holder1;
        }

        if (holder2 != null) {
            final SecondSlotComponent second = holder2;
        }

        if (holder3 != null) {
            final ThirdSlotComponent third = holder3;
        }

        if (holder4 != null) {
            final FourthSlotComponent fourth = holder4;
        }

        if (holder5 != null) {
            final FifthSlotComponent fifth = holder5;
        }

        if (holder6 != null) {
            final SixthSlotComponent sixth = holder6;
        }

        if (holder7 != null) {
            final SeventhSlotComponent seventh = holder7;
        }

        if (holder8 != null) {
            final EighthSlotComponent eighth = holder8;
        }

        if (holder9 != null) {
            final NinthSlotComponent ninth = holder9;
        }

        if (holder10 != null) {
            final StatusDialog statusDialog = holder10;
        }

        if (holder11 != null) {
            final EleventhSlotComponent eleventh = holder11;
        }

        if (holder12 != null) {
            final TwelfthSlotComponent twelfth = holder12;
        }

        if (holder13 != null) {
            final ThirteenthSlotComponent thirteenth = holder13;
        }

        if (holder14 != null) {
            final FourteenthSlotComponent fourteenth = holder14;
        }
    }

    /*
     Reads every registered component slot
     */

    static void resetQuinary() {
        // Makes the same ordered read of all fourteen holders as the other reset methods. No
        // holder is cleared or replaced.
        if (holder1 != null) {
            final FirstSlotComponent first = holder1;
        }

        if (holder2 != null) {
            final SecondSlotComponent second = holder2;
        }

        if (holder3 != null) {
            final ThirdSlotComponent third = holder3;
        }

        if (holder4 != null) {
            final FourthSlotComponent fourth = holder4;
        }

        if (holder5 != null) {
            final FifthSlotComponent fifth = holder5;
        }

        if (holder6 != null) {
            final SixthSlotComponent sixth = holder6;
        }

        if (holder7 != null) {
            final SeventhSlotComponent seventh = holder7;
        }

        if (holder8 != null) {
            final EighthSlotComponent eighth = holder8;
        }

        if (holder9 != null) {
            final NinthSlotComponent ninth = holder9;
        }

        if (holder10 != null) {
            final StatusDialog statusDialog = holder10;
        }

        if (holder11 != null) {
            final EleventhSlotComponent eleventh = holder11;
        }

        if (holder12 != null) {
            final TwelfthSlotComponent twelfth = holder12;
        }

        if (holder13 != null) {
            final ThirteenthSlotComponent thirteenth = holder13;
        }

        if (holder14 != null) {
            final FourteenthSlotComponent fourteenth = holder14;
        }
    }

    /**
     * The body is empty, so the call returns at once and no holder or slot is reset.
     */
    static void clearAll() {
    }

    // Component holders
    private static FirstSlotComponent holder1 = null;
    /**
     * Holders are private and start as null. No code in this class assigns them, so within this
     * class each null check above sees the initial null.
     */
    private static SecondSlotComponent holder2 = null;
    private static ThirdSlotComponent holder3 = null;
    private static FourthSlotComponent holder4 = null;
    private static FifthSlotComponent holder5 = null;
    private static SixthSlotComponent holder6 = null;
    private static SeventhSlotComponent holder7 = null;
    private static EighthSlotComponent holder8 = null;
    private static NinthSlotComponent holder9 = null;
    /**
     * holder10 holds a StatusDialog, while the other holders use their own slot component types.
     */
    private static StatusDialog holder10 = null;
    private static EleventhSlotComponent holder11 = null;
    private static TwelfthSlotComponent holder12 = null;
    private static ThirteenthSlotComponent holder13 = null;
    private static FourteenthSlotComponent holder14 = null;

    // References and statistics data
    private static final boolean enabledA = false;
    /**
     * enabledA and enabledB are compile-time constants fixed at false, so any expression built
     * only from them folds to a constant.
     */
    private static final boolean enabledB = false;
    /**
     * Slots start at -1, which reads as "not set". slot6 is the exception.
     */
    private static int slot1 = -1;
    private static int slot2 = -1;
    private static int slot3 = -1;
    private static int slot4 = -1;
    private static int slot5 = -1;
    /**
     * slot6 starts at 0, unlike every other slot, which starts at -1.
     */
    private static int slot6 = 0;
    private static int slot7 = -1;
    private static int slot8 = -1;
    private static int slot9 = -1;
    private static int slot10 = -1;
    private static int slot11 = -1;
    private static int slot12 = -1;
    private static int slot13 = -1;
    private static int slot14 = -1;
    private static int slot15 = -1;
    private static int slot16 = -1;
    private static int slot17 = -1;
    private static int slot18 = -1;
    private static int slot19 = -1;
    private static int slot20 = -1;
    private static int slot21 = -1;
    private static int slot22 = -1;
    private static int slot23 = -1;
    private static int slot24 = -1;
    private static int slot25 = -1;
    private static int slot26 = -1;
    private static int slot27 = -1;
    private static int slot28 = -1;
    /**
     * Unlike enabledA and enabledB, this flag is not final. It starts false and is not changed
     * anywhere in this class.
     */
    private static boolean enabled = false;
    /**
     * The value is fixed once, at class load. enabledA is false, so the ternary gives 0, and
     * Math.max(0, 9) yields 9.
     */
    private static final int threshold = Math.max((enabledA ? 1 : 0), 9);
}
