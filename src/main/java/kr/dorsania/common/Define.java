package kr.dorsania.common;

import java.util.Arrays;
import java.util.List;

/**
 * Arrays.asList gives a list of fixed size: nothing can be added or removed.
 */
public class Define {
    /**
     * The full hours that, saved in this order, toggle debug mode.
     */
    public static final List<Integer> KEY_DEBUG_MODE = Arrays.asList(1, 2, 3, 4);
}
