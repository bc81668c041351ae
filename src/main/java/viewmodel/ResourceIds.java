/*
 * Holds one int constant, set once when the class loads.
 */
package viewmodel;

public final class ResourceIds {
    // 定义资源 ID
    public static final int resourceId;

    // 在静态代码块中初始化资源 ID
    static {
        resourceId = 2131230996;
    }

}
