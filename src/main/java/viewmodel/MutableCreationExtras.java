/*
 * Starts with a copy of another CreationExtras' entries, or of Empty's when given no argument,
 * then accepts further entries through put.
 */
package viewmodel;

public final class MutableCreationExtras extends CreationExtras {

    // 默认构造器
    public MutableCreationExtras() {
        // 使用另一个构造函数，初始化时传入 CreationExtras.Empty.INSTANCE
        this(CreationExtras.Empty.INSTANCE);
    }

    // 构造器，接收一个 CreationExtras 类型的 initialExtras 参数
    public MutableCreationExtras(CreationExtras initialExtras) {
        // 将 initialExtras 中的数据放入当前的 map 中
        this.getMap().putAll(initialExtras.getMap());
    }

    // 提供一个公共方法来向 map 中添加元素
    public <T> void put(CreationExtras.Key<T> key, T value) {
        // An existing key is overwritten.
        this.getMap().put(key, value);
    }

}
