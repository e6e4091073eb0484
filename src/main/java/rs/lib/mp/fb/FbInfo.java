package rs.lib.mp.fb;

/**
 * All fields are exposed as Strings.
 */
public interface FbInfo {
    /**
     * @return id
     */
    public String getId();
    /**
     * @return label
     */
    public String getLabel();
    /**
     * @return role
     */
    public String getRole();
    /**
     * @return value
     */
    public String getValue();
}
