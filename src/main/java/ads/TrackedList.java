/*
 * ArrayList subtype with a fixed serialVersionUID and no added behaviour.
 */
package ads;

import java.util.ArrayList;

/**
 * The ads bound to one activity.
 */
public class TrackedList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;
}
