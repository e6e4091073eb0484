package rs.lib.mp.fb;

/**
 * The native object passes up to FbWrapper, so getNative() returns it untyped.
 */
public abstract class FbDob extends FbWrapper {
    public FbDob(Object nativeObject) {
        super(nativeObject);
    }

    /**
     * @return className or null
     */
    public abstract String getClassName();

    /**
     * @param index array index
     * @return [FbInfo]
     */
    public abstract FbInfo getInfo(int index);

    /**
     * Get the depth of the display object
     * @return depth
     */
    public abstract int getDepth();

    /**
     * Get name of this display object
     * @return name
     */
    public abstract String getName();

    /**
     * @param i component index
     * @return child if there
     */
    public abstract FbDob getChildDob(int i);

    /**
     * Get child count
     * @return count
     */
    public abstract int getChildCount();

    /**
     * Get dob label
     * @return label
     */
    public abstract String getLabel();

    /**
     * Returns dob tag
     * @return tag
     */
    public abstract String getTag();

    /**
     * Returns an information about the base
     * @return [FbInfo]
     */
    public abstract FbInfo getBaseInfo();

    /**
     * Returns a prefix
     * @return prefix
     */
    public abstract String getPrefix();

    /**
     * Returns parent id
     * @return parent id
     */
    public abstract String getParentId();

    /**
     * Returns a role.
     * @return role
     */
    public abstract String getRole();

    /**
     * Returns state if possible.
     * @return state
     */
    public abstract String getState();

    /**
     * Returns owner if possible
     * @return owner
     */
    public abstract String getOwner();
}
