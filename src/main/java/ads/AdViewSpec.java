/*
 * Holds Android resource ids: a layout to inflate and the title, body and action views inside it.
 * All four are fixed at construction and read by package code.
 */
package ads;

/**
 * The layout that an inline ad is rendered into and the ids of the views that get its texts.
 */
public class AdViewSpec {

    final int layoutId;

    final int titleId;

    final int bodyId;

    final int actionId;

    public AdViewSpec(int layoutId, int titleId, int bodyId, int actionId) {
        this.layoutId = layoutId;
        this.titleId = titleId;
        this.bodyId = bodyId;
        this.actionId = actionId;
    }
}
