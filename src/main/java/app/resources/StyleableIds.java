package app.resources;

/**
 * Attribute resource ids of a styleable, indexed by the attribute's position.
 */
public abstract class StyleableIds {
    /**
     * The position of each id in this array is the attribute's index within the styleable.
     */
    public static final int[] attributeIds = new int[]{
            16842948, 16842987, 16842993, 2130969071, 2130969072, 2130969073, 2130969074,
            2130969075, 2130969234, 2130969560, 2130969626, 2130969641
    };

}
